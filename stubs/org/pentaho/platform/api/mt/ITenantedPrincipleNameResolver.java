package org.pentaho.platform.api.mt;

/**
 * Stand-in for the Pentaho platform's tenanted name resolver (the host's API): only the member
 * this plug-in calls.
 */
public interface ITenantedPrincipleNameResolver {
	String getPrincipleName(String principleId);
}
