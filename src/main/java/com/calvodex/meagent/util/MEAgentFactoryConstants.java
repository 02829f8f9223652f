/*
 * Property keys looked up in MEAgentProductClassLoader to find which implementation class the
 * factory instantiates.
 */
package com.calvodex.meagent.util;

public class MEAgentFactoryConstants {

	public static final String MEAGENT_PROVISION_CLASSNAME = "MEAGENT_PROVISION_CLASSNAME";
	public static final String MEAGENT_HOSTMETADATA_CONFIGPARSER_CLASSNAME = "MEAGENT_HOSTMETADATA_CONFIGPARSER_CLASSNAME";
	public static final String MEAGENT_APPMETADATA_CONFIGPARSER_CLASSNAME = "MEAGENT_APPMETADATA_CONFIGPARSER_CLASSNAME";

}
