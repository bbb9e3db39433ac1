/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.util;

import java.util.Hashtable;

/**
 * Settings for a framework; the stand-in keeps them and has nothing to apply them to.
 */
public class ProfileDictionary {

    protected Hashtable values = new Hashtable();

    public void setBooleanValue(String name, boolean value) {
        values.put(name, Boolean.valueOf(value));
    }

    public void setIntValue(String name, int value) {
        values.put(name, Integer.valueOf(value));
    }
}
