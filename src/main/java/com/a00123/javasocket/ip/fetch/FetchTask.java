/*
 * Base for one step of the ip search. Subclasses implement execute, which returns the found value
 * or null, and set a result code that BestIpFetcher logs when the step yields null.
 */
package com.a00123.javasocket.ip.fetch;

import com.a00123.javasocket.access.ProtocolType;

public abstract class FetchTask<V> {
  private long timeoutMs = 500;
  protected int result;
  private int protocolType;

  /**
   * Always replaces the 500 default; a null Long fails on unboxing.
   */
  public FetchTask(Long timeoutMs, int protocolType) {
    this.timeoutMs = timeoutMs;
    this.protocolType = protocolType;
  }

  abstract public V execute();

  protected void setResult(int result) {
    this.result = result;
  }

  protected void log(String msg) {
    BestIpFetcher.getInstance().log(msg);
  }

  public int getResult() {
    return result;
  }

  /**
   * Replaces only a result of 0 or below, so the first positive code recorded is kept.
   */
  protected void setResultIfUnset(int result) {
    if (this.result <= 0) {
      this.result = result;
    }
  }

  protected boolean isTcp() {
    return ProtocolType.isTCP(protocolType);
  }

  public long getTimeoutMs() {
    return timeoutMs;
  }

  public int getProtocolType() {
    return protocolType;
  }

}
