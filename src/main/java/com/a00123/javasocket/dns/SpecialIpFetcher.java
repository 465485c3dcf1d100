/*
 * Requests a special address list from a server over an existing socket client, parses it and lets
 * the shared IpCache choose one entry, returning that entry or null with a result code set.
 * connect runs fetchAddresses, which registers a response listener, sends an empty-bodied packet
 * with command 1012 and waits up to the task timeout for the first reply to be parsed. A non-empty
 * list then goes to pickConnection, which passes it to IpCache.addIps and blocks until the
 * ConnectCallback runs the waiting FutureTask.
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
 * 通过一个 {@link BaseSocketClient} 向服务器请求特殊 IP 列表，
 * 解析后筛选出一个 IP 返回 {@link IpDetail}。
 */
public class SpecialIpFetcher extends FetchTask<IpDetail> {

    /**
     * Socket used both to send the request and to receive the reply; when null, fetchAddresses
     * returns null without sending anything.
     */
    private final BaseSocketClient connection;

    public SpecialIpFetcher(final BaseSocketClient connection,
                            final Long timeout, final int protocolType) {
        super(timeout, protocolType);
        this.connection = connection;
    }

    private IpDetail pickConnection(final List<IpDetail> specialIpDetails) {
        // Array holder so the anonymous ConnectCallback can write the result, because captured
        // locals must be effectively final.
        final IpDetail[] ipResult = new IpDetail[1];
        final FutureTask<IpDetail> futureTask = new FutureTask<IpDetail>(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                // The single slot is filled by onSuccess. After onFailure it remains null and the
                // failure is logged.
                IpDetail selected = ipResult[0];
                if (selected == null) {
                    log("TCP\u83b7\u53d6\u7684\u7279\u6b8aIP\u8fde\u63a5\u5931\u8d25");
                }
                return selected;
            }
        });
        IpCache.getInstance().addIps(this.getProtocolType(), specialIpDetails, new ConnectCallback() {
            @Override
            public void onSuccess(IpDetail selectedIpDetail) {
                ipResult[0] = selectedIpDetail;
                // The callable runs on this same callback thread immediately after the write, so
                // it sees the stored entry.
                futureTask.run();
            }

            @Override
            public void onFailure() {
                futureTask.run();
            }
        });

        try {
            // Unbounded wait: it returns only after onSuccess or onFailure runs the task, or
            // throws if the thread is interrupted.
            return futureTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        log("TCP\u83b7\u53d6\u7684\u7279\u6b8aIP\u8fde\u63a5\u5931\u8d25");
        futureTask.cancel(true);
        return null;
    }

    private List<IpDetail> fetchAddresses() {
        if (connection == null) {
            return null;
        }
        final StringBuilder content = new StringBuilder();
        final FutureTask<List<IpDetail>> futureTask = new FutureTask<List<IpDetail>>(new Callable<List<IpDetail>>() {
            @Override
            public List<IpDetail> call() {
                return IpSelector.parseIpList(content.toString(), getProtocolType());
            }
        });
        // Registered before send so that a reply arriving at once still reaches this listener.
        connection.setResponseListener(new ByteCallback() {
            @Override
            public void onReceive(byte[] data) {
                // Bytes are decoded with the platform default charset; only the first reply runs
                // the parse, on the text gathered so far, while later replies just append and log.
                content.append(new String(data));
                log("\u6536\u5230\u6765\u81ea\u670d\u52a1\u5668\u7684\u6d88\u606f---" + content);
                futureTask.run();
            }
        });
        log("\u53d1\u9001\u83b7\u53d6\u7279\u6b8aIP\u6d88\u606f\u81f3---" + connection.getHost() + ",port=" + connection.getPort());
        connection.send(PacketCodec.buildPacketWithCommand("".getBytes(), (short) 1012));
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
        // Interrupt, a parse exception and timeout all arrive here, so each of them stores 107.
        setResult(107);
        futureTask.cancel(true);
        return null;
    }

    @Override
    public IpDetail execute() {
        return connect();
    }

    /**
     * 获取特殊 IP 列表，筛选后返回选中的 {@link IpDetail}。
     */
    public IpDetail connect() {
        List<IpDetail> specialIpDetails = fetchAddresses();
        if (specialIpDetails == null || specialIpDetails.isEmpty()) {
            // setResultIfUnset leaves 107 in place when fetchAddresses stored it; a null
            // connection or empty parsed list arrives here with no code from fetchAddresses.
            setResultIfUnset(108);
            return null;
        }
        IpDetail selected = pickConnection(specialIpDetails);
        if (selected == null) {
            // Only reached with a non-empty list for which IpCache reported no choice.
            setResult(109);
        }
        return selected;
    }
}
