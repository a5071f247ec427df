/*
 * Fetches user and role data from an XML web service. Each lookup builds a URL from a base address
 * plus a configured relative path, runs a ServiceCall on it, and reads the result back from that
 * call's resMap. Each public method creates an anonymous ServiceCall whose parseRoot (or
 * handleRequest, for user info) turns the response into a list, an SSOUserInfo or a flat map,
 * stored under a fixed key that the method reads after callService returns. The URL fields are
 * shared configuration that must be set through the setters before any lookup. getSsoUserInfo and
 * getUserFromToken both use the roles-for-user template, substituting a URL-encoded value for its
 * {secret} placeholder.
 */
package com.calrodor.sample.sso.token.authentication;

import com.calrodor.sample.sso.token.authentication.service.ServiceCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * Client for a simple XML web service that provides users, roles and user info.
 * <p>
 * Example Response:
 * 
 * <pre>
 * {@code
 * 		<authentication authenticated="true">
 *	 		<name>joe</name>
 * 			<roles>
 *   			<role>ADMIN</role>
 *   			<role>USER</role>
 *   			<role>MANAGER</role>
 * 			</roles>
 *		</authentication>
 *
 *		<authentication authenticated="false">
 *	 		<name>joe</name>
 * 			<roles>
 *   	
 * 			</roles>
 *		</authentication>
 *}
 * </pre>
 * 
 */
public class SSOAuthApi {
	/**
	 * Prefix joined directly to every relative service URL below, so any separator between the two
	 * must be part of one of the values.
	 */
	private String baseUrl;
	private String urlAllRoles;
	private String urlAllUsers;
	private String urlUsersInRole;
	/**
	 * URL template with a {secret} placeholder, filled with a user id for user-info lookups and
	 * with the token for token lookups.
	 */
	private String urlRolesForUser;
	
	private static final Log LOG = LogFactory.getLog(SSOAuthApi.class);
	
	/**
	 * Returns the user names under tenant tenantId, or under every tenant element when tenantId is
	 * "ALL", read from the "userList" entry that executeService's parser fills.
	 */
	public List<String> getAllUsers(final String tenantId) {
		LOG.debug("getAllRoles()");
		String url = getBaseUrl() + getUrlAllUsers();
		ServiceCall service = executeService(tenantId, url, "user");
		// The key "userList" matches entityName "user" plus "List" in executeService's parser.
		@SuppressWarnings("unchecked")
		LinkedList<String> userList = (LinkedList<String>) service.resMap.get("userList");
		if (LOG.isDebugEnabled()) {
			LOG.debug("returning userList[" + userList.size() + "]");
		}
		return userList;
	}
	
	public List<String> getAllRoles(final String tenantId) {
		LOG.debug("getAllRoles()");

		String url = getBaseUrl() + getUrlAllRoles();
		ServiceCall service = executeService(tenantId, url, "role");
		@SuppressWarnings("unchecked")
		LinkedList<String> roleList = (LinkedList<String>) service.resMap.get("roleList");
		if (LOG.isDebugEnabled()) {
			LOG.debug("returning roleList[" + roleList.size() + "]");	
		}
		
		return roleList;
	}

	@SuppressWarnings("unchecked")
	private ServiceCall executeService(final String tenantId, final String serviceUrl, final String entityName) {
		ServiceCall service = new ServiceCall(serviceUrl) {
			@Override
			protected void parseRoot(final Element root) {
				LinkedList<String> resList = new LinkedList<String>();
				List<Element> list = null;

				if (tenantId.equals("ALL")) {
					list = root.selectNodes("tenant/" + entityName);
				} else {
					list = root.selectNodes("tenant[@id=\"" + tenantId + "\"]/"  + entityName);	
				}

				for (Element current : list) {
					resList.add(current.getTextTrim());
				}

				// When nothing matches, an empty list is still stored under the key.
				resMap.put(entityName + "List", resList);
			}
		};
		service.callService();
		return service;		
	}
	
