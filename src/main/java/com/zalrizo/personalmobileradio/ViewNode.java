package com.zalrizo.personalmobileradio;

public interface ViewNode {
	
	/**
	 * Copies state from another node. The meaning of aux depends on the implementation.
	 */
	public void updateFrom(ViewNode node, Object aux);
	
	public void update(Object... props);
	
	public String getViewName();
}
