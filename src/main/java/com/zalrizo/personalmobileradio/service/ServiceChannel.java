package com.zalrizo.personalmobileradio.service;

import java.util.HashMap;

/**
 * What chord asks of the app (its role and audio settings) and tells it (nodes joining and leaving,
 * rings, data and audio from the nodes).
 */
public interface ServiceChannel {

	boolean isServer();

	public boolean isCompressed();

	public void onNodeLeft( ServiceItem node, String reason );

	public boolean acceptAudioFrom(String senderIp);

	public void onRingCallReceived(String fromNode, String nodeIp );
	
	public void onDataReceived(String nodeName, String nodeIp, int messageType);

	public void onAudioSocketClosed( String nodeName, String nodeIp, String reason );

	/**
	 * A node joined, or failed to join: isLocal tells whether it is this node, and status is -99
	 * when it joined, -20 or -21 when its socket could not be opened.
	 */
	public void onNodeJoined(String nodeName, boolean isLocal, String nodeIp, int port, int status);

	public void onAudioSamplesReceived( String nodeName, String nodeIp, byte[] audioData );

	public void onMetaDataReceived(String nodeName, String nodeIp, HashMap<String,String> metaData);

	boolean isVolumeBoost();

	public String getServerAddress();

}
