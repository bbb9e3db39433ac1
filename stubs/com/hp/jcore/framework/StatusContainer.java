/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

public class StatusContainer {

    protected int generalStatus;

    public void setGeneralStatus(int status) {
        generalStatus = status;
    }

    public int getGeneralStatus() {
        return generalStatus;
    }
}
