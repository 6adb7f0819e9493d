/*
 * Holds two adjustable static fractions, low at 0.2 and full at 1.0.
 */
package com.zalrizo.personalmobileradio.config;

public class Levels {
	public static float low = 0.2f;
	public static float full = 1.0f;
}
