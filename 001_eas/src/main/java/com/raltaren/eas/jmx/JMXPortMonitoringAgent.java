/*
 * A timer task that polls a list of JMX endpoints and publishes one JSON health report per
 * endpoint to a JMS topic. On each run, startMonitoring walks the ports in order. For each port it
 * builds a JMX URL, connects, and has fetchBWEngineHealthJson read the heap attributes and call
 * three engine operations. buildFinalJSON then turns the collected values into a JSON string, and
 * publishJMSMessage sends it. The connection lives in the shared fields JMXurl and JMXcon, and
 * invokeMbeanOperation reads them. So startMonitoring must set those fields before any fetch runs.
 * If the connection fails, a "Stopped" report is sent instead.
 */
package com.raltaren.eas.jmx;

import com.raltaren.eas.common.JMXPort;
import com.raltaren.eas.common.Utils;
import com.raltaren.eas.global.properties.GlobalProperties;
import com.raltaren.eas.transport.jms.JmsSessionFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

//-----------------------------------------------------------------------------------------------------------------------------
//    Description:    JMX Monitoring Agent for a list of TIBCO BW Applications running on remote machines.
//                    The agent extends java.util.TimerTask and is executed periodically. For each application
//                    it reads BWEngine and heap memory metrics over JMX and publishes them to a JMS Topic
//
//                  Fields:
//                      AgentName               - BW Application Name
//                      AgentJMXURL             - JMX URL of BW Application
//                      isAgentTimerExecuting   - Helper Boolean var to know if the agent timer is executing
//                      MFTopicName             - Topic to which BW Application JMX metrics are published
//-----------------------------------------------------------------------------------------------------------------------------



public class JMXPortMonitoringAgent extends TimerTask{
	
	protected String jmxUrlTemplate 		= "service:jmx:rmi:///jndi/rmi://@hostname:@port/jmxrmi";
	/**
	 * These fields hold the connection for the port being processed and are reset to null at the
	 * start of each port. fetchBWEngineHealthJson and invokeMbeanOperation use them instead of
	 * taking the connector as a parameter.
	 */
	protected JMXServiceURL JMXurl 		= null;
	protected JMXConnector JMXcon 		= null;
	
	protected String       AgentType  = null;
	protected String       AgentName  = null;
	protected String       AgentJMXURL  = null;
	protected HashMap<String, String> EngineEntityAttributes = null;
	protected Set<ObjectName> BWEngineMemEntityNames  = null;
	/**
	 * This flag is set around startMonitoring so that a run which starts while an earlier one is
	 * still going only logs a message and returns.
	 */
	boolean isAgentTimerExecuting = false;
	protected String       MFTopicName  = null;
	protected GlobalProperties globalProperties;
	protected List<JMXPort> jmxPorts;
	/**
	 * One timestamp is taken per run and stamped on every report of that pass, so all ports polled
	 * together carry the same time.
	 */
	protected String timeStamp = null;

	static final Logger logger = Logger.getLogger(JMXPortMonitoringAgent.class);
	
	
	
	
	public JMXPortMonitoringAgent(List<JMXPort> jmxPorts,GlobalProperties globalProperties) throws IOException, 
	InstanceNotFoundException, IntrospectionException, MalformedObjectNameException, 
	AttributeNotFoundException, ReflectionException, MBeanException, JMSException{
		
		this.jmxPorts = jmxPorts;
		this.globalProperties = globalProperties;
		// The topic is read once here, so later changes to globalProperties do not redirect this
		// agent.
		MFTopicName = globalProperties.getJmxTopicName();
		
		
	}
	
	
	
