/*
 * Drives MusicPlayService in Robolectric with broadcasts whose action is ACTION plus a command. It
 * checks both the MediaPlayer the service creates, caught by a create listener, and the broadcasts
 * the service sends back. Each path gets a shadow MediaInfo of 60000 ms: the local one prepares at
 * once, while the http and https ones take 500 ms of main-looper time, so advance must run before
 * they can play. Playback position moves only as the looper clock is advanced, which makes the
 * expected positions exact.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    private static final String ACTION = "com.solvito.fcpinggu.tiku.action.";
    private static final String LOCAL = "/sdcard/tiku/listening.mp3";
    private static final String REMOTE = "http://media.invalid/listening.mp3";
    private static final String SECURE = "https://media.invalid/listening.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicPlayService> controller;
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Robolectric's shadow player needs a MediaInfo for every data source it is given. The
        // arguments are duration and preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(60000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(60000, 500));
        // Keeps the most recently created player, so after a second play call player is the newer
        // one if the service made a new one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        controller = Robolectric.buildService(MusicPlayService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, Intent intent) {
        // setAction keeps the extras already put on the given intent.
        app.sendBroadcast(intent.setAction(ACTION + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String path) {
        send("PLAY", new Intent().putExtra("newmediapath", path));
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast so that the latest of that action wins; returns null
        // when there is none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((ACTION + action).equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private void advance(int millis) {
        // idleFor moves the main looper clock forward, running due tasks such as the shadow's
        // delayed preparation and playback completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int extra(String action, String name) {
        // Gives -1 when the extra is absent, and throws if no broadcast of that action was sent.
        return last(action).getIntExtra(name, -1);
    }

    /** The device reports how much it has buffered. */
    private void buffered(int percent) throws Exception {
        // Reads the buffering listener the service registered on the player from MediaPlayer's
        // private field, so the test can report buffering as the device would.
        Field field = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
        field.setAccessible(true);
        ((MediaPlayer.OnBufferingUpdateListener) field.get(player)).onBufferingUpdate(player, percent);
    }

    @Test
    public void playsLocalMediaAndReportsProgress() throws InterruptedException {
        play(LOCAL);
        assertTrue(player.isPlaying());
        // playState 1 follows a started playback, and playduration comes from the 60000 ms
        // MediaInfo.
        assertEquals(1, extra("PLAY_STATE", "playState"));
        assertEquals(60000, extra("PLAY_STATE", "playduration"));
        // Waits in real time, up to 50 × 100 ms = 5 s, for the first progress broadcast.
        for (int i = 0; i < 50 && last("PLAY_UPDATE_PROGRESS") == null; i++) Thread.sleep(100);
        // Zero because no looper time has passed since playback started.
        assertEquals(0, extra("PLAY_UPDATE_PROGRESS", "currentProgress"));
    }

    @Test
    public void preparesHttpMediaAsynchronouslyAndReportsBuffering() throws Exception {
        play(REMOTE);
        // http media is not playing until its 500 ms preparation delay has elapsed.
        assertFalse(player.isPlaying());
        advance(500);
        assertTrue(player.isPlaying());
        assertEquals(1, extra("PLAY_STATE", "playState"));
        buffered(40);
        // The buffered percent is passed on as secondaryProgress.
        assertEquals(40, extra("CURRENT_MUSIC_CHANGED", "secondaryProgress"));
        // https takes the same asynchronous path as http.
        play(SECURE);
        assertFalse(player.isPlaying());
        advance(500);
        assertTrue(player.isPlaying());
    }

    @Test
    public void startsAnalysisMediaAtItsStartMills() {
        // With fromanaly set, playback starts at playstartmills (12000 ms), and the PLAY_STATE
        // broadcast carries no playduration.
        send("PLAY", new Intent().putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
                .putExtra("playduration", 30000).putExtra("playstartmills", 12000));
        assertTrue(player.isPlaying());
        assertEquals(12000, player.getCurrentPosition());
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
    }

    @Test
    public void pausesResumesAndStops() {
        play(LOCAL);
        advance(3000);
        send("PAUSE", new Intent());
        assertFalse(player.isPlaying());
        // newmedia false resumes the current media instead of loading one, so the 3000 ms already
        // played is kept.
        send("PLAY", new Intent().putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(3000, player.getCurrentPosition());
        send("STOP", new Intent());
        // STOP leaves the player stopped, not released.
        assertEquals(State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seeksOnlyWithinWhatIsBuffered() throws Exception {
        play(LOCAL);
        // 45000 ms lies within the 60000 ms local media and is applied; 60000 ms, the full
        // duration, is ignored and the position stays at 45000.
        send("SEEKTO", new Intent().putExtra("currentProgress", 45000));
        assertEquals(45000, player.getCurrentPosition());
        send("SEEKTO", new Intent().putExtra("currentProgress", 60000));
        assertEquals(45000, player.getCurrentPosition());

        play(REMOTE);
        advance(500);
        // 50% of 60000 ms means 30000 ms buffered, so 40000 is refused and the position stays at
        // 0, since playback began just as the 500 ms delay ran out. 20000 is within the buffer and
        // is applied.
        buffered(50);
        send("SEEKTO", new Intent().putExtra("currentProgress", 40000));
        assertEquals(0, player.getCurrentPosition());
        send("SEEKTO", new Intent().putExtra("currentProgress", 20000));
        assertEquals(20000, player.getCurrentPosition());
    }

    @Test
    public void reportsTheEndOfTheMedia() {
        play(LOCAL);
        advance(60000);
        // After the full 60000 ms the shadow completes playback, and the service reports playState
        // 4.
        assertEquals(4, extra("PLAY_STATE", "playState"));
    }

    @Test
    public void stopsItselfAndReleasesThePlayer() {
        play(LOCAL);
        send("PLAY_STOP_SERVICE", new Intent());
        // PLAY_STOP_SERVICE makes the service stop itself; destroying it must then release the
        // player, which the shadow shows as END.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertEquals(State.END, shadowOf(player).getState());
        // Recreated so that tearDown destroys a live service rather than the one already
        // destroyed.
        controller = Robolectric.buildService(MusicPlayService.class).create();
    }

    @Test
    public void playsNothingForAnEmptyPath() {
        play("");
        assertFalse(player.isPlaying());
        // An empty path starts nothing and sends no PLAY_STATE.
        assertNull(last("PLAY_STATE"));
    }
}
