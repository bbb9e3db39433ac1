package com.hp.sanmgr.cs.aa.managementserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The management server's A&A component as the host agent calls it.
 */
public interface AAServerRemoteInterface extends Remote {

    /**
     * A new token when the password is the user's, else null.
     */
    public PrincipalToken login(String username, String password) throws RemoteException;

    /**
     * The permissions of the token's user; throws for a token that is not logged in.
     */
    public PermissionCheck getCachedPrincipalPermissions(PrincipalToken token) throws RemoteException;

    /**
     * Ends the token's login; afterwards getCachedPrincipalPermissions throws for that token.
     */
    public void logout(PrincipalToken token) throws RemoteException;
}