	@Override
	public void run() {
		try{
			// The flag is reset on normal completion and again in the catch below. Without that
			// reset, one failed pass would make every later run skip.
			if(isAgentTimerExecuting == false){
				// This gives an ISO-style local time with milliseconds and a numeric zone offset
				// such as +0000.
				timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
				logger.info("############################ EXECUTING TIMER TASK ##############################################"+timeStamp);
				isAgentTimerExecuting = true;
				startMonitoring();
				isAgentTimerExecuting = false; 
				logger.info("############################ TIMER TASK EXECUTED ################################################"+timeStamp);
			}else{
				logger.info("Timer invocation not processed as Agent: " + AgentName + " is executing earlier timer");
			}
		}catch(MalformedObjectNameException | AttributeNotFoundException | InstanceNotFoundException
							| IntrospectionException | MBeanException | ReflectionException | IOException | JMSException | RuntimeException e ) {
			// Unchecked exceptions are caught too, so the timer thread lives on and later runs go on.
			isAgentTimerExecuting = false;
			e.printStackTrace();
		}
	}
	
	public void startMonitoring() throws MalformedObjectNameException, AttributeNotFoundException, 
	InstanceNotFoundException, IntrospectionException, MBeanException, ReflectionException, IOException, JMSException{
		
		List<String> jsons = null;
		String jmxUrl = null;
		boolean connected = false;
		
		// Ports are processed one after another. An exception that escapes for one port ends the
		// whole pass, and any ports after it wait for the next run.
		Iterator<JMXPort> iterator =  jmxPorts.iterator();
			
			while(iterator.hasNext()){
			      
				// A fresh list per port means each port's report is published on its own, before
				// the next port is polled.
				jsons = new ArrayList<String>();
				JMXurl 		= null;
				JMXcon 		= null;
				
				JMXPort jmxPort = iterator.next();
				
				String instanceDetails = jmxPort.getTrafile();
				
				// Instance name is the .tra file name without directory and extension
				int indexOfLastSlash= instanceDetails.lastIndexOf("/");
				int indexOfTra= instanceDetails.indexOf(".tra");
				// For "/opt/apps/Orders-1.tra", this gives "Orders-1". With no slash the name
				// starts at index 0. A path without ".tra" makes substring throw, and run catches
				// that, ending the pass.
				String instanceName = instanceDetails.substring(indexOfLastSlash+1, indexOfTra);
				
				jmxUrl = jmxUrlTemplate;
				jmxUrl = jmxUrl.replace("@hostname", jmxPort.getServer());
				jmxUrl = jmxUrl.replace("@port",jmxPort.getJmxport());
				
				try{
					
					JMXurl = new JMXServiceURL(jmxUrl);
					// A null environment map means the connection is made with default settings
					// and no credentials.
					JMXcon = JMXConnectorFactory.connect(JMXurl, null);
					connected=true;
				}catch(Exception e){
					// Any connection failure becomes a "Stopped" report with blank metric fields.
					// The exception text goes in Message, so an unreachable engine is still
					// reported.
					connected=false;
					JSONObject obj = new JSONObject();
					obj.put("timestamp", timeStamp);
					obj.put("ApplicationName", instanceName);
					obj.put("JMXURL", jmxUrl);
					obj.put("MsgType", "BWEngineHealth");
					obj.put("Status", "Stopped");
					obj.put("Message",e.toString());
					obj.put("HeapMemMax","");
					obj.put("HeapMemUsed","");
					obj.put("Threads", "");
					obj.put("Uptime","" );
					obj.put("Version","" );
					obj.put("ActiveProcessCount", "");
					obj.put("ProcessCount", "");
				    jsons.add(obj.toString());
				}
		   if(connected){
			  // The instanceName, not the application name, becomes ApplicationName in the JSON.
			  // It also builds the engine MBean name. A failed query skips only this port, and the
			  // connector is closed either way.
			  try(JMXConnector connector = JMXcon){
				  fetchBWEngineHealthJson(jsons   ,  jmxPort.getApplication(),  jmxUrl,instanceName);	
			  }catch(Exception e){
				  e.printStackTrace();
			  }
		   }
		   
		   // The list is empty when the fetch threw before adding its report. In that case nothing
		   // is published for the port.
		   if(jsons != null && jsons.size() > 0){
		     publishJMSMessage(jsons);
		   }
		   logger.info("------------------------------------------POLLING HEALTH STATUS FOR APPLICATION : "+jmxPort.getApplication());
	  }
	}
	
