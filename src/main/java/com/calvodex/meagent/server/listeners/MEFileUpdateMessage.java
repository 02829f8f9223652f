/*
 * Immutable value describing one changed published file. It has no getters, so in the shown code
 * its fields surface only through toString.
 */
package com.calvodex.meagent.server.listeners;

/**
 * Tells file update listeners which published file changed: its file key, its path relative to
 * the published directory, the OS it serves and the tenant it belongs to.
 */
public class MEFileUpdateMessage {

    private final String fileKey;
    private final String filePath;
    private final String osName;
    private final String meTenantUUID;

    public MEFileUpdateMessage(String fileKey, String filePath, String osName, String meTenantUUID) {
        this.fileKey = fileKey;
        this.filePath = filePath;
        this.osName = osName;
        this.meTenantUUID = meTenantUUID;
    }

    /**
     * Any field may be null and then prints as "null"; the constructor validates nothing.
     */
    @Override
    public String toString() {
        return "MEFileUpdateMessage{" +
                "fileKey=" + fileKey +
                ", filePath=" + filePath +
                ", osName=" + osName +
                ", meTenantUUID=" + meTenantUUID +
                '}';
    }
}
