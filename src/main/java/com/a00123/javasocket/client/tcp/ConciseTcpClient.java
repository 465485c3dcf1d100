/*
 * Opens a TCP connection to a host and port through the async library's default AsyncServer and
 * cancels the attempt if it has not finished within a timeout. connect starts the attempt and
 * schedules the cancel check. On success, onConnected stores the socket in the inherited
 * connection field, notifies the base class status callback and routes incoming data to the base
 * class response listener. The ConnectListener, if set, is told of success or failure along with
 * the host.
 */
package com.a00123.javasocket.client.tcp;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.Cancellable;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.protocol.BaseRequest;
import com.a00123.javasocket.util.ThreadPool;

import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * TCP Socket Client，异步连接服务器，超时未连接则取消连接
 *
 * */
public class ConciseTcpClient extends BaseRequest {
	private final static String TAG = "[Socket]ConciseTcpClient";

	private String host;

	//连接超时时间
	private int timeout = 500;//ms
	/**
	 * May be null; every use checks for null first, so connecting without a listener only skips
	 * these notifications.
	 */
	private ConnectListener callBack;

	public ConciseTcpClient(String host,int port) {
		super(port);
		this.host = host;
	}

	public ConciseTcpClient(String host, int port, ConnectListener cb) {
		super( port);
		this.host = host;
		this.callBack = cb;
	}

	@Override
	public void execute() {
	}

	/**
	 * Runs only when the socket is non-null, and ex is not read here. Each chunk the library
	 * delivers goes to the response listener as its own byte array, so chunks follow TCP delivery
	 * rather than any message boundaries.
	 */
	private void onConnected(Exception ex, AsyncSocket socket) {
		// Stored before the callbacks are set, so code reached from onAccept can already use the
		// connection.
		this.connection = socket;
		if(getStatusCallback()!=null){
			getStatusCallback().onAccept();
		}
		socket.setDataCallback(new DataCallback() {
			@Override
			public void onDataAvailable(DataEmitter emitter, ByteBufferList future) {

				byte[] data = future.getAllByteArray();
				SocketLog.info("[Socket] Received Message ,来自端口=" + port + ",消息=" + Arrays.toString(data));

				if(getResponseListener()!=null) {
					getResponseListener().onReceive(data);
				}
				else{
					SocketLog.info("[Socket] getReCallBack() == null");
				}

			}
		});
		// The end and close callbacks are the ones the base class getters return at this moment;
		// values those getters return later do not reach this socket.
		socket.setEndCallback(getFailureCallback());
		socket.setClosedCallback(getSendCallback());

	}

	/**
	 * Returns at once; success or failure is reported later through the callbacks below.
	 */
	public void connect() {
		//异步连接服务器的callback
		final Cancellable future = AsyncServer.getDefault().connectSocket(
                new InetSocketAddress(this.host, this.port),
                new ConnectCallback() {
			@Override
			public void onConnectCompleted(final Exception ex, final AsyncSocket socket) {
				// A null socket marks failure, and ex then carries the cause on to the listener.
				if (socket != null) {
					onConnected(ex, socket);
					if(callBack!=null){
						callBack.onConnected(host);
					}
				} else {
					SocketLog.info("[Socket]连接client失败，ip=" +host);
					if(callBack!=null){
						callBack.onConnectFailed(getHost(),ex);
					}
				}
			}
		});

		//超时后仍未连接完成则取消连接
		ThreadPool.scheduleDelayed(new Runnable() {
			@Override
			public void run() {
				// With the default 500 ms, an attempt that completed at 300 ms is already done and
				// is left alone; one still pending at 500 ms is cancelled.
				if (!future.isDone()) {
					future.cancel();
				}
			}
		},timeout);

	}


	/**
	 * The value is in milliseconds and is read only when connect schedules the cancel check, so it
	 * must be set before connect to apply.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	public void setCallBack(ConnectListener callBack) {
		this.callBack = callBack;
	}

	public String getHost(){
		return host;
	}

	public ConnectListener getCallBack() {
		return callBack;
	}
}
