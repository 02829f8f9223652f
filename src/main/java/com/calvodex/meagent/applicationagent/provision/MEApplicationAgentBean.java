package com.calvodex.meagent.applicationagent.provision;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p><code>MEApplicationAgentBean</code> is model class to store Application agent information. </p>
 * Metadata is kept in a map keyed by application tag.
 *
 */
public class MEApplicationAgentBean {
    private Long meApplicationAgentId;
    String meApplicationAgentName;
    private String meApplicationAgentUUID;
    String serverMetadataFile;
    String agentMetadataFile;
    String metaHandlerClass;
    Map<String, MEApplicationMetadataBean> meApplicationMetadataMap;

    public MEApplicationAgentBean(MEApplicationAgentBean bean) {
        this.meApplicationAgentId = bean.meApplicationAgentId;
        this.meApplicationAgentName = bean.meApplicationAgentName;
        this.meApplicationAgentUUID = bean.meApplicationAgentUUID;
        this.serverMetadataFile = bean.serverMetadataFile;
        this.agentMetadataFile = bean.agentMetadataFile;
        this.metaHandlerClass = bean.metaHandlerClass;
        // The metadata map is shared by reference, not copied. Once both beans hold a non-null
        // map, a tag added through either bean is visible in both.
        this.meApplicationMetadataMap = bean.meApplicationMetadataMap;
    }

    public MEApplicationAgentBean(Long meApplicationAgentId) {
        this.meApplicationAgentId = meApplicationAgentId;
    }

    public Long getMeApplicationAgentId() {
        return meApplicationAgentId;
    }

    public void setMeApplicationAgentId(Long meApplicationAgentId) {
        this.meApplicationAgentId = meApplicationAgentId;
    }

    public String getMeApplicationAgentName() {
        return meApplicationAgentName;
    }

    public void setMeApplicationAgentName(String meApplicationAgentName) {
        this.meApplicationAgentName = meApplicationAgentName;
    }

    public String getMeApplicationAgentUUID() {
        return meApplicationAgentUUID;
    }

    public void setMeApplicationAgentUUID(String meApplicationAgentUUID) {
        this.meApplicationAgentUUID = meApplicationAgentUUID;
    }

    public String getServerMetadataFile() {
        return serverMetadataFile;
    }

    public void setServerMetadataFile(String serverMetadataFile) {
        this.serverMetadataFile = serverMetadataFile;
    }

    public String getAgentMetadataFile() {
        return agentMetadataFile;
    }

    public void setAgentMetadataFile(String agentMetadataFile) {
        this.agentMetadataFile = agentMetadataFile;
    }

    public String getMetaHandlerClass() {
        return metaHandlerClass;
    }

    public void setMetaHandlerClass(String metaHandlerClass) {
        this.metaHandlerClass = metaHandlerClass;
    }

    public Map<String, MEApplicationMetadataBean> getMeApplicationMetadataMap() {
        return meApplicationMetadataMap;
    }

    public void setMeApplicationMetadataMap(Map<String, MEApplicationMetadataBean> meApplicationMetadata) {
        this.meApplicationMetadataMap = meApplicationMetadata;
    }

    /**
     * <p>This method return the config data for particular application tag</p>
     *
     * @param applicationTag tag of the config data
     * @return MEApplicationMetadataBean for the tag, or null if none is present
     */
    public MEApplicationMetadataBean getMEApplicationAgentMetadata(String applicationTag) {
        // This returns null both when no map exists yet and when the tag is absent.
        if (meApplicationMetadataMap != null && meApplicationMetadataMap.containsKey(applicationTag)) {
            return meApplicationMetadataMap.get(applicationTag);
        }
        return null;
    }

    /**
     * <p> This method add MEApplicationAgentMetadata information to map</p>
     * key value would be ApplicationTag
     *
     * @param meApplicationMetadata config meta data to added to external map
     */
    public void addMEApplicationMetadata(MEApplicationMetadataBean meApplicationMetadata) {
        // The map is created lazily on the first add, so a bean built from an id alone starts with
        // no map.
        if (meApplicationMetadataMap == null) {
            meApplicationMetadataMap = new HashMap<String, MEApplicationMetadataBean>();
        }
        // The key is the bean's own application tag. Adding another bean with the same tag
        // replaces the earlier entry.
        meApplicationMetadataMap.put(meApplicationMetadata.getApplicationTag(), meApplicationMetadata);
    }

    /**
     * @param o object to be compared
     * @return this object is equal to o or not
     */
    @Override
    public boolean equals(Object o) {

        // If the object is compared with itself
        // then return true
        if (o == this) {
            return true;
        }

        /*
         * Check if o is an instance of MEApplicationAgentBean or not
         * "null instanceof [type]" also returns false
         */
        if (!(o instanceof MEApplicationAgentBean)) {
            return false;
        }

        // typecast o to MEApplicationAgentBean so that we can compare data members
        MEApplicationAgentBean param = (MEApplicationAgentBean) o;

        // Equal when both the agent id and the agent UUID match
        return Objects.equals(meApplicationAgentId, param.meApplicationAgentId)
                && Objects.equals(meApplicationAgentUUID, param.meApplicationAgentUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(meApplicationAgentId, meApplicationAgentUUID);
    }
}
