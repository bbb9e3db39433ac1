package com.hp.sanmgr.cs.aa.managementserver;

import java.io.Serializable;

/**
 * What the management server hands out for a successful login: the principal's name and the
 * serial number the server gave this login.
 */
public class PrincipalToken implements Serializable {

    protected String principalName;
    /**
     * No equals or hashCode is declared, so hash lookups of a token go by object identity.
     */
    protected long serialNumber;

    public PrincipalToken(String name, long serial) {
        principalName = name;
        serialNumber = serial;
    }

    public String toString() {
        return "PrincipalToken: "+principalName+" #"+serialNumber;
    }
}
