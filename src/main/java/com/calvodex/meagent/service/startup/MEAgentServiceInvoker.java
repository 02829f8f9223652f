/*
 * Runs the agent service's startup steps in a fixed order: record the build version, load device
 * registration settings, generate the VM list JSON, apply the slot limit, register the slot
 * listener, then publish the agent settings JSON. All steps share one try block, so an exception
 * in any step skips every later step and is only logged.
 */
package com.calvodex.meagent.service.startup;

import com.calvodex.meagent.deviceregistration.MEDeviceRegistrationConfiguration;
import com.calvodex.meagent.hostagent.MEAgentSlotListenerImpl;
import com.calvodex.meagent.hostagent.MEVMManager;
import com.calvodex.meagent.logging.MELoggerHandler;
import com.calvodex.meagent.server.MEAgentServerFilesHandler;
import com.calvodex.meagent.service.MEAgentServerSettings;
import com.me.as.framework.server.agent.slot.ASAgentSlotAllocationHandler;
import com.me.as.framework.server.agent.slot.ASAgentSlotProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MEAgentServiceInvoker {

    private final Logger logger = MELoggerHandler.getServerLogger();
    /**
     * Shared instance through which startup calls initializer.
     */
    public static final MEAgentServiceInvoker INSTANCE = new MEAgentServiceInvoker();

    public void initializer() {
        try {
            // The build version is recorded first; MEAgentBuildHistory catches its own errors, so
            // a failure there does not stop the later steps.
            MEAgentBuildHistory.INSTANCE.readAndUpdateBuildVersion();
            // Read DeviceRegistration Settings
            MEDeviceRegistrationConfiguration.getInstance().readConfigurationSettingsFromFile();
            // Runs after the device registration settings are read and before the slot limit is
            // applied.
            MEVMManager.getInstance().generateVMListJSON();
            // Update slot limit if any
            ASAgentSlotAllocationHandler.getInstance().executeTask(MEAgentServerSettings.getInstance().getSlotDisable());
            // Set slot listener after updating
            ASAgentSlotProvider.getInstance().addListener(MEAgentSlotListenerImpl.SLOTLISTENERIMPL);
            // Update agent settings
            MEAgentServerFilesHandler.getInstance().publishAgentSettingsJson();
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the caller cannot tell whether every step
            // ran.
            logger.log(Level.SEVERE, "Exception while initializing ME Agent service ", e);
        }
    }

}
