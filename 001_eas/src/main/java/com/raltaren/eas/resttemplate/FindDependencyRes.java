/*
 * Receives the dependency search reply: Jackson fills the correlation ID, the operation name, a
 * status object and a list of per-application entries, and drops unknown JSON fields.
 */
package com.raltaren.eas.resttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FindDependencyRes {
	private String correlationID;
	private String operationName;
	private ArrayList<FindDependencySubRes>  contentobj;
	private ResponseStatus result;
	
	/**
	 * The list starts empty, so callers can iterate it when the reply omits the field; a JSON null
	 * for it would still replace the list through the setter.
	 */
	public FindDependencyRes(){
		contentobj=new ArrayList<FindDependencySubRes>();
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

	public void setResult(ResponseStatus result) {
		this.result = result;
	}

	public ResponseStatus getResult() {
		return result;
	}

	public ArrayList<FindDependencySubRes> getContentobj() {
		return contentobj;
	}

	public void setContentobj(ArrayList<FindDependencySubRes> contentobj) {
		this.contentobj = contentobj;
	}
	
	
}