	/*   ----------------------------- BWEngineHealth Code------------------------------------------------- */
	
	public List<String> fetchBWEngineHealthJson(List<String> jsons, String agentName,
			String agentJMXUrl,String instanceName) throws InstanceNotFoundException, 
									ReflectionException, IOException, MalformedObjectNameException, IntrospectionException
	{
		// This map collects flattened heap attributes plus the Status, Threads, Uptime, Version
		// and count entries for buildFinalJSON.
		HashMap<String, String> bwEngineMemAttributesMap 	= new HashMap<String, String>();
		
						
		       String queryString = Utils.getBWEngineMemQueryString();
		       
		       ObjectName queryon = new ObjectName(queryString);
		       // The connector returned by JMXConnectorFactory.connect is already connected, so
		       // this call does not open a second connection.
		       JMXcon.connect();
		       
		       // The MBean's own attribute list supplies the names to fetch, so whatever
		       // attributes the queried MBean exposes are all read.
		       MBeanInfo info =JMXcon.getMBeanServerConnection().getMBeanInfo(queryon);
		       MBeanAttributeInfo[] attrs = info.getAttributes();
		       
		       HashMap<String, String> attributeNameKeys = new HashMap<String,String>();
				
				for (int idx = 0 ; idx < attrs.length ; idx++){
		           MBeanAttributeInfo attr = attrs[idx];
		           attributeNameKeys.put(attr.getName(), null);
		       }
				
				 // The HashMap keys remove duplicate names. The resulting array order follows the
				 // map's hashing, not the MBeanInfo order.
				 String[] attributeNames =  attributeNameKeys.keySet().toArray(new String[attributeNameKeys.size()]);
				
				// getAttributes returns only the attributes it could read, so a failing attribute
				// is left out and does not raise an error.
				List<Object> list = JMXcon.getMBeanServerConnection().getAttributes(queryon, attributeNames);
				
				Iterator<Object> iterator  = list.iterator();
				while(iterator.hasNext()){
					Attribute attr = (Attribute) iterator.next();
					if(attr.getValue() instanceof CompositeData){
						CompositeData data =(CompositeData) attr.getValue();
						
						// Composite values are flattened as "<attribute>-<key>"
						for(String key: data.getCompositeType().keySet()){
							// For example, HeapMemoryUsage with keys init, committed, max and used
							// becomes HeapMemoryUsage-used, HeapMemoryUsage-max and so on.
							// buildFinalJSON needs those two keys.
							bwEngineMemAttributesMap.put(attr.getName()+"-"+key, data.get(key).toString());
						}
						
					}else{
						bwEngineMemAttributesMap.put(attr.getName(), attr.getValue().toString());
					}
			    }
				 /* --------------------------Invoking GetExecInfo operation ---------------------------- */

							
								String objectName = "com.tibco.bw:key=engine,name=\""+instanceName+"\"";
								// All three operations take no arguments, so null parameter and
								// signature arrays are passed.
								String opGetExecInfo = "GetExecInfo";
								String opGetActiveProcessCount = "GetActiveProcessCount";
								String opGetProcessCount = "GetProcessCount";
								
								Object[] opParams = null;
								String[] opSig 	= null;
								
								CompositeData cd = null;
								Object mbean;
								
								try{
						        mbean = invokeMbeanOperation(objectName,opGetExecInfo,opParams,opSig);
						        cd = ((CompositeData)mbean);
				
								String status  = ((String) cd.get("Status"));
								// Any status other than ACTIVE, in any letter case, is reported as
								// Stopped. A missing Status value throws a NullPointerException
								// that this catch does not handle, so it ends the fetch for this
								// port.
								if(status.equalsIgnoreCase("ACTIVE")){
									bwEngineMemAttributesMap.put("Status","Running");
								}else{
									bwEngineMemAttributesMap.put("Status","Stopped");
								}
								
								bwEngineMemAttributesMap.put("Threads", cd.get("Threads").toString());
								bwEngineMemAttributesMap.put("Uptime", cd.get("Uptime").toString());
								bwEngineMemAttributesMap.put("Version", cd.get("Version").toString());
								
								 /* --------------------------Invoking GetActiveProcessCount operation ---------------------------- */

								mbean = invokeMbeanOperation(objectName,opGetActiveProcessCount,opParams,opSig);
								// The cast assumes the operation returns an Integer. Any other
								// type throws a ClassCastException, which escapes the catch below.
								Integer activeProcessCount = ((Integer)mbean);
				   
								bwEngineMemAttributesMap.put("ActiveProcessCount", activeProcessCount.toString());
								 /* --------------------------Invoking GetProcessCount operation ---------------------------- */

								mbean = invokeMbeanOperation(objectName,opGetProcessCount,opParams,opSig);
								Integer processCount = ((Integer)mbean);
				                   
								bwEngineMemAttributesMap.put("ProcessCount", processCount.toString());
								}catch( MalformedObjectNameException | InstanceNotFoundException | MBeanException | ReflectionException | IOException e){
									e.printStackTrace();
									bwEngineMemAttributesMap.put("Status", "Error");
									bwEngineMemAttributesMap.put("Threads", "");
									bwEngineMemAttributesMap.put("Uptime","");
									bwEngineMemAttributesMap.put("Version", "");
									bwEngineMemAttributesMap.put("ActiveProcessCount", "");
									bwEngineMemAttributesMap.put("ProcessCount","");
									bwEngineMemAttributesMap.put("Message", e.getMessage());
								}           
				           // Prepare final JSON to be returned
								String jsonString = this.buildFinalJSON(bwEngineMemAttributesMap,instanceName,agentJMXUrl);
								// This adds the single report for this port to the caller's list,
								// which is also returned.
								jsons.add(jsonString);
				           
								return jsons;
	}					 
					
	
	public void resetEngineEntityAttributes(){
		
		// Every key is kept but its value is set to null. This needs EngineEntityAttributes to
		// have been assigned first.
		Set<String> keySet = this.EngineEntityAttributes.keySet();
		
		Iterator<String> it = keySet.iterator();
		
		while(it.hasNext()){
		  String key = it.next();
		  this.EngineEntityAttributes.put(key, null);
		}
	}
	
	
	public String buildFinalJSON(HashMap<String, String> bwEngineMemAttributesMap
								, String appName,String agentJMXUrl){
		
		
		JSONObject obj = new JSONObject();
		obj.put("timestamp", timeStamp);
		obj.put("ApplicationName", appName);
		obj.put("JMXURL", agentJMXUrl);
		obj.put("MsgType", "BWEngineHealth");
		
		// Long.parseLong throws NumberFormatException when the key is absent, because the value is
		// null. So a report can only be built when the heap attributes were read.
		Long heapMemUsed = Long.parseLong(bwEngineMemAttributesMap.get("HeapMemoryUsage-used")); 
		Long heapMemMax  = Long.parseLong(bwEngineMemAttributesMap.get("HeapMemoryUsage-max"));
		Float memUsagePercent = this.percent(heapMemUsed, heapMemMax);
		
		String status = bwEngineMemAttributesMap.get("Status");
		
		// Stopped and Error keep their own message. The heap check only applies otherwise, so a
		// stopped engine never gets the memory warning.
		if ( "Stopped".equals(status) || "Error".equals(status) )
		{
			obj.put("Status", status);
			obj.put("Message",bwEngineMemAttributesMap.get("Message"));
		}
		
		else if ( memUsagePercent > globalProperties.getWarnOnHeapMemUtilizationPercentage())
		{
			// The status stays as it was, for example Running, and only Message signals the high
			// heap use.
			obj.put("Status", status);
			obj.put("Message","Heap Memory used > " + globalProperties.getWarnOnHeapMemUtilizationPercentage() + "%");
		}
		else
		{
			obj.put("Status",status);
			// On a normal run no "Message" key was stored, so this puts a null Message into the
			// JSON.
			obj.put("Message",bwEngineMemAttributesMap.get("Message"));
		}
		
		obj.put("HeapMemMax",bwEngineMemAttributesMap.get("HeapMemoryUsage-max"));
		obj.put("HeapMemUsed",bwEngineMemAttributesMap.get("HeapMemoryUsage-used"));
		obj.put("Threads", bwEngineMemAttributesMap.get("Threads"));
		obj.put("Uptime",bwEngineMemAttributesMap.get("Uptime"));
		obj.put("Version",bwEngineMemAttributesMap.get("Version") );
		obj.put("ActiveProcessCount", bwEngineMemAttributesMap.get("ActiveProcessCount"));
		obj.put("ProcessCount", bwEngineMemAttributesMap.get("ProcessCount"));
		
	    return(obj.toString());
		
		
	}
	
