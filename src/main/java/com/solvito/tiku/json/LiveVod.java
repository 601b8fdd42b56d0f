/*
 * Fields start empty, and stay so when queryByVodId finds no row.
 */
package com.solvito.tiku.json;

/** A recorded lecture as the app keeps it in its database. */
public class LiveVod
{
    public String status = "";
    public String localPath = "";
}
