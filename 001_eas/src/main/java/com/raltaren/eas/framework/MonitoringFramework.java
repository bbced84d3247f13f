package com.raltaren.eas.framework;

public class MonitoringFramework {

        
    /**
     * Entry point with an empty body, so starting this class runs no monitoring.
     */
    public static void main(String args[]){
        
    }    
      
}
