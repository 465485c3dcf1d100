/*
 * Listens for TCP clients on every local interface at the given port through the AsyncServer
 * default instance, and starts as soon as it is built. Each accepted socket becomes a new
 * TcpSocket session with its own key. The handlers built around that key are set first; attaching
 * the socket then wires them in and fires the accept handler. A listener failure is logged and
 * reported through GYSocket with code 3001.
 */
package com.a00123.javasocket.connection;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ListenCallback;
import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.util.CommonUtils;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.connection.handler.ClientConnectHandler;
import com.a00123.javasocket.connection.handler.ClientDisconnectHandler;
import com.a00123.javasocket.connection.handler.ClientMessageHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TcpServerSocket extends SocketHost {
    private AsyncServerSocket server;
    private InetAddress address;

    public TcpServerSocket(int port) {
        super(port);
        try {
            this.address = InetAddress.getByAddress(CommonUtils.ipToBytes("0.0.0.0"));
        } catch (UnknownHostException e) {
            // Wraps the checked exception so that the constructor fails instead of going on to
            // listen without an address.
            throw new RuntimeException(e);
        }
        start();
    }

    private void handleConnection(AsyncSocket socket) {
        SocketLog.info("[Socket]端口" + port + ",有新的连接来了");
        // The TcpSocket constructor already registers the session in SessionRegistry, so its key
        // is valid for the handlers below.
        TcpSocket clientSocket = new TcpSocket(port);
        clientSocket.setAcceptCallBack(new ClientConnectHandler(clientSocket.getKey()));
        clientSocket.setReceiver(new ClientMessageHandler(clientSocket.getKey()));
        clientSocket.setReceiveCallBack(new ClientDisconnectHandler(clientSocket.getKey()));
        clientSocket.setSendCallBack(new ClientDisconnectHandler(clientSocket.getKey()));

        // This call must come last. The socket is still null while the setters above run, so only
        // attachSocket installs the callbacks and calls onAccept.
        clientSocket.attachSocket(socket);
    }

    @Override
    void start() {
        this.server = AsyncServer.getDefault().listen(address, port, new ListenCallback() {
            @Override
            public void onListening(AsyncServerSocket serverSocket) {
                SocketLog.info("[Socket]端口" + port + "的TCPServer正在监听中");
            }

            @Override
            public void onAccepted(AsyncSocket socket) {
                handleConnection(socket);
            }

            @Override
            public void onCompleted(Exception ex) {
                SocketLog.info("[Socket]TCPServer端口" + port + "异常," + ex.toString());
                GYSocket.runFaildCallBack(3001);
            }
        });
    }

    @Override
    public void stop() {
        this.server.stop();
    }

}
