/*
 * Authenticates SSO tokens against the SSO service. authenticate accepts only
 * SSOAuthenticationToken, executeService looks the token's secret up through
 * SSOAuthApi.getUserFromToken, and getUserDetails turns the returned map into a Spring UserDetails
 * or throws BadCredentialsException. On success the same token object is marked authenticated and
 * given the details and mapped authorities. Tenant and territory values from the response are
 * copied into the current Pentaho session. The role mapper and SSOAuthApi must be set before
 * authenticate is called.
 */
package com.calrodor.sample.sso.token.authentication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.security.IAuthenticationRoleMapper;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public class SSOAuthenticationProvider implements InitializingBean, AuthenticationProvider {
  /**
   * Session attribute key under which the user's territory is stored.
   */
  public static final String SESSION_USER_TERRITORY = "territory";
	
	private static final Log LOG = LogFactory.getLog(SSOAuthenticationProvider.class);
	private IAuthenticationRoleMapper roleMapper;	

	private SSOAuthApi ssoAuthApi;
	
	public SSOAuthApi getSsoAuthApi() {
		return ssoAuthApi;
	}

	public void setSsoAuthApi(final SSOAuthApi ssoAuthApi) {
		this.ssoAuthApi = ssoAuthApi;
	}

	@Override
	public void afterPropertiesSet() throws Exception { 
	    // no-op	
	}

	/**
	 * Returning null for unsupported token types tells Spring Security's provider chain that this
	 * provider cannot decide, so another provider may be tried.
	 */
	@Override
	public Authentication authenticate(final Authentication token) throws AuthenticationException {
		SSOAuthenticationToken results = null;
		
		LOG.debug("authenticate");
		
		if (supports(token.getClass())) {
			results = executeService((SSOAuthenticationToken) token);
		}
		
		return results;
	}

	/**
	 * getUserDetails runs first so a failed lookup throws before the token is changed. On success
	 * the incoming token is mutated and returned, and its earlier web request details are replaced
	 * by the UserDetails.
	 */
	protected SSOAuthenticationToken executeService(final SSOAuthenticationToken token) throws AuthenticationException {
		LOG.debug("executeService");
		Map<String, Object> resMap = getSsoAuthApi().getUserFromToken(token.getSecret());
		UserDetails details = getUserDetails(token, resMap);
		token.setAuthenticated(true);	
		token.setDetails(details);			
		token.setAuthorities(details.getAuthorities());
						
		return token;
	}

	@SuppressWarnings("unchecked")
	protected UserDetails getUserDetails(final SSOAuthenticationToken token, final Map<String,Object> resMap) throws AuthenticationException {
		UserDetails details = null;
		String authenticated = (String)resMap.get("authenticated");
		LOG.debug("authenticated:" + authenticated);
		// Compared case-insensitively, so "TRUE" passes while null, "false" or any other text ends
		// in BadCredentialsException.
		if ((null != authenticated) && authenticated.equalsIgnoreCase("true")) {
			String name = (String)resMap.get("name");
			LOG.debug("name:" + name);
			List<Element> list = (List<Element>)resMap.get("rolesList");
			ArrayList<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			for (Element current : list) {
				// Each role name from the response is translated by the role mapper into a
				// platform role before it becomes an authority.
				authorities.add(new SimpleGrantedAuthority(roleMapper.toPentahoRole(current.getTextTrim())));
			}
			// The secret serves as the password, and all four account flags (enabled, non-expired,
			// credentials non-expired, non-locked) are true.
			details = new User(name, token.getSecret(), true, true, true, true, authorities);
			
			// Tenant and territory are written only when the response carried them; otherwise any
			// earlier session values are kept.
			IPentahoSession session = PentahoSessionHolder.getSession();
			String tenantid = (String)resMap.get("tenantid");
			if (tenantid != null) {
				session.setAttribute("tenantid", tenantid);
				LOG.debug("tenantid:" + tenantid);
			}
			
			String userterritory = (String)resMap.get("userterritory");
			if (userterritory != null) {
				session.setAttribute(SESSION_USER_TERRITORY, userterritory);
				LOG.debug("userTerritory:" + userterritory);
			}
		} else {
			throw new BadCredentialsException("Authentication Failed");
		}
		return details;
	}

	@Override
	public boolean supports(final Class clazz) {
		return (SSOAuthenticationToken.class.isAssignableFrom(clazz));
	}

	public void setRoleMapper(IAuthenticationRoleMapper roleMapper) {
		this.roleMapper = roleMapper;
	}
}
