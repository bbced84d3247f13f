/*
 * Pairs one EMSMonitoringAgent with its id and Timer. The constructor casts the given task to that
 * agent type, and stopAgent cancels both the task and its timer.
 */
package com.raltaren.eas.ems;

import java.util.Timer;
import java.util.TimerTask;

public class EMSMonitoringAgentDetails {
	
	protected EMSMonitoringAgent Agent;
	protected String AgentStatus;
	protected String AgentId;
	protected Timer  AgentTimer;
	
	public EMSMonitoringAgentDetails( TimerTask agent, String agentId, Timer agentTimer){
		this.Agent = (EMSMonitoringAgent) agent;
		this.AgentId = agentId;
		this.AgentTimer = agentTimer;		
	}
	
	public void stopAgent(){
		this.Agent.cancel();
		this.AgentTimer.cancel();
	}
	
}
