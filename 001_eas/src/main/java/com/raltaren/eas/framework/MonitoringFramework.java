/*
 * Entry point that passes its command-line arguments unchanged to Application.main and does
 * nothing else.
 */
package com.raltaren.eas.framework;

import com.raltaren.eas.main.Application;

public class MonitoringFramework {

        
    /**
     * Starts the monitoring framework.
     */
    public static void main(String args[]){
        Application.main(args);
    }    
      
}
