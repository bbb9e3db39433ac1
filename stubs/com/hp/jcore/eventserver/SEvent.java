/* Stand-in for the agent's component framework, which is not part of this project: one process only. */
package com.hp.jcore.eventserver;

public class SEvent {

    protected String category;
    protected long id;
    protected Object payload;

    public SEvent(String category, long id, Object payload) {
        this.category = category;
        this.id = id;
        this.payload = payload;
    }

    public String getCategory() {
        return category;
    }

    public long getID() {
        return id;
    }

    public Object getPayload() {
        return payload;
    }
}
