package com.raltaren.eas.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

	public static final String AGENT_TYPE_CACHE="Cache";
	public static final String AGENT_TYPE_INFER = "Inference";
	public static final String AGENT_TYPE_BWENGINE = "BWEngine";
	
	
	public static String getClusterQueryString(){
		return "com.tibco.be:service=Cluster,*";
	}

	public static String getAgentIdQueryString() {
		return "com.tibco.be:type=Agent,agentId=*,subType=AgentStat,*";
	}
	
	public static String getBWEngineMemQueryString() {
		return "java.lang:type=Memory";
	}
	
	/**
	 * Cache and any type other than Cache or Inference share no pattern: Cache gets the wildcard
	 * Cache service, every other value falls through to the single RTCTxnManagerReport name. A
	 * null agentType throws NullPointerException.
	 */
	public static String getEntityQueryString(String agentType) {
		
		String entityQueryStr = "com.tibco.be:service=Cache,*";
		if (agentType.equals(AGENT_TYPE_CACHE)){
			entityQueryStr = "com.tibco.be:service=Cache,*";
		}
		else if (agentType.equals(AGENT_TYPE_INFER)){
			entityQueryStr = "com.tibco.be:type=Agent,agentId=*,subType=Entity,*";
		}
		else{
			entityQueryStr = "com.tibco.be:service=RTCTxnManagerReport";
		}
		return entityQueryStr;
	}
	
	
	/****************************************************************************  
	 * getLogger : The method is used to provide a logger instance for the
	 * class of the given object.
	 * @param object Object whose class the logger is created for.
	 * @return Logger instance 
     ***************************************************************************/	
	public static Logger getLogger(Object object) {
		// The logger is keyed on the runtime class of the object passed, so a subclass instance
		// gets the subclass name; passing null throws.
		return LoggerFactory.getLogger(object.getClass());
	}
	
	/**
	 * Pattern mixes 24-hour HH with the a marker, so 15:00 prints as "15:00:00 PM". A new
	 * SimpleDateFormat per call avoids sharing that non-thread-safe class.
	 */
	public static String getCurrentDateTime () {
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a");
		//get current date time with Date()
		Date date = new Date();
		return dateFormat.format(date);
	}

	public static long getCurrentTimeMillis () {
		return System.currentTimeMillis();
	}
}
