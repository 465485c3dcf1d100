/*
 * Turns a server's ip-list JSON into IpDetail nodes, narrows and groups them, and picks one node
 * among probed socket clients. parseIpList(String) wraps parseIpList(JSONObject), which may
 * AES-decrypt the data field before reading ip_list. filterBestNodes keeps the top nodeType and,
 * among those, the least-loaded nodes unless useType is 1. filterBestNodesFor does the same
 * relative to an already chosen node. selectBest ranks a client map through pickBest, then
 * disconnects every client and empties the map, so the map is used up by the call.
 */
package com.a00123.javasocket.ip;

import android.text.TextUtils;

import com.a00123.javasocket.access.ProtocolType;
import com.a00123.javasocket.util.AesCipher;
import com.a00123.javasocket.util.CommonUtils;
import com.a00123.javasocket.net.connect.BaseSocketClient;
import com.a00123.javasocket.ip.model.IpDetail;
import com.a00123.javasocket.log.LogBuffer;
import com.a00123.javasocket.log.SocketLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IpSelector {
  /**
   * Returns null for a null or empty map. Every client is disconnected even when pickBest returns
   * null because none had connected.
   */
  public static IpDetail selectBest(Map<BaseSocketClient, IpDetail> map) {
    if (map == null || map.isEmpty()) {
      return null;
    }
    IpDetail result = pickBest(map);
    for (BaseSocketClient socketClient : map.keySet()) {
      socketClient.setListener(null);
      socketClient.disconnect();
    }
    // Clears the caller's own map instance, so the caller must not reuse those clients.
    map.clear();
    return result;
  }

  /**
   * Never returns null. Blank input or a malformed outer JSON gives an empty list, and the parse
   * error is only printed.
   */
  public static List<IpDetail> parseIpList(String result, int protocolType) {
    List<IpDetail> list = new ArrayList<IpDetail>();
    if (!TextUtils.isEmpty(result)) {
      JSONObject json = null;
      try {
        json = new JSONObject(result);
        list = parseIpList(json, protocolType);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return list;
  }

  /**
   * Works in two passes. The first finds the highest nodeType and the smallest curCon within that
   * type. The second keeps nodes of that type whose useType is 1 or whose curCon equals that
   * minimum. Null or empty input is returned as is. Example: nodes (type 2, con 5), (3, 7), (3,
   * 4), (1, 0) give maxNodeType 3 and minCon 4, so only (3, 4) is kept, plus (3, 7) if its useType
   * is 1.
   */
  public static List<IpDetail> filterBestNodes(List<IpDetail> list) {
    if (list == null || list.isEmpty()) {
      return list;
    }

    List<IpDetail> newList = new ArrayList<>();
    int maxNodeType = Integer.MIN_VALUE;
    int minCon = Integer.MAX_VALUE;

    for (IpDetail ipDetail : list) {
      if (maxNodeType == ipDetail.getNodeType() && minCon > ipDetail.getCurCon()) {
        minCon = ipDetail.getCurCon();
      }

      // Meeting a higher type resets minCon to that node's count, so minima from lower types are
      // dropped.
      if (maxNodeType < ipDetail.getNodeType()) {
        minCon = ipDetail.getCurCon();
        maxNodeType = ipDetail.getNodeType();
      }
    }

    for (IpDetail ipDetail : list) {
      if (ipDetail.getNodeType() == maxNodeType && (ipDetail.getUseType() == 1 || minCon == ipDetail.getCurCon())) {
        newList.add(ipDetail);
      }
    }
    return newList;
  }


  /**
   * Returns the list unchanged if it is null or empty, or if bestIpDetail is null. With a best
   * useType of 1, only the highest type strictly below the best's type is sought, and minCon stays
   * at Integer.MAX_VALUE. In that case the second pass keeps only nodes of that type with useType
   * 1. Otherwise it behaves like filterBestNodes, with two exceptions: curCon values equal to the
   * best's are skipped for the minimum, and a node of the best's type counts as a new top only if
   * its curCon is below the best's.
   */
  public static List<IpDetail> filterBestNodesFor(List<IpDetail> list, IpDetail bestIpDetail) {
    if (list == null || list.isEmpty()) {
      return list;
    }

    if (bestIpDetail == null) {
      return list;
    }

    List<IpDetail> newList = new ArrayList<>();
    int maxNodeType = Integer.MIN_VALUE;
    int minCon = Integer.MAX_VALUE;

    for (IpDetail ipDetail : list) {
      if (bestIpDetail.getUseType() == 1) {
        if (maxNodeType < ipDetail.getNodeType() && ipDetail.getNodeType() < bestIpDetail.getNodeType()) {
          maxNodeType = ipDetail.getNodeType();
        }
      }else{
        // Ignores nodes as loaded as the best one, so a node with the same count is not picked as
        // the next choice.
        if (maxNodeType == ipDetail.getNodeType() && minCon > ipDetail.getCurCon() && ipDetail.getCurCon() != bestIpDetail.getCurCon()) {
          minCon = ipDetail.getCurCon();
        }

        // Example: best is (type 3, con 4). A node (3, 6) is not taken as a new top, while (3, 2)
        // or any type-2 node can be.
        if (maxNodeType < ipDetail.getNodeType() && (ipDetail.getNodeType() != bestIpDetail.getNodeType() || ipDetail.getCurCon() < bestIpDetail.getCurCon())) {
          minCon = ipDetail.getCurCon();
          maxNodeType = ipDetail.getNodeType();
        }
      }

    }

    for (IpDetail ipDetail : list) {
      if (ipDetail.getNodeType() == maxNodeType && (ipDetail.getUseType() == 1 || minCon == ipDetail.getCurCon())) {
        newList.add(ipDetail);
      }
    }
    return newList;
  }

  /**
   * The outer object carries data: plain JSON text, or Base64 AES text decrypted with the app key
   * when is_encrypt is 1. The inner object may set the log level and holds ip_list. Any
   * JSONException, including a missing node_type or node_server_ip in a single entry, discards the
   * whole list and returns an empty one. Null json also gives an empty list.
   */
  public static List<IpDetail> parseIpList(JSONObject json, int protocolType) {
    if (json != null) {
      try {
        String data;
        int isEncrypt = json.has("is_encrypt") ? json.getInt("is_encrypt") : 0;
        if (isEncrypt == 1) {
          String encryData = json.getString("data");
          data = AesCipher.decryptBase64(encryData, CommonUtils.getAppKey());
          LogBuffer.getInstance().add("数据解密后,------" + data);
          SocketLog.info("数据解密后:---------" + data);
        } else {
          data = json.getString("data");
        }
        json = new JSONObject(data);

        if (json.has("LogLevel")) {
          LogBuffer.getInstance().setLevel(json.getInt("LogLevel"));
        }

        List<IpDetail> list = new ArrayList<IpDetail>();
        if (json.has("ip_list")) {
          JSONArray array = json.getJSONArray("ip_list");
          for(int i=0;i<array.length();i++) {
            JSONObject jsonObject = array.getJSONObject(i);
            IpDetail ipDetail = new IpDetail();
            ipDetail.setNodeType(jsonObject.getInt("node_type"));
            ipDetail.setCurCon(jsonObject.has("CurCon")?jsonObject.getInt("CurCon"):0);
            // UseType is read from the inner data object, not from the entry, so every node gets
            // the same value; it defaults to 1 when absent.
            ipDetail.setUseType(json.has("UseType")?json.getInt("UseType"):1);
            // TCP reads the BPort/RPort keys and any other protocol reads BUdpPort/RUdpPort.
            // Missing ports become 0, and inPort is never set here.
            if(ProtocolType.isTCP(protocolType)){
              ipDetail.setBPort(jsonObject.has("BPort")?jsonObject.getInt("BPort"):0);
              ipDetail.setRPort(jsonObject.has("RPort")?jsonObject.getInt("RPort"):0);
            }else{
              ipDetail.setBPort(jsonObject.has("BUdpPort")?jsonObject.getInt("BUdpPort"):0);
              ipDetail.setRPort(jsonObject.has("RUdpPort")?jsonObject.getInt("RUdpPort"):0);
            }
            ipDetail.setIp(jsonObject.getString("node_server_ip"));
            list.add(ipDetail);
          }
        }
        return list;
      } catch (JSONException e) {
        LogBuffer.getInstance().add("解析JSON数据失败,JSON数据格式与预期不一致");
        e.printStackTrace();
      }
    }
    return new ArrayList<IpDetail>();
  }

  /**
   * Considers only clients whose hasConnected is true and returns null if none did. The first
   * connected entry seeds the choice, and each later entry may replace it by the checks below.
   */
  private static IpDetail pickBest(Map<BaseSocketClient, IpDetail> map) {
    BaseSocketClient best = null;
    IpDetail bestDetail = null;

    for (Map.Entry<BaseSocketClient, IpDetail> entry : map.entrySet()) {
      if (!entry.getKey().hasConnected()) {
        continue;
      }

      if (best == null) {
        best = entry.getKey();
        bestDetail = entry.getValue();
      } else {
        // A higher nodeType wins. On a tie, useType 1 prefers the client that connected faster and
        // any other useType prefers the smaller curCon.
        if (bestDetail.getNodeType() < entry.getValue().getNodeType() ||
           (bestDetail.getNodeType() == entry.getValue().getNodeType() && (bestDetail.getUseType()==1?(best.getElapsedTime()>entry.getKey().getElapsedTime()):(bestDetail.getCurCon() > entry.getValue().getCurCon())))) {
          best = entry.getKey();
          bestDetail = entry.getValue();
        }
        if (bestDetail.getIp().equals(entry.getValue().getIp()) && bestDetail.getBPort() == bestDetail.getInPort()) {
          best = entry.getKey();
          bestDetail = entry.getValue();
        }
      }
    }
    return bestDetail;
  }

  /**
   * 等级相同，并且允许多连接或连接数相同的IP分成一组返回
   * */
  public static List<List<String>> groupIpsByNode(List<IpDetail> nodeList) {
    // Returns null for null or empty input. The input list is sorted in place, so callers see its
    // new order.
    if (nodeList == null || nodeList.isEmpty()) return null;

    // 等级高或连接数少的节点排在前面
    Collections.sort(nodeList, new Comparator<IpDetail>() {
      @Override
      public int compare(IpDetail o1, IpDetail o2) {
        if (o1.getNodeType() != o2.getNodeType()) {
          // Sorts by nodeType descending. This comparator never returns 0 for different types, and
          // ties are equal when useType is 1, or else ordered by curCon ascending.
          return o1.getNodeType() <= o2.getNodeType() ? 1 : -1;
        }
        return o1.getUseType() == 1 ? 0 : Integer.compare(o1.getCurCon(), o2.getCurCon());
      }
    });

    List<List<String>> list = new ArrayList<List<String>>();
    // Each outer pass starts a group at i and absorbs the following nodes while they match the
    // group's first node. Example: sorted nodes a(3, con 2), b(3, 2), c(3, 5), d(1, 0), all with
    // useType 0, give the groups [a, b], [c], [d].
    for (int i = 0; i < nodeList.size(); i++) {
      List<String> item = new ArrayList<String>();
      IpDetail ipDetail = nodeList.get(i);
      item.add(ipDetail.getIp());
      // 已经是最后一个节点
      if (i == nodeList.size() - 1) {
        list.add(item);
        break;
      }

      boolean isContinue = true;
      while (isContinue) {
        int nextIndex = i + 1;
        if (nextIndex < nodeList.size()) {
          IpDetail next = nodeList.get(nextIndex);
          // 等级相同，并且允许多连接或连接数相同的则分在一组
          isContinue = next.getNodeType() == ipDetail.getNodeType() && (ipDetail.getUseType()==1 || next.getCurCon() == ipDetail.getCurCon());
          if (isContinue) {
            item.add(next.getIp());
            // Moving i to the absorbed node lets the outer loop's i++ start the next group just
            // past it.
            i = nextIndex;
          }
        } else {
          break;
        }
      }
      list.add(item);
    }
    return list;
  }
}
