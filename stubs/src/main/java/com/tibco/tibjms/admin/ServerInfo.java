package com.tibco.tibjms.admin;

/**
 * Stand-in for the EMS admin API's server reading, which no registry here serves. State 4 is an
 * active server.
 */
public class ServerInfo {

	private final String serverName;
	private final String url;
	private final int state;

	public ServerInfo(String serverName, String url, int state) {
		this.serverName = serverName;
		this.url = url;
		this.state = state;
	}

	public String getServerName() {
		return serverName;
	}

	public String getURL() {
		return url;
	}

	public int getState() {
		return state;
	}
}
