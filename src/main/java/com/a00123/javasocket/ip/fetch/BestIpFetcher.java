/*
 * Runs at most one best-ip search at a time and reports its outcome to every callback queued
 * meanwhile. requestBestIp queues the callback and, only when no search is running, runs
 * fetchBestIp on a pool thread and blocks up to TASK_TIMEOUT_MS for it. The search tries a domain
 * connector, then a fixed fallback host, then either node-based fetchers or HTTP sources; each
 * step stops early if running was cleared. A found node is checked by CacheIpTask, stored in
 * ProtocolIpCache and passed to callbacks. Running out of sources, or hitting the timeout, reports
 * failure instead.
 */
package com.a00123.javasocket.ip.fetch;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.ip.ProtocolIpCache;
import com.a00123.javasocket.net.connect.BaseSocketClient;
import com.a00123.javasocket.core.ip.fetch.cache.CacheIpTask;
import com.a00123.javasocket.dns.DomainConnector;
import com.a00123.javasocket.dns.IpListFetcher;
import com.a00123.javasocket.dns.SpecialIpFetcher;
import com.a00123.javasocket.core.ip.fetch.task.HttpIpTask;
import com.a00123.javasocket.core.ip.fetch.task.SpecialIpTask;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.log.LogBuffer;
import com.a00123.javasocket.log.SocketLog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BestIpFetcher {
  private static BestIpFetcher INSTANCE = new BestIpFetcher();

  public static BestIpFetcher getInstance() {
    return INSTANCE;
  }

  /**
   * 超时放弃任务的时长
   */
  private static final long TASK_TIMEOUT_MS = 10000;
  /**
   * 堵塞任务的最大等待时长
   */
  private static final long FETCH_TIMEOUT_MS = 1000;

  /**
   * True from a successful compareAndSet in requestBestIp until applyBestIp or onFetchFailed
   * clears it. The fetch steps poll it to abandon work once the search has ended.
   */
  private AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Shared between callers of requestBestIp and the fetching thread; each callback is removed once
   * it has been told, so one queued meanwhile waits for the next search.
   */
  private List<ConnectCallback> callbacks = new CopyOnWriteArrayList<ConnectCallback>();
  /**
   * The thread that may end the current search; a fetch thread left behind by a timeout is not it.
   */
  private volatile Thread searchThread;

  private BestIpFetcher() {
  }

  /**
   * Used when no domain client connected. It tries the HTTP getip API, then the special endpoint,
   * and fails the search only if both return null.
   */
  private void fetchFromSources(int protocolType, String apiUrl) {
    //定向从http请求获取一个IP地址，根据返回结果选出最优ip并返回或者从特殊通路获取IP
    FetchTask<IpDetail> httpTask = new HttpIpTask(apiUrl, FETCH_TIMEOUT_MS, protocolType);
    IpDetail bestIpDetail = httpTask.execute();
    //中断线程
    if (!running.get()) {
      SocketLog.info("获取最优IP流程已结束,中断获取流程");
      return;
    }

    //缓存中是否存在能使用的节点
    if (bestIpDetail != null) {
      // A non-null node must still pass isIpUsable. If it fails, a fresh search has already run
      // inside that call, so this one just returns.
      if (isIpUsable(bestIpDetail, protocolType)) {
        applyBestIp(bestIpDetail, protocolType);
      }
      return;
    }
    reportError(httpTask.getResult());

    // Replaces every occurrence, so .../api/timely/getip?key=... becomes
    // .../api/timely/special?key=....
    String url = apiUrl.replaceAll("getip", "special");
    //定向从http请求获取一个IP地址，根据返回结果选出最优ip并返回或者从特殊通路获取IP
    httpTask = new SpecialIpTask(url, FETCH_TIMEOUT_MS, protocolType);
    bestIpDetail = httpTask.execute();
    //中断线程
    if (!running.get()) {
      SocketLog.info("获取最优IP流程已结束,中断获取流程");
      return;
    }

    //缓存中是否存在能使用的节点
    if (bestIpDetail != null) {
      if (isIpUsable(bestIpDetail, protocolType)) {
        applyBestIp(bestIpDetail, protocolType);
      }
      return;
    }
    reportError(httpTask.getResult());
    onFetchFailed();
  }

  /**
   * Tries, in order, the ip list from the connected client, the special fetcher on the same
   * client, and then the HTTP special endpoint. The HTTP getip API is not tried on this path.
   */
  private void fetchFromNodes(int protocolType, String apiUrl, BaseSocketClient client) {
    //先从节点上获取IP
    FetchTask<IpDetail> listTask = new IpListFetcher(client, FETCH_TIMEOUT_MS, protocolType);
    IpDetail bestIpDetail = listTask.execute();
    if (!running.get()) {
      SocketLog.info("获取最优IP流程已结束,中断获取流程");
      return;
    }

    //缓存中是否存在能使用的节点
    if (bestIpDetail != null) {
      if (isIpUsable(bestIpDetail, protocolType)) {
        applyBestIp(bestIpDetail, protocolType);
      }
      return;
    }
    reportError(listTask.getResult());

    FetchTask<IpDetail> specialTask = new SpecialIpFetcher(client, FETCH_TIMEOUT_MS, protocolType);
    bestIpDetail = specialTask.execute();
    if (!running.get()) {
      SocketLog.info("获取最优IP流程已结束,中断获取流程");
      return;
    }

    //缓存中是否存在能使用的节点
    if (bestIpDetail != null) {
      if (isIpUsable(bestIpDetail, protocolType)) {
        applyBestIp(bestIpDetail, protocolType);
      }
      return;
    }
    reportError(specialTask.getResult());

    //定向从http请求获取一个IP地址，根据返回结果选出最优ip并返回或者从特殊通路获取IP
    String url = apiUrl.replaceAll("getip", "special");
    FetchTask<IpDetail> httpTask = new SpecialIpTask(url, FETCH_TIMEOUT_MS, protocolType);
    bestIpDetail = httpTask.execute();
    //中断线程
    if (!running.get()) {
      SocketLog.info("获取最优IP流程已结束,中断获取流程");
      return;
    }

    //缓存中是否存在能使用的节点
    if (bestIpDetail != null) {
      if (isIpUsable(bestIpDetail, protocolType)) {
        applyBestIp(bestIpDetail, protocolType);
      }
      return;
    }
    reportError(httpTask.getResult());
    onFetchFailed();
  }


  /**
   * When CacheIpTask finds nothing usable, it runs a whole new fetchBestIp synchronously on this
   * thread before returning false. The outer search therefore continues inside this call.
   */
  private boolean isIpUsable(IpDetail bestIpDetail, int protocolType) {
    CacheIpTask cacheTask = new CacheIpTask(bestIpDetail, FETCH_TIMEOUT_MS, protocolType);
    if (cacheTask.obtainIp() == null) {
      //如果查看缓存没有一个可用的节点则提前结束当前流程,并重新获取最优节点
      log("重走获取IP流程");
      fetchBestIp(protocolType);
      return false;
    }
    return true;
  }

  private void reset() {
  }

  private void applyBestIp(IpDetail bestIpDetail, int protocolType) {
    // Only the registered searchThread may publish. A thread left behind by a timeout returns here
    // without touching the cache or the callbacks.
    if (Thread.currentThread() != searchThread) {
      return;
    }
    ProtocolIpCache.getInstance().setConfig(protocolType, bestIpDetail.getIp(), bestIpDetail.getInPort(), bestIpDetail.getRPort(), bestIpDetail.getBPort());
    // Cleared before the callbacks run, so a requestBestIp made from a callback starts a new
    // search instead of only queueing.
    running.set(false);
    log("此次获取的最优IP为---" + bestIpDetail.getIp());

    // Iterates a snapshot of the copy-on-write list, which is why removing entries inside the loop
    // does not disturb it.
    for (ConnectCallback connectCallback : callbacks) {
      connectCallback.onSuccess(bestIpDetail);
      callbacks.remove(connectCallback);
    }
    LogBuffer.getInstance().flushOnExit();
  }

  private void onFetchFailed() {
    if (Thread.currentThread() != searchThread) {
      return;
    }
    running.set(false);
    log("此次获取的最优IP失败");

    for (ConnectCallback connectCallback : callbacks) {
      connectCallback.onFailure();
      callbacks.remove(connectCallback);
    }
    LogBuffer.getInstance().flushOnError();
  }

  /**
   * Waits up to TASK_TIMEOUT_MS (10 s). On success it returns. On interrupt, execution error or
   * timeout, it cancels the task with an interrupt and fails the search from this thread.
   */
  private void runWithTimeout(final int protocolType) {
    FutureTask<Void> futureTask = new FutureTask<Void>(new Callable<Void>() {
      @Override
      public Void call() {
        // Registers the pool thread so that its applyBestIp and onFetchFailed calls are accepted.
        searchThread = Thread.currentThread();
        fetchBestIp(protocolType);
        return null;
      }
    });
    ThreadPool.executeTask(futureTask);
    try {
      futureTask.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      return;
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    } catch (TimeoutException e) {
      e.printStackTrace();
    }
    futureTask.cancel(true);
    // The search is failed from here, so its fetch thread, still running, can end no search.
    searchThread = Thread.currentThread();
    onFetchFailed();
  }

  /**
   * Also re-entered from isIpUsable. Without SDK init it reports 2003 through GYSocket and fails
   * the search.
   */
  protected void fetchBestIp(int protocolType) {
    if (!GYSocket.isInit()) {
      //SDK未初始化
      GYSocket.runFaildCallBack(2003);
      onFetchFailed();
      return;
    }
    String host = "getip." + SDKConfig.environmentURL + ".com";
    String url = "https://ipdist." + SDKConfig.environmentURL + ".com/api/timely/getip?key=" + SDKConfig.AppID;
    //获取域名解析的客户端
    FetchTask<BaseSocketClient> domainTask = new DomainConnector(host, FETCH_TIMEOUT_MS);
    BaseSocketClient client = domainTask.execute();
    //中断线程
    if (!running.get()) {
      SocketLog.info("获取最优IP流程已结束,中断获取流程");
      return;
    }

    //定向域名无法从节点获取IP地址
    if (client == null) {
      reportError(domainTask.getResult());
      //默认定向域名
      FetchTask<BaseSocketClient> task = new DomainConnector("getip.default-node.example", FETCH_TIMEOUT_MS);
      client = task.execute();
      //中断线程
      if (!running.get()) {
        SocketLog.info("获取最优IP流程已结束,中断获取流程");
        return;
      }

      //定向域名无法从节点获取IP地址
      if (client == null) {
        //定向从http请求获取一个IP地址，根据返回结果选出最优ip并返回或者从特殊通路获取IP
        reportError(task.getResult());
        fetchFromSources(protocolType, url);
        return;
      }
    }
    fetchFromNodes(protocolType, url, client);
  }

  /**
   * The callback is added before the compareAndSet, so a caller that loses the race is still told
   * by the running search. The winner blocks in runWithTimeout until the search ends or times out.
   */
  public void requestBestIp(int protocolType, ConnectCallback callback) {
    callbacks.add(callback);
    if (!running.compareAndSet(false, true)) {
      log("获取最优ip流程被触发,由于当前正在获取中,所以当次只加入回调队列");
      return;
    }
    log("开始获取最优IP");
    reset();
    runWithTimeout(protocolType);
  }

  public void log(String message) {
    SocketLog.info(message);
    LogBuffer.getInstance().add(message);
  }

  /**
   * Only records the code; it does not end the search.
   */
  public void reportError(int error) {
    LogBuffer.getInstance().addCode(error);
  }

}
