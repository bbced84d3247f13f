package com.raltaren.eas.resttemplate;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * One entry of the contentobj list of FindDependencyRes: an application, whether it publishes or
 * subscribes, and the machines and instances it runs on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindDependencySubRes {
	/**
	 * The annotation makes Jackson skip unknown JSON fields, so extra fields in the service's
	 * answer do not fail the parse.
	 */
	private String appName;
	private String direction;
	/**
	 * One element per machine and instance that the application runs on.
	 */
	private ArrayList<BWMachineDetails> depenDtls;

	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	public ArrayList<BWMachineDetails> getDepenDtls() {
		return depenDtls;
	}
	public void setDepenDtls(ArrayList<BWMachineDetails> depenDtls) {
		this.depenDtls = depenDtls;
	}
}
