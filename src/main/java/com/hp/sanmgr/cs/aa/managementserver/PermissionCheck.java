package com.hp.sanmgr.cs.aa.managementserver;

/**
 * The permissions granted to one user, by category.
 */
public interface PermissionCheck {

    /**
     * True only when every bit of mask is granted in category.
     */
    public boolean checkPermission(String category, long mask);

    /**
     * The tests find cached entries by this name.
     */
    public String getUserName();
}
