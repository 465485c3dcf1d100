/*
 * Base for one client session, holding its port, receive and accept callbacks and a list of cached
 * messages. The constructor makes a key through the subclass's createKey and registers the
 * endpoint in SessionRegistry under it. This makes every instance findable by key as soon as it
 * exists.
 */
package com.a00123.javasocket.connection;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ClientConnectedListener;
import com.a00123.javasocket.session.SessionRegistry;

import java.util.ArrayList;

public abstract class SocketEndpoint {
    protected static final int TYPE_LOCAL = 1;

    private ClientConnectedListener acceptCallBack;
    private ByteCallback receiver;
    private int port;
    // 唯一key
    private long key;
    // 缓存的消息
    private ArrayList<byte[]> messages;

    /**
     * register runs last and calls the abstract createKey before any subclass constructor body
     * runs, so createKey may use only port and static state.
     */
    public SocketEndpoint(int port) {
        this.port = port;
        this.messages = new ArrayList<>();
        register();
    }

    abstract public void close();

    public void setAcceptCallBack(ClientConnectedListener clientConnectedListener) {
        // The instanceof test is false only for null, so passing a null listener throws
        // ClassCastException.
        if (!(clientConnectedListener instanceof ClientConnectedListener)) {
            throw new ClassCastException("setAcceptCallBack()必须传入AcceptCallBack类型");
        }
        this.acceptCallBack = clientConnectedListener;
    }

    /**
     * 发送消息到客户端
     */
    abstract public void send(byte[] data);

    public void addMessage(byte[] data) {
        messages.add(data);
    }

    abstract public boolean isConnected();

    public int getPort() {
        return port;
    }

    void register() {
        key = createKey();
        SessionRegistry.getInstance().putConnection(getKey(), this);
    }

    public ClientConnectedListener getAcceptCallBack() {
        return acceptCallBack;
    }

    protected ByteCallback getReceiver() {
        return receiver;
    }

    protected void setReceiver(ByteCallback receiver) {
        if (!(receiver instanceof ByteCallback)) {
            throw new ClassCastException("setReCallBack()必须传入SocketServerDefaultReceiver类型");
        }
        this.receiver = receiver;
    }

    public void clearMessages() {
        messages.clear();
    }

    /**
     * Returns the live list rather than a copy, so clearMessages empties the same list that
     * callers hold.
     */
    public ArrayList<byte[]> getMessages() {
        return messages;
    }

    protected abstract long createKey();

    private static long lastKeyTime;

    /**
     * The current time in milliseconds, moved past the last one handed out, so that two endpoints
     * made in the same millisecond still get different keys.
     */
    protected static synchronized long keyTime() {
        // For example, with lastKeyTime at 1000 and the clock also at 1000, the result is 1001.
        // The synchronized modifier keeps concurrent callers from reading the same value.
        lastKeyTime = Math.max(lastKeyTime + 1, System.currentTimeMillis());
        return lastKeyTime;
    }

    public long getKey() {
        return key;
    }

    public abstract int getType();
}
