package com.calvodex.meagent.deviceregistration;

/**
 * The type Device identity constants.
 */
public class DeviceIdentityConstants {
    /**
     * The constant PRIMARY.
     */
    public static final int PRIMARY = 0;
    /**
     * The constant COMPUTER.
     */
    public static final int COMPUTER = 1;
    /**
     * The constant MOBILE.
     */
    public static final int MOBILE = 2;
}
