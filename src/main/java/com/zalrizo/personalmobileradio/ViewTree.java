package com.zalrizo.personalmobileradio;

public interface ViewTree {

	void onViewHide(ViewNode view);

	/**
	 * A child view asks for the action with the given code.
	 */
	void onViewAction(ViewNode view, int action, Object data);

	void onViewChanged(ViewNode view, Object data);

}
