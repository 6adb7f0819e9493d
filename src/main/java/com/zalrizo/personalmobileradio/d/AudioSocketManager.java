/*
 * Keeps one UDP receive-and-play thread per remote IP and sends single datagrams to nodes.
 * openSocket adds a NodeSocketThread to the shared list and starts it. Each thread binds its own
 * port and opens a mono 16-bit AudioTrack. It then loops receiving packets, maps the sender IP
 * back to a node name through the list, passes a copy of the payload to the listener's
 * processReceived and plays the result. closeSocket and release close threads and drop them from
 * the list, and sendData uses a throwaway socket per call, apart from the receive threads. Public
 * methods touching the list are synchronized on the manager, except isOpen, which openSocket calls
 * while holding that lock.
 */
package com.zalrizo.personalmobileradio.d;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.score.rahasak.utils.OpusDecoder;
import com.zalrizo.personalmobileradio.CallReceiver;
import com.zalrizo.personalmobileradio.MyApplication;
import com.zalrizo.personalmobileradio.config.Levels;
import com.zalrizo.personalmobileradio.e.SoundManager;
import com.zalrizo.personalmobileradio.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class AudioSocketManager {

    private final String tag = "AudioSocketMgr";

    /**
     * One entry per open remote IP; lookups are linear scans on ip, and openSocket refuses a
     * second entry for the same ip.
     */
    private List<NodeSocketThread> sockets;
    /**
     * Used only by sendData for the span of one send; resetSocket nulls it and the packet
     * afterwards.
     */
    private DatagramSocket socket;
    private DatagramPacket packet;
    private boolean ready;

    /**
     * One rate shared by every receive thread, read when a thread starts and when a decoder is
     * made lazily, so the latest openSocket call decides it for anything created after it.
     */
    private int sampleRate;

    /**
     * Bounds of a signed 16-bit PCM sample, used to clip amplified audio.
     */
    private final int minSample = -32768;
    private final int maxSample = 32767;

    public AudioSocketManager(){
        sockets = new ArrayList<NodeSocketThread>();
    }

    private int getSampleRate(){
        return this.sampleRate;
    }

    /**
     * Returns the name of the first thread registered for this ip, or null when none is, which the
     * receive loop treats as a packet to drop.
     */
    public synchronized String getNodeName(String ip){
        // when socket created and creates thread, it adds nodeName to itself
        NodeSocketThread t = null;
        for (int i = 0 ; i < sockets.size(); i++) {
            t = sockets.get(i);
            if (t.ip.equals(ip)) {
                return t.nodeName;
            }
        }
        return null;
    }

    /**
     * Closes the thread's socket, then tells its listener; any exception from either step is
     * swallowed so a caller looping over many nodes keeps going.
     */
    private void closeNode(NodeSocketThread n){
        try {
            n.close();
            if (n.listener!=null)
                n.listener.onEvent(n.nodeName, n.ip, "CLOSED ON DEMAND");
        } catch (Exception e){
        }
    }

    /**
     * Closes every thread, empties the list, then clears the send socket state; afterwards
     * getNodeName returns null for every ip until sockets are opened again.
     */
    public synchronized void release(){
        Logger.info(tag, "release() count: " + sockets.size());
        for (int i = 0 ; i < sockets.size(); i++) {
            closeNode(sockets.get(i));
        }
        sockets.clear();
        resetSocket();
    }

    /**
     * Disconnects and closes the send socket if present, then drops the references so the next
     * sendData builds fresh ones.
     */
    private void resetSocket(){
        ready = false;
        if (socket!=null) {
            if (socket.isConnected()) socket.disconnect();
            if (!socket.isClosed()) socket.close();
        }
        socket = null;
        packet = null;
    }

    /**
     * Matches on ip only and ignores nodeName, so two names sharing an ip count as one open
     * socket.
     */
    public boolean isOpen(String nodeName, String ip){

        for (int i = 0 ; i < sockets.size(); i++) {
            if (sockets.get(i).ip.equals(ip))
                return true;
        }

        return false;
    }

    // make sure we call this for each ip
    public synchronized boolean closeSocket(final String nodeName, final String ip, int port){

        Logger.info(tag, "close socket and audio for node " + nodeName + " with ip " + ip + " and port " + port );

        // Only the first thread with this ip is closed and removed; the result is that of the
        // removal, true when a match was found.
        for (int i = 0 ; i < sockets.size(); i++) {
            if (sockets.get(i).ip.equals(ip)){
                closeNode(sockets.get(i));
                return sockets.remove(sockets.get(i));
            }
        }

        return false;
    }

    // open or reconnect. Do close first on calling party.
    // returns false if socket already opened.
    public synchronized boolean openSocket(String nodeName, String ip, AudioSocketListener listener, int port, int sampleRate, boolean useComp) throws UnknownHostException, SocketException {
        // Stored before the already-open check, so even a rejected call changes the rate for later
        // threads and decoders.
        this.sampleRate = sampleRate;

        if (isOpen(nodeName, ip)){
            Logger.info(tag, "socket already opened for node " + nodeName + " (" + ip + ":" + port + "), samplesRate " + getSampleRate());
            return false;
        }

        // Added to the list before start, so packets the new thread receives can already resolve
        // their node name through getNodeName.
        NodeSocketThread t = new NodeSocketThread(nodeName, ip, listener, port, useComp);
        sockets.add(t);
        t.start();
        Logger.info(tag, "created and started socket for node " + nodeName + " (" + ip + ":" + port + "), samplesRate " + getSampleRate());
        return true;
    }

    /**
     * Opens a fresh unbound socket per send and resets it afterwards. An unresolvable host or a
     * failed send resets the socket and surfaces as SocketSendException.
     */
    public synchronized boolean sendData(byte[] data, String nodeName, String ip, int port) throws SocketSendException, SocketException {
        Logger.debug(tag, "sendDataToNode() node-name: " + nodeName + ", ip: "+ip+", port: "+port+", data-lenght: " + data.length );

        // Unbound socket: the datagram leaves from a local port chosen by the OS, not from any
        // receive thread's port.
        socket = new DatagramSocket();
        packet = new DatagramPacket(data, data.length);
        try {
            // A host name may need a DNS lookup here; a literal IP address resolves without one.
            packet.setAddress(InetAddress.getByName(ip));
            packet.setPort(port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            resetSocket();
            throw new SocketSendException(e.getMessage(), nodeName, ip);
        }

        try {
            socket.send(packet);
        } catch (IOException e) {
            resetSocket();
            throw new SocketSendException(e.getMessage(), nodeName, ip);
        }

        Logger.info(tag, "SENT OK for node-name: " + nodeName + " ("+ip+")");

        resetSocket();

        return true;
    }

    public synchronized NodeSocketThread findSocket(String ip){
        for (int i = 0 ; i < sockets.size(); i++) {
            if (sockets.get(i).ip.equals(ip))
                return sockets.get(i);
        }

        return null;
    }

    /**
     * Receive-and-play worker for one remote IP; close and run set the running and closed flags
     * under this thread's own monitor.
     */
    public class NodeSocketThread extends Thread {

        /**
         * Bound to the local port given at creation; null until run opens it and set to null again
         * when run exits.
         */
        DatagramSocket socket;
        boolean running;
        /**
         * Latches true in close so run cannot set running again afterwards.
         */
        private boolean closed;
        String nodeName;
        String ip;
        int port;
        AudioSocketListener listener;
        private int bufferSize;
        private boolean useCompression;
        AudioTrack audioTrack;
        OpusDecoder decoder;

        /**
         * Only stores settings; the socket, track and decoder are created in run, on the new
         * thread.
         */
        NodeSocketThread(String nodeName, String ip, AudioSocketListener listener, int port, boolean useComp){
            this.nodeName = nodeName;
            this.ip = ip;
            this.port = port;
            this.listener = listener;
            useCompression = useComp;
        }

        /**
         * Clearing running alone does not wake a blocking receive; closing the socket makes it
         * throw so the loop can see the flag. A thread closed before it starts its loop never runs it.
         */
        private synchronized void close(){
            Logger.info(tag, "[close] socket and audio for ip " + ip + ", port: " + port);
            closed = true;
            running = false;
            if (socket==null) return;
            if (socket.isConnected()) socket.disconnect();

            Logger.debug(tag, "[close] after disconnect()");
            socket.close();
        }

        /**
         * Drops the packet without playing when the data is null, a call is active or ringing, the
         * ringer is silent and silent mode is not ignored, or the listener blocks the sender.
         */
        public synchronized void playAudio(byte[] sound, String ip) {

            Logger.debug(tag, "processAudioBuffer() for ip " + ip + ", buffer-size " + (sound!=null ? sound.length : "is NULL"));

            if (sound == null) return;

            if (CallReceiver.isTalking() || CallReceiver.isRinging()) return;

            if (!MyApplication.isIgnoreSilentMode()){
                if (SoundManager.isSilent()) return;
            }

            // check if node allowed or blocked, and if blocked, don't play
            if (!listener.isNodeAllowed(ip)) return;   // node-blocked

            // Compression and loudness are read from the listener for each packet, so a change
            // takes effect without reopening the socket.
            boolean compressed = listener.isCompressed();

            int loudnessTime = listener.getLoudness();

            Logger.info(tag, "process audio samples size " + sound.length + " and increasing loudness x " + loudnessTime + " times, is audio compressed? " + compressed);

            int dataLen = 0;

            // Opus path: decodes into at most 160 shorts and writes only the decoded count to the
            // track.
            if (compressed){
                short buffer[] = new short[160];
                if (decoder == null) {// compression turned on after this thread started
                    decoder = new OpusDecoder();
                    decoder.init(getSampleRate(), 1);
                }
                // A failed decode leaves dataLen at 0, so nothing is written for that packet.
                try {
                    dataLen = decoder.decode(sound, buffer, 160);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Scales and clips each sample, e.g. with loudness 3 a sample of 1000 becomes
                // 3000, while 12000 gives 36000 and is clipped to 32767.
                if (loudnessTime > 1) {
                    for (int i = 0, len = buffer.length; i < len; i++) {

                        float amplified = (float) buffer[i] * loudnessTime;
                        if (amplified >= maxSample) buffer[i] = maxSample;
                        else if (amplified <= minSample) buffer[i] = minSample;
                        else buffer[i] = (short) (amplified + 0.5f);
                    }
                }

                audioTrack.write(buffer, 0, dataLen);
            } else {

                // Raw path: amplifies the PCM bytes in place; a trailing odd byte is left
                // untouched because the loop needs both bytes of a sample.
                if (loudnessTime > 1) {
                    // The high byte is signed, so the shift sign-extends: bytes 0x10,0x27 give
                    // 10000 and bytes 0x00,0xF0 give -4096.
                    for (int i = 0, len = sound.length; i + 1 < len; i += 2) {
                        // 16-bit little-endian sample
                        int intSample = sound[i] & 0xff | sound[i + 1] << 8;

                        // Add amplification here (how much depends on loudness)
                        float amplified = (float) intSample * loudnessTime;

                        // Clipped values are written as the little-endian bytes of 32767 or
                        // -32768; other values are rounded and split back into low and high bytes.
                        if (amplified >= maxSample) {
                            sound[i] = -1;          //0xff
                            sound[i + 1] = 127;    //0x7f
                        } else if (amplified <= minSample) {
                            sound[i] = 0;          //0x00
                            sound[i + 1] = -128;  //0x80
                        } else {
                            int intAmp = (int) (amplified + 0.5f);
                            sound[i] = (byte) (intAmp & 0xff);
                            sound[i + 1] = (byte) ((intAmp >> 8) & 0xff);
                        }
                    }
                }
                // Writes the whole buffer as 16-bit PCM bytes, amplified or not.
                audioTrack.write(sound, 0, sound.length);
            }
        }

        /**
         * Runs the thread's whole lifecycle on itself: opens the socket and track, loops until
         * running is cleared, then closes the socket, releases the track and closes any decoder.
         */
        @Override
        public void run() {
            Logger.debug(tag, "opening socket for ip: " + ip + " and port: " + port );
            try {
                // If binding fails the socket stays null and the failure is only printed; the
                // receive loop is skipped and the thread goes straight to cleanup.
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
            } catch (SocketException e) {
                e.printStackTrace();
            }

            Logger.debug(tag, "socket for ip " + ip + " opened OK");

            Logger.debug(tag, "opening audio player");

            bufferSize = 1600;

            // The track buffer is the platform minimum for mono 16-bit audio at the shared sample
            // rate.
            bufferSize = AudioTrack.getMinBufferSize(getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            Logger.debug(tag, "audio track buffer size: " + bufferSize + " bytes");

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            // The track plays at full volume; loudness is applied to the samples in playAudio
            // instead.
            audioTrack.setStereoVolume(Levels.full, Levels.full);
            Logger.debug(tag, "audio state before play " + audioTrack.getState());

            // A decoder is made here if the listener reports compression; playAudio asks again
            // per packet and makes one when it decodes without it.
            if (listener.isCompressed()) {
                decoder = new OpusDecoder();
                decoder.init(getSampleRate(), 1);
                Logger.debug(tag, "audio decoder created ok");
            }

            try {
                audioTrack.play();
                // running is set only after play succeeds, so a track that fails to start skips
                // the receive loop, and only if close has not run yet.
                synchronized (this) {
                    running = !closed;
                }
            } catch (IllegalStateException e) {
                Logger.debug(tag, "AudioTrack not initialized fully, can't play. Error: " + e.getMessage());
            }

            if (socket!=null) {
                // As large as the largest UDP datagram, so no message the app sends is cut.
                byte receivedData[] = new byte[65507];
                DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);

                while (running) {
                    try {
                        socket.receive(receivedPacket); // blocking
                        // getData returns the whole reused array and only the first len bytes
                        // belong to this packet, hence the copy below.
                        byte[] data = receivedPacket.getData();
                        int len = receivedPacket.getLength();

                        Logger.debug(tag, ">>> received bytes size: " + len + ", from ip: " + (receivedPacket.getAddress() != null ? receivedPacket.getAddress().getHostAddress() : null) + ", port: " + receivedPacket.getPort());

                        // Taken from the packet's sender rather than this thread's ip, so a
                        // datagram from another registered IP on this port maps to that node's
                        // name.
                        String ip = receivedPacket.getAddress().getHostAddress();

                        String nodeName = AudioSocketManager.this.getNodeName(ip);
                        if (nodeName == null) {
                            Logger.debug(tag, "can't find node (NULL) for received packet with ip " + ip + ", probably lost packet.");
                            continue;
                        }

                        byte[] replyData = new byte[len];
                        System.arraycopy(data, 0, replyData, 0, len);

                        // The copy matters because receivedData is overwritten by the next
                        // receive.
                        byte[] processedData = listener.processReceived(nodeName, ip, replyData, null);

                        // Checked again after processing, so a close that ran meanwhile stops this
                        // packet from playing.
                        if (running) {
                            playAudio(processedData, receivedPacket.getAddress().getHostAddress());
                        }
                    } catch (IOException e) {
                        Logger.info(tag, "Error: " + e.toString());
                    }
                }

                Logger.info(tag, "exit socket for node " + nodeName + " (" + ip + ")");

                socket.disconnect();
                if (!socket.isClosed()) socket.close();
            }
            socket = null;

            // Stop and release are tried together, and any failure is ignored so cleanup
            // continues.
            try { audioTrack.stop(); audioTrack.release(); } catch (Exception ex){ }
            audioTrack = null;

            running = false;

            // Decoder is released whenever one was made, whatever the setting says at exit.
            if (decoder!=null) decoder.close();
        }
    }
}
