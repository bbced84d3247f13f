/*
 * Polls one EMS server through its admin API on a timer and publishes what it finds as JSON text
 * messages to the topic named by the global JMS topic property. The constructor opens the admin
 * connection. If that fails, it publishes a single ERROR status message and leaves the agent
 * disconnected. On each timer tick, run calls startMonitoring only while connected.
 * startMonitoring stamps the shared timeStamp field, builds one JSON string per queue (with
 * publisher and subscriber names from a REST lookup) plus one server-status string, and publishes
 * them one by one. publishJMSMessage opens and closes a fresh topic session for every message.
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

/**
 * Each instance holds one server's credentials and one admin connection; Application creates one
 * instance per valid CSV row and gives each its own Timer.
 */
public class EMSMonitoringAgent extends TimerTask {

	/**
	 * Skips a tick while an earlier run has not finished; set when a run starts and cleared when
	 * it ends or fails with one of the caught exceptions.
	 */
	boolean isAgentTimerExecuting = false;
	/**
	 * Every message from this agent goes to this topic, copied from the global JMS topic name when
	 * the agent is built.
	 */
	protected String MFTopicName = null;
	/**
	 * Shared between startMonitoring and the fetch methods; it is set once per tick so all
	 * messages from that tick carry the same timestamp.
	 */
	protected String timeStamp;

	static final Logger logger = Logger.getLogger(EMSMonitoringAgent.class);

	protected String emsServerURL = null;
	protected String emsUserName = null;
	protected String emsPassword = null;
	protected TibjmsAdmin emsAdmin = null;
	/**
	 * True only if the admin object was created without error; nothing in this class sets it after
	 * the constructor, so a failed agent skips monitoring on every tick.
	 */
	protected boolean connected = false;

	protected GlobalProperties globalProperties;

	public EMSMonitoringAgent(String serverURL, String userName,
			String password, GlobalProperties globalProperties) {

		emsServerURL = serverURL;
		emsUserName = userName;
		emsPassword = password;
		this.MFTopicName = globalProperties.getJmsTopicName();
		this.globalProperties = globalProperties;
		try {
			logger.info("Using Credentials: " + getEmsServerURL() + "|"
					+ getEmsUserName() + "|" + "********");
			emsAdmin = new TibjmsAdmin(getEmsServerURL(), getEmsUserName(),
					getEmsPassword());
			emsAdmin.setAutoSave(true);
			connected = true;
		} catch (TibjmsAdminException e) {
			logger.error("Exception while initiating monitoring agent for EMS Server: "
					+ emsServerURL);
			connected = false;
			// No ServerInfo is available here, so the URL fills both the name and URL keys; the
			// keys match fetchEMSConnectionDetails, so consumers see one message shape.
			JSONObject objServerInfo = new JSONObject();
			objServerInfo.put("EMSSERVERNAME", getEmsServerURL());
			objServerInfo.put("EMSSERVERURL", getEmsServerURL());
			objServerInfo.put("STATUS", "ERROR");
			objServerInfo.put("MESSAGE", e.toString());
			try {
				// Publishing happens during construction, so JmsSessionFactory must already be
				// initialised; Application does this in its @PostConstruct init, before any agent
				// is created.
				publishJMSMessage(objServerInfo.toString());
			} catch (JMSException e1) {
				e1.printStackTrace();
			}
		}
	}

	public String getEmsServerURL() {
		return emsServerURL;
	}

	public String getEmsUserName() {
		return emsUserName;
	}

	public String getEmsPassword() {
		return emsPassword;
	}

	public TibjmsAdmin getEmsAdmin() {
		return emsAdmin;
	}

	@Override
	public void run() {
		try {
			if (isAgentTimerExecuting == false) {
				logger.info("Timer task executed for EMS Server: "
						+ emsServerURL);
				isAgentTimerExecuting = true;
				if (connected) {
					startMonitoring();
				}
				isAgentTimerExecuting = false;
			} else {
				logger.info("Timer invocation not processed as EMS Server Agent: "
						+ emsServerURL + " is executing earlier timer");
			}
		} catch (MalformedObjectNameException | AttributeNotFoundException
				| InstanceNotFoundException | IntrospectionException
				| MBeanException | ReflectionException | IOException
				| JMSException e) {
			// Reset so later ticks are not all skipped; without it, one failed run would leave the
			// guard set for good.
			isAgentTimerExecuting = false;
			e.printStackTrace();
		} catch (TibjmsAdminException e) {
			isAgentTimerExecuting = false;
			e.printStackTrace();
		}
	}

