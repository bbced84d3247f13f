package com.raltaren.eas.common;

import org.springframework.stereotype.Component;

/**
 * One EMS server to monitor, a row of the EMS server details CSV file.
 */
@Component
public class EMSServerDetails {

	/**
	 * Filled from the CSV by header name, so the columns may come in any order (ApplicationTest
	 * uses pwd,emsurl,username); an empty cell gives "".
	 */
	private String emsurl;
	private String username;
	private String pwd;

	public String getEmsurl() {
		return emsurl;
	}

	public void setEmsurl(String emsurl) {
		this.emsurl = emsurl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
