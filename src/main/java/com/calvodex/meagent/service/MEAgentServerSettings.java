/*
 * Holds process-wide agent server flags in a lazily created single instance;
 * MEAgentServerConstants overrides them from mefw-server.conf when it first loads.
 */
package com.calvodex.meagent.service;

public class MEAgentServerSettings {

  /**
   * Defaults are slots enabled, binary copy on, and checksum building and verification on; they
   * stay in effect when the configuration leaves a flag unset.
   */
  private Boolean isSlotDisable=false;
  private Boolean isBinaryCopy = true;
  private Boolean isBuildChecksum = true;
  private Boolean isVerifyChecksum = true;


  private static MEAgentServerSettings instance = null;

  public static MEAgentServerSettings getInstance(){
    if(instance == null){
      instance = new MEAgentServerSettings();
    }
    return instance;
  }


  public Boolean getSlotDisable() {
    return isSlotDisable;
  }

  public void setSlotDisable(Boolean slotDisable) {
    isSlotDisable = slotDisable;
  }

  public Boolean getBinaryCopyEnable() {
    return isBinaryCopy;
  }

  public void setBinaryCopyEnable(Boolean binaryCopyEnable) {
    isBinaryCopy = binaryCopyEnable;
  }

  public Boolean getBuildChecksum() {
    return isBuildChecksum;
  }

  public void setBuildChecksum(Boolean buildChecksum) {
    isBuildChecksum = buildChecksum;
  }

  public Boolean getVerifyChecksum() {
    return isVerifyChecksum;
  }

  public void setVerifyChecksum(Boolean isVerifyChecksum) {
    this.isVerifyChecksum = isVerifyChecksum;
  }
}
