/*
 * Wraps a nested dependency query with a correlation ID and an operation name, forming the request
 * body that the REST client serializes to JSON and posts.
 */
package com.raltaren.eas.resttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FindDependencyReq {

	private String correlationID;
	private String operationName;
	private FindDependencySubReq req;
	/**
	 * The no-argument constructor lets Jackson create an instance before it calls the setters;
	 * fields stay null until set.
	 */
	public FindDependencyReq() {}
	public FindDependencyReq(String correlationID, String operationName,
			FindDependencySubReq req) {
		super();
		this.correlationID = correlationID;
		this.operationName = operationName;
		this.req = req;
	}
	public String getCorrelationID() {
		return correlationID;
	}
	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	public FindDependencySubReq getReq() {
		return req;
	}
	public void setReq(FindDependencySubReq req) {
		this.req = req;
	}
	
	
	
}
