package host;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUserRoleListService;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.web.filter.GenericFilterBean;

import com.calrodor.sample.sso.token.authentication.SSOAuthenticationProvider;

import sso.SSOServiceStub;

/**
 * Stand-in for the Pentaho host: loads the plug-in's bean definitions (sso-beans.xml) and runs its
 * filters, in the host's order, in front of one plain-text page on 127.0.0.1. Settings (system
 * properties): sso.port (8090), host.port (8080), sso.lenient (true).
 */
public class Host {

	public static void main(final String[] args) throws Exception {
		SSOServiceStub.start(Integer.getInteger("sso.port", 8090), new File("stubs/sso/users.xml"));
		start(new FileSystemXmlApplicationContext("stubs/host/sso-beans.xml"), Integer.getInteger("host.port", 8080)).join();
	}

	@SuppressWarnings("deprecation")
	public static Server start(final ApplicationContext context, final int port) throws Exception {
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
		handler.addFilter(new FilterHolder(new SecurityContextPersistenceFilter()), "/*", request);
		handler.addFilter(new FilterHolder(new PentahoSessionFilter()), "/*", request);
		handler.addFilter(new FilterHolder(context.getBean("ssoProcessingFilter", Filter.class)), "/*", request);
		handler.addServlet(new ServletHolder(new PageServlet(context)), "/*");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(handler);
		server.start();
		return server;
	}

	/**
	 * Binds to PentahoSessionHolder, for the request, an IPentahoSession whose attributes are those of
	 * the HTTP session.
	 */
	static class PentahoSessionFilter extends GenericFilterBean {
		@Override
		public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
			final HttpSession httpSession = ((HttpServletRequest) request).getSession();
			PentahoSessionHolder.setSession(new IPentahoSession() {
				@Override
				public Object getAttribute(final String attributeName) {
					return httpSession.getAttribute(attributeName);
				}

				@Override
				public void setAttribute(final String attributeName, final Object value) {
					httpSession.setAttribute(attributeName, value);
				}
			});
			try {
				chain.doFilter(request, response);
			} finally {
				PentahoSessionHolder.setSession(null);
			}
		}
	}

	/**
	 * The signed-in user at "/" (GET or a posted form), the user and role lists under
	 * "/userrolelist/", and a user's details at "/userdetails?user=U".
	 */
	static class PageServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final transient ApplicationContext context;

		PageServlet(final ApplicationContext context) {
			this.context = context;
		}

		@Override
		protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
			IUserRoleListService lists = context.getBean(IUserRoleListService.class);
			response.setContentType("text/plain;charset=UTF-8");
			PrintWriter out = response.getWriter();
			switch (request.getPathInfo()) {
				case "/":
					Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
					if (authentication == null) {
						out.println("nobody signed in");
					} else {
						IPentahoSession session = PentahoSessionHolder.getSession();
						out.println("name: " + authentication.getName());
						out.println("authorities: " + authentication.getAuthorities());
						out.println("tenantid: " + session.getAttribute("tenantid"));
						out.println("territory: " + session.getAttribute(SSOAuthenticationProvider.SESSION_USER_TERRITORY));
					}
					break;
				case "/userrolelist/roles":
					print(out, lists.getAllRoles());
					break;
				case "/userrolelist/users":
					print(out, lists.getAllUsers());
					break;
				case "/userrolelist/systemRoles":
					print(out, lists.getSystemRoles());
					break;
				case "/userrolelist/getUsersInRole":
					print(out, lists.getUsersInRole(null, request.getParameter("role")));
					break;
				case "/userrolelist/getRolesForUser":
					print(out, lists.getRolesForUser(null, request.getParameter("user")));
					break;
				case "/userdetails":
					UserDetails details = context.getBean(UserDetailsService.class).loadUserByUsername(request.getParameter("user"));
					out.println("name: " + details.getUsername());
					out.println("authorities: " + details.getAuthorities());
					break;
				default:
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}

		@Override
		protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
			doGet(request, response);
		}

		private static void print(final PrintWriter out, final Collection<String> items) {
			for (String item : items) {
				out.println(item);
			}
		}
	}
}
