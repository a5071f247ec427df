/*
 * Answers the platform's user and role queries by delegating to the SSOAuthApi set through
 * setSsoAuthApi, which must be set before any query. The calls that list all roles or all users
 * use the tenant ID stored in the current session, and every ITenant argument is ignored.
 * Role-member and user-role lookups pass no tenant at all. System roles are always an empty list.
 */
package com.calrodor.sample.sso.token.authentication;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IUserRoleListService;
import org.pentaho.platform.api.mt.ITenant;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

public class SSOUserRoleListService implements IUserRoleListService {

    private static final Log LOG = LogFactory.getLog(SSOUserRoleListService.class);

    private String TENANTID = null;
    private SSOAuthApi ssoAuthApi;

    public SSOAuthApi getSsoAuthApi() {
        return ssoAuthApi;
    }

    public void setSsoAuthApi(SSOAuthApi ssoAuthApi) {
        this.ssoAuthApi = ssoAuthApi;
    }

    private String getTenantIdFromSession() {
        IPentahoSession session = PentahoSessionHolder.getSession();
        String tenantid = (String) session.getAttribute("tenantid");
        // The null test comes first so that equals is never called on null; both null and ""
        // become "ALL".
        if ((tenantid == null) || (tenantid.equals(""))) {
            tenantid = "ALL";
        }
        // Also stored in a field shared by all calls on this instance; the caller gets its own
        // session's value.
        TENANTID = tenantid;
        LOG.debug("Using tenantid: " + tenantid);
        return tenantid;
    }

    @Override
    public List<String> getAllRoles() {
        return getSsoAuthApi().getAllRoles(getTenantIdFromSession());
    }

    @Override
    public List<String> getSystemRoles() {
        // A new list is returned on each call, so a caller that adds to it changes no other
        // caller's result.
        return new ArrayList<String>();
    }

    @Override
    public List<String> getAllRoles(ITenant tenant) {
        //ignoring the tenant; the session's tenant is used
        return getAllRoles();
    }

    @Override
    public List<String> getAllUsers() {
        return getSsoAuthApi().getAllUsers(getTenantIdFromSession());
    }

    @Override
    public List<String> getAllUsers(ITenant tenant) {
        //ignoring the tenant; the session's tenant is used
        return getAllUsers();
    }

    /**
     * Only the role name is passed, so the session tenant plays no part in this lookup.
     */
    @Override
    public List<String> getUsersInRole(ITenant tenant, String role) {
        //ignoring the tenant
        return getSsoAuthApi().getUsersInRole(role);
    }

    @Override
    public List<String> getRolesForUser(ITenant tenant, String username) {
        return getSsoAuthApi().getRolesForUser(username);
    }
}
