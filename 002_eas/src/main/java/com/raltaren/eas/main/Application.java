/*
 * Starts the monitoring process by building a Spring context from this class and then calling
 * start on the resulting bean. While the context is built, init logs the settings, initialises the
 * shared JMS session factory and loads the EMS server and JMX port lists from CSV files. start
 * schedules one EMS agent per valid server row and then one JMX agent covering all ports, each on
 * its own daemon Timer. Because those timers run on daemon threads, start ends in an endless loop
 * that keeps the main thread alive. An invalid EMS row instead stops the process with exit status
 * 1.
 */
package com.raltaren.eas.main;

import com.raltaren.eas.common.EMSServerDetails;
import com.raltaren.eas.common.JMXPort;
import com.raltaren.eas.ems.EMSMonitoringAgent;
import com.raltaren.eas.ems.EMSMonitoringAgentDetails;
import com.raltaren.eas.global.properties.GlobalProperties;
import com.raltaren.eas.jmx.JMXPortMonitoringAgent;
import com.raltaren.eas.jmx.JMXPortMonitoringAgentDetails;
import com.raltaren.eas.transport.jms.JmsSessionFactory;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.jms.JMSException;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

@Configuration
@ComponentScan(basePackages = "com.raltaren.eas")
public class Application {
	
	// Log4j logger
	private static final Logger logger = Logger.getLogger(Application.class);
	
	// Fetch the global settings (JMS details, monitoring interval, etc.) 
	@Autowired
	private GlobalProperties globalProperties;
	
	// Details of all EMS servers to be monitored
	@Autowired
	private List<EMSServerDetails> emsServerDetails;
	
	// Details of all JMX ports to be monitored
	@Autowired
	private List<JMXPort> jmxPorts;
	

    /**
     * Any BeansException, including one thrown from init, is only printed; start is then never
     * called and no agents are scheduled.
     */
    public static void main(String[] args) {
        logger.info("    1. ############################ STARTING THE MONITORING FRAMEWORK...");
        ApplicationContext context = null;
        try
        {
            // Component scan of com.raltaren.eas supplies GlobalProperties and the injected lists.
            context = new AnnotationConfigApplicationContext(Application.class);
            // This is the instance whose fields were injected and whose init has already run, so
            // start sees the lists loaded from CSV.
            Application app = context.getBean(Application.class);
            app.start();
        }
        catch (BeansException e)
        {
            e.printStackTrace();
        }
    }