	/**
	 * Selects child elements named after the role and then their user children, so role "ADMIN"
	 * selects ADMIN/user under the root; each trimmed text becomes one entry of the returned list.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<String> getUsersInRole(final String role) {
		LOG.debug("getUsersInRole()");
		String serviceUrl = getBaseUrl() + getUrlUsersInRole();
		ServiceCall service = new ServiceCall(serviceUrl) {
			@Override
			protected void parseRoot(final Element root) {
				LinkedList<String> userList = new LinkedList<String>();
				List<Element> list = root.selectNodes(role + "/user");
				for (Element current : list) {
					userList.add(current.getTextTrim());
				}
				resMap.put("userList", userList);
			}
		};
		service.callService();
		return (LinkedList<String>) service.resMap.get("userList");
	}

	/**
	 * Copies the roles from getSsoUserInfo into a new list, so the caller can change the result
	 * without affecting the SSOUserInfo's own collection.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<String> getRolesForUser(final String username){
		LOG.debug( "getRolesForUser(username: " + username + ")" );
		LinkedList<String> roleList = new LinkedList<String>();
		
		SSOUserInfo info = getSsoUserInfo(username);
		
		for (String current : info.getRoles()) {
			roleList.add(current);
		}

		return roleList;
	}

	/**
	 * Resolves a user's info by stripping the tenant suffix, encoding the remainder into the
	 * roles-for-user template and handing the raw response stream to SSOUserInfo.
	 */
	public SSOUserInfo getSsoUserInfo(final String username) {
		LOG.debug( "getSsoUserInfo(username: " + username + ")" );

		// Strip off the tenant suffix appended to the user name.
		String userId = username;
		// Everything from the first occurrence on is dropped, so "joe-/pentaho/tenant0" becomes
		// "joe"; a name without the suffix passes unchanged.
		int index = userId.indexOf("-/pentaho/tenant0");
		if( -1 != index ) {
			userId = userId.substring(0,index);
		}

		String serviceUrl = getBaseUrl() + getUrlRolesForUser().replace("{secret}", encodeUrlValue(userId));
		LOG.debug( "actualURL is " + serviceUrl );
		ServiceCall service = new ServiceCall(serviceUrl) {

			@Override
			protected void handleRequest(final InputStream input) {
				// the response is parsed by SSOUserInfo, so parseRoot is skipped
				SSOUserInfo ssoUserInfo = null;
				try {
					ssoUserInfo = new SSOUserInfo(input);
				} catch (IOException e) {
					// A parse failure surfaces as a Spring Security authentication exception that
					// names the service URL.
					throw new AuthenticationServiceException("Unable to parse user info file " + url, e);
				}
				resMap.put( "ssoUserInfo", ssoUserInfo );
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void parseRoot(final Element root) {
				//no-op
			}


		};
		service.callService();
		return (SSOUserInfo) service.resMap.get("ssoUserInfo");
	}

	/**
	 * Looks up the identity behind a token and returns the call's own resMap. It holds name,
	 * rolesList (the role Elements themselves, not strings) and authenticated (the raw attribute
	 * text), plus tenantid and userterritory only when the response contains them.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getUserFromToken(final String token){
		LOG.debug( "getUserFromToken()" );

		String serviceUrl = getBaseUrl() + getUrlRolesForUser().replace("{secret}", encodeUrlValue(token));
		// Only the unfilled template is logged; the token value itself is not written to the log.
		LOG.debug( "actualURL is " + getBaseUrl() + getUrlRolesForUser() );
		ServiceCall service = new ServiceCall(serviceUrl) {

			@Override
			protected void parseRoot(final Element root) {
				// Kept as a string and not interpreted here; the caller decides what counts as
				// authenticated, and a missing attribute yields null.
				String authenticated = root.attributeValue("authenticated");

				String name = root.selectSingleNode("name").getStringValue();
				resMap.put("name", name);
				List<Element> rolesList = root.selectNodes("roles/role");
				resMap.put("rolesList", rolesList);
				Node tenantnode = root.selectSingleNode("tenantid");
				if(tenantnode !=null){
					resMap.put("tenantid", tenantnode.getStringValue());
				}
				Node usrterr = root.selectSingleNode("userTerritory");
				if(usrterr != null){
					resMap.put("userterritory", usrterr.getStringValue());
				}
				resMap.put("authenticated", authenticated);				
			}
		
		};
		service.callService();
		return service.resMap;
	}

	/**
	 * Form-encodes a value for use in the URL, so "a b&c" becomes "a+b%26c"; UTF-8 is always
	 * supported by the JVM, so the checked exception is only rethrown unchecked.
	 */
	private static String encodeUrlValue(final String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(final String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUrlAllRoles() {
		return urlAllRoles;
	}

	public void setUrlAllRoles(final String urlAllRoles) {
		this.urlAllRoles = urlAllRoles;
	}

	public String getUrlAllUsers() {
		return urlAllUsers;
	}

	public void setUrlAllUsers(final String urlAllUsers) {
		this.urlAllUsers = urlAllUsers;
	}

	public String getUrlUsersInRole() {
		return urlUsersInRole;
	}

	public void setUrlUsersInRole(final String urlUsersInRole) {
		this.urlUsersInRole = urlUsersInRole;
	}

	public String getUrlRolesForUser() {
		return urlRolesForUser;
	}

	public void setUrlRolesForUser(final String urlRolesForUser) {
		this.urlRolesForUser = urlRolesForUser;
	}
}
