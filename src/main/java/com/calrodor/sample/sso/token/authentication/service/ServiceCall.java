package com.calrodor.sample.sso.token.authentication.service;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.xml.sax.InputSource;

/**
 * Base for calls that fetch an XML document from a URL and pass its root element to a subclass to
 * fill resMap.
 */
public abstract class ServiceCall {

    private static final Log LOG = LogFactory.getLog(ServiceCall.class);
  
    
    protected String url; //The address of the service to be called 
    /**
     * Public and never cleared here, so repeated calls add to or overwrite earlier results.
     */
    public Map<String, Object> resMap = new HashMap<String, Object>(); //The map used to hold the results

    /**
     * Every service will handle this how it sees fit. We expect the root
     * element of the response, whose content is placed in the resMap.
     *  
     */
    protected abstract void parseRoot(Element root);

    protected void handleRequest(InputStream is) throws DocumentException {
        SAXReader reader = new SAXReader();
        // resolve no external entities or DTDs
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document document = reader.read(is);
        Element root = document.getRootElement();
        parseRoot(root);
    }
    
    public ServiceCall(String url) {
        this.url = url;
    }

    public void callService() {
        callServiceInternal();
    }
    
    /**
     * Any failure while connecting, reading or parsing becomes an AuthenticationServiceException
     * naming the URL, so callers see a single exception type.
     */
    private void callServiceInternal() {
        
        InputStream responseStream = null;
        try {
            responseStream = executeService(url);
            handleRequest(responseStream);
        } catch (Exception ex) {
            throw new AuthenticationServiceException("Unable to communicate with service " + url, ex);
        } finally {
            // Null when the connection failed before a stream was obtained; errors on close are
            // ignored so they cannot replace the original exception.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Makes a plain GET with the default URLConnection settings; no timeouts are set here.
     */
    private InputStream executeService(final String sUrl) throws Exception {

        LOG.debug("executeService");
        URL url = new URL(sUrl);
        URLConnection conx = url.openConnection();
        conx.connect();

        return conx.getInputStream();
    }
}
