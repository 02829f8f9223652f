// Stand-in for the application server's agent slot provider: keeps the one slot policy bean,
// changes it in place, tells the listeners and gives each agent its offset within the refresh
// interval.
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ASAgentSlotProvider {

    /** Default refresh interval, in minutes. */
    public static final int DEFAULT_REFRESH_INTERVAL = 60;
    /** Default slot expiry interval, in minutes. */
    public static final int DEFAULT_SLOT_EXPIRY_INTERVAL = 1440;

    private static final Logger LOGGER = Logger.getLogger(ASAgentSlotProvider.class.getName());
    private static final ASAgentSlotProvider INSTANCE = new ASAgentSlotProvider();

    private final ASAgentSlotInfoBean bean = new ASAgentSlotInfoBean();
    private final List<ASAgentSlotMetaInfoModifiedListener> listeners = new CopyOnWriteArrayList<>();
    private boolean policySet;

    private ASAgentSlotProvider() {
    }

    public static ASAgentSlotProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the listener; when a policy is already set up, the listener is told at once.
     */
    public synchronized void addListener(ASAgentSlotMetaInfoModifiedListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (policySet) {
            notifyListener(listener);
        }
    }

    /**
     * Changes the policy: a null refresh or expiry interval keeps that value, a null mod time
     * switches slot allocation off (-1). Listeners are then told.
     */
    public synchronized void updateASAgentSlotPolicySettings(Integer refreshInterval, Integer slotExpiryInterval, Long agentSlotModTime) {
        if (refreshInterval != null && refreshInterval <= 0) {
            throw new IllegalArgumentException("refresh interval must be positive: " + refreshInterval);
        }
        if (slotExpiryInterval != null && slotExpiryInterval < 0) {
            throw new IllegalArgumentException("slot expiry interval must not be negative: " + slotExpiryInterval);
        }
        if (!policySet) {
            setDefaults();
        }
        if (refreshInterval != null) {
            bean.setMinuteSlotCount(refreshInterval);
        }
        if (slotExpiryInterval != null) {
            bean.setSlotExpiryInterval(slotExpiryInterval);
        }
        bean.setAgentSlotModTime(agentSlotModTime == null ? -1L : agentSlotModTime);
        bean.setMinuteSlotResetTime(System.currentTimeMillis() / 1000L);
        LOGGER.log(Level.INFO, "Slot policy updated: refresh {0,number,#} min, expiry {1,number,#} min, mod time {2,number,#}",
                new Object[]{bean.getMinuteSlotCount(), bean.getSlotExpiryInterval(), bean.getAgentSlotModTime()});
        notifyListeners();
    }

    /** The agent's offset, in minutes, within the refresh interval: sno modulo the interval. */
    public long getRefreshOfset(Long resourceSno) {
        if (resourceSno == null) {
            throw new IllegalArgumentException("resource sno is null");
        }
        int interval = bean.getMinuteSlotCount();
        return Math.floorMod(resourceSno, (long) (interval > 0 ? interval : DEFAULT_REFRESH_INTERVAL));
    }

    /**
     * Sets up the policy (defaults on first use, earlier changes kept otherwise); slot allocation
     * is off when slotDisable is true, else on from now. Listeners are then told.
     */
    synchronized void setUpPolicy(boolean slotDisable) {
        if (!policySet) {
            setDefaults();
        }
        bean.setAgentSlotModTime(slotDisable ? -1L : System.currentTimeMillis());
        bean.setMinuteSlotResetTime(System.currentTimeMillis() / 1000L);
        LOGGER.log(Level.INFO, "Slot policy set up: refresh {0,number,#} min, expiry {1,number,#} min, slots {2}",
                new Object[]{bean.getMinuteSlotCount(), bean.getSlotExpiryInterval(), slotDisable ? "off" : "on"});
        notifyListeners();
    }

    private void setDefaults() {
        bean.setMinuteSlotCount(DEFAULT_REFRESH_INTERVAL);
        bean.setSlotExpiryInterval(DEFAULT_SLOT_EXPIRY_INTERVAL);
        policySet = true;
    }

    private void notifyListeners() {
        for (ASAgentSlotMetaInfoModifiedListener listener : listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(ASAgentSlotMetaInfoModifiedListener listener) {
        try {
            listener.metadataInfoModified(bean);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Slot listener " + listener.getClass().getName() + " failed", e);
        }
    }
}
