/*
 * Hooks that MEAgentAsyncService calls, through a configured class name, before and after manifest
 * parsing.
 */
package com.calvodex.meagent.service;

public interface MEAgentServerInterface {
    void preProvisioningService();
    void postProvisioningService();
}
