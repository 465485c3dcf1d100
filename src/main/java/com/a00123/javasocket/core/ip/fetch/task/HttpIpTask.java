/*
 * Gets candidate IPs by POSTing to url and parsing the JSON reply with IpSelector.parseIpList. It
 * then hands the list to IpCache.addIps, which connects to all of them and reports the best one.
 * Each stage waits for its asynchronous callback through a FutureTask that the callback runs.
 * Failures end the task with null and a result code: 111 for a failed request, 112 when the
 * request wait ends without a list, 113 for a null or empty list and 114 when no IP connects.
 */
package com.a00123.javasocket.core.ip.fetch.task;

import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.ip.IpSelector;
import com.a00123.javasocket.ip.fetch.FetchTask;
import com.a00123.javasocket.core.ip.fetch.cache.IpCache;
import com.a00123.javasocket.ip.model.IpDetail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HttpIpTask extends FetchTask<IpDetail> {

    private final String url;

    public HttpIpTask(String url, Long timeoutMs, int protocolType) {
        super(timeoutMs, protocolType);
        this.url = url;
    }

    private IpDetail selectIp(List<IpDetail> ips) {
        final IpDetail[] currentIp = new IpDetail[1];

        // The callable returns whatever onSuccess stored in currentIp, or null after onFailure.
        // The one-element array lets the anonymous callback write to it.
        final FutureTask<IpDetail> task = new FutureTask(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                IpDetail selected = currentIp[0];
                if(selected == null)
                    log("HTTP获取的IP数组连接失败");
                return selected;
            }
        });

        IpCache.getInstance().addIps(getProtocolType(), ips, new ConnectCallback() {
            @Override
            public void onSuccess(IpDetail ip) {
                currentIp[0] = ip;
                task.run();
            }

            @Override
            public void onFailure() {
                task.run();
            }
        });

        try {
            // This get has no timeout. Still, addIps returns only after calling one of the two
            // callbacks, and each of them runs the task, so this never waits past addIps.
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        log("HTTP获取的IP数组连接失败");
        task.cancel(true);
        return null;
    }

    private List<IpDetail> fetchIpList() {

        if(TextUtils.isEmpty(url)) {
            log("---客户端传入HTTP地址异常---");
            return null;
        }

        final StringBuilder body = new StringBuilder();

        // The request callback fills body and then runs this task on its own thread, so parsing
        // sees the whole reply. After a failed request, body is empty when it is parsed.
        final FutureTask<List<IpDetail>> task = new FutureTask(new Callable<List<IpDetail>>() {
            @Override
            public List<IpDetail> call() {
                return IpSelector.parseIpList(body.toString(), getProtocolType());
            }
        });

        // The same getTimeoutMs value, cast to int, bounds both the HTTP request and the wait for
        // its result below.
        AsyncHttpRequest request = new AsyncHttpPost(url).setTimeout((int) getTimeoutMs());
        Future<JSONObject> future = AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject json) {
                if(json == null){
                    setResult(111);
                    log("---HTTP获取IP数组请求失败,地址为---" + url);
                }
                else {
                    body.append(json.toString());
                    log("HTTP获取IP数组请求结果---" + body);
                }
                task.run();
            }
        });

        try {
            return task.get(getTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
        // Reached on a timeout, an interrupt or an exception from parsing. The request is
        // cancelled and 112 is set, even if the callback had already set 111.
        future.cancel();
        log("HTTP获取IP数组请求超时");
        setResult(112);
        task.cancel(true);
        return null;
    }

    @Override
    public IpDetail execute() {
        return obtainIp();
    }

    public IpDetail obtainIp() {
        List<IpDetail> ipList = fetchIpList();

        if(ipList == null || ipList.isEmpty()){
            // setResultIfUnset is used here because fetchIpList may already have set 111 or 112 on
            // its way to a null list; an empty list likewise counts as 113.
            setResultIfUnset(113);
            return null;
        }

        IpDetail currentIp = selectIp(ipList);
        if(currentIp == null){
            setResult(114);
            return null;
        }
        return currentIp;
    }
}
