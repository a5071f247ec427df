/*
 * Authentication token carrying an SSO secret; it starts unauthenticated with no authorities, and
 * the provider later sets its details, authorities and authenticated flag. It keeps its own
 * authorities list instead of the superclass one, which is given null.
 */
package com.calrodor.sample.sso.token.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.util.Assert;

public class SSOAuthenticationToken extends AbstractAuthenticationToken implements Serializable{
	private static final long serialVersionUID = 1L;
	private final String secret;
	private Object principal;
	private ArrayList<GrantedAuthority> authorities;
			
	public SSOAuthenticationToken(final String secret) {
		super(null);   

		Assert.notNull(secret);
		this.secret = secret;
		authorities = new ArrayList<GrantedAuthority>();
	}
	
	public String getSecret() {
		return this.secret;
	}

	@Override
	public Object getCredentials() {
		return this.getSecret();
	}

	@Override
	public Object getPrincipal() {
		// Falls back in order from the explicit principal to the details to the secret; before
		// authentication the details are whatever the filter set, and afterwards they are the
		// UserDetails.
		Object result = principal;
		
		if (result == null) {
			result = this.getDetails();
		}
		
		if (result == null) {
			result = this.secret;
		}
		return result;
	}

	public void setPrincipal(final Object principal) {
		Assert.notNull(principal);
		this.principal = principal;
	}		

	/**
	 * Copies the collection into a new list, so later changes to the argument don't reach the
	 * token.
	 */
	public void setAuthorities(final Collection<? extends GrantedAuthority> collection) {
		Assert.notNull(collection);
		authorities = new ArrayList<GrantedAuthority>(collection);
	}
	
	/**
	 * Wraps each role name as a SimpleGrantedAuthority in array order; a null array or a null
	 * element is rejected by the asserts.
	 */
	public void setAuthorities(final String[] roles) {
		Assert.notNull(roles);
		Assert.noNullElements(roles);
		ArrayList<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
		
		for (int x = 0; x < roles.length; x++) {
			auths.add(new SimpleGrantedAuthority(roles[x]));
		}	
		authorities = auths;
	}
	
	public Collection<GrantedAuthority> getAuthorities() {
		return authorities;
	}
}
