/*
 * Callback contract that a receiving socket thread uses to report events, vet senders, transform
 * payloads and read playback settings.
 */
package com.zalrizo.personalmobileradio.d;

public interface AudioSocketListener {
    void onEvent(String nodeName, String ip, String message);
    boolean isNodeAllowed(String ip);
    byte[] processReceived(String nodeName, String ip, byte[] data, Object node);
    boolean isCompressed();
    int getLoudness();
}
