package com.zalrizo.personalmobileradio;

public interface ViewNode {
	
	/**
	 * The back key was pressed while this view is shown.
	 */
	public void onBack(ViewNode node, Object data);
	
	public void onShow(Object... params);
	
	public String getViewName();
}
