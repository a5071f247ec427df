package org.pentaho.platform.api.engine.security;

/**
 * Stand-in for the Pentaho platform's role mapper (the host's API): maps a role name of the
 * authentication source to a Pentaho role name.
 */
public interface IAuthenticationRoleMapper {
	String toPentahoRole(String thirdPartyRole);
}