	/**
	 * Long arithmetic truncates before the value is widened to float. Used 1 with max 3 gives
	 * 100/3 = 33, not 33.3. A zero totalMem throws ArithmeticException.
	 */
	public float percent(Long usedMem, Long totalMem)
    {
        return (usedMem*100)/totalMem;
    }
	
	public void buildBWEngineActiveProcessCountJson(Integer activeProcessCount,JSONObject objBWEngineProcess){
		
		// The count is stored as an Integer, unlike the fetch path, which stores counts as
		// strings.
		objBWEngineProcess.put("ActiveProcessCount", activeProcessCount);
		
	}
	
	
	public void buildBWEngineProcessCountJson(Integer processCount,JSONObject objBWEngineProcess){
		
		objBWEngineProcess.put("ProcessCount", processCount);
		
	}
	
	
	/**
	 * Method to send a list of JSONString reports to the JMS Topic
	 * @param jsons				Contains a list of JSONString reports
	 * @throws JMSException		JMSException
	 */
	public void publishJMSMessage(List<String> jsons) throws JMSException
	{
		// A new session and publisher are created on each call and closed at the end.
		TopicSession JMSSession = null;
		TopicPublisher JMSPublisher = null;
		String msg;
		Iterator<String> it = jsons.iterator();
		// Initialize Session and Publisher
		try{
			JMSSession = JmsSessionFactory.createJMSSession();
			JMSPublisher = JMSSession.createPublisher(JMSSession.createTopic(MFTopicName));
			while(it.hasNext()){
				
				// A single message object is reused: its text is replaced before each send, so
				// every string in the list goes out as its own message.
				TextMessage jmsMessage = JMSSession.createTextMessage();
				while(it.hasNext()){
					msg = it.next();
				  jmsMessage.setText(msg);
				  logger.info("Publishing JMS Json string: " + msg);
				  JMSPublisher.send(jmsMessage);
				}
			}
			JMSPublisher.close();
			JMSSession.close();
		}
		catch(JMSException e){
			// JMS, naming and interrupt failures are only logged and not rethrown, so the caller
			// goes on to the next port.
			logger.info("Received exception: " + e.getMessage());
		}
		catch (NamingException e) {
			logger.info("Received exception: " + e.getMessage());
		} catch (InterruptedException e) {
			logger.info("Received exception: " + e.getMessage());
		}
		finally{

			if (JMSPublisher != null)
				JMSPublisher.close();
			
			if (JMSSession != null)
				JMSSession.close();
		}
	} 
	
	public Object invokeMbeanOperation(String objectName,  String operationName, Object[] opParams, String[] opSig) throws InstanceNotFoundException, 
												MalformedObjectNameException, MBeanException, ReflectionException, IOException
	{
		// A new ObjectName is parsed on each call. A malformed name throws
		// MalformedObjectNameException before anything is sent to the server.
		return JMXcon.getMBeanServerConnection().invoke(new ObjectName(objectName), operationName, opParams, opSig);
	}
	
	
	
}
