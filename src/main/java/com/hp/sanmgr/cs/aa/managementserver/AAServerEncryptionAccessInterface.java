package com.hp.sanmgr.cs.aa.managementserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Gives the A&A interface whose calls are encrypted, for Java 2 frameworks.
 */
public interface AAServerEncryptionAccessInterface extends Remote {

    /**
     * The returned server takes the same calls as the plain remote interface.
     */
    public AAServerRemoteInterface getEncryptedServer() throws RemoteException;
}
