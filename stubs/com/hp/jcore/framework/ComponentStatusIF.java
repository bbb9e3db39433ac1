/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.framework;

import java.rmi.RemoteException;

public interface ComponentStatusIF {

    public StatusContainer getComponentStatus(boolean deep) throws RemoteException;

    public long getSuggestedTimeout() throws RemoteException;
}
