// Stand-in for the application server's start-up task that sets up the agent slot policy.
package com.me.as.framework.server.agent.slot;

public final class ASAgentSlotAllocationHandler {

    private static final ASAgentSlotAllocationHandler INSTANCE = new ASAgentSlotAllocationHandler();

    private ASAgentSlotAllocationHandler() {
    }

    public static ASAgentSlotAllocationHandler getInstance() {
        return INSTANCE;
    }

    /** Sets up the slot policy; slot allocation is off when slotDisable is true (null = false). */
    public void executeTask(Boolean slotDisable) {
        ASAgentSlotProvider.getInstance().setUpPolicy(Boolean.TRUE.equals(slotDisable));
    }
}
