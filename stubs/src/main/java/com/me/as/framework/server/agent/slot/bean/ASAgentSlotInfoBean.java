// Stand-in for the application server's agent slot policy bean: the one policy object the slot
// provider keeps and updates in place.
package com.me.as.framework.server.agent.slot.bean;

public class ASAgentSlotInfoBean {

    private volatile int minuteSlotCount;
    private volatile int slotExpiryInterval;
    private volatile long minuteSlotResetTime;
    private volatile long agentSlotModTime = -1L;

    /** Refresh interval in minutes (the number of one-minute slots). */
    public int getMinuteSlotCount() {
        return minuteSlotCount;
    }

    public void setMinuteSlotCount(int minuteSlotCount) {
        this.minuteSlotCount = minuteSlotCount;
    }

    /** How long, in minutes, an agent's slot stays valid. */
    public int getSlotExpiryInterval() {
        return slotExpiryInterval;
    }

    public void setSlotExpiryInterval(int slotExpiryInterval) {
        this.slotExpiryInterval = slotExpiryInterval;
    }

    /** When the policy was last set up or changed, in epoch seconds. */
    public long getMinuteSlotResetTime() {
        return minuteSlotResetTime;
    }

    public void setMinuteSlotResetTime(long minuteSlotResetTime) {
        this.minuteSlotResetTime = minuteSlotResetTime;
    }

    /** When slot allocation was switched on, in epoch milliseconds; -1 while it is off. */
    public long getAgentSlotModTime() {
        return agentSlotModTime;
    }

    public void setAgentSlotModTime(long agentSlotModTime) {
        this.agentSlotModTime = agentSlotModTime;
    }
}
