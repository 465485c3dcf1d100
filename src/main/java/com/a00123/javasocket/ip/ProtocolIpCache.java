/*
 * Keeps the chosen ip and ports for the whole process: one record for TCP and one shared by every
 * other protocol type. requestIp answers from the cache when an ip is present; otherwise it hands
 * the callback to BestIpFetcher on the thread pool, and that search fills the cache through
 * setConfig. resetConfig stores a null ip, so the next requestIp searches again.
 */
package com.a00123.javasocket.ip;

import android.text.TextUtils;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.callback.ConnectCallback;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.ip.fetch.BestIpFetcher;
import com.a00123.javasocket.ip.model.IpRecord;

public class ProtocolIpCache {
  private static ProtocolIpCache INSTANCE = new ProtocolIpCache();

  //TCP使用
  private IpRecord tcpCache = new IpRecord();
  //UDP使用
  private IpRecord udpCache = new IpRecord();

  public static ProtocolIpCache getInstance() {
    return INSTANCE;
  }

  private ProtocolIpCache() {
  }

  public void resetConfig(int protocolType) {
    setConfig(protocolType, null, 0, 0, 0);
  }

  // Synchronized with requestIp, so a reader never sees a new ip with the old ports.
  public synchronized void setConfig(int protocolType, String ip, int inPort, int rPort, int bPort) {
    if (ProtocolType.isTCP(protocolType)) {
      tcpCache.setIp(ip);
      tcpCache.setInPort(inPort);
      tcpCache.setRPort(rPort);
      tcpCache.setBPort(bPort);
    } else {
      udpCache.setIp(ip);
      udpCache.setInPort(inPort);
      udpCache.setRPort(rPort);
      udpCache.setBPort(bPort);
    }
  }

  /**
   * On a hit, the callback runs at once on the caller's thread while this lock is held. On a miss,
   * it is queued with BestIpFetcher from a pool thread.
   */
  public synchronized void requestIp(final int protocolType, final ConnectCallback callback) {
    IpRecord current;
    if (ProtocolType.isTCP(protocolType)) {
      current = tcpCache;
    } else {
      current = udpCache;
    }
    if (TextUtils.isEmpty(current.getIp())) {
      ThreadPool.execute(new Runnable() {
        @Override
        public void run() {
          BestIpFetcher.getInstance().requestBestIp(protocolType, callback);
        }
      });
    } else {
      callback.onSuccess(current.toDetail());
    }
  }

  /**
   * Returns the live record itself, not a copy, and without taking the lock.
   */
  public IpRecord getCache(int protocolType) {
    return ProtocolType.isTCP(protocolType) ? tcpCache : udpCache;
  }
}
