/*
 * Combines the transport-handler and session contracts and exposes the Session itself through
 * getSession.
 */
package com.example.handler;

import com.example.net.Session;

public interface SessionHandler extends TransportHandler, Session {

    Session getSession();
}
