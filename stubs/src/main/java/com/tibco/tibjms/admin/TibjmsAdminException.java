package com.tibco.tibjms.admin;

/**
 * Stand-in for the EMS admin API's exception, which no registry here serves: a failed admin call.
 */
public class TibjmsAdminException extends Exception {

	public TibjmsAdminException(String message) {
		super(message);
	}
}
