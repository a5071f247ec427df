/*
 * Servlet filter that authenticates a request from a secret request parameter. doFilter wraps the
 * request so its body is cached, reads the parameter and trims any query suffix. When
 * requiresAuthenication says the security context doesn't already hold an authentication for that
 * secret, it builds an SSOAuthenticationToken and passes it to the AuthenticationManager. On
 * success it stores the result in the SecurityContextHolder and publishes a success event. A
 * failed attempt lets the request continue when lenient (the default); otherwise it clears the
 * context and hands the failure to the entry point. The manager is required, while the entry point
 * is needed only when lenient is false.
 */
package com.calrodor.sample.sso.token.authentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public class SSOProcessingFilter extends GenericFilterBean implements InitializingBean, ApplicationEventPublisherAware {
	
	private static final Log LOG = LogFactory.getLog(SSOProcessingFilter.class);

	/**
	 * Request parameter that carries the secret; defaults to "secret".
	 */
	private String parameterName = "secret";
	private AuthenticationDetailsSource authenticationDetailsSource = new WebAuthenticationDetailsSource();
	private AuthenticationEntryPoint authenticationEntryPoint;
	private AuthenticationManager authenticationManager;
	/**
	 * When true, authentication failures are logged and the chain still runs without an
	 * authentication.
	 */
	private boolean lenient = true;
	private ApplicationEventPublisher eventPublisher;
	
	
	public void setParameterName(final String name) {
		parameterName = name;
	}
		
	/**
	 * Cuts the value at its first '?', so "abc?lang=en" becomes "abc"; null and values without '?'
	 * are returned as they are.
	 */
	private String clean(String token) {
		if( null != token ) {
			int qmark = token.indexOf('?');
			if( qmark > -1 ) {
				token = token.substring(0,qmark);
			}
		}
		return token;
	}
	
	@Override
	public void doFilter(final ServletRequest servRequest, final ServletResponse servResponse, final FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servRequest;
		HttpServletResponse response = (HttpServletResponse) servResponse;


		// Wrapping caches the request body up front, after the container has parsed any form
		// parameters, so later filters can read the rest of the body again.
		BufferingHttpServletRequest wrapper = new BufferingHttpServletRequest(request);

		AuthenticationException failure = null;

		// Read from the wrapper, which delegates parameter lookup to the wrapped request.
		String secretValue = wrapper.getParameter(parameterName);
		
		if (null != secretValue) {
			secretValue = clean(secretValue);

			LOG.debug("Found secret");
			
			if (requiresAuthenication(secretValue)) {
				LOG.debug("User Requires Authentication!");
				SSOAuthenticationToken token = new SSOAuthenticationToken(secretValue);
				// These web details are temporary; a successful provider replaces them with
				// UserDetails.
				token.setDetails(authenticationDetailsSource.buildDetails(wrapper));
				LOG.debug("done setting token!");
				
				Authentication authResult;
				try {
					authResult = authenticationManager.authenticate(token);
					LOG.debug("Got authResult");
					// Only reached when authenticate returns without throwing; the result is
					// stored exactly as returned.
					SecurityContextHolder.getContext().setAuthentication(authResult);
					eventPublisher.publishEvent(new InteractiveAuthenticationSuccessEvent(authResult, this.getClass()));
					LOG.debug("Authenticated User " + authResult.getName());
				} catch (AuthenticationException ex) {
					failure = ex;
					LOG.error("Authenticating failed");
				}
			}
		}
		
		// Also taken when no secret was present or no authentication was needed, since failure
		// stays null in those cases.
		if (isLenient() || (null == failure)) {
			chain.doFilter(wrapper, response);
		} else { 
			LOG.debug("Non-lenient; Using the entry point to communicate failure");
			// The context is cleared before the entry point runs, so an authentication held from
			// before this request doesn't survive the failed attempt.
			SecurityContextHolder.getContext().setAuthentication(null);
			authenticationEntryPoint.commence(wrapper, response, failure);
		}
	}

	public void afterPropertiesSet() {
		Assert.notNull(authenticationManager, "An AuthenticationManager must be set");
	}

	protected AuthenticationEntryPoint getAuthenticationEntryPoint() {
		return this.authenticationEntryPoint;
	}

	public void setAuthenticationEntryPoint(final AuthenticationEntryPoint authenticationEntryPoint) {
		LOG.debug("setting authenthication point to:" + authenticationEntryPoint.toString());
		this.authenticationEntryPoint = authenticationEntryPoint;
	}

	protected AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	public void setAuthenticationManager(final AuthenticationManager authenticationManager) {
		LOG.debug("Setting auth manager:" + authenticationManager.toString());
		this.authenticationManager = authenticationManager;
	}

	protected boolean isLenient() {
		return lenient;
	}

	public void setLenient(final boolean lenient) {
		this.lenient = lenient;
	}
	
	/**
	 * Decides whether to authenticate. It is required with no authentication, an unauthenticated
	 * one, or a null secret. An authenticated SSO token requires it only when its secret differs.
	 * An anonymous token always requires it, because anonymous tokens count as authenticated and
	 * would otherwise pass the first check.
	 */
	private boolean requiresAuthenication(final String secret) {
		boolean required = false;

		Authentication existing = SecurityContextHolder.getContext().getAuthentication();
				
		if ((null == existing || (!existing.isAuthenticated())) || (null == secret)) {
			required = true;
		} 
		
		if (!required && 
			(existing instanceof SSOAuthenticationToken)) {
			required = !((SSOAuthenticationToken) existing).getCredentials().equals(secret);
		} 
			
		if (existing instanceof AnonymousAuthenticationToken) {
			required = true;
		}

		return required;
	}
		
	/**
	 * Request wrapper that reads the whole body into memory once and serves each getInputStream
	 * call from that copy.
	 */
	class BufferingHttpServletRequest extends HttpServletRequestWrapper {
		private ByteArrayOutputStream cachedBytes;
		
		public BufferingHttpServletRequest(final HttpServletRequest request) {
			super(request);

			try{
				// Lets the container parse form parameters first, then caches what is left of the body.
				request.getParameterMap();
				this.getInputStream();
			}catch(IOException e){
				// If copying fails, cachedBytes stays null and the next getInputStream call tries
				// to read the body again.
				LOG.error("HTTP Wrapper failed: "+e);
				e.printStackTrace();
			}
		}

		@Override
		public ServletInputStream getInputStream() throws IOException {
			// Each call returns a fresh stream starting at the first cached byte, so several
			// readers each see the full body.
			if (cachedBytes == null)
				cacheInputStream();

			return new CachedServletInputStream();
		}

		private void cacheInputStream() throws IOException {
			/* Cache the inputstream in order to read it multiple times */
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			IOUtils.copy(super.getInputStream(), bytes);
			cachedBytes = bytes;
		}

		/**
		 * Blocking stream over a snapshot of the cached bytes.
		 */
		public class CachedServletInputStream extends ServletInputStream {
			private ByteArrayInputStream input;

			public CachedServletInputStream() {
				/* create a new input stream from the cached request */
				input = new ByteArrayInputStream(cachedBytes.toByteArray());
			}

			public int read() throws IOException {
				return input.read();
			}

      public boolean isFinished() {
        // Finished once every cached byte has been read; an empty body counts as finished from the
        // start.
        if(input.available() == 0) {
          return true;
        }
        return false;
      }

      public boolean isReady() {
        // Always ready because the data is already in memory.
        return true;
      }

      public void setReadListener(ReadListener readListener) {
        // Asynchronous reading is not supported; registering a listener throws.
        throw new RuntimeException("Not Implemented.");
      }
    }
	}

	public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
}
