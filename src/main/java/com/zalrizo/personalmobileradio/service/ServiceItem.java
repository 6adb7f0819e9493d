/*
 * Describes one node found on the network: its service name, address, port and extras, whether it
 * is this device, and an opaque data object. The constructor parses the service name into
 * ServiceDetails right away, so the name must follow the colon-separated layout that
 * buildServiceName produces. A count and a timestamp let callers track the node: resetCount zeroes
 * the count and stamps the current time, and getTimestamp stamps lazily if no time has been set
 * yet.
 */
package com.zalrizo.personalmobileradio.service;

import android.content.Context;

import com.zalrizo.personalmobileradio.model.DeviceType;
import com.zalrizo.personalmobileradio.utils.Codec;
import com.zalrizo.personalmobileradio.utils.DeviceInfo;
import com.zalrizo.personalmobileradio.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ServiceItem {
	String serviceName;
	String ip;
	int port;
	Map<String,String> extras;
	boolean local;
	long timestamp=0;
	ServiceDetails details;
	int count;
	Object data;
	
	public ServiceItem(String serviceName, String ip, int port, Map<String,String> extras, boolean local, Object data ) {
		this.serviceName = serviceName;
		this.ip = ip;
		this.port = port;
		this.extras = extras;
		this.local = local;
		this.data = data;
		details = new ServiceDetails(serviceName);
		Logger.log("ServiceItem"," ServiceItem created for serviceName: "+serviceName+", ip: "+ip+", port: "+port+ " successfully!");
	}
	
	/*
	 * Builds "encodedDeviceId:encodedAlias:deviceTypeCode:"
	 */
	public static String buildServiceName(Context ctx, String alias){
		try {
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(Codec.encode(DeviceInfo.getDeviceId(ctx.getContentResolver())));
			strBuilder.append(":");
			strBuilder.append(Codec.encode(alias));
			strBuilder.append(":");
			strBuilder.append(Integer.toString(DeviceInfo.getDeviceType().getCode()));
			strBuilder.append(":");
			return strBuilder.toString();
		} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		return null;
	}
	
	public Object getData(){
		return data;
	}
	
	public void resetCount(){
		count=0;
		updateTimestamp();
	}
	
	public int getCount(){
		return count;
	}
	
	public void increment(){
		count++;
	}
	
	public long getTimestamp(){
		if ( timestamp==0 ){
			updateTimestamp();
		}
		return timestamp;
	}
	
	public void updateTimestamp(){
		timestamp = System.currentTimeMillis();
	}
	
	public boolean isLocal(){
		return local;
	}
	
	public ServiceDetails getDetails(){
		return details;
	}
	
	public String getServiceName(){
		return serviceName;
	}
	
	public String getIp(){
		return ip;
	}
	
	public int getPort(){
		return port;
	}
	
	public class ServiceDetails {
		String deviceId;
		String stationName;
		String deviceTypeName;
		DeviceType deviceType;
		
		public ServiceDetails(String serviceName){
			// For "id:alias:0:", split drops the trailing empty field and gives three parts. Fewer
			// than three parts throws on the index, and a non-numeric third part makes parseInt
			// throw NumberFormatException.
			String[] results = serviceName.split(":");
			deviceId = Codec.decode(results[0]);
			stationName = Codec.decode(results[1]);
			deviceTypeName = results[2];
			deviceType = DeviceType.fromCode(Integer.parseInt(results[2]));
			Logger.log(ServiceDetails.class.getSimpleName(),"deviceId: "+deviceId+", stationName: "+stationName+", deviceType: "+deviceTypeName+", deviceTypeEnum: "+deviceType );
		}
		
		public String getStationName(){
			return stationName;
		}
		
		public String toString(){
			return "deviceID: "+deviceId+", stationName: "+stationName+", deviceType: "+deviceTypeName;
		}
	}
	
	public String toString(){
		return serviceName + " for ip: "+ip+", port: "+port+", details: "+details.toString();
	}
}