	public void startMonitoring() throws MalformedObjectNameException,
			AttributeNotFoundException, InstanceNotFoundException,
			IntrospectionException, MBeanException, ReflectionException,
			IOException, JMSException, TibjmsAdminException {

		// Generate current timestamp to be added to JSON payload
		timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
				.format(new Date());

		// Fetch EMS pending message info for all the EMS queues
		ArrayList<String> jsonList = new ArrayList<String>();
		// Queue entries are collected first and the server-status entry last, so a tick on a
		// server with three queues publishes four messages in that order.
		fetchEMSQueueInfoAsList(jsonList);
		// If getInfo throws here, the queue entries already collected are not published, because
		// the exception leaves before the publish loop.
		fetchEMSConnectionDetails(jsonList);
		
		String jsonString = null;
		Iterator<String> iterator = jsonList.iterator();

		while(iterator.hasNext()){
			jsonString = iterator.next();
			if (jsonString != null) {
				publishJMSMessage(jsonString);
			}
		}
	}

	/**
	 * @throws TibjmsAdminException
	 **/
	public String fetchEmsQueueInfo() throws TibjmsAdminException {

		// Builds one JSON document with every queue in a single array, unlike
		// fetchEMSQueueInfoAsList, which yields one message per queue; a server with no queues
		// gives an empty Queues array.
		QueueInfo[] allQueueInfo = emsAdmin.getQueues(); // Get all queues
		JSONArray objArray = new JSONArray(); // Create Json array List to put
												// all Queues info
		JSONObject objQueueInfo;

		for (int counter = 0; counter < allQueueInfo.length; counter++) {
			objQueueInfo = new JSONObject();

			objQueueInfo.put("QueueName", allQueueInfo[counter].getName());
			objQueueInfo.put("MaxMsgCount", allQueueInfo[counter].getMaxMsgs());
			objQueueInfo.put("PendingMsgCount",
					allQueueInfo[counter].getPendingMessageCount());
			objQueueInfo.put("PendingMsgSize",
					allQueueInfo[counter].getPendingMessageSize());
			objQueueInfo.put("ReceiverCount",
					allQueueInfo[counter].getReceiverCount());

			objArray.add(objQueueInfo);
		}

		JSONObject emsQueueInfo = new JSONObject();

		// Reads the timestamp set by startMonitoring; if this runs before any tick, the field is
		// still null.
		emsQueueInfo.put("timestamp", timeStamp);
		emsQueueInfo.put("EMSServerURL", emsServerURL);
		emsQueueInfo.put("Queues", objArray);
		emsQueueInfo.put("MsgType", "EMS Queue Info");

		return emsQueueInfo.toJSONString();
	}
	
	/**
	 * @throws TibjmsAdminException
	 **/
	public void fetchEMSQueueInfoAsList(ArrayList<String> jsonList) throws TibjmsAdminException {

		QueueInfo[] allQueueInfo = emsAdmin.getQueues(); // Get all queues
		JSONObject objQueueInfo;
		StringBuilder publishers = null;
		StringBuilder subscribers = null;
		String destName = null;
		// Each queue becomes a flat JSON object that carries its own server URL, message type and
		// timestamp, so every message can be read on its own.
		for (int i = 0; i < allQueueInfo.length; i++) {
			objQueueInfo = new JSONObject();
			publishers = new StringBuilder();
			subscribers = new StringBuilder();
			destName = allQueueInfo[i].getName();
			objQueueInfo.put("DestinationName", destName);
			objQueueInfo.put("EMSServerURL", emsServerURL);
			objQueueInfo.put("MsgType", "EMS Queue Info");
			// One blocking REST call is made per queue, so a tick takes longer as the queue count
			// grows; if the call fails, both fields are published as empty strings.
			fetchPubSub(publishers, subscribers, destName);
			objQueueInfo.put("Publishers", publishers.toString());
			objQueueInfo.put("Subscribers", subscribers.toString());
			objQueueInfo.put("MaxMsgCount", allQueueInfo[i].getMaxMsgs());
			objQueueInfo.put("PendingMsgCount",
					allQueueInfo[i].getPendingMessageCount());
			objQueueInfo.put("PendingMsgSize",
					allQueueInfo[i].getPendingMessageSize());
			objQueueInfo.put("ReceiverCount",
					allQueueInfo[i].getReceiverCount());
			objQueueInfo.put("timestamp", timeStamp);
		
			jsonList.add(objQueueInfo.toString());
			
		}
	}
	
