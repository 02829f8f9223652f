package com.calvodex.meagent.deviceregistration;

import com.calvodex.meagent.deviceregistration.resource.ComputerIdentifierPopulator;
import com.calvodex.meagent.deviceregistration.resource.PrimaryIdentifierPopulator;

import java.util.Objects;

public class ResourceBuilder { 

	/**
	 * 0 selects primary identifiers and 1 computer identifiers. Any other type returns null.
	 */
	public static MEResourcePopulator getInstance(int type){
		if(Objects.equals(0, type)) {
			return new PrimaryIdentifierPopulator();
		}
		else if(Objects.equals(1, type)) {
			return new ComputerIdentifierPopulator();
		}

		return null;
	}


}
