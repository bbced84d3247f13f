package com.raltaren.eas.common;

import org.springframework.stereotype.Component;

/**
 * One BW engine to monitor over JMX, a row of the JMX ports CSV file.
 */
@Component
public class JMXPort {

	/**
	 * Filled by header name from the CSV header application,server,jmxport,trafile.
	 */
	private String application;
	private String server;
	private String jmxport;
	/**
	 * The file name without .tra names the engine, so StoppedEngine.tra gives StoppedEngine; a
	 * name without .tra fails the run.
	 */
	private String trafile;

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getJmxport() {
		return jmxport;
	}

	public void setJmxport(String jmxport) {
		this.jmxport = jmxport;
	}

	public String getTrafile() {
		return trafile;
	}

	public void setTrafile(String trafile) {
		this.trafile = trafile;
	}
}
