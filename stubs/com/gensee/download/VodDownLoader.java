// Stand-in for the Gensee SDK's VOD downloader (not served by any registry), written from this app's calls.
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader
{
    public interface OnDownloadListener
    {
        void onDLPrepare(String downLoadId);
        void onDLStart(String downLoadId);
        void onDLPosition(String downLoadId, int nPosition);
        void onDLStop(String downLoadId);
        void onDLError(String downLoadId, int nError);
        void onDLFinish(String downLoadId, String localPath);
    }

    private static VodDownLoader sInstance;
    private final OnDownloadListener listener;
    private final File dir;
    private final File listFile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<VodDownLoadEntity> list = new ArrayList<>();
    private final LinkedList<VodDownLoadEntity> queue = new LinkedList<>();
    private VodDownLoadEntity running;
    private boolean autoDownloadNext;
    private volatile boolean released;

    private VodDownLoader(Context context, OnDownloadListener listener, String dir)
    {
        this.listener = listener;
        this.dir = dir != null ? new File(dir) : context.getExternalFilesDir(null);
        listFile = new File(context.getFilesDir(), "gensee_vod_downloads");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile)))
        {
            list = (List<VodDownLoadEntity>) in.readObject();
        }
        catch (IOException | ClassNotFoundException e)
        {
            // no list saved yet
        }
    }

    public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, String dir)
    {
        if (sInstance == null)
            sInstance = new VodDownLoader(context, listener, dir);
        return sInstance;
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext)
    {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList()
    {
        return new ArrayList<>(list);
    }

    /** 0 queued, 1 already waiting or running, 3 no folder to save into, 4 no such recording, 5 no id, 6 no URL. */
    public synchronized int download(String id)
    {
        if (id == null || id.isEmpty())
            return 5;
        VodDownLoadEntity entity = find(id);
        if (entity != null && (entity == running || queue.contains(entity)))
            return 1;
        String[] vod = catalogue(id);
        if (vod == null)
            return 4;
        if (vod[1].isEmpty())
            return 6;
        if (dir == null || !dir.isDirectory() && !dir.mkdirs())
            return 3;
        if (entity == null)
        {
            entity = new VodDownLoadEntity(id, vod[2], vod[3]);
            list.add(entity);
        }
        entity.url = vod[1];
        entity.nPercent = 0;
        entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
        queue.add(entity);
        save();
        if (running == null)
            startNext();
        return 0;
    }

    public synchronized void stop(String id)
    {
        VodDownLoadEntity entity = find(id);
        if (entity == null)
            return;
        queue.remove(entity);
        entity.nStatus = VodDownLoadStatus.STOP.getStatus();
        save();
        listener.onDLStop(id);
    }

    public synchronized void delete(List<String> ids)
    {
        for (String id : ids)
        {
            VodDownLoadEntity entity = find(id);
            if (entity == null)
                continue;
            queue.remove(entity);
            entity.nStatus = VodDownLoadStatus.STOP.getStatus();
            list.remove(entity);
            new File(dir, id).delete();
        }
        save();
    }

    /** Ends the work; a later instance resumes it. */
    public void release()
    {
        synchronized (VodDownLoader.class)
        {
            released = true;
            sInstance = null;
        }
    }

    private VodDownLoadEntity find(String id)
    {
        for (VodDownLoadEntity entity : list)
            if (entity.downLoadId.equals(id))
                return entity;
        return null;
    }

    private static String[] catalogue(String id)
    {
        try
        {
            for (String line : Files.readAllLines(new File(System.getProperty("gensee.vod.catalog", "")).toPath()))
                if (line.startsWith(id + "\t"))
                    return (line + "\t\t").split("\t", -1);
        }
        catch (IOException e)
        {
            // no catalogue: no recording
        }
        return null;
    }

    private void save()
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile)))
        {
            out.writeObject(new ArrayList<>(list));
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void startNext()
    {
        running = released ? null : queue.poll();
        final VodDownLoadEntity entity = running;
        if (entity != null)
            new Thread(() -> fetch(entity)).start();
    }

    /** Moves a download on, unless stopped or released. */
    private synchronized boolean advance(VodDownLoadEntity entity, VodDownLoadStatus status)
    {
        if (released || entity.nStatus == VodDownLoadStatus.STOP.getStatus())
            return false;
        entity.nStatus = status.getStatus();
        save();
        return true;
    }

    /** Calls the listener on the main thread until released. */
    private void post(Runnable callback)
    {
        handler.post(() -> {
            if (!released)
                callback.run();
        });
    }

    private void fetch(VodDownLoadEntity entity)
    {
        String id = entity.downLoadId;
        File file = new File(dir, id);
        try
        {
            if (!advance(entity, VodDownLoadStatus.BEGIN))
                return;
            post(() -> listener.onDLPrepare(id));
            URLConnection connection = new URL(entity.url).openConnection();
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                if (!advance(entity, VodDownLoadStatus.START))
                    return;
                post(() -> listener.onDLStart(id));
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    if (released || entity.nStatus != VodDownLoadStatus.START.getStatus())
                        return;
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent > entity.nPercent)
                    {
                        entity.nPercent = percent;
                        post(() -> listener.onDLPosition(id, percent));
                    }
                }
            }
            entity.nPercent = 100;
            entity.nLength = done;
            if (advance(entity, VodDownLoadStatus.FINISH))
                post(() -> listener.onDLFinish(id, file.getPath()));
        }
        catch (IOException e)
        {
            if (advance(entity, VodDownLoadStatus.FAILED))
                post(() -> listener.onDLError(id, 0));
        }
        finally
        {
            synchronized (this)
            {
                if (!list.contains(entity))
                    file.delete();
                running = null;
                if (autoDownloadNext)
                    startNext();
            }
        }
    }
}
