/*
 * Carries a machine name and an instance name as a plain bean that Jackson binds from JSON,
 * skipping any other fields.
 */
package com.raltaren.eas.resttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BWMachineDetails {

	private String machineName;
	private String instName;
	
	
	public String getMachineName() {
		return machineName;
	}
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	public String getInstName() {
		return instName;
	}
	public void setInstName(String instName) {
		this.instName = instName;
	}
	
	
}
