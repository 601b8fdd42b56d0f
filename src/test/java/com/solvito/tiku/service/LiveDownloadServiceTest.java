/*
 * Drives LiveDownloadService in Robolectric through broadcasts whose action is VOD plus a verb and
 * whose vodId extra names a lecture, then checks the status the service writes to the livevod
 * table and the list it broadcasts back. setUp writes a tab-separated catalogue file, inserts a
 * WAIT row per lecture, and only then creates the service. The file's path goes in the system
 * property gensee.vod.catalog, which VodDownLoader reads. Downloads run on other threads, so await
 * polls while idling the main looper, where the listener callbacks are posted. Statuses are
 * compared as the decimal text of VodDownLoadStatus codes, because that is how the table stores
 * them.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    private static final String VOD = "com.solvito.fcpinggu.tiku.live.vod.";
    /**
     * The table column is TEXT, so the integer code is turned into a string to compare with what
     * queryByVodId returns.
     */
    private static final String FINISH = "" + VodDownLoadStatus.FINISH.getStatus();

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseUtil database = new DatabaseUtil(app);
    /** A VOD server that never answers: what is queued behind it waits. */
    private ServerSocket hanging;
    private final StringBuilder catalogue = new StringBuilder();
    private ServiceController<LiveDownloadService> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port on loopback. The OS accepts connections into the backlog, but
        // nothing ever reads or replies, so a download from it blocks while waiting for a response
        // until the socket is closed.
        hanging = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        record("hang", "http://" + hanging.getInetAddress().getHostAddress() + ":" + hanging.getLocalPort());
        // lecture1 is 3000 × 8 = 24000 bytes; lecture2 is 40 × 8 = 320 bytes, which the list test
        // checks as its length.
        record("lecture1", recording("lecture1", 3000));
        record("lecture2", recording("lecture2", 40));
        // The URL names a file that is never created, so opening it throws and the download fails.
        record("broken", new File(folder.getRoot(), "missing").toURI().toString());
        // Rows get only vodId and status, so localPath stays NULL until a finished download
        // updates it.
        for (String vodId : new String[] {"hang", "lecture1", "lecture2", "broken"}) {
            ContentValues row = new ContentValues();
            row.put("vodId", vodId);
            row.put("status", "" + VodDownLoadStatus.WAIT.getStatus());
            database.getWritableDatabase().insert("livevod", null, row);
        }
        // Must come after the catalogue and rows exist, since the service is created with whatever
        // they hold at that moment.
        controller = Robolectric.buildService(LiveDownloadService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        hanging.close();
        database.close();
    }

    private String recording(String name, int times) throws Exception {
        // Returns a file URI of the written contents, which is the name repeated times times.
        return Files.writeString(folder.newFile(name).toPath(), name.repeat(times)).toUri().toString();
    }

    private void record(String vodId, String url) throws Exception {
        // Catalogue line format: id, URL, subject, teacher, separated by tabs. The whole
        // accumulated catalogue is rewritten on each call so that earlier entries survive.
        catalogue.append(vodId + "\t" + url + "\tSubject of " + vodId + "\tteacher\n");
        File file = new File(folder.getRoot(), "catalogue.txt");
        Files.writeString(file.toPath(), catalogue);
        System.setProperty("gensee.vod.catalog", file.getPath());
    }

    private void send(String action, String vodId) {
        app.sendBroadcast(new Intent(VOD + action).putExtra("vodId", vodId));
        // Idling the main looper delivers the broadcast to the service's receivers before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status(String vodId) {
        return database.queryByVodId(vodId).status;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s, idling the looper each time so that posted download
        // callbacks can update the table; the final assert fails if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        // The test's own broadcasts are recorded too, so this relies on the service's list reply
        // being the latest one sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return (List<VodDownEntity>) sent.get(sent.size() - 1).getSerializableExtra("vodentity");
    }

    @Test
    public void downloadsWhatIsAddedAndKeepsItsPath() throws Exception {
        send("add", "lecture1");
        send("add", "lecture2");
        await(() -> FINISH.equals(status("lecture1")) && FINISH.equals(status("lecture2")));
        for (String vodId : new String[] {"lecture1", "lecture2"}) {
            // Compares the source file with the one at the stored localPath, so the path must lead
            // to a complete copy.
            assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), vodId).toPath()),
                    Files.readAllBytes(new File(database.queryByVodId(vodId).localPath).toPath()));
        }
    }

    @Test
    public void toastsAndQueuesNothingForAnUnknownOrEmptyId() {
        // An unknown id and an empty id each get their own toast.
        send("add", "unknown");
        assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        // With no vodId, this action only asks for the list, which must still be empty because
        // nothing was queued.
        send("notifylist.service", null);
        assertTrue(lastList().isEmpty());
    }

    @Test
    public void stopsAWaitingDownloadAndBeginsItAgain() throws Exception {
        // norow is in the catalogue but has no database row.
        record("norow", recording("norow", 1));
        // hang takes the running slot and blocks, so lecture1 and norow stay queued behind it.
        send("add", "hang");
        send("add", "lecture1");
        send("add", "norow");
        send("stop", "lecture1");
        // Stopping a queued download writes STOP to its row.
        assertEquals("" + VodDownLoadStatus.STOP.getStatus(), status("lecture1"));
        send("stop", "norow");
        // With no row to update, queryByVodId still gives the empty default.
        assertEquals("", status("norow"));
        // Closing the socket makes hang's download fail, which frees the slot for the lecture1
        // that begin queues again.
        hanging.close();
        send("begin", "lecture1");
        await(() -> FINISH.equals(status("lecture1")));
    }

    @Test
    public void listsAndDeletesADownloadAndItsFile() throws Exception {
        send("add", "lecture2");
        await(() -> FINISH.equals(status("lecture2")));
        send("notifylist.service", null);
        // Only lecture2 was added, so it is the single entry.
        VodDownEntity entity = lastList().get(0);
        assertEquals("lecture2", entity.getDownloadId);
        assertEquals("Subject of lecture2", entity.getVodSubject);
        assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
        assertEquals(100, entity.getnPercent);
        // 40 repetitions of the 8-character "lecture2" make 320 bytes.
        assertEquals(320, entity.getnLength);
        File saved = new File(database.queryByVodId("lecture2").localPath);
        // Delete takes a list of ids under vodlist instead of a single vodId.
        app.sendBroadcast(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(List.of("lecture2"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastList().isEmpty());
        // The saved file is removed from disk along with the entry.
        assertFalse(saved.exists());
    }

    @Test
    public void marksARecordingThatCannotBeReadFailed() throws Exception {
        send("add", "broken");
        // Reading the missing file throws, which must end as FAILED rather than FINISH.
        await(() -> ("" + VodDownLoadStatus.FAILED.getStatus()).equals(status("broken")));
    }

    @Test
    public void resumesAWaitingDownloadAfterARestart() throws Exception {
        send("add", "hang");
        send("add", "lecture2");
        // Destroyed while hang blocks and lecture2 waits; closing hang afterwards means the
        // recreated service must pick lecture2 up again from what was saved.
        controller.destroy();
        hanging.close();
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        await(() -> FINISH.equals(status("lecture2")));
    }
}
