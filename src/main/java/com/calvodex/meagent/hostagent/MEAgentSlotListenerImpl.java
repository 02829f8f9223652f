/*
 * Listener for agent slot metadata changes. It keeps the latest slot info bean in a public field
 * that MEAgentSlotRequestServlet reads through the shared SLOTLISTENERIMPL instance. It mirrors
 * refresh interval, reset time and expiry interval into server metadata params. When any of them
 * differed, it regenerates and publishes the agent settings JSON. Until metadataInfoModified has
 * run once, the shared bean is null.
 */
package com.calvodex.meagent.hostagent;

import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerDataProvider;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.me.as.framework.server.agent.slot.ASAgentSlotMetaInfoModifiedListener;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentSlotListenerImpl implements ASAgentSlotMetaInfoModifiedListener {

    /**
     * Null until the first metadataInfoModified call. The slot request servlet dereferences it, so
     * a request before then ends in its 500 response.
     */
    public ASAgentSlotInfoBean slotInfoBean = null;
    private final Logger logger = MELoggerHandler.getMeHostAgentLogger();

    /**
     * Returns true if any of the three stored values was missing or different and was rewritten.
     * slotInfoBean takes each new bean passed in, so the comparisons and the slot request servlet
     * read the latest values.
     */
    private boolean compareChangeInSlotSettings(ASAgentSlotInfoBean bean) {
        boolean settingsChanged = false;
        logger.log(Level.INFO, "inside compareChangeInSlotSettings method");
        if(slotInfoBean != bean) {
            slotInfoBean = bean;
            logger.log(Level.INFO, "Slot info bean set in MEAgentSlotListenerImpl");
        }
        String refreshIntFromDB = MEAgentServerDataProvider.getInstance().getServerMetadataParams("REFRESH_INTERVAL");
        String policyResetTimeFromDB = MEAgentServerDataProvider.getInstance().getServerMetadataParams("LAST_POLICY_RESET_TIME");
        String expiryIntervalFromDB = MEAgentServerDataProvider.getInstance().getServerMetadataParams("SLOT_EXPIRY_INTERVAL");
        // Stored values are strings. A non-numeric one makes parseInt throw, which leaves
        // metadataInfoModified without publishing. Example: stored "5" and bean count 10 rewrites
        // "10" and marks a change. Each check runs, so several params can be rewritten in one
        // call.
        if (refreshIntFromDB == null || slotInfoBean.getMinuteSlotCount() != Integer.parseInt(refreshIntFromDB)) {
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("REFRESH_INTERVAL", String.valueOf(bean.getMinuteSlotCount()));
            settingsChanged = true;
        }
        if (policyResetTimeFromDB == null || slotInfoBean.getMinuteSlotResetTime() != Integer.parseInt(policyResetTimeFromDB)) {
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("LAST_POLICY_RESET_TIME", String.valueOf(bean.getMinuteSlotResetTime()));
            settingsChanged=true;
        }
        if (expiryIntervalFromDB == null || slotInfoBean.getSlotExpiryInterval() != Integer.parseInt(expiryIntervalFromDB)) {
            MEAgentServerDataProvider.getInstance().addorUpdateMetadataParams("SLOT_EXPIRY_INTERVAL", String.valueOf(bean.getSlotExpiryInterval()));
            settingsChanged=true;
        }
        return settingsChanged;
    }

    /**
     * The single instance whose bean the request servlet reads.
     */
    public static final MEAgentSlotListenerImpl SLOTLISTENERIMPL = new MEAgentSlotListenerImpl();
    @Override
    public void metadataInfoModified(ASAgentSlotInfoBean slotInfobean) throws Exception {
        boolean settingsChanged = compareChangeInSlotSettings(slotInfobean);
        if(settingsChanged){
            logger.log(Level.INFO, "ASAgent Slot Info updated. Regenerating server-provisioning json to update slot info");
            // Runs only when at least one param was missing or changed; an unchanged bean
            // publishes nothing.
            MEAgentServerFilesHandler.getInstance().updateAndPublishAgentSettingsJson(null);
            logger.log(Level.INFO, "Agent Slot info updated for all customers");
        }
    }
}
