// Stand-in for the Gensee SDK (not served by any registry): one download of VodDownLoader's list.
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable
{
    private static final long serialVersionUID = 1L;
    final String downLoadId;
    final String vodSubject;
    final String nickName;
    String url;
    int nStatus;
    int nPercent;
    long nLength;

    VodDownLoadEntity(String downLoadId, String vodSubject, String nickName)
    {
        this.downLoadId = downLoadId;
        this.vodSubject = vodSubject;
        this.nickName = nickName;
    }

    public String getDownLoadId() { return downLoadId; }
    public String getVodSubject() { return vodSubject; }
    public String getNickName() { return nickName; }
    public int getnStatus() { return nStatus; }
    public int getnPercent() { return nPercent; }
    public long getnLength() { return nLength; }
}
