/*
 * Checked exception declared by the sound singleton's accessor, carrying no message.
 */
package com.zalrizo.personalmobileradio.e;

public class SoundException extends Exception {
    public SoundException() {
        super();
    }
}
