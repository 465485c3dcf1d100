/*
 * Keeps one list of candidate IPs per protocol, TCP or otherwise, in a single shared instance, and
 * picks the best of them by connecting to all at once. addIps replaces a list and removeIp shrinks
 * it; both then call connectAll. connectAll opens one client per IP, lets a ConnectWaiter decide
 * when the round is over and has IpSelector.selectBest choose among the clients. Every path
 * through connectAll calls the ConnectCallback before the blocked calling thread is released.
 */
package com.a00123.javasocket.core.ip.fetch.cache;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.ip.IpSelector;
import com.a00123.javasocket.net.connect.BaseSocketClient;
import com.a00123.javasocket.net.connect.RetrySocketClient;
import com.a00123.javasocket.net.connect.VerifySocketClient;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.log.LogBuffer;
import com.a00123.javasocket.log.SocketLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 缓存ip服务类
 * 对缓存的每个IP都发起客户端连接（控制连接最大等待时间，防止某个连接一直没回应）
 */
public class IpCache {

    //连接超时时间
    private static final int CONNECT_TIMEOUT_MS = 500;
    private static IpCache INSTANCE = new IpCache();

    public static IpCache getInstance(){
        return INSTANCE;
    }

    /**
     * Each list is only cleared and refilled, never reassigned, so the alias taken in connectAll
     * and addIps is the live list.
     */
    private List<IpDetail> tcpIps;
    private List<IpDetail> udpIps;

    private IpCache(){
        tcpIps = new ArrayList<IpDetail>();
        udpIps = new ArrayList<IpDetail>();
    }

    /**
     * Connects to every cached IP of the protocol and passes the best responder to callback. It
     * blocks for at most CONNECT_TIMEOUT_MS, after which the clients are released and callback
     * gets onFailure.
     */
    private void connectAll(int protocolType, final ConnectCallback callback) {
        //连接IP
        final List<IpDetail> ipList;

        if(ProtocolType.isTCP(protocolType))
            ipList = tcpIps;
        else
            ipList = udpIps;

        //开启任务获取回调的IP
        // The task may read the map on a callback's thread while the loops below still fill it.
        final Map<BaseSocketClient, IpDetail> clients = new ConcurrentHashMap<BaseSocketClient, IpDetail>();
        // The callable does the real work. ConnectWaiter runs it as its onDone; it picks the best
        // client and IP pair and hands it to callback on that thread. FutureTask.run does nothing
        // after the first completion or after cancel, so later onDone calls never call callback
        // again.
        final FutureTask<IpDetail> task = new FutureTask(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                IpDetail currentIp = IpSelector.selectBest(clients);

                if(currentIp == null)
                    callback.onFailure();
                else {
                    IpCache.getInstance().log("该次选择的IP为--" + currentIp.getIp());
                    callback.onSuccess(currentIp);
                }
                return null;
            }
        });

        ConnectWaiter connectWaiter = new ConnectWaiter(task, ipList);

        for (IpDetail ipDetail : ipList) {
            BaseSocketClient client;
            if (ProtocolType.isTCP(protocolType))
                client = new RetrySocketClient(ipDetail.getIp(), ipDetail.getRPort());
            else
                client = new VerifySocketClient(ipDetail.getIp(), ipDetail.getRPort());
            // Records which port this client targets, so the chosen IpDetail tells which of its
            // ports answered.
            ipDetail.setInPort(ipDetail.getRPort());
            clients.put(client, ipDetail);
            client.setListener(connectWaiter);
            log("开始连接 ---" + ipDetail.getIp() + "-" + ipDetail.getRPort());
            client.connect();
        }

        // With exactly one cached IP, a copy of it is also tried on its bPort, giving the round
        // two candidates. Each client maps to its own IpDetail with its own inPort, so the two
        // results stay apart.
        if (ipList.size() == 1) {
            //复制当前的一份IP，可以用来进行连接
            IpDetail ipDetail = ipList.iterator().next().copy();
            BaseSocketClient client;
            if (ProtocolType.isTCP(protocolType))
                client = new RetrySocketClient(ipDetail.getIp(), ipDetail.getBPort());
            else
                client = new VerifySocketClient(ipDetail.getIp(), ipDetail.getBPort());
            ipDetail.setInPort(ipDetail.getBPort());
            clients.put(client, ipDetail);
            client.setListener(connectWaiter);
            log("开始连接 ---" + ipDetail.getIp() + "-" + ipDetail.getBPort());
            client.connect();
        }

        try {
            // For example, if no round finishes within 500 ms, the task is cancelled, its clients
            // are disconnected and callback gets onFailure.
            task.get(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        log("获取的IP数组连接超时");
        task.cancel(true);
        // Listeners are removed before disconnecting, so no further events from these clients
        // reach the ConnectWaiter of this abandoned round.
        for (BaseSocketClient client : clients.keySet()) {
            client.setListener(null);
            client.disconnect();
        }
        callback.onFailure();
    }

    public void clear(int protocolType){
        if(ProtocolType.isTCP(protocolType))
            tcpIps.clear();
        else
            udpIps.clear();
    }

    /**
     * Replaces the protocol's list rather than adding to it, then blocks in connectAll until
     * callback has been called.
     */
    public void addIps(int protocolType, final List<IpDetail> ipArray, final ConnectCallback callback){

        List<IpDetail> ipList;

        if(ProtocolType.isTCP(protocolType)) {
            ipList = tcpIps;
            tcpIps.clear();
        }
        else {
            ipList = udpIps;
            udpIps.clear();
        }
        ipList.addAll(ipArray);
        connectAll(protocolType, callback);
    }

    public void log(String content){
        SocketLog.info(content);
        LogBuffer.getInstance().add(content);
    }

    public boolean removeIp(String ipStr, int protocolType, final ConnectCallback callback) {
        List<IpDetail> ips;
        if (ProtocolType.isTCP(protocolType)) {
            ips = tcpIps;
        } else {
            ips = udpIps;
        }

        IpDetail delIp = null;
        // If several entries share ipStr, the loop keeps the last one, and only that one is
        // removed. With no match, remove(null) leaves the list unchanged unless it holds a null.
        for(IpDetail ipDetail:ips) {
            if (ipDetail.getIp().equals(ipStr))
                delIp = ipDetail;
        }
        ips.remove(delIp);

        log("从缓存的IP数组中移除---" + ipStr);

        // An empty list ends here, with onFailure called on this thread and false returned.
        // Otherwise the remaining IPs are reconnected, and true is returned once connectAll is
        // done.
        if (ips.isEmpty()) {
            log("当前缓存的IP数组中已没有任何数据");
            callback.onFailure();
            return false;
        }

        connectAll(protocolType, callback);
        return true;
    }
}
