/*
 * A Serializable value that the test reads from a broadcast list: a download's status code,
 * subject, percent done, id and byte length.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** One download as LiveDownloadService hands it to the app's screens in its notifyWTKlist broadcast. */
public class VodDownEntity implements Serializable
{
    private static final long serialVersionUID = 1L;
    public int getnStatus;
    public String getVodSubject;
    public int getnPercent;
    public String getDownloadId;
    public long getnLength;
}
