/*
 * Receives an int status code, such as a StatusCode constant.
 */
package com.a00123.javasocket.net.status;

public interface StatusCallback {

    void onStatus(int statusCode);

}
