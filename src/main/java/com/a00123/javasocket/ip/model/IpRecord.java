/*
 * Mutable holder for one cached ip and its three ports, kept per protocol by ProtocolIpCache.
 * toDetail builds a fresh IpDetail whose nodeType, curCon and useType stay 0.
 */
package com.a00123.javasocket.ip.model;

public class IpRecord {
  private String ip;
  private int inPort;
  private int rPort;
  private int bPort;

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public void setInPort(int inPort) {
    this.inPort = inPort;
  }

  public int getInPort() {
    return inPort;
  }

  public void setRPort(int rPort) {
    this.rPort = rPort;
  }

  public int getRPort() {
    return rPort;
  }

  public void setBPort(int bPort) {
    this.bPort = bPort;
  }

  public int getBPort() {
    return bPort;
  }

  public IpDetail toDetail() {
    IpDetail detail = new IpDetail();
    detail.setIp(getIp());
    detail.setBPort(getBPort());
    detail.setRPort(getRPort());
    detail.setInPort(getInPort());
    return detail;
  }
}
