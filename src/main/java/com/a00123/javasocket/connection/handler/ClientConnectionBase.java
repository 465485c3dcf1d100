/*
 * Stores the client session id that client handlers use for registry lookups.
 */
package com.a00123.javasocket.connection.handler;

public class ClientConnectionBase {
    private Long id;

    public ClientConnectionBase(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
