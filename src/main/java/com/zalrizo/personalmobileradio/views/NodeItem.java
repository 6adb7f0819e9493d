/*
 * Holds one node's name, IP and optional alias, plus a checked flag that defaults to false unless
 * the four-argument constructor or setChecked sets it; that constructor also writes all three
 * strings to the debug log.
 */
package com.zalrizo.personalmobileradio.views;

import android.util.Log;

public class NodeItem 
{
	public String name;
	public String ip;
	private boolean checked;
	public String alias;//custom name/description
	
	public NodeItem(String name,String ip,String alias)
	{
		this.name = name;
		this.ip = ip;
		this.alias = alias;
	}
	
	public NodeItem(String name,String ip,boolean checked,String alias)
	{
		this(name,ip,alias);
		this.checked = checked;
		Log.d("nnn", "[CONSTRUCTOR NODEITEM]  nodename "+name+", nodeIP "+ip+", alias "+alias);
	}
	
	public void setChecked(boolean b) { this.checked = b; }
	public boolean isChecked() { return this.checked; }
}
