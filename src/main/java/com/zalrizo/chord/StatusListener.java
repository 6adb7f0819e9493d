package com.zalrizo.chord;

/**
 * Tells whether chord started: with an error code, or with the local node's name, port and address.
 */
public interface StatusListener {

	void onError(String nodeName, int errorCode);
	
	void onStarted(String nodeName, int port, String ip);
}
