/*
 * Mutable holder for a game ID and two server URL strings, one for TCP and one for HTTP; the class
 * is marked deprecated.
 */
package com.a00123.javasocket.access;

@Deprecated
public class SocketConfig{

    public Integer mGameID;
    public String mTcpUrl;
    public String mHttpUrl;

    /**
     * Stores the arguments as given, nulls included; the public fields can also be changed
     * directly without the setters.
     */
    public SocketConfig(Integer gameID,String tcpUrl,String httpUrl){
        this.mGameID=gameID;
        this.mTcpUrl=tcpUrl;
        this.mHttpUrl=httpUrl;

    }

    public Integer getmGameID() {
        return mGameID;
    }

    public String getmHttpUrl() {
        return mHttpUrl;
    }

    public String getmTcpUrl() {
        return mTcpUrl;
    }

    public void setmGameID(Integer mGameID) {
        this.mGameID = mGameID;
    }

    public void setmHttpUrl(String mHttpUrl) {
        this.mHttpUrl = mHttpUrl;
    }

    public void setmTcpUrl(String mTcpUrl) {
        this.mTcpUrl = mTcpUrl;
    }
}
