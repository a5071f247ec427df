package org.pentaho.platform.api.engine;

/**
 * Stand-in for the Pentaho platform's user session (the host's API): only the members this
 * plug-in calls.
 */
public interface IPentahoSession {
	Object getAttribute(String attributeName);

	void setAttribute(String attributeName, Object value);
}
