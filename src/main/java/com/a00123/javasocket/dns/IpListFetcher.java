/*
 * Asks a server over an existing socket client for a list of addresses, parses the reply and has
 * the shared IpCache pick one, returning it or null with a result code set. connect first calls
 * fetchAddresses, which installs a response listener, sends a command packet and waits up to the
 * task timeout for the first reply. The parsed list then goes to pickConnection, which hands it to
 * IpCache.addIps and blocks until its callback reports a choice or a failure. Each step bridges a
 * callback to the calling thread through a FutureTask that the callback runs.
 */
package com.a00123.javasocket.dns;

import com.a00123.javasocket.callback.ByteCallback;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.protocol.PacketCodec;
import com.a00123.javasocket.ip.IpSelector;
import com.a00123.javasocket.ip.fetch.FetchTask;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.net.connect.BaseSocketClient;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 通过一个 {@link BaseSocketClient} 向服务器请求 IP 列表，
 * 解析后筛选出一个 IP 返回 {@link IpDetail}。
 */
public class IpListFetcher extends FetchTask<IpDetail> {

    /** 用于请求 IP 列表的连接 */
    private final BaseSocketClient connection;

    public IpListFetcher(final BaseSocketClient connection,
                         final Long timeout, final int protocolType) {
        super(timeout, protocolType);
        this.connection = connection;
    }

    private IpDetail pickConnection(final List<IpDetail> ips) {
        // A one-element array lets the anonymous callback store the chosen entry, since a captured
        // local must be effectively final.
        final IpDetail[] ipResult = new IpDetail[1];
        final FutureTask<IpDetail> futureTask = new FutureTask<IpDetail>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                // The slot that onSuccess filled; it stays null when onFailure ran.
                IpDetail selected = ipResult[0];
                if (selected == null) {
                    log("TCP\u83b7\u53d6\u7684IP\u6570\u7ec4\u8fde\u63a5\u5931\u8d25");
                }
                return selected;
            }
        });
        IpCache.getInstance().addIps(this.getProtocolType(), ips, new ConnectCallback() {
            @Override
            public void onSuccess(IpDetail selectedIpDetail) {
                ipResult[0] = selectedIpDetail;
                // run executes the callable on this callback's thread right after the store, so
                // the callable reads the value just written.
                futureTask.run();
            }

            @Override
            public void onFailure() {
                futureTask.run();
            }
        });

        try {
            // No timeout here: the wait ends only when onSuccess or onFailure runs the task, or
            // the thread is interrupted.
            return futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        log("TCP\u83b7\u53d6\u7684IP\u6570\u7ec4\u8fde\u63a5\u5931\u8d25");
        futureTask.cancel(true);
        return null;
    }

    private List<IpDetail> fetchAddresses() {
        if (connection == null) {
            // Without a connection nothing is sent and no code is set here; connect then falls
            // through to setResultIfUnset(105).
            return null;
        }
        final StringBuilder content = new StringBuilder();
        final FutureTask<List<IpDetail>> futureTask = new FutureTask<List<IpDetail>>(new Callable<List<IpDetail>>() {
            @Override
            public List<IpDetail> call() {
                return IpSelector.parseIpList(content.toString(), getProtocolType());
            }
        });
        connection.setResponseListener(new ByteCallback() {
            @Override
            public void onReceive(byte[] data) {
                // new String(byte[]) decodes with the platform default charset; the first reply
                // runs the parse on what content holds at that moment, and later replies append
                // and log but cannot run the completed task again.
                content.append(new String(data));
                log("\u6536\u5230\u6765\u81ea\u670d\u52a1\u5668\u7684\u6d88\u606f---" + content);
                futureTask.run();
            }
        });
        log("\u53d1\u9001\u83b7\u53d6IP\u6570\u7ec4\u6d88\u606f\u81f3---" + connection.getHost() + ",port=" + connection.getPort());
        // The listener is installed before sending so that a fast reply is not missed.
        connection.send(PacketCodec.buildPacketWithCommand("".getBytes(), (short) 1005));
        try {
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
        log("\u7b49\u5f85---" + connection.getHost() + "---\u56de\u590d\u6d88\u606f\u8d85\u65f6");
        // Set on interrupt and parse failure as well as timeout, since all three paths fall
        // through to here.
        setResult(104);
        futureTask.cancel(true);
        return null;
    }

    @Override
    public IpDetail execute() {
        return connect();
    }

    /**
     * 获取 IP 列表，筛选后返回选中的 {@link IpDetail}。
     */
    public IpDetail connect() {
        List<IpDetail> ips = fetchAddresses();
        if (ips == null || ips.isEmpty()) {
            // setResultIfUnset keeps 104 when fetchAddresses already stored it; a null connection
            // or an empty parsed list reaches here without it.
            setResultIfUnset(105);
            return null;
        }
        IpDetail selected = pickConnection(ips);
        if (selected == null) {
            setResult(106);
        }
        return selected;
    }
}
