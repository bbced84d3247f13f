package com.raltaren.eas.jmx;

import java.util.Timer;
import java.util.TimerTask;

//-----------------------------------------------------------------------------------------------------------------------------
//	Description:    This POJO contains TIBCO BW Application monitoring details
//                  Fields:
//                      Agent       - Reference to JMXPortMonitoringAgent
//                      AgentId	    - String Agent Id
//                      AgentTimer  - Timer object for the Agent
//-----------------------------------------------------------------------------------------------------------------------------
//	Methods:    
//				stopAgent		-	Stops the Agent
//-----------------------------------------------------------------------------------------------------------------------------
public class JMXPortMonitoringAgentDetails {
	
	
	
	/**
	 * Holds a JMXPortMonitoringAgent, together with the Timer that schedules it and an identifier.
	 */
	protected JMXPortMonitoringAgent Agent;
	protected Timer AgentTimer;
	
	protected String AgentId;
	protected String AgentStatus;      
	
   public JMXPortMonitoringAgentDetails(TimerTask agent, String agentId, Timer agentTimer){
	   	
		// The cast fails at construction if the given TimerTask is not a JMXPortMonitoringAgent.
		this.Agent = (JMXPortMonitoringAgent) agent;		  
		this.AgentId = agentId;	      
		this.AgentTimer = agentTimer;	   	   
	   
   }
   // Cancels the Agent and its Timer
   public void stopAgent(){
	   // Cancelling the task stops future runs, and cancelling the Timer ends its thread. A run
	   // already in progress is not interrupted.
	   this.Agent.cancel();
	   this.AgentTimer.cancel();
   }   
   
	  
   
}
