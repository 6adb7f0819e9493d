// Stand-in for the native Opus wrapper com.score.rahasak.utils.OpusEncoder, which no registry
// serves: the members the app calls, encoding with the plain-Java Opus codec Concentus.
package com.score.rahasak.utils;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

public class OpusEncoder {

	/** Opus's number for the VoIP application. */
	private static final int APPLICATION_VOIP = 2048;

	private io.github.jaredmdobson.concentus.OpusEncoder encoder;

	/** Sets up the encoder. */
	public void init(int sampleRate, int channels, int application) {
		try {
			encoder = new io.github.jaredmdobson.concentus.OpusEncoder(sampleRate, channels,
					application == APPLICATION_VOIP ? OpusApplication.OPUS_APPLICATION_VOIP
							: OpusApplication.OPUS_APPLICATION_AUDIO);
		} catch (OpusException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Encodes frameSize samples of 16-bit little-endian PCM; returns the bytes written to out. */
	public int encode(byte[] pcm, int frameSize, byte[] out) {
		try {
			return encoder.encode(pcm, 0, frameSize, out, 0, out.length);
		} catch (OpusException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Releases the encoder. */
	public void close() {
		encoder = null;
	}
}
