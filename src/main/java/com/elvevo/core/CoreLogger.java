/*
 * Lazily created shared wrapper around a java.util.logging Logger that writes messages at info
 * level.
 */
package com.elvevo.core;

import java.util.logging.Logger;

/*
 * Logger that only writes messages while debug output is enabled.
 */
public class CoreLogger {

	private static CoreLogger singleton = null;
	private final Logger log = Logger.getLogger(CoreLogger.class.getName()); 
	/**
	 * Starts true, so messages are written until setDebug(false) is called.
	 */
	private boolean debug = true;
	
	static CoreLogger getInstance() {
	    if(singleton == null){
	        singleton = new CoreLogger();
	    }
	    return singleton;
	}

	public void log(String msg) {
		if (debug) {
			// Null messages are dropped without output.
			if (msg != null) {
				log.info(msg);
			}
		}
  	}

 	public void setDebug(boolean isOn) { 
 		debug = isOn; 
 	}
}
