package com.zalrizo.chord;

/**
 * Callback for status changes of a named workspace.
 */
public interface StatusListener {

	void notifyStatus(String workspace, int status);
	
	void notifyStatusMessage(String workspace, int status, String message);
}
