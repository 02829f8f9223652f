/*
 * Holds one application's metadata: tag, version, checksum, signed data, detached signature,
 * publish and local URLs, type, a database id and the JSON entry it came from. A bean is built
 * from a tag alone to serve as a lookup probe, from a JSON entry, or from explicit values.
 * Equality and hash code depend only on the tag, so list searches and hash collections treat beans
 * with the same tag as the same key even when every other field differs.
 */
package com.calvodex.meagent.applicationagent.provision;

import com.calvodex.meagent.service.MEAgentServerConstants;

import java.util.Objects;

import org.json.JSONObject;

public class MEApplicationMetadataBean {

	Long meAppMetadataId = null;
	String applicationTag = null;
	String applicationVersion = null;
	String applicationChecksum = null;
	JSONObject signedData = null;
	String detachedSign = null;
	String applicationPublishUrl = null;
	String applicationLocalUrl = null;
	/**
	 * Keeps AGENT_BINARY unless a constructor or setter gives another value; the explicit
	 * constructors overwrite it even with null.
	 */
	Integer applicationType = MEAgentServerConstants.AGENT_BINARY;
	/**
	 * Set only by the JSON constructor or setJsonObject, and read by getCustomValue.
	 */
	JSONObject jsonObject = null;

	public MEApplicationMetadataBean(String applicationTag) {
		this.applicationTag = applicationTag;
	}

	public MEApplicationMetadataBean(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		// get throws JSONException when application_tag is missing, while the keys read with opt
		// below become null when absent.
		this.applicationTag = (String) jsonObject.get("application_tag");
		this.signedData = (JSONObject)jsonObject.opt("signed_data");
		// The checksum comes only from the nested signed_data object's checksum_value, so it stays
		// null without signed_data.
		if(signedData != null) {
			this.applicationChecksum = (String) signedData.opt("checksum_value");
		}
		this.applicationVersion = (String) jsonObject.opt("application_version");
		this.applicationLocalUrl = (String) jsonObject.opt("application_local_url");
		this.applicationPublishUrl = (String) jsonObject.opt("publish_url");
		this.detachedSign = (String) jsonObject.opt("detached_signature");
	}

	public MEApplicationMetadataBean(String appTag, String appVersion, String appChecksum, String detachedSign, String appPublishUrl, String localUrl, Integer appType) {
		this.applicationTag = appTag;
		this.applicationVersion = appVersion;
		this.applicationChecksum = appChecksum;
		this.applicationPublishUrl = appPublishUrl;
		this.applicationType = appType;
		this.applicationLocalUrl = localUrl;
		this.detachedSign = detachedSign;
	}

	/**
	 * Leaves the local URL and the JSON entry null.
	 */
	public MEApplicationMetadataBean(String tag, String version, String checksum, String detachedSign, String publishUrl, Integer appType) {
		this.applicationTag = tag;
		this.applicationVersion = version;
		this.applicationChecksum = checksum;
		this.applicationPublishUrl = publishUrl;
		this.applicationType = appType;
		this.detachedSign = detachedSign;
	}

	public void setApplicationVersion (String version) {
		this.applicationVersion = version;
	}

	public void setApplicationChecksum (String checksum) {
		this.applicationChecksum = checksum;
	}

	public void setSignedData(JSONObject signedData) {
		this.signedData = signedData;
	}

	public void setApplicationPublishUrl (String publishUrl) {
		this.applicationPublishUrl = publishUrl;
	}

	public void setApplicationType (Integer applicationType) {
		this.applicationType = applicationType;
	}

	public void setDetachedSign(String detachedSign){
		this.detachedSign = detachedSign;
	}

	public void setApplicationTag (String applicationTag) {
		this.applicationTag = applicationTag;
	}

	public String getDetachedSign(){
		return detachedSign;
	}

	public JSONObject getSignedData(){
		return signedData;
	}

	public String getApplicationTag() {
		return applicationTag;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public String getApplicationChecksum() {
		return applicationChecksum;
	}

	public String getApplicationPublishUrl() {
		return applicationPublishUrl;
	}

	public Integer getApplicationType() {
		return applicationType;
	}

	public String getApplicationLocalUrl() {
		return applicationLocalUrl;
	}

	public void setApplicationLocalUrl(String applicationLocalUrl) {
		this.applicationLocalUrl = applicationLocalUrl;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	/**
	 * Looks up any key in the stored JSON entry and returns null when the key is absent.
	 */
	public Object getCustomValue (String key) {
		return jsonObject.opt(key);
	}

	public Long getMeAppMetadataId() {
		return meAppMetadataId;
	}

	public void setMeAppMetadataId(Long meAppMetadataId) {
		this.meAppMetadataId = meAppMetadataId;
	}

	@Override public boolean equals(Object o) {
		// Compares only applicationTag, and two beans whose tags are both null are equal.
		if (!(o instanceof MEApplicationMetadataBean)) return false;
		MEApplicationMetadataBean param = (MEApplicationMetadataBean) o;
		return Objects.equals(applicationTag, param.applicationTag);
	}

	/**
	 * Hashes the same single field as equals, which keeps the two consistent for hash-based
	 * collections.
	 */
	@Override public int hashCode() {
		return Objects.hashCode(applicationTag);
	}
}
