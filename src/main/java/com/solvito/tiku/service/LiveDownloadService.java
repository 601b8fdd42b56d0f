/*
 * Keeps a queue of VOD recordings downloaded by VodDownLoader in step with a local database and
 * with the app's screens. On creation it restarts entries left in unfinished states, then listens
 * for in-app broadcasts to add, delete, start or stop downloads. The loader's callbacks write each
 * item's new status, and on finish its local path, into the database row keyed by the download id.
 * Every change from either side ends in notifyData, which snapshots the loader's whole list and
 * broadcasts it.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
        VodDownLoader.OnDownloadListener {
    private static final String TAG = "DownloadService";
    private VodDownLoader mVodDownLoader;
    private DatabaseUtil baseUtil;
    private LiveReceiver receiver;
    private IntentFilter filter;
    private static final int DURTIME = 2000;
    /**
     * Id most recently reported as preparing; only onDLPrepare writes it.
     */
    private String currentVodId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
        // 初始化 SDK
        ChatResource.initChatResource(this);
        // The service passes itself as listener, so every onDL* callback below is delivered to
        // this object.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        mVodDownLoader.setAutoDownloadNext(true);

        //启动service后，恢复处于开始、等待等状态的下载项并开始下载
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for(int i=0;i<downloadList.size();i++)
        {
            // START, BEGIN, WAIT and DENY count as unfinished and are handed back to the loader;
            // items in any other status are left untouched.
            if(downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()){
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }

        receiver = new LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.fcpinggu.tiku.live.vod.add");
        filter.addAction("com.solvito.fcpinggu.tiku.live.vod.delete");
        filter.addAction("com.solvito.fcpinggu.tiku.live.vod.begin");
        filter.addAction("com.solvito.fcpinggu.tiku.live.vod.stop");
        filter.addAction("com.solvito.fcpinggu.tiku.live.vod.notifylist.service");
        // Registered after the queue is restored and removed in onDestroy; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from within this app.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDLFinish(String downLoadId, String localPath)
    {
        // Each callback follows the same steps: read the row for the id, set status to the decimal
        // text of a status code, write it back with UpdateVodId, then broadcast.
        LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
        vodBean.status=VodDownLoadStatus.FINISH.getStatus()+"";
        vodBean.localPath=localPath;
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(5);
        Log.v("LiveLoad", "vodBean.status -- "+vodBean.status +", localPath= "+ localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int nPosition)
    {
        // Progress ticks touch no database row; listeners see the new percent only through the
        // list snapshot that notifyData builds.
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId)
    {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
        // Written as a literal string rather than a VodDownLoadStatus code.
        vodBean.status= "100";
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId)
    {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
        vodBean.status=VodDownLoadStatus.START.getStatus()+"";
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId)
    {
        LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
        //状态为空时不更新
        if(!"".equals(vodBean.status))
        {
            vodBean.status=VodDownLoadStatus.STOP.getStatus()+"";
            baseUtil.UpdateVodId(vodBean,downLoadId);
            notifyData(9);
        }
    }

    @Override
    public void onDLError(String downLoadId, int nError)
    {
        LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
        vodBean.status=VodDownLoadStatus.FAILED.getStatus()+"";
        baseUtil.UpdateVodId(vodBean,downLoadId);
        notifyData(10);
    }

    @Override
    public void onDestroy()
    {
        // The receiver goes first so no incoming action can reach the loader after release; the
        // field is nulled after release.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }

    /**
     * Static, so it keeps counting across service instances in the same process; each list
     * broadcast carries the next value, giving listeners a strictly increasing number.
     */
    private static int index = 0;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Serves only the add action; return codes 1, 3, 4, 5 and 6 each show a toast, and any other
     * code, success included, shows nothing.
     */
    private void download(String downLoadId)
    {
        mVodDownLoader.setAutoDownloadNext(true);
        synchronized (this)
        {
            int ret = mVodDownLoader.download(downLoadId);
            switch (ret)
            {
                case 1: {
                    Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                    break;
                }
                case 4: {
                    Toast.makeText(this, "目标不存在", DURTIME).show();
                    break;
                }
                case 6: {
                    Toast.makeText(this, "下载地址为空", DURTIME).show();
                    break;
                }
                case 3: {
                    Toast.makeText(this, "SD卡异常", DURTIME).show();
                    break;
                }
                case 5: {
                    Toast.makeText(this, "传入参数为空", DURTIME).show();
                    break;
                }
            }
        }
    }

    /**
     * Add goes through download() and its toasts, while begin calls the loader directly and
     * broadcasts at once; delete takes a list of ids from the "vodlist" extra.
     */
    protected class LiveReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.v("LiveLoad", "action: "+action);
            if ("com.solvito.fcpinggu.tiku.live.vod.add".equals(action))
            {
                String downloadId = intent.getStringExtra("vodId");
                download(downloadId);
            }
            else if ("com.solvito.fcpinggu.tiku.live.vod.delete".equals(action))
            {
                mVodDownLoader.delete(intent
                        .getStringArrayListExtra("vodlist"));
                notifyData(1);
            }
            else if ("com.solvito.fcpinggu.tiku.live.vod.begin".equals(action))
            {
                mVodDownLoader.download(intent.getStringExtra("vodId"));
                notifyData(2);
            }
            else if ("com.solvito.fcpinggu.tiku.live.vod.stop".equals(action))
            {
                mVodDownLoader.stop(intent.getStringExtra("vodId"));
                notifyData(3);
            }
            else if ("com.solvito.fcpinggu.tiku.live.vod.notifylist.service".equals(action))
            {
                notifyData(4);
            }

        }
    }

    /**
     * The flag only chooses extra logging (5 also logs the list size and names); the broadcast
     * always carries flag 0. Each loader entry is copied into a VodDownEntity with five fields, so
     * an empty loader list still sends an empty list.
     */
    private void notifyData(int flag)
    {
        List<VodDownLoadEntity> downloadList = mVodDownLoader
                .getDownloadList();
        List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
        if(flag==5)
        {
            Log.v("LiveLoad", "downloadList : " +downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.e("LiveLoadDownload", "downloadList : " +downloadList.get(i).getNickName());
            }
        }
        for (int i = 0; i < downloadList.size(); i++)
        {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload", "downloadList : " +downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            downlist.add(entity);
        }
        Intent intent = new Intent("com.solvito.fcpinggu.tiku.live.vod.notifyWTKlist");
        // Cast to Serializable so the whole list travels as one extra; the concrete list is an
        // ArrayList.
        intent.putExtra("vodentity", (Serializable) downlist);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }
}
