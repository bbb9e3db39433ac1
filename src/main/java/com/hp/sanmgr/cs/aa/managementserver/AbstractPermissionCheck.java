/*
 * Keeps a user's granted masks per category and checks requested masks against them;
 * updatePermission overwrites a category's mask rather than adding bits.
 */
package com.hp.sanmgr.cs.aa.managementserver;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A user's granted masks kept by category; a category never granted grants nothing.
 */
public abstract class AbstractPermissionCheck implements PermissionCheck, Serializable {

    protected String userName;
    protected Hashtable permissions = new Hashtable();

    public AbstractPermissionCheck(String userName) {
        this.userName = userName;
    }

    public boolean checkPermission(String category, long mask) {
        Long granted = (Long)permissions.get(category);
        if (granted == null)
            return false;
        // Every requested bit must be granted: granted 1 passes mask 1 but fails mask 3, since 1 &
        // 3 is 1; mask 0 passes for any granted category.
        return (granted.longValue() & mask) == mask;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Replaces the granted mask of category.
     */
    public void updatePermission(String category, long bitmask) {
        permissions.put(category, Long.valueOf(bitmask));
    }

    public String toString() {
        return "PermissionCheck for "+userName+": "+permissions;
    }
}
