/*
 * Mutable value for one server node: its ip, three ports, and the nodeType, curCon and useType
 * fields that IpSelector ranks by. IpSelector prefers higher nodeType, then lower curCon unless
 * useType is 1. copy and clone build a new instance field by field, and equals and hashCode cover
 * all seven fields.
 */
package com.a00123.javasocket.ip.model;

public class IpDetail {
  /**
   * Higher values rank first in IpSelector's filters, sort and pickBest.
   */
  private int nodeType;
  //当前连接数
  private int curCon;
  //使用类型
  private int useType;
  private int rPort;
  private int bPort;
  /**
   * Not filled by IpSelector's JSON parser, so parsed details keep 0 here.
   */
  private int inPort;
  private String ip;

  public IpDetail() {
  }

  public IpDetail(int nodeType, int curCon, int useType, int rPort, int bPort, int inPort, String ip) {
    this.nodeType = nodeType;
    this.curCon = curCon;
    this.useType = useType;
    this.rPort = rPort;
    this.bPort = bPort;
    this.inPort = inPort;
    this.ip = ip;
  }

  public int getNodeType() {
    return nodeType;
  }

  public void setNodeType(int nodeType) {
    this.nodeType = nodeType;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public int getCurCon() {
    return curCon;
  }

  public void setCurCon(int curCon) {
    this.curCon = curCon;
  }

  public int getUseType() {
    return useType;
  }

  public void setUseType(int useType) {
    this.useType = useType;
  }

  public int getRPort() {
    return rPort;
  }

  public void setRPort(int rPort) {
    this.rPort = rPort;
  }

  public int getBPort() {
    return bPort;
  }

  public void setBPort(int bPort) {
    this.bPort = bPort;
  }

  public String getIp() {
    return ip;
  }

  public void setInPort(int inPort) {
    this.inPort = inPort;
  }

  public int getInPort() {
    return inPort;
  }

  /**
   * The ip String reference is shared; the six int fields are copied by value.
   */
  public IpDetail copy() {
    return new IpDetail(getNodeType(), getCurCon(), getUseType(), getRPort(), getBPort(), getInPort(), getIp());
  }

  /**
   * Does not call super.clone, and the class does not implement Cloneable, so no
   * CloneNotSupportedException can arise; it just returns copy().
   */
  @Override
  public Object clone() {
    return copy();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IpDetail ipDetail = (IpDetail) o;

    if (nodeType != ipDetail.nodeType) return false;
    if (curCon != ipDetail.curCon) return false;
    if (useType != ipDetail.useType) return false;
    if (rPort != ipDetail.rPort) return false;
    if (bPort != ipDetail.bPort) return false;
    if (inPort != ipDetail.inPort) return false;
    // Null-aware comparison: two null ips count as equal.
    return ip != null ? ip.equals(ipDetail.ip) : ipDetail.ip == null;

  }

  /**
   * Mixes the same fields as equals with the multiplier 31, so equal details hash alike; a null ip
   * contributes 0.
   */
  @Override
  public int hashCode() {
    int result = nodeType;
    result = 31 * result + curCon;
    result = 31 * result + useType;
    result = 31 * result + rPort;
    result = 31 * result + bPort;
    result = 31 * result + inPort;
    result = 31 * result + (ip != null ? ip.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "IPDetail{" +
        "nodeType=" + nodeType +
        ", curCon=" + curCon +
        ", useType=" + useType +
        ", rPort=" + rPort +
        ", bPort=" + bPort +
        ", inPort=" + inPort +
        ", ip='" + ip + '\'' +
        '}';
  }
}
