/*
 * Finds a usable IP, starting from the last one used. Each candidate is checked by opening a TCP
 * or UDP client to it, sending a login packet and waiting up to waitTimeoutMs for a one-byte
 * verdict. When a candidate fails, it is dropped from IpCache, which reconnects to the IPs left
 * and reports the best one, and that one is checked in turn. The currentIp and checker fields
 * carry state between the callback threads and the waiting thread. Each wait is a FutureTask that
 * a callback runs to release it.
 */
package com.a00123.javasocket.core.ip.fetch.cache;

import com.a00123.javasocket.client.SocketClient;
import com.a00123.javasocket.client.TcpClient;
import com.a00123.javasocket.client.UdpClient;
import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.ip.fetch.FetchTask;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.protocol.PacketCodec;
import com.a00123.javasocket.session.ChannelRegistry;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CacheIpTask extends FetchTask<IpDetail> {

    private SocketClient checker;
    /**
     * Bounds both waits in this class: the cache reselection and the verdict from the checked IP.
     * On either timeout the result is set to 102.
     */
    private long waitTimeoutMs = 1000;
    private IpDetail currentIp;

    public CacheIpTask(IpDetail lastIp, Long timeoutMs, int protocolType) {
        super(timeoutMs, protocolType);
        this.currentIp = lastIp;
    }

    //从缓存的IP数组中重新选择IP
    private IpDetail reselectFromCache() {
        // The callable reads currentIp only when a callback runs the task. So it returns whatever
        // that callback just stored, or null after onFailure.
        final FutureTask<IpDetail> task = new FutureTask(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                return currentIp;
            }
        });

        log("重新从缓存的IP数组中选择IP");

        // Drops the failed IP and reconnects to the rest. removeIp calls one of these callbacks
        // before it returns on each of its paths, calling onFailure at once when the cache is now
        // empty. So the bounded get below normally finds the task already done.
        IpCache.getInstance().removeIp(currentIp.getIp(), getProtocolType(), new ConnectCallback() {
            @Override
            public void onFailure() {
                log("从缓存的IP数组中重新获取IP失败");
                currentIp = null;
                task.run();
            }

            @Override
            public void onSuccess(IpDetail ipDetail) {
                CacheIpTask.this.log("从缓存的IP数组中重新获取的IP---" + ipDetail.getIp());
                currentIp = ipDetail;
                task.run();
            }
        });
        //以上IP数组重新从缓存中获取

        try {
            return task.get(waitTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            e.printStackTrace();
            setResult(102);
        }
        log("从缓存的IP数组中重新获取IP超时");
        task.cancel(true);
        return null;
    }

    /**
     * Returns the checker once the server answers 0x01. It returns null on a 0x00 answer, a
     * connection error or no answer within waitTimeoutMs. The checker is disconnected in every case,
     * since the proxy opens its own link to the IP.
     */
    private SocketClient checkIp() {
        //holder
        final Integer[] localPort = new Integer[1];
        localPort[0] = 0;
        // The key of the first registered channel for this protocol becomes the local port sent in
        // the login packet, or 0 when none is registered. Which key comes first follows the map's
        // iteration order.
        Iterator<Integer> it = ChannelRegistry.getInstance().getChannels(getProtocolType()).keySet().iterator();
        if (it.hasNext())
            localPort[0] = it.next();

        if (isTcp()) {
            checker = new TcpClient(currentIp.getIp(), localPort[0], currentIp.getInPort(), currentIp.getRPort(), currentIp.getBPort());
        } else {
            checker = new UdpClient(currentIp.getIp(), localPort[0], currentIp.getInPort(), currentIp.getRPort(), currentIp.getBPort());
        }

        // The callable reads checker at run time. A connect failure or a 0x00 answer nulls it
        // first, so the task yields null. A 0x01 answer leaves the disconnected client as the
        // non-null sign of success.
        final FutureTask<SocketClient> task = new FutureTask(new Callable<SocketClient>() {
            @Override
            public SocketClient call() {
                return checker;
            }
        });

        checker.setConnectListener(new ConnectListener() {
            @Override
            public void onConnected(String host) {
                // Sends the login packet once the connection is up.
                checker.send(PacketCodec.buildLoginPacket(localPort[0].shortValue()));
            }

            @Override
            public void onConnectFailed(String host, Exception e) {
                checker = null;
                task.run();
            }
        });

        checker.setResponseListener(new ByteCallback() {
            @Override
            public void onReceive(byte[] data) {
                // Replies longer or shorter than one byte, and single bytes other than 0x00 and
                // 0x01, are ignored. The wait then goes on until a valid verdict or the timeout.
                if(data.length != 1) {
                    return;
                }

                switch (data[0]) {
                    case 0x01:
                        log("[Socket],ip---" + currentIp.getIp() + "--通过检测，所以确定使用该IP");
                        checker.disconnect();
                        break;
                    case 0x00:
                        log("[Socket],IP---" + currentIp.getIp() + "--未通过检测，所以弃用该次获取的IP");
                        checker.disconnect();
                        checker = null;
                        break;
                    default:
                        return;
                }
                task.run();
            }
        });

        //开始检测IP有效性
        checker.connect();
        try {
            return task.get(waitTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            e.printStackTrace();
            setResult(102);
        }
        log("等待" + currentIp.getIp() + "返回数据超时");
        task.cancel(true);
        // checker is read once because a callback thread may null it. The client is disconnected
        // here because no verdict arrived to do it.
        SocketClient unanswered = checker;
        if (unanswered != null)
            unanswered.disconnect();
        return null;
    }

    @Override
    public IpDetail execute() {
        return obtainIp();
    }

    public IpDetail obtainIp() {
        // The last IP is checked first, without touching the cache.
        if (checkIp() != null)
            return currentIp;

        IpDetail ip;
        // Example: the cache holds A, B and C, and lastIp A fails its check. removeIp drops A and
        // reconnects B and C. If B is chosen and also fails, B is dropped and C is tried. Once the
        // cache is empty, onFailure sets currentIp to null and the loop ends with null. The loop
        // also ends on a reselection timeout, or on the first reselected IP that passes, which is
        // returned.
        do {
            ip = reselectFromCache();
        } while (ip != null && checkIp() == null);

        return ip;
    }
}
