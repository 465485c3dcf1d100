/*
 * Integer codes for the TCP and UDP transport types, with checks that compare a code to each.
 */
package com.a00123.javasocket.access;

public class ProtocolType {
    public static final int TCP_TYPE=0;
    public static final int UDP_TYPE=1;

    public static boolean isTCP(int id){
        return id==TCP_TYPE;
    }

    public static boolean isUDP(int id){
        return id==UDP_TYPE;
    }
}
