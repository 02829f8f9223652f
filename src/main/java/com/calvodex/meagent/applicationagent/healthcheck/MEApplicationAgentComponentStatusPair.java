/*
 * Pairs an application tag ID with a component status in a mutable holder that has no logic of its
 * own.
 */
package com.calvodex.meagent.applicationagent.healthcheck;

public class MEApplicationAgentComponentStatusPair {
    /**
     * Boxed, so it stays null until a caller sets it.
     */
    private Long applicationTagID;
    private MEApplicationAgentComponentStatus componentStatus;

    public MEApplicationAgentComponentStatus getComponentStatus() {
        return componentStatus;
    }

    public void setComponentStatus(MEApplicationAgentComponentStatus componentStatus) {
        this.componentStatus = componentStatus;
    }

    public Long getApplicationTagID() {
        return applicationTagID;
    }

    public void setApplicationTagID(Long applicationTagID) {
        this.applicationTagID = applicationTagID;
    }
}
