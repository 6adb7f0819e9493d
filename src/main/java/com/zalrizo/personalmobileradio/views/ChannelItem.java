/*
 * Holds one channel row: its name, its node count, a checked flag that starts true, and a key made
 * by prefixing the name with "RMS.privateChannel.".
 */
package com.zalrizo.personalmobileradio.views;

public class ChannelItem
{
	public String key;
	public String channelName;
	public int nodeCount;
	public boolean checked;
	
	public Object tag;
	
	public ChannelItem(String channelName, int nodeCount)
	{
		key = "RMS.privateChannel."+channelName;
		this.channelName = channelName;
		this.nodeCount = nodeCount;
		checked = true;
	}

}
