package com.zalrizo.personalmobileradio;

public interface ViewTree {

	void addChild(ViewNode child);

	/**
	 * Inserts a child at the index i. The meaning of aux depends on the implementation.
	 */
	void insertChild(ViewNode child, int i, Object aux);

	void setProperty(ViewNode child, Object aux);

}
