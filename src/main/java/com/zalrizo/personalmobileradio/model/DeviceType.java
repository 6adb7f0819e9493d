/*
 * Pairs each kind of device with a text label and an integer code; fromCode maps a code back to
 * its constant.
 */
package com.zalrizo.personalmobileradio.model;

public enum DeviceType {

	PHONE_ANDROID("phone_android",0), PHONE_IOS("phone_ios",1), 
	WEARABLE_TIZEN("wearable_tizen",2),
	WEARABLE_ANDROID("wearable_android",3),
	PHONE_TIZEN("phone_tizen",4),
	COMPUTER("computer",5),
	OTHER("other",100);
	
	
	private String label;
	/**
	 * The code is what ServiceItem.buildServiceName writes as the third field of a service name,
	 * and what ServiceDetails feeds back through fromCode.
	 */
	private int code;
	
	private DeviceType(String label, int code){
		this.label = label;
		this.code = code;
	}
	
	/**
	 * Any code not matched falls through to PHONE_TIZEN.
	 */
	public static DeviceType fromCode(int c){
		if ( c == PHONE_ANDROID.code ){
			return DeviceType.PHONE_ANDROID;
		} else if ( c == PHONE_IOS.code ){
			return DeviceType.PHONE_IOS;
		} else if ( c == WEARABLE_TIZEN.code ){
			return DeviceType.WEARABLE_TIZEN;
		} else if ( c == WEARABLE_ANDROID.code ){
			return DeviceType.WEARABLE_ANDROID;
		} else if ( c == COMPUTER.code ){
			return DeviceType.COMPUTER;
		} else if ( c == OTHER.code ){
			return DeviceType.OTHER;
		} 
		return DeviceType.PHONE_TIZEN;
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public int getCode(){
		return this.code;
	}
	
}
