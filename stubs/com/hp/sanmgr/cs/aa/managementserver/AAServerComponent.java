/* Stand-in for the management server's A&A component, a sign-in service that is not part of this project. */
package com.hp.sanmgr.cs.aa.managementserver;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.rmi.RemoteException;

/**
 * Accounts from a Properties: <user>.password, and <user>.<CATEGORY> = granted mask (decimal).
 * Changes to them are published as A&A events: 1 for a permission, 2 for a password, 4 for a
 * removed user.
 */
public class AAServerComponent extends ClientComponent
                               implements AAServerRemoteInterface,
                                          AAServerEncryptionAccessInterface {

    public final static String NAME = "AAServerComponent";

    static class UserPermissions extends AbstractPermissionCheck {
        UserPermissions(String userName) {
            super(userName);
        }
    }

    protected Properties users;
    protected Hashtable loggedIn = new Hashtable();
    protected long serial;
    protected ComponentMgr componentMgr;

    public AAServerComponent(Properties users) {
        this.users = users;
    }

    public void initialize(ComponentInfo info, ComponentMgr mgr) {
        componentMgr = mgr;
    }

    public String getName() {
        return NAME;
    }

    public Object getInterface() {
        return this;
    }

    public void shutdown() {
        loggedIn.clear();
    }

    public synchronized PrincipalToken login(String username, String password) {
        String known = users.getProperty(username+".password");
        if (known == null || !known.equals(password))
            return null;
        PrincipalToken token = new PrincipalToken(username, ++serial);
        loggedIn.put(token, username);
        return token;
    }

    /**
     * A new copy each time, built from the accounts: the agent changes its copy in place.
     */
    public synchronized PermissionCheck getCachedPrincipalPermissions(PrincipalToken token) throws RemoteException {
        String username = (String)loggedIn.get(token);
        if (username == null)
            throw new RemoteException("Not logged in: "+token);
        UserPermissions permissions = new UserPermissions(username);
        Enumeration names = users.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            if (!name.startsWith(username+"."))
                continue;
            String category = name.substring(username.length() + 1);
            if (!category.equals("password"))
                permissions.updatePermission(category, Long.parseLong(users.getProperty(name)));
        }
        return permissions;
    }

    public void logout(PrincipalToken token) {
        loggedIn.remove(token);
    }

    public AAServerRemoteInterface getEncryptedServer() {
        return this;
    }

    public void setPermission(String username, String category, long mask) {
        users.setProperty(username+"."+category, Long.toString(mask));
        Vector defs = new Vector();
        defs.addElement(new PermissionDefinition(username, category, mask));
        sendEvent(1, defs);
    }

    public void setPassword(String username, String password) {
        users.setProperty(username+".password", password);
        sendEvent(2, userVector(username));
    }

    public void removeUser(String username) {
        Enumeration names = users.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            if (name.startsWith(username+"."))
                users.remove(name);
        }
        sendEvent(4, userVector(username));
    }

    protected Vector userVector(String username) {
        Vector v = new Vector();
        v.addElement(username);
        return v;
    }

    protected void sendEvent(long id, Vector payload) {
        ((LocalEventServer)componentMgr.getInterface("EVENT_SERVER")).sendEvent(new SEvent("A&A", id, payload));
    }
}
