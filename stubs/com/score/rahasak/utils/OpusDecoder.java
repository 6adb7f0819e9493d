// Stand-in for the native Opus wrapper com.score.rahasak.utils.OpusDecoder, which no registry
// serves: the members the app calls, decoding with the plain-Java Opus codec Concentus.
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusException;

public class OpusDecoder {

	private io.github.jaredmdobson.concentus.OpusDecoder decoder;

	public void init(int sampleRate, int channels) {
		try {
			decoder = new io.github.jaredmdobson.concentus.OpusDecoder(sampleRate, channels);
		} catch (OpusException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Decodes one packet into out; returns the samples decoded. */
	public int decode(byte[] in, short[] out, int frameSize) {
		try {
			return decoder.decode(in, 0, in.length, out, 0, frameSize, false);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() {
		decoder = null;
	}
}
