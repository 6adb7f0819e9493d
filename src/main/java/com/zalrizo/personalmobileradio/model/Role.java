/*
 * Names the two node roles, server and client, each with a label and an integer code.
 */
package com.zalrizo.personalmobileradio.model;

public enum Role {
	
	SERVER("server",0), CLIENT("client",1);
	
	private String label;
	private int code;
	
	private Role(String label, int code){
		this.label = label;
		this.code = code;
	}
}
