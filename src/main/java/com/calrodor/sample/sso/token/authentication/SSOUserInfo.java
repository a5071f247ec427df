/*
 * Reads one user's details from an XML stream. The constructor parses the stream at once, so each
 * instance holds the name, tenant ID, tenant DB and territory taken from child elements of the
 * root, plus the role list from its roles/role elements. Any read or lookup failure leaves the
 * constructor with an IOException, so no half-filled instance is ever returned.
 */
package com.calrodor.sample.sso.token.authentication;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class SSOUserInfo {

    private List<String> roles = null;
    private String name = null;
    private String tenantID = null;
    private String tenantDB = null;
    private String territory = null;
    private static Log LOG = LogFactory.getLog(SSOUserInfo.class);

    public SSOUserInfo(InputStream is) throws IOException {
        parseInputStream(is);
    }

    public List<String> getRoles() {
        return roles;
    }

    public String getName() {
        return name;
    }

    public String getTenantId() {
        return tenantID;
    }

    public String getTenantDB() {
        return tenantDB;
    }

    public String getTerritory() {
        return territory;
    }

    /**
     * Every field comes from an element directly under the root, and the four single-value
     * elements are required.
     */
    private void parseInputStream(InputStream is) throws IOException {
        Element root;
        try {
            SAXReader reader = new SAXReader();
            // resolve no external entities or DTDs
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = reader.read(is);
            root = document.getRootElement();
            // If an element is absent, selectSingleNode returns null and getStringValue throws;
            // the catch below turns that into an IOException.
            name = root.selectSingleNode("name").getStringValue();
            tenantID = root.selectSingleNode("tenantid").getStringValue();
            tenantDB = root.selectSingleNode("tenantdb").getStringValue();
            territory = root.selectSingleNode("userTerritory").getStringValue();
            LOG.debug("found name:" + name);
            // An absent roles element gives an empty list here, not an error, so the user simply
            // has zero roles.
            List<Element> roleEls = root.selectNodes("roles/role");
            Iterator<Element> iter = roleEls.iterator();
            List<String> rolesList = new ArrayList<String>();
            while (iter.hasNext()) {
                // The text is trimmed, so an empty role element adds an empty string rather than
                // being skipped.
                rolesList.add(iter.next().getTextTrim());
            }
            LOG.debug("found " + rolesList.size() + " role(s).");
            // The roles field is assigned only after the whole list is built.
            this.roles = rolesList;
        } catch (Exception ex) {
            throw new IOException("Unable to locate User Detail", ex);
        }

    }
}
