package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoSession;

/**
 * Stand-in for the Pentaho platform's session holder (the host's API): the host binds the
 * current request's session to its thread.
 */
public class PentahoSessionHolder {
	private static final ThreadLocal<IPentahoSession> SESSION = new ThreadLocal<IPentahoSession>();

	public static IPentahoSession getSession() {
		return SESSION.get();
	}

	public static void setSession(final IPentahoSession session) {
		SESSION.set(session);
	}
}
