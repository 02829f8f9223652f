/*
 * Plain holder for an application agent's tenant UUID and integer status, identified either by a
 * numeric id or by a UUID. Each constructor sets only one of the two identifiers and leaves the
 * other null.
 */
package com.calvodex.meagent.applicationagent.activation;

public class MEApplicationAgentStatusBean {

    private Long meApplicationAgentId;

    private String meTenantUUID;

    private Integer status;

    private String meApplicationAgentUuid;

    /**
     * Leaves meApplicationAgentUuid null; use this form when the agent is known by its numeric id.
     */
    public MEApplicationAgentStatusBean(Long meApplicationAgentId, String meTenantUUID, Integer status) {
        this.meApplicationAgentId = meApplicationAgentId;
        this.meTenantUUID = meTenantUUID;
        this.status = status;
    }

    /**
     * Leaves meApplicationAgentId null, so getMeApplicationAgentId returns null for beans built
     * this way until the setter is called.
     */
    public MEApplicationAgentStatusBean(String meApplicationAgentUuid,String meTenantUUID, Integer status) {
        this.meTenantUUID=meTenantUUID;
        this.status=status;
        this.meApplicationAgentUuid=meApplicationAgentUuid;
    }

    public Long getMeApplicationAgentId() {
        return meApplicationAgentId;
    }

    public void setMeApplicationAgentId(Long meApplicationAgentId) {
        this.meApplicationAgentId = meApplicationAgentId;
    }

    public String getMeTenantUUID() {
        return meTenantUUID;
    }

    public void setMeTenantUUID(String meTenantUUID) {
        this.meTenantUUID = meTenantUUID;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMeApplicationAgentUuid() {
        return meApplicationAgentUuid;
    }

    public void setMeApplicationAgentUuid(String meApplicationAgentUuid) {
        this.meApplicationAgentUuid = meApplicationAgentUuid;
    }

}
