/*
 * Singleton index of live sessions: endpoints and clients are stored by their Long IDs, and link
 * pairs two IDs in both directions so either side can find the other. release tears down one
 * linked pair. It closes the endpoint, disconnects the client, drops both from their maps and
 * clears the link, and for a LocalSocket it also clears the UDP session key in ChannelRegistry.
 */
package com.a00123.javasocket.session;

import com.a00123.javasocket.client.SocketClient;
import com.a00123.javasocket.connection.LocalSocket;
import com.a00123.javasocket.connection.SocketEndpoint;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * SDK内容注册
 * 获取当前连接对象以及存储连接状态
 */
public class SessionRegistry {

    private static SessionRegistry INSTANCE = new SessionRegistry();
    public static final int MODE_SINGLE = 0x1;
    /**
     * 双工模式。
     */
    public static final int MODE_PAIRED = 0x2;
    private Map<Long, SocketEndpoint> sessions = new HashMap<>();
    private Map<Long, SocketClient> connections = new HashMap<>();
    /**
     * Each link writes two entries, id to peer and peer to id, so lookups work from either side.
     */
    private HashMap<Long, Long> peerIds = new HashMap<>();
    private HashMap<Integer, Long> idByType = new HashMap<>();

    private SessionRegistry(){

    }

    public static SessionRegistry getInstance(){
        return INSTANCE;
    }


    public SocketEndpoint getSession(Long id) {
        return sessions.get(id);
    }

    /**
     * 释放Session并且移除所有关联对象
     * @param id  Session Id {@link SocketEndpoint#getKey()}
     * @param mode SessionRegistry 运行模式
     */

    public void release(Long id, int mode) {
        SocketEndpoint endpoint = null;
        SocketClient client;
        Long peerId = peerIds.get(id);

        // The mode decides which side is the client. In paired mode the client sits under id and
        // the endpoint under its peer; otherwise the endpoint is id's own and the client is the
        // peer's. Example: after linking endpoint 5 with client 9, both release(5, MODE_SINGLE)
        // and release(9, MODE_PAIRED) close endpoint 5 and disconnect client 9.
        if(mode == MODE_PAIRED){
            client = connections.get(id);
        }else if (peerId == null){
            client = null;
        }else {
            client = connections.get(peerId);}


        if(mode == MODE_PAIRED){
            if (peerId != null) {
                endpoint = sessions.get(peerId);
            }
        }else {
            endpoint = sessions.get(id);
        }


        if (client != null) {
            client.disconnect();
            // Removes by the ID the client reports, so the entry goes only if it was stored under
            // that same ID.
            connections.remove(client.getSessionId());
        }
        if (endpoint != null) {
            endpoint.close();
            sessions.remove(endpoint.getKey());
            if (endpoint instanceof LocalSocket){
                ChannelRegistry.getInstance().removeChannelId(endpoint);
            }
        }

        // Both directions of the link are cleared. Removing a null peerId has no effect on a
        // HashMap.
        peerIds.remove(id);

        peerIds.remove(peerId);

    }

    public void putConnection(Long connectionId,SocketEndpoint socketEndpoint){
        sessions.put(connectionId,socketEndpoint);
    }

    public void putClient(Long id,SocketClient connection){
        connections.put(id,connection);
    }

    public void link(Long id,Long peerId){
        peerIds.put(id,peerId);
        peerIds.put(peerId,id);
    }

    public SocketClient getConnection(Long id){
        return connections.get(id);
    }

    public Collection<SocketClient> getConnections(){
        // A live view of the map's values, so it reflects later puts and removals.
        return connections.values();
    }

    /**
     * The mode argument is not used; both link directions are removed.
     */
    public void unlink(Long id,int mode){
        Long peerId = peerIds.get(id);

        peerIds.remove(id);
        peerIds.remove(peerId);
    }

    public Long getPeerId(Long connectionId){
        return peerIds.get(connectionId);
    }

    public SocketClient getConnectionForPeer(Long id){

        Long peerId = peerIds.get(id);
        return peerId != null ? connections.get(peerId): null;

    }


    public SocketEndpoint getSessionForPeer(Long id){
        Long peerId = peerIds.get(id);
        return peerId != null ? sessions.get(peerId): null;
    }


}
