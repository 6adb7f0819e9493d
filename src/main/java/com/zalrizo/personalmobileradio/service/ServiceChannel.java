package com.zalrizo.personalmobileradio.service;

import java.util.HashMap;

/**
 * Contract for a service channel; the many send overloads differ only in what travels with the
 * data and path.
 */
public interface ServiceChannel {

	boolean isRunning();

	public boolean isPaired();

	public void send( ServiceItem remdev, String path );

	public boolean isRegistered(String name);

	public void send(String data, String path );
	
	public void send(String data, String path, int offset);

	public void send( String data, String path, String statusKey );

	/**
	 * Status update that carries connection state, player, a DeviceType code and a percentage.
	 */
	public void send(String status, boolean connected, String player, int deviceTypeCode, int percnt);

	public void send( String data, String path, byte[] payload );

	public void send(String src, String dest, HashMap<String,String> map);

	boolean isReady();

	public String getName();

}
