/*
 * Resolves a host name to its addresses and returns the first socket client that manages to
 * connect to one of them, or null with a result code set. connect first runs resolveHost, which
 * does the lookup on the thread pool under the task's timeout, then hands the address strings to
 * connectFirst. connectFirst starts one ProbeSocketClient per address at once. Their listener
 * callbacks share a map of clients and a single FutureTask, and whichever callback runs that task
 * first decides the outcome while the calling thread waits on it.
 */
package com.a00123.javasocket.dns;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.util.CommonUtils;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.ip.fetch.FetchTask;
import com.a00123.javasocket.net.connect.BaseSocketClient;
import com.a00123.javasocket.net.connect.ProbeSocketClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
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
 * 域名解析 + TCP 连通性探测，返回可用的 {@link BaseSocketClient}。
 */
public class DomainConnector extends FetchTask<BaseSocketClient> {


    /**
     * Name passed to InetAddress.getAllByName; set once in the constructor.
     */
    private String host;

    public DomainConnector(final String host, final Long timeout) {
        // Passes 0 as the second FetchTask argument, where the list fetchers pass their protocol
        // type.
        super(timeout, 0);
        this.host = host;
    }

    /**
     * Waits up to the task timeout for a winner among the given addresses and returns it still
     * connected, disconnecting every other client.
     */
    private BaseSocketClient connectFirst(final List<String> ips) {
        // Callbacks scan the map on other threads while this loop still fills it.
        final Map<String, BaseSocketClient> clients = new ConcurrentHashMap<>();
        final FutureTask<BaseSocketClient> futureTask = new FutureTask<>(new Callable<BaseSocketClient>() {
            @Override
            public BaseSocketClient call() {
                // The first client in map iteration order that reports hasConnected wins, which
                // need not be the one whose onConnected ran the task; every other client loses its
                // listener and is disconnected so it neither stays open nor calls back.
                BaseSocketClient selected = null;
                for (BaseSocketClient client : clients.values()) {
                    if (selected == null && client.hasConnected()) {
                        selected = client;
                    } else {
                        // 未选中的连接解除监听并断开
                        client.setListener(null);
                        client.disconnect();
                    }
                }
                clients.clear();
                if (selected == null) {
                    log("\u57df\u540d\u89e3\u6790\u51fa\u6765\u7684IP\u6570\u7ec4\u5168\u90e8\u8fde\u63a5\u5931\u8d25");
                }
                return selected;
            }
        });
        for (final String ip : ips) {
            // Each address gets its port from CommonUtils.generateIpKey applied to its own string,
            // so the port dialled and logged is per address.
            final int port = CommonUtils.generateIpKey(ip);
            final BaseSocketClient client = new ProbeSocketClient(ip, port);
            log("\u5f00\u59cb\u8fde\u63a5:---" + ip + ",port=" + port);
            client.setListener(new ConnectListener() {
                @Override
                public void onConnected(String host) {
                    log("\u8fde\u63a5\u6210\u529f:---" + ip + ",port=" + port);
                    // FutureTask.run does nothing once the task has started or finished, so when
                    // several clients connect only the first call performs the selection.
                    futureTask.run();
                }

                @Override
                public void onConnectFailed(String host, Exception e) {
                    log("\u8fde\u63a5\u5931\u8d25:---" + ip + ",port=" + port);
                    // The task only completes on failure once every client is in the map and reports
                    // isFailed, so a quick early failure does not end the probe on part of the set.
                    if (clients.size() < ips.size()) {
                        return;
                    }
                    for (BaseSocketClient client : clients.values()) {
                        if (!client.isFailed()) {
                            // 其他客户端还在尝试连接，或者已经连接成功了
                            return;
                        }
                    }
                    futureTask.run();
                }
            });
            // Stored before connect so that its own callbacks, and the size check in
            // onConnectFailed, already see it in the map.
            clients.put(ip, client);
            client.connect();
        }

        try {
            // On timeout the task is cancelled, so a later success cannot select a client, every
            // client is disconnected, and the method returns null.
            return futureTask.get(this.getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Reached on interrupt, task failure or timeout; each path logs the same message and
        // closes every client still in the map.
        log("\u57df\u540d\u89e3\u6790\u51fa\u6765\u7684IP\u6570\u7ec4\u8fde\u63a5\u8d85\u65f6");
        futureTask.cancel(true);
        for (BaseSocketClient client : clients.values()) {
            client.setListener(null);
            client.disconnect();
        }
        return null;
    }

    /**
     * Looks up every address of host on the thread pool and returns them as strings, or null if
     * the lookup fails, is interrupted or exceeds the timeout.
     */
    private List<String> resolveHost() {
        final FutureTask<List<String>> futureTask = new FutureTask<>(new Callable<List<String>>() {
            @Override
            public List<String> call() throws UnknownHostException {
                List<String> ips = new ArrayList<>();
                // An unknown host makes getAllByName throw UnknownHostException, which reaches
                // resolveHost as an ExecutionException and yields null.
                InetAddress[] addresses = InetAddress.getAllByName(host);
                if (addresses != null && addresses.length > 0) {
                    for (int i = 0; i < addresses.length; i++) {
                        ips.add(addresses[i].getHostAddress());
                    }
                }
                return ips;
            }
        });
        try {
            // Running the lookup on the pool lets the wait below give up after getTimeoutMs, even
            // though getAllByName itself takes no timeout.
            ThreadPool.executeTask(futureTask);
            List<String> sites = futureTask.get(this.getTimeoutMs(), TimeUnit.MILLISECONDS);
            log("\u57df\u540d(" + host + ")\u89e3\u6790\u5b8c\u6210,\u89e3\u6790\u7ed3\u679c\u4e3a---" + sites.toString());
            return sites;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            e.printStackTrace();
            // Only the timeout path records a code here; connect then sees null and calls
            // setResultIfUnset(101) rather than setResult.
            setResult(102);
        }
        log("\u57df\u540d\u89e3\u6790\u5931\u8d25,---" + host);
        futureTask.cancel(true);
        return null;
    }

    @Override
    public BaseSocketClient execute() {
        return connect();
    }

    /**
     * 解析域名 + 连通性探测，成功返回可用 {@link BaseSocketClient}。
     */
    public BaseSocketClient connect() {
        List<String> sites = resolveHost();
        if (sites == null || sites.isEmpty()) {
            // resolveHost may already have stored 102 on timeout, which is why this uses
            // setResultIfUnset instead of setResult.
            setResultIfUnset(101);
            return null;
        }
        BaseSocketClient client = connectFirst(sites);
        if (client == null) {
            // Set only when addresses were found but connectFirst returned null.
            setResult(103);
        }
        return client;
    }


}
