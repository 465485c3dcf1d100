/*
 * Stores the outbound session id that server handlers use for registry lookups.
 */
package com.a00123.javasocket.connection.handler;

// 基类实现
public class ServerConnectionBase {
    private Long id;

    public ServerConnectionBase(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
