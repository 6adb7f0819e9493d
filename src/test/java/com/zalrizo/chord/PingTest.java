package com.zalrizo.chord;

import com.zalrizo.personalmobileradio.RadioHarness;

import org.junit.Test;

public class PingTest extends RadioHarness {

	@Test
	public void aPeerThatAnswersNoPingIsTakenOffTheList() throws Exception {
		ChordManager.getInstance(null, null, null).pingIntervalMs = 400;
		serverWithPeer().next(4);
		waitFor("the silent peer removed", () -> nodes().isEmpty());
	}
}
