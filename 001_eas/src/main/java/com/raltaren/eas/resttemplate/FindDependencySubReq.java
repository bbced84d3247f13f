package com.raltaren.eas.resttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Inner query sent as the req field of FindDependencyReq. Each field is optional and, when not
 * set, is serialized as null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindDependencySubReq {
	private String correlationID;
	private String actType;
	private String desType;
	private String destination;
	private String conURL;
	private String domainName;
	/**
	 * Required so Jackson can instantiate the class during deserialization.
	 */
	public FindDependencySubReq() {
	}
	/**
	 * @param correlationID
	 * @param actType
	 * @param desType
	 * @param destination
	 * @param conURL
	 * @param domainName
	 */
	public FindDependencySubReq(String correlationID, String actType,
			String desType, String destination, String conURL,String domainName) {
		// Plain assignment with no validation, so null or empty values pass through to the service
		// unchanged.
		this.correlationID = correlationID;
		this.actType = actType;
		this.desType = desType;
		this.destination = destination;
		this.conURL = conURL;
		this.domainName=domainName;
	}
	/**
	 * @return the correlationID
	 */
	public String getCorrelationID() {
		return correlationID;
	}
	/**
	 * @param correlationID the correlationID to set
	 */
	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}
	/**
	 * @return the actType
	 */
	public String getActType() {
		return actType;
	}
	/**
	 * @param actType the actType to set
	 */
	public void setActType(String actType) {
		this.actType = actType;
	}
	/**
	 * @return the desType
	 */
	public String getDesType() {
		return desType;
	}
	/**
	 * @param desType the desType to set
	 */
	public void setDesType(String desType) {
		this.desType = desType;
	}
	/**
	 * @return the destination
	 */
	public String getDestination() {
		return destination;
	}
	/**
	 * @param destination the destination to set
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}
	/**
	 * @return the conURL
	 */
	public String getConURL() {
		return conURL;
	}
	/**
	 * @param conURL the conURL to set
	 */
	public void setConURL(String conURL) {
		this.conURL = conURL;
	}
	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}
	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
}
