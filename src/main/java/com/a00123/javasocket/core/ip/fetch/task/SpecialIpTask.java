/*
 * Gets a special list of candidate IPs with a GET request to url and parses the JSON reply with
 * IpSelector.parseIpList. It passes the list to IpCache.addIps, which connects to every entry and
 * reports the best. Each asynchronous step is awaited through a FutureTask that its callback runs,
 * so the calling thread blocks throughout. Failures return null with a result code: 115 for a
 * failed request, 116 when the request wait ends without a list, 117 for a null or empty list and
 * 118 when no IP connects.
 */
package com.a00123.javasocket.core.ip.fetch.task;

import android.text.TextUtils;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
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

public class SpecialIpTask extends FetchTask<IpDetail> {

    private final String url;

    public SpecialIpTask(String url, Long timeoutMs, int protocolType) {
        super(timeoutMs, protocolType);
        this.url = url;
    }

    private IpDetail selectIp(List<IpDetail> ips) {
        final IpDetail[] currentIp = new IpDetail[1];

        // The task yields the IP that onSuccess stored, or null when onFailure ran instead. The
        // array is a holder that the anonymous callback can write through.
        final FutureTask<IpDetail> task = new FutureTask(new Callable<IpDetail>() {
            @Override
            public IpDetail call() {
                IpDetail selected = currentIp[0];
                if(selected == null)
                    log("HTTP获取的特殊IP连接失败");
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
            // Unbounded, but addIps blocks until it has called onSuccess or onFailure, and both
            // run the task first. So the result is ready by the time this get is reached.
            return task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept for the caller, so a cancelled search stops at its next wait.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        log("HTTP获取的特殊IP连接失败");
        task.cancel(true);
        return null;
    }

    /**
     * Fetches the special IP list with a GET request. Returns null on a blank url, with no log and
     * no result code.
     */
    private List<IpDetail> fetchIpList() {

        if(TextUtils.isEmpty(url))
            return null;

        final StringBuilder body = new StringBuilder();

        // Runs on the HTTP callback's thread right after body is written. A failed request
        // therefore parses an empty body.
        final FutureTask<List<IpDetail>> task = new FutureTask(new Callable<List<IpDetail>>() {
            @Override
            public List<IpDetail> call() {
                return IpSelector.parseIpList(body.toString(), getProtocolType());
            }
        });

        // getTimeoutMs, cast to int, is used both as the request's own timeout and as the bound on
        // the wait below.
        AsyncHttpRequest request = new AsyncHttpGet(url).setTimeout((int) getTimeoutMs());
        Future<JSONObject> future = AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject json) {
                if(json == null) {
                    setResult(115);
                    log("---HTTP获取特殊IP请求失败,地址为---" + url);
                }
                else {
                    body.append(json.toString());
                    log("HTTP获取特殊IP请求结果---" + body);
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
        // Any of the three exceptions ends here: the request is cancelled and 116 is set,
        // replacing a 115 the callback may have set.
        future.cancel();
        log("HTTP获取特殊IP请求超时");
        setResult(116);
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
            // 117 stands for both a null and an empty list. setResultIfUnset keeps a 115 or 116
            // already set by fetchIpList.
            setResultIfUnset(117);
            return null;
        }

        IpDetail currentIp = selectIp(ipList);
        if(currentIp == null){
            setResult(118);
            return null;
        }
        return currentIp;
    }
}
