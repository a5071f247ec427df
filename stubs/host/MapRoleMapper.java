package host;

import java.util.Map;

import org.pentaho.platform.api.engine.security.IAuthenticationRoleMapper;

/**
 * Stand-in for the Pentaho host's role mapper: maps remote role names to Pentaho role names from a
 * map set in the bean definitions; names not in the map pass unchanged.
 */
public class MapRoleMapper implements IAuthenticationRoleMapper {
	private Map<String, String> roleMap;

	public void setRoleMap(final Map<String, String> roleMap) {
		this.roleMap = roleMap;
	}

	@Override
	public String toPentahoRole(final String thirdPartyRole) {
		return roleMap.getOrDefault(thirdPartyRole, thirdPartyRole);
	}
}
