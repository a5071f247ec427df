/*
 * Builds Spring UserDetails for a user name by asking the SSO service for that user's info. The
 * name is reduced to its principal name by the tenanted name resolver and looked up through
 * SSOAuthApi.getSsoUserInfo. Each returned role is mapped to a platform role. The resolver comes
 * in through the constructor, while SSOAuthApi and the role mapper are set afterwards and must be
 * present before a lookup.
 */
package com.calrodor.sample.sso.token.authentication;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.security.IAuthenticationRoleMapper;
import org.pentaho.platform.api.mt.ITenantedPrincipleNameResolver;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Produces a UserDetails object representing a user's login and
 * GrantedAuthorities, based on the user info returned by the SSO service.
 */
public class SSOUserDetailsService implements UserDetailsService{
	private static final Log LOG = LogFactory.getLog(SSOUserDetailsService.class);
	private IAuthenticationRoleMapper roleMapper;

	private ITenantedPrincipleNameResolver userNameUtils;
	
	private SSOAuthApi ssoAuthApi;
	
	public SSOAuthApi getSsoAuthApi() {
		return ssoAuthApi;
	}

	public void setSsoAuthApi(final SSOAuthApi ssoAuthApi) {
		this.ssoAuthApi = ssoAuthApi;
	}

	public SSOUserDetailsService(final ITenantedPrincipleNameResolver userNameUtils ) {
		super();
		this.userNameUtils = userNameUtils;
		LOG.debug("Initialized WebServiceUserDetailsService for " + userNameUtils);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.springframework.security.core.userdetails.UserDetailsService#loadUserByUsername(java.lang.String)
	 */
	@Override
	public UserDetails loadUserByUsername(final String username)
			throws UsernameNotFoundException, DataAccessException {
		return executeService(username);
	}

	/**
	 * Works in three steps: resolve the principal name, fetch the user info (which also strips the
	 * tenant suffix if one remains), and map every role through the role mapper into an authority.
	 */
	protected UserDetails executeService(final String username) throws AuthenticationException {
		LOG.debug("executeService for " + username);
		String userId = userNameUtils.getPrincipleName(username);
		SSOUserInfo info = getSsoAuthApi().getSsoUserInfo(userId);		
		LinkedList<GrantedAuthority> authorities = new LinkedList<GrantedAuthority>();
		for (String current : info.getRoles()) {
		    authorities.add(new SimpleGrantedAuthority(roleMapper.toPentahoRole(current)));
		}

		// The name returned by the service, not the requested user name, becomes both username and
		// password, and all four account flags are true.
		return new User(info.getName(), info.getName(), true, true, true, true, authorities);
	}

	public void setRoleMapper(IAuthenticationRoleMapper roleMapper) {
		this.roleMapper = roleMapper;
	}
}
