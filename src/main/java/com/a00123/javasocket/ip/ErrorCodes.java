/*
 * Holds three numeric error codes as public short constants.
 */
package com.a00123.javasocket.ip;

public class ErrorCodes {
  public static final short ERROR_1005 = 1005;

  public static final short ERROR_1012 = 1012;

  public static final short ERROR_1013 = 1013;
}
