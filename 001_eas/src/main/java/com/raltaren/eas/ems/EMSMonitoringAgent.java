/*
 * Polls one EMS server through its admin API on each timer run and publishes the results as JSON
 * text messages on the topic named in GlobalProperties. The constructor connects once and, if that
 * fails, publishes a single ERROR status message instead. Later runs then do nothing, because
 * connected stays false. Each monitoring pass sets a shared timestamp and builds one message per
 * queue, adding publisher and subscriber names fetched over REST. It also builds one server status
 * message, then sends each message through its own JMS session.
 */
package com.raltaren.eas.ems;

import com.raltaren.eas.global.properties.GlobalProperties;
import com.raltaren.eas.resttemplate.BWMachineDetails;
import com.raltaren.eas.resttemplate.FindDependencyReq;
import com.raltaren.eas.resttemplate.FindDependencyRes;
import com.raltaren.eas.resttemplate.FindDependencySubReq;
import com.raltaren.eas.resttemplate.FindDependencySubRes;
import com.raltaren.eas.transport.jms.JmsSessionFactory;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.ServerInfo;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class EMSMonitoringAgent extends TimerTask {

	/**
	 * Set while a run is in progress. A timer invocation that finds it true is logged and skipped,
	 * so it does not overlap the earlier pass.
	 */
	boolean							isAgentTimerExecuting	= false;
	protected String MFTopicName = null;
	/**
	 * Written once at the start of each startMonitoring pass and copied into every queue message
	 * of that pass, so they all carry the same time.
	 */
	protected String timeStamp;
	
	final static Logger logger = Logger.getLogger(EMSMonitoringAgent.class);
	protected String emsServerURL = null;
	protected String emsUserName  = null;
	protected String emsPassword  = null;
	
	/**
	 * Stays null when the constructor fails to connect. run only reaches the admin calls while
	 * connected is true.
	 */
	protected TibjmsAdmin emsAdmin = null;
	
	protected boolean connected = false;
	protected GlobalProperties globalProperties;
	
	/**
	 * The connection is attempted only here; connected is set nowhere else, so an agent that fails
	 * to connect stays idle on every later run.
	 */
	public EMSMonitoringAgent(String serverURL, String userName, String password, GlobalProperties globalProperties){
		this.emsServerURL = serverURL;
		this.emsUserName  = userName;
		this.emsPassword  = password;	
		// The topic name is read before the connection attempt because the failure branch below
		// publishes to it.
		this.MFTopicName = globalProperties.getJmsTopicName();
		this.globalProperties = globalProperties;
		try {
			logger.info("Using Credentials: "+ getEmsServerURL() +"|"+getEmsUserName());
			this.emsAdmin = new TibjmsAdmin(getEmsServerURL(), getEmsUserName(), getEmsPassword());
			emsAdmin.setAutoSave(true);
			connected = true;
		} catch (TibjmsAdminException e) {
			logger.error("Exception while initiating monitoring agent for EMS Server: "+ this.emsServerURL );
			connected = false;
			
			// Without a connection the server name cannot be read, so the URL fills both name
			// fields and the exception text goes into MESSAGE.
			JSONObject objServerInfo = new JSONObject();
			objServerInfo.put("EMSSERVERNAME", getEmsServerURL());			
			objServerInfo.put("EMSSERVERURL", getEmsServerURL());
			objServerInfo.put("STATUS", "ERROR");			
			objServerInfo.put("MESSAGE",e.toString());
			
			try {
				publishJMSMessage(objServerInfo.toString());
			} catch (JMSException e1) {
				e1.printStackTrace();
			}
		}		
	}
	
	public String getEmsServerURL(){
		return this.emsServerURL;
	}
	
	public String getEmsUserName(){
		return this.emsUserName;
	}
	
	public String getEmsPassword(){
		return this.emsPassword;
	}
	
	public TibjmsAdmin getEmsAdmin(){
		return emsAdmin;
	}
	
	/**
     * Runs this agent.
     */
    
	@Override
    public void run() {
		
    	try {
    		
			if(!isAgentTimerExecuting) {
				logger.info("Timer task executed for EMS Server: "+ this.emsServerURL );
			    isAgentTimerExecuting = true;
			    // When the constructor failed to connect, the run only clears the flag and
			    // returns.
			    if(connected){
			        startMonitoring();
			    }
			    isAgentTimerExecuting = false;		
			}
			else { 
				logger.info("Timer invocation not processed as EMS Server Agent: "+ this.emsServerURL +" is executing earlier timer");
			}
			
		} catch (MalformedObjectNameException | AttributeNotFoundException | InstanceNotFoundException
				| IntrospectionException | MBeanException | ReflectionException | IOException | JMSException e) {
				// Clearing the flag here keeps a pass that threw from blocking every later timer
				// run.
				isAgentTimerExecuting = false;
				e.printStackTrace();
		} catch (TibjmsAdminException e) {
				isAgentTimerExecuting = false;
				e.printStackTrace();
		}
	}
	
	public void startMonitoring()
			throws MalformedObjectNameException, AttributeNotFoundException, InstanceNotFoundException,
			IntrospectionException, MBeanException, ReflectionException, IOException, JMSException, TibjmsAdminException {
			// This must come before the queue fetch, which copies the timestamp into every queue
			// message.
			timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());	
			ArrayList<String> jsonList = new ArrayList<String>();
			fetchEMSQueueInfoAsList(jsonList);
			fetchEMSConnectionDetails(jsonList);
			
			// Queue messages come first, in the order the admin API returned them, then the single
			// server status message. Null entries are skipped.
			for (String jsonString: jsonList) {
				if (jsonString != null) {
					publishJMSMessage(jsonString);
				}
			}
	}
	
	/**
	 * Builds one combined JSON document covering all queues, with no publisher or subscriber
	 * lookup. It is stamped with whatever timeStamp the last pass set, which is null before any
	 * pass.
	 */
	public String fetchEmsQueueInfo() throws TibjmsAdminException {
	
		QueueInfo[] allQueueInfo = emsAdmin.getQueues();
		JSONArray objArray = new JSONArray();
		for (int counter = 0; counter < allQueueInfo.length; ++counter) {
			JSONObject objQueueInfo = new JSONObject();
			objQueueInfo.put("QueueName", allQueueInfo[counter].getName());
			objQueueInfo.put("MaxMsgCount", allQueueInfo[counter].getMaxMsgs());
			objQueueInfo.put("PendingMsgCount", allQueueInfo[counter].getPendingMessageCount());
			objQueueInfo.put("PendingMsgSize", allQueueInfo[counter].getPendingMessageSize());
			objQueueInfo.put("ReceiverCount", allQueueInfo[counter].getReceiverCount());
			objArray.add(objQueueInfo);
		}
		JSONObject emsQueueInfo = new JSONObject();
		emsQueueInfo.put("timestamp",timeStamp);
		emsQueueInfo.put("EMSServerURL",emsServerURL);
		emsQueueInfo.put("Queues", objArray);
		emsQueueInfo.put("MsgType", "EMS Queue Info");
		return emsQueueInfo.toJSONString();
	}
	
	public void fetchEMSQueueInfoAsList(ArrayList<String> jsonList) throws TibjmsAdminException {
		
		QueueInfo[] allQueueInfo = emsAdmin.getQueues();
		StringBuilder publishers = null;
		StringBuilder subscribers = null;
		String destName = null;
		// Adds one JSON string per queue, so an empty queue list adds nothing. Each queue costs
		// one REST call through fetchPubSub.
		for ( int i = 0 ; i<allQueueInfo.length ; i++ ) {
			JSONObject objQueueInfo = new JSONObject();
			// Fresh builders are needed for each queue because fetchPubSub appends to them and
			// decides on comma separators from their length.
			publishers = new StringBuilder();
			subscribers = new StringBuilder();
			destName = allQueueInfo[i].getName();
			objQueueInfo.put("DestinationName", destName);
			objQueueInfo.put("EMSServerURL", emsServerURL);
			objQueueInfo.put("MsgType", "EMS Queue Info");
			fetchPubSub(publishers,subscribers,destName);
			objQueueInfo.put("Publishers", publishers.toString());
			objQueueInfo.put("Subscribers", subscribers.toString());
			objQueueInfo.put("MaxMsgCount", allQueueInfo[i].getMaxMsgs());
			objQueueInfo.put("PendingMsgCount", allQueueInfo[i].getPendingMessageCount());
			objQueueInfo.put("PendingMsgSize", allQueueInfo[i].getPendingMessageSize());
			objQueueInfo.put("ReceiverCount", allQueueInfo[i].getReceiverCount());
			objQueueInfo.put("timestamp",timeStamp);
			jsonList.add(objQueueInfo.toString());
		}
	}
	
	/**
	 * Adds one status message for the server itself, read over the live admin connection. Any
	 * state code other than the two handled maps to "Unkown".
	 */
	public void fetchEMSConnectionDetails(ArrayList<String> jsonList) throws TibjmsAdminException {
		
		JSONObject objServerInfo = new JSONObject();
		ServerInfo emsServerInfo = emsAdmin.getInfo();
		objServerInfo.put("EMSSERVERNAME", emsServerInfo.getServerName());			
		objServerInfo.put("EMSSERVERURL", emsServerInfo.getURL());
		
		// 2 = stand by, 4 = active
		switch (emsServerInfo.getState()) {
		
			case 2 : { 
				objServerInfo.put("STATUS", "StandBy");			
				objServerInfo.put("MESSAGE", "EMS server on stand by.");
				break;
			}
			case 4 : { 
				objServerInfo.put("STATUS", "Running");			
				objServerInfo.put("MESSAGE", "EMS server is active.");
				break;
			}
			default : 
				objServerInfo.put("STATUS", "Unkown");			
				objServerInfo.put("MESSAGE", "EMS server status unknown.");
		}
		
		jsonList.add(objServerInfo.toString());
		
	}	
	
	/**
	 * Fills the two builders with comma-separated app-instance names for destName by posting a
	 * getJMSInfo request to the configured dependency service. If the call throws, res stays null
	 * and both builders are left empty.
	 */
	public void fetchPubSub(StringBuilder publishers, StringBuilder subscribers,String destName){
		Map<String, String> vars = new HashMap<>();
		RestTemplate rt = new RestTemplate();
		
		rt.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		rt.getMessageConverters().add(new StringHttpMessageConverter());
		
		String uri = globalProperties.getPubSubUrl();
		FindDependencySubReq subReq = new FindDependencySubReq();
		FindDependencyRes res = null;
		
		subReq.setActType("JMS");
		subReq.setConURL("");
		subReq.setDestination(destName);
		subReq.setDesType("queue");
		subReq.setDomainName(globalProperties.getPubSubDomainName());
		
		FindDependencyReq req = new FindDependencyReq();
		req.setCorrelationID("12344");
		req.setOperationName("getJMSInfo");
		req.setReq(subReq);
		try {
			res = rt.postForObject(uri, req, FindDependencyRes.class, vars);
		}catch (Exception e){
			System.out.println("URL to fetch publisher and subscriber is down and not responding.");
			publishers.append("");
			subscribers.append("");
		}
		if(res!=null) {
			Iterator<FindDependencySubRes> iterator =res.getContentobj().iterator();
			while(iterator.hasNext()) {
				FindDependencySubRes subRes = iterator.next();
				// Extracts the text between the first "--" and the next ",", or the end of the name.
				// For "x--OrderApp,1" this gives "OrderApp".
				int start = subRes.getAppName().indexOf("--");
				// If the name has no "--", start is -1 and reading begins at index 1. For example,
				// "AB,C" yields "B".
				int last = subRes.getAppName().indexOf(",", start+2);
				if(last < 0)
					last = subRes.getAppName().length();
				String tempName = subRes.getAppName().substring(start+2, last);
				ArrayList<BWMachineDetails> bwMachineLists = subRes.getDepenDtls();
				Iterator<BWMachineDetails> it = bwMachineLists.iterator();
				while(it.hasNext()) {
				BWMachineDetails bwMachineDetails = it.next();
					// Any direction other than exactly "Publisher" counts as a subscriber. For
					// example, tempName "OrderApp" with publisher instances i1 and i2 gives
					// "OrderApp-i1,OrderApp-i2".
					if(subRes.getDirection().equals("Publisher")) {
						if(publishers.length() > 0)
							publishers.append(",");
						publishers.append(tempName+"-"+bwMachineDetails.getInstName());
					}else {
						if(subscribers.length() > 0)
							subscribers.append(",");
						subscribers.append(tempName+"-"+bwMachineDetails.getInstName());
					}
				}			
			}	
		}
	}
	
	/*****************************************************************************  
     * publishJMSMessage: Method is used to publish the JSON string as a text
	 *					  message on the configured topic.
     *****************************************************************************/
	public void publishJMSMessage (String jsonString) throws JMSException {
		
		TopicSession JMSSession = null;
		TopicPublisher JMSPublisher = null;

		try {
			logger.info("Publishing EMS Json string: "+jsonString);
			
			// Every call opens its own session and publisher and closes both, so consecutive
			// messages share no JMS state.
			JMSSession = JmsSessionFactory.createJMSSession();
			JMSPublisher = JMSSession.createPublisher(JMSSession.createTopic(MFTopicName));
			TextMessage jmsMessage = JMSSession.createTextMessage();
			jmsMessage.setText(jsonString);
			JMSPublisher.send(jmsMessage);
			JMSPublisher.close();
			JMSSession.close();
		} catch (JMSException e) {   
        	// JMS, naming and interrupt failures here are logged and not rethrown, so the loop in
        	// startMonitoring moves on to the next message.
        	logger.info("Received exception: " + e.getMessage());
			
        } catch (NamingException e) {
        	logger.info("Received exception: " + e.getMessage());
			
		} catch (InterruptedException e) {
			logger.info("Received exception: " + e.getMessage());
			
		} finally {
			if(JMSPublisher != null)
				JMSPublisher.close();
			if(JMSSession != null)
				JMSSession.close();
		}
	}

}
