/*
 * I/O exception thrown when a send fails, carrying the target node's name and ip for the caller.
 */
package com.zalrizo.personalmobileradio.d;

import java.io.IOException;

public class SocketSendException extends IOException {

    public String nodeName;
    public String ip;

    SocketSendException(String msg, String nodeName, String ip){
        super(msg);
        this.nodeName = nodeName;
        this.ip = ip;
    }
}