	public void fetchEMSConnectionDetails(ArrayList<String> jsonList) throws TibjmsAdminException{
		JSONObject objServerInfo = new JSONObject();
		// The name and URL come from the server's own info, not from the URL this agent was built
		// with.
		ServerInfo emsServerInfo = emsAdmin.getInfo();
		objServerInfo.put("EMSSERVERNAME", emsServerInfo.getServerName());
		objServerInfo.put("EMSSERVERURL", emsServerInfo.getURL());
		
		// Only states 2 and 4 are mapped; any other value is reported with the unknown status and
		// message.
		switch(emsServerInfo.getState()){
		case 2:
			objServerInfo.put("STATUS", "StandBy");
			objServerInfo.put("MESSAGE", "EMS server on stand by.");
			break;
		case 4:
			objServerInfo.put("STATUS", "Running");
			objServerInfo.put("MESSAGE", "EMS server is active.");
			break;
		default:
			objServerInfo.put("STATUS", "Unkown");
			objServerInfo.put("MESSAGE", "EMS server status unknown.");
		}
		jsonList.add(objServerInfo.toString());
	}


	public void fetchPubSub(StringBuilder publishers, StringBuilder subscribers, String destName){
		 Map<String, String> vars = new HashMap<String, String>();
		 // A new RestTemplate is built on each call; the Jackson converter writes the request
		 // object as JSON and maps the JSON reply onto FindDependencyRes.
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
		 // The correlation ID and operation name are the same fixed values for every request.
		 req.setCorrelationID("12344");
		 req.setOperationName("getJMSInfo");
		 req.setReq(subReq);
		 
		 try{
			 // vars is empty, so the URL from the properties is used as is, with no template
			 // variables filled in.
			 res = rt.postForObject(
				 uri, req, FindDependencyRes.class, vars);
		 }catch (Exception e) {
			 System.out.println("URL to fetch publisher and subscriber is down and not responding.");
			 publishers.append("");
			 subscribers.append("");
		 }
		 
		 if(res!=null){
			 Iterator<FindDependencySubRes> itSubRes = res.getContentobj().iterator();
			 FindDependencySubRes subRes;
			 while(itSubRes.hasNext()){
				 subRes = itSubRes.next();
				 String tempName;
				 // Application name is taken between "--" and the next ",", or the end of the name
				 int start = subRes.getAppName().indexOf("--");
				 // Example: "ab--OrderApp,x" gives start 2 and the comma at 12, so tempName is
				 // "OrderApp". With no comma, the rest of the name is used. With no "--", start is
				 // -1 and the name is taken from its second character.
				 int last = subRes.getAppName().indexOf(",", start+2);
				 if(last < 0)
					 last = subRes.getAppName().length();
				 tempName = subRes.getAppName().substring(start+2,last);
				 ArrayList<BWMachineDetails> bwMachineLists = subRes.getDepenDtls();
				 Iterator<BWMachineDetails> it = bwMachineLists.iterator(); 
				 BWMachineDetails bwMachineDetails;
				 while(it.hasNext()){
					 bwMachineDetails = it.next();
					 // Only a direction of exactly "Publisher" counts as a publisher; any other
					 // value goes to subscribers. Each machine detail adds one entry such as
					 // "OrderApp-inst1", with a comma before every entry after the first.
					 if (subRes.getDirection().equals("Publisher")){
						 if(publishers.length() > 0)
							 publishers.append(",");
						 publishers.append(tempName+ "-"+bwMachineDetails.getInstName());
					 }
					 else{
						 if(subscribers.length() > 0)
							 subscribers.append(",");
						 subscribers.append(tempName+ "-"+bwMachineDetails.getInstName());
					 }
				 }
			 }
		 }
	}
	
	/**
	 * Each call opens its own session and publisher for the single message and closes them again.
	 */
	public void publishJMSMessage(String jsonString) throws JMSException {

		TopicSession JMSSession = null;
		TopicPublisher JMSPublisher = null;

		try {
			logger.info("Publishing EMS Json string: " + jsonString);
			JMSSession = JmsSessionFactory.createJMSSession();
			JMSPublisher = JMSSession.createPublisher(JMSSession
					.createTopic(MFTopicName));
			TextMessage jmsMessage = JMSSession.createTextMessage();
			jmsMessage.setText(jsonString);
			JMSPublisher.send(jmsMessage);
			JMSPublisher.close();
			JMSSession.close();
		} catch (JMSException e) {
			// Errors are logged, not rethrown, so one failed message does not stop the rest of a
			// tick; only a failure while closing in the finally block reaches the caller as a
			// JMSException.
			logger.info("Received exception: " + e.getMessage());
		} catch (NamingException e) {
			logger.info("Received exception: " + e.getMessage());

		} catch (InterruptedException e) {
			logger.info("Received exception: " + e.getMessage());

		} finally {
			// Closes whatever was created, even if sending failed part-way.
			if (JMSPublisher != null) {
				JMSPublisher.close();
			}
			if (JMSSession != null) {
				JMSSession.close();
			}
		}

	}
}
