package com.a00123.javasocket.callback;

import com.a00123.javasocket.ip.model.IpDetail;

/**
 * Outcome of a search for a node: the node chosen, or a failure.
 */
public interface ConnectCallback {

    void onSuccess(IpDetail ip);

    /**
     * No cause is given; a cached round that times out ends here too.
     */
    void onFailure();

}