    private void start()
    {
        // EMS agents are created before the JMX agent; an InterruptedException from the EMS step
        // skips JMX setup, and every caught exception falls through to the loop below.
        try
        {
            monitorEMSFromCSV();
            monitorJMXPorts();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (InstanceNotFoundException e) {
			e.printStackTrace();
		}
		catch (IntrospectionException e) {
			e.printStackTrace();
		}
		catch (MalformedObjectNameException e) {
			e.printStackTrace();
		}
		catch (AttributeNotFoundException e) {
			e.printStackTrace();
		}
		catch (ReflectionException e) {
			e.printStackTrace();
		}
		catch (MBeanException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JMSException e) {
			e.printStackTrace();
		}
        
        // The timers were created as daemons, so they alone do not keep the JVM running; this loop
        // keeps the main thread from finishing.
        while(true)
        {

        }
    }

    public int add(int a, int b) {
        return a + b;
    }

    /**
     * Starts the monitoring agent for the JMX ports loaded from the JMX ports CSV
     */
    private void monitorJMXPorts() throws InstanceNotFoundException, IntrospectionException, MalformedObjectNameException, AttributeNotFoundException, ReflectionException, MBeanException, IOException, JMSException, InterruptedException
    {
    	// The map is local, so the agent details last only until the method returns; the Timer
    	// keeps running regardless.
    	HashMap<String, JMXPortMonitoringAgentDetails> JMXMonitoringAgents = new HashMap<String, JMXPortMonitoringAgentDetails>();    	

        logger.info("    5. ############################ Creating JMX Ports Monitoring Agent");
        // One agent receives the whole port list, unlike EMS, where each server gets its own
        // agent.
        TimerTask monitoringAgent = new JMXPortMonitoringAgent(jmxPorts, globalProperties);
        Timer monitoringAgentTimer = new java.util.Timer(true);
        // A delay of 0 runs the first check at once; later runs are due every jmxTimeInterval
        // milliseconds, counted from the scheduled start rather than from the end of the previous
        // run.
        monitoringAgentTimer.scheduleAtFixedRate(monitoringAgent, 0, globalProperties.getJmxTimeInterval());
        JMXPortMonitoringAgentDetails monitoringAgentDetails = new JMXPortMonitoringAgentDetails(monitoringAgent, "jmxMonitoring", monitoringAgentTimer);
        JMXMonitoringAgents.put("jmxMonitoring", monitoringAgentDetails);        
        // Waits two seconds after scheduling the agent before start moves on to its loop.
        Thread.sleep(2000);        
    }

    
    /**
     * Runs while the context is built, after field injection and before main calls start, so the
     * JMS factory exists before any agent's constructor can publish.
     */
    @PostConstruct
    private void init() throws NamingException, JMSException
    {
        logger.info("    2. ############################ GLOBAL CONFIG LOADED WITH BELOW VALUES.");
        logger.info("jNDIProviderContextFactory : " + globalProperties.getjNDIProviderContextFactory());
        logger.info("jNDIProviderURL : " + globalProperties.getjNDIProviderURL());
        logger.info("jNDIUserName : " + globalProperties.getjNDIUserName());
        logger.info("jNDIPassword : " + "********");
        logger.info("jMSUserName : " + globalProperties.getjMSUserName());
        logger.info("jMSPassword : " + "********");
        logger.info("topicConnectionFactory : " + globalProperties.getTopicConnectionFactory());
        logger.info("JMS topicName : " + globalProperties.getJmsTopicName());
        logger.info("JMX topicName : " + globalProperties.getJmxTopicName());
        logger.info("fileDirectory : " + globalProperties.getFileDirectory());
        logger.info("fileArchiveDirectory : " + globalProperties.getFileArchiveDirectory());
        logger.info("emsTimeInterval : " + globalProperties.getEmsTimeInterval());
        logger.info("jmxTimeInterval : " + globalProperties.getJmxTimeInterval());
        logger.info("Pub Sub URL : " + globalProperties.getPubSubUrl());
        logger.info("JMX Ports file location : " + globalProperties.getJmxPortsCSVlocation());
        logger.info("######################################  BW ENGINE MBEAN #######################################");
        logger.info("#############################################################################################");

        // Initialize JMS Session Factory
        logger.info("    3. ############################ INITIALIZING JMS SESSION FACTORY.");
        // Must come before agent creation, because EMSMonitoringAgent.publishJMSMessage gets its
        // sessions from this factory.
        JmsSessionFactory.init(globalProperties.getjNDIProviderContextFactory(), globalProperties.getjNDIProviderURL(),
                globalProperties.getjNDIUserName(), globalProperties.getjNDIPassword(), globalProperties.getjMSUserName(),
                globalProperties.getjMSPassword(), globalProperties.getTopicConnectionFactory()
        );

        logger.info("#############################################################################################");
        logger.info("    4. ############################ LOADING JMSPorts.csv AND INITIALIZING JMXPorts.java OBJECTS");
        
    	// These assignments replace the lists Spring injected with the rows read from the
    	// configured files; a missing or unreadable file gives an empty list, not an exception.
    	jmxPorts = loadJMXPorts(JMXPort.class, globalProperties.getJmxPortsCSVlocation());
    	emsServerDetails = loadEMSservers(EMSServerDetails.class, globalProperties.getEmsServerDetailslocation());
        logger.info("#############################################################################################");
    }

    /**
     * Reads a CSV file with a header row from the classpath; each header names a property of type,
     * and each later row becomes one object. Any failure is logged and gives an empty list.
     */
    public <T> List<T> loadBWConfigObjectList(Class<T> type, String fileName) {
        try {
        	CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
        	
            CsvMapper mapper = new CsvMapper();
            File file = new ClassPathResource(fileName).getFile();
            // try-with-resources closes the iterator and its file even when readAll throws.
            try (MappingIterator<T> readValues = mapper.reader(type).with(bootstrapSchema).readValues(file)) {
                return readValues.readAll();
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error("Error occurred while loading object list from file " + fileName, e);
            return Collections.emptyList();
        }
    }


    /**
     * Works like loadBWConfigObjectList, except that fileName is a filesystem path rather than a
     * classpath resource.
     */
    public <T> List<T> loadJMXPorts(Class<T> type, String fileName) {
        try {
           	CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
        	
            CsvMapper mapper = new CsvMapper();
            File file = new File(fileName);
            try (MappingIterator<T> readValues = mapper.reader(type).with(bootstrapSchema).readValues(file)) {
                return readValues.readAll();
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error("Error occurred while loading object list from file " + fileName, e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Reads the EMS server file the same way loadJMXPorts reads the port file; an empty list means
     * monitorEMSFromCSV creates no EMS agents.
     */
    public <T> List<T> loadEMSservers(Class<T> type, String fileName) {
        try {
           	CsvSchema bootstrapSchema = CsvSchema.emptySchema().withHeader();
        	
            CsvMapper mapper = new CsvMapper();
            File file = new File(fileName);
            try (MappingIterator<T> readValues = mapper.reader(type).with(bootstrapSchema).readValues(file)) {
                return readValues.readAll();
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error("Error occurred while loading object list from file " + fileName, e);
            return Collections.emptyList();
        }
    }

    private void monitorEMSFromCSV() throws InterruptedException   	
    {    	
    	// The map is local, so the agent details are dropped when the method returns; each Timer
    	// keeps its agent running on its own.
    	HashMap<String, EMSMonitoringAgentDetails> EMSMonitoringAgents = new HashMap<String, EMSMonitoringAgentDetails>();
    	Iterator<EMSServerDetails> iterator = emsServerDetails.iterator();
    	EMSServerDetails emsServer;
    	while(iterator.hasNext()){
    		emsServer =iterator.next();
    		// A row is accepted only if URL, user and password are all present and non-empty.
    		if (emsServer != null && StringUtils.hasLength(emsServer.getEmsurl()) && StringUtils.hasLength(emsServer.getUsername()) && StringUtils.hasLength(emsServer.getPwd())) {
            	String emsServerURL = emsServer.getEmsurl();
            	String userName = emsServer.getUsername();
            	String password = emsServer.getPwd();
            	logger.info("Creating EMS Monitoring Agent for : " + emsServerURL);
                // The constructor connects to the server at once and publishes an ERROR message on
                // failure; the agent is still scheduled but does nothing on its ticks.
                TimerTask monitoringAgent = new EMSMonitoringAgent(emsServerURL, userName, password, globalProperties);
                Timer monitoringAgentTimer = new java.util.Timer(true);
                // Each server gets its own daemon Timer thread, so a slow server does not hold up
                // the others; the first run starts immediately and repeats every emsTimeInterval
                // milliseconds.
                monitoringAgentTimer.scheduleAtFixedRate(monitoringAgent, 0, globalProperties.getEmsTimeInterval());
                EMSMonitoringAgentDetails monitoringAgentDetails = new EMSMonitoringAgentDetails(monitoringAgent, emsServerURL, monitoringAgentTimer);
                EMSMonitoringAgents.put(emsServerURL, monitoringAgentDetails);
                // Sleeping for 2 sec in between before starting a monitoring agent for next EMS
                Thread.sleep(2000);
            }
            else {
                logger.error("EmsServerString " + emsServerDetails + " is invalid. Correct format is <EMS Server URL>|<admin user>|<admin password>");
                logger.error("Shutting down monitoring framework. Correct the settings and start again.");
                // Exits with status 1 even if agents for earlier rows are already running, so one
                // bad row stops all monitoring; an empty list never reaches this branch.
                System.exit(1);
            }
    	}
    }
}
