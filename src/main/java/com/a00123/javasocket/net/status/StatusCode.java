/*
 * Integer status constants grouped by leading digit: 1 for connecting, 2 for connected stages, 3
 * for send and receive failures, 4 for timeout, 5 for error and closed.
 */
package com.a00123.javasocket.net.status;

public class StatusCode {

    public static final int NONE = 0;

    public static final int CONNECTING = 1001;
    public static final int CONNECTED = 2001;
    public static final int VERIFIED = 2002;
    public static final int READY = 2003;

    public static final int SEND_FAILED = 3001;
    public static final int RECEIVE_FAILED = 3002;

    public static final int TIMEOUT = 4001;

    public static final int ERROR = 5001;
    public static final int CLOSED = 5002;

    public static final int MAX = 10000;

}
