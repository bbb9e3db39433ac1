package com.hp.sanmgr.cs.aa.managementserver;

import java.io.Serializable;

/**
 * One changed grant, as sent in an A&A event: the mask now granted to a principal in a category.
 */
public class PermissionDefinition implements Serializable {

    public String principalName;
    public String category;
    /**
     * The whole mask now granted, replacing the earlier grant rather than adding bits.
     */
    public long bitmask;

    public PermissionDefinition(String principalName, String category, long bitmask) {
        this.principalName = principalName;
        this.category = category;
        this.bitmask = bitmask;
    }
}
