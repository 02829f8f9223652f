/*
 * Maps a device type code to a newly created MEResourcePopulator, so callers get
 * identifier-specific row loading without naming an implementation class.
 */
package com.calvodex.meagent.deviceregistration;

import com.calvodex.meagent.deviceregistration.resource.ComputerIdentifierPopulator;
import com.calvodex.meagent.deviceregistration.resource.PrimaryIdentifierPopulator;

import java.util.Objects;

public class ResourceBuilder { 

	/**
	 * 0 selects primary identifiers and 1 computer identifiers. Any other type returns null.
	 */
	public static MEResourcePopulator getInstance(int type){
		// Every call builds a fresh populator; none is cached or shared between callers.
		if(Objects.equals(DeviceIdentityConstants.PRIMARY, type)) {
			return new PrimaryIdentifierPopulator();
		}
		else if(Objects.equals(DeviceIdentityConstants.COMPUTER, type)) {
			return new ComputerIdentifierPopulator();
		}

		return null;
	}


}
