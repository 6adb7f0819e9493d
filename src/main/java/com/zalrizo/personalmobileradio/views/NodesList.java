/*
 * Wraps an ArrayList of NodeItem; getNodes() returns the live list, not a copy.
 */
package com.zalrizo.personalmobileradio.views;

import java.util.ArrayList;
import java.util.List;

public class NodesList 
{
	ArrayList<NodeItem> nodes = new ArrayList<NodeItem>();
	
	public int size() {return nodes.size();}
	
	public NodeItem get(int pos)
	{
		return nodes.get(pos);
	}
	
	public boolean add(NodeItem n)
	{
		// NodeItem defines no equals, so only the identical object counts as already present.
		if (nodes.contains(n))
			return false;//already exists
		
		return nodes.add(n);
	}
	
	public List<NodeItem> getNodes()
	{
		return nodes;
	}
}
