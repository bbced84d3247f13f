/*
 * Holds shared monitoring settings and builds the JMX ObjectName query patterns, timestamps and
 * CSV file paths that monitoring agents use. The JNDI and JMS fields are per-instance values
 * behind plain accessors. The two directory fields are static: an instance setter writes them and
 * static getters read them. So the setters must run before getAgentFilePath or
 * getAgentArchieveFilePath is called, and the last value written applies to every caller.
 */
package com.raltaren.eas.jmx;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

	/**
	 * Static and shared across all instances, even though an instance setter writes it; it stays
	 * null until setFileDirectory runs.
	 */
	private static String FileDirectory;

	private static String FileArchiveDirectory;

	public static final String AGENT_TYPE_CACHE = "Cache";
	public static final String AGENT_TYPE_INFER = "Inference";

	
	private String JNDIProviderContextFactory;

	private String JNDIProviderURL;
	
	private String JNDIUserName;

	private String JNDIPassword;
	
	private String JMSUserName;
	
	private String JMSPassword;

	private String TopicConnectionFactory;

	private String TopicName;

	public Utils(){

	}

	public void setJNDIProviderContextFactory(String jNDIProviderContextFactory){
		this.JNDIProviderContextFactory = jNDIProviderContextFactory;
	}

	public String getJNDIProviderContextFactory(){
		return this.JNDIProviderContextFactory;
	}

	public void setJNDIProviderURL(String jNDIProviderURL){
		this.JNDIProviderURL = jNDIProviderURL;
	}

	public String getJNDIProviderURL(){
		return this.JNDIProviderURL;
	}

	public void setJNDIUserName(String jNDIUserName){
		this.JNDIUserName = jNDIUserName;
	}

	public String getJNDIUserName(){
		return this.JNDIUserName;
	}

	public void setJNDIPassword(String jNDIPassword){
		this.JNDIPassword = jNDIPassword;
	}
	
	public String getJNDIPassword(){
		return this.JNDIPassword;
	}
	
	public void setJMSUserName(String jMSUserName){
		this.JMSUserName = jMSUserName;
	}

	public String getJMSUserName(){
		return this.JMSUserName;
	}

	
	public void setJMSPassword(String jMSPassword){
		this.JMSPassword = jMSPassword;
	}

	public String getJMSPassword(){
		return this.JMSPassword;
	}

	public void setTopicConnectionFactory(String topicConnectionFactory){
		this.TopicConnectionFactory = topicConnectionFactory;
	}

	public String getTopicConnectionFactory(){
		return this.TopicConnectionFactory;
	}

	public void setTopicName(String topicName){
		this.TopicName = topicName;
	}

	public String getTopicName(){
		return this.TopicName;
	}

	public static String getClusterQueryString() {
		return "com.tibco.be:service=Cluster,*";
	}

	public static String getAgentIdQueryString() {
		return "com.tibco.be:type=Agent,agentId=*,subType=AgentStat,*";
	}

	/**
	 * Picks a pattern by exact, case-sensitive match: "Cache" gives the cache service pattern and
	 * "Inference" gives the per-agent Entity pattern. Any other text, even "cache", falls through
	 * to the single report name, which has no wildcard. A null agentType throws
	 * NullPointerException on the equals call.
	 */
	public static String getEntityQueryString(String agentType) {
		String queryTemplate = "com.tibco.be:service=Cache,*";

		if (agentType.equals(AGENT_TYPE_CACHE)) {
			// add the queries for the cache pattern
			queryTemplate = "com.tibco.be:service=Cache,*";
			
		} else if (agentType.equals(AGENT_TYPE_INFER)) {
			// add the queries for the inference pattern
			queryTemplate = "com.tibco.be:type=Agent,agentId=*,subType=Entity,*";
		}
		else
			{
				// add queries for common
				queryTemplate = "com.tibco.be:service=RTCTxnManagerReport";
			}
		return queryTemplate;
	}


	public void setFileArchiveDirectory(String fileArchiveDirectory){
		FileArchiveDirectory = fileArchiveDirectory;
	}


	public static String getFileArchiveDirectory(){
		return FileArchiveDirectory;
	}

	public void setFileDirectory(String fileDirectory){
		FileDirectory = fileDirectory;
	}


	public static String getFileDirectory(){
		return FileDirectory;
	}

	/**
	 * Keys the logger on the runtime class of obj, so a subclass instance logs under the subclass
	 * name; obj must not be null.
	 */
	public static Logger getLogger(Object obj){
		return LoggerFactory.getLogger(obj.getClass());
	}

	/**
	 * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
	 * calling threads.
	 */
	public static String getCurrentDateTime(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a");
        Date date = new Date();
        return dateFormat.format(date); 
	}
	
	public static long getCurrentTimeMillis(){
		return System.currentTimeMillis();
	}
	
	public static Path getAgentFilePath(String agentNodeId){
	    return FileSystems.getDefault().getPath(Utils.getFileDirectory(), agentNodeId+".csv");
	}

	/**
	 * Appends the current time in milliseconds so archives taken at different milliseconds get
	 * different names: node "A1" at 1700 ms gives "A1-1700-.csv" in the archive directory.
	 */
	public static Path getAgentArchieveFilePath(String agentNodeId){
	    return FileSystems.getDefault().getPath(Utils.getFileArchiveDirectory(), agentNodeId+"-"+Utils.getCurrentTimeMillis()+"-"+".csv");
	}


}
