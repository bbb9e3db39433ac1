package com.hp.sanmgr.cs.aa.hostagent;

import com.hp.sanmgr.cs.aa.managementserver.PrincipalToken;

import java.rmi.RemoteException;

/**
 * An access control agent running on managed hosts that allows access control enforcement of
 * host presence management functions to be delegated to this agent with the need to send
 * specific credentials for each function.
 *
 */
public interface AAHostAgentInterface {

    /**
     * Returns the token from the management server's login; the host server adds no caching here,
     * so every call makes a remote round trip.
     */
    public PrincipalToken login(String username, String password) throws RemoteException;

    /**
     * True only when every bit of mask is granted in category for this user; the result may come
     * from a cached permission set.
     */
    public boolean checkPermission(String username, String password, String category, long mask)
        throws RemoteException;

}
