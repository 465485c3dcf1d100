package com.a00123.javasocket.core.ip.fetch.cache;

import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.ip.IpSelector;
import com.a00123.javasocket.ip.model.IpDetail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Decides when a round of connection attempts is over, using the node groups from
 * IpSelector.groupIpsByNode. It runs onDone once the first group still standing has a
 * connection, or once every group has failed.
 */
public class ConnectWaiter implements ConnectListener {

    private final Runnable onDone;
    private final List<String> connectedHosts;
    private final List<List<String>> groups;

    public ConnectWaiter(Runnable onDone, List<IpDetail> ipArray) {
        this.onDone = onDone;
        connectedHosts = new ArrayList<String>();
        groups = IpSelector.groupIpsByNode(ipArray);
    }

    @Override
    public void onConnectFailed(String host, Exception e) {
        //移除第一个包含该连接的分组中的对应项
        Iterator<List<String>> it = groups.iterator();
        // Removes only the first match. The labelled break leaves both loops right after the
        // removal, so the for-each never goes on over the changed group.
        outer:
        while (it.hasNext()) {
            List<String> group = it.next();
            for (String member : group) {
                if (member.equals(host)) {
                    group.remove(member);
                    if (group.isEmpty()) {
                        // A group with no live connection left is dropped, so the next group
                        // becomes the first.
                        it.remove();
                    }
                    break outer;
                }
            }
        }

        boolean finished = false;

        if(groups.isEmpty())
            finished = true;
        else {
            List<String> firstGroup = groups.get(0);
            // A connection that came while this group was not yet first still counts once the group
            // moves to the front.
            for (String connected : connectedHosts) {
                if (firstGroup.contains(connected)) {
                    finished = true;
                    break;
                }
            }
        }

        if (finished) {
            onDone.run();
        }
    }

    @Override
    public void onConnected(String host) {
        boolean finished = false;

        // With no groups left the host is only stored, and completion is left to onConnectFailed.
        if(groups.isEmpty()) {
            connectedHosts.add(host);
        }
        else{
            List<String> firstGroup = groups.get(0);
            if (firstGroup.contains(host))
                finished = true;
            else
                connectedHosts.add(host);
        }

        if (finished) {
            // onDone may be run more than once. The FutureTask it wraps runs its body only the
            // first time.
            onDone.run();
        }
    }
}
