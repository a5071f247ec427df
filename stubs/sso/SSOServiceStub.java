package sso;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SSO XML web service that SSOAuthApi calls: a small HTTP server on 127.0.0.1
 * that computes every answer from a users data file (see users.xml beside it).
 * <ul>
 * <li>/roles and /users: one {@code <tenant id="...">} per tenant with its {@code <role>} or {@code <user>} elements;</li>
 * <li>/usersInRole: one element per role name with the {@code <user>} elements of the users that have it;</li>
 * <li>/user?secret=S: an {@code <authentication>} document; authenticated="true" only when S is a user's token,
 * a user's name gets that user's details with authenticated="false".</li>
 * </ul>
 */
public class SSOServiceStub {
	private final Element data;

	private SSOServiceStub(final File usersFile) throws DocumentException {
		data = new SAXReader().read(usersFile).getRootElement();
	}

	public static HttpServer start(final int port, final File usersFile) throws IOException, DocumentException {
		SSOServiceStub stub = new SSOServiceStub(usersFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	private void handle(final HttpExchange exchange) throws IOException {
		Document answer;
		switch (exchange.getRequestURI().getPath()) {
			case "/roles":
				answer = byTenant("role");
				break;
			case "/users":
				answer = byTenant("user");
				break;
			case "/usersInRole":
				answer = usersInRole();
				break;
			case "/user":
				answer = user(secret(exchange.getRequestURI().getRawQuery()));
				break;
			default:
				answer = null;
		}
		byte[] body = answer == null ? new byte[0] : answer.asXML().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String secret(final String query) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("secret=")) {
					return URLDecoder.decode(pair.substring("secret=".length()), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	private List<Element> elements(final Element parent, final String path) {
		return parent.selectNodes(path);
	}

	private Set<String> roleNames(final Element parent) {
		Set<String> roles = new LinkedHashSet<String>();
		for (Element role : elements(parent, ".//role")) {
			roles.add(role.getTextTrim());
		}
		return roles;
	}

	private Document byTenant(final String entityName) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement(entityName + "s");
		for (Element tenant : elements(data, "tenant")) {
			Element answerTenant = root.addElement("tenant").addAttribute("id", tenant.attributeValue("id"));
			if (entityName.equals("role")) {
				for (String role : roleNames(tenant)) {
					answerTenant.addElement("role").setText(role);
				}
			} else {
				for (Element user : elements(tenant, "user")) {
					answerTenant.addElement("user").setText(user.attributeValue("name"));
				}
			}
		}
		return document;
	}

	private Document usersInRole() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("roles");
		for (String role : roleNames(data)) {
			Element answerRole = root.addElement(role);
			for (Element user : elements(data, "tenant/user")) {
				if (roleNames(user).contains(role)) {
					answerRole.addElement("user").setText(user.attributeValue("name"));
				}
			}
		}
		return document;
	}

	private Document user(final String secret) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("authentication").addAttribute("authenticated", "false");
		Element name = root.addElement("name");
		Element roles = root.addElement("roles");
		for (Element user : elements(data, "tenant/user")) {
			boolean byToken = secret.equals(user.attributeValue("token"));
			if (byToken || secret.equals(user.attributeValue("name"))) {
				root.addAttribute("authenticated", String.valueOf(byToken));
				name.setText(user.attributeValue("name"));
				root.addElement("tenantid").setText(user.getParent().attributeValue("id"));
				root.addElement("tenantdb").setText(user.getParent().attributeValue("db"));
				root.addElement("userTerritory").setText(user.attributeValue("territory"));
				for (String role : roleNames(user)) {
					roles.addElement("role").setText(role);
				}
				break;
			}
		}
		return document;
	}
}
