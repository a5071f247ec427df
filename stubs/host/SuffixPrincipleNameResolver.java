package host;

import org.pentaho.platform.api.mt.ITenantedPrincipleNameResolver;

/**
 * Stand-in for the Pentaho host's tenanted name resolver: cuts a tenant suffix such as
 * "-/pentaho/tenant0" off a user name.
 */
public class SuffixPrincipleNameResolver implements ITenantedPrincipleNameResolver {
	@Override
	public String getPrincipleName(final String principleId) {
		int index = principleId.indexOf("-/");
		return index == -1 ? principleId : principleId.substring(0, index);
	}
}
