/*
 * Plays one audio source at a time, driven by in-app broadcasts and reporting back by broadcasts.
 * The receiver sets the path, and for "fromanaly" items a given duration and start offset, then
 * calls play. Remote http or https paths prepare asynchronously and start in onPrepared, while
 * local files start at once. A worker thread broadcasts the position every second while playing
 * and waits on its own monitor otherwise; play, seekTo, onPrepared and onDestroy wake it with
 * notify.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.IBinder;

public class MusicPlayService extends Service{

	private InnerReceiver receiver;
	private MediaPlayer player=null;
	private Thread workThread;
	/**
	 * Keeps the worker's outer loop alive; cleared only in onDestroy.
	 */
	private boolean isLooper;
	private boolean needUpdate;
	/**
	 * Tells play whether to resume the prepared source or load a new one.
	 */
	private boolean isPause;
	/**
	 * Last buffering percent (0 to 100); reset to 0 for each new source and used by seekTo to
	 * bound seeks.
	 */
	private int currentPercent=0;
	private String currentPath="";
	private int totalDuration=0;
	private boolean isFromAnaly=false;
	private int startMills=0;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void play(boolean newmedia)
	{
		// Resumes only when paused and no new source is requested; anything else resets the player
		// and reloads from currentPath.
		if(isPause&&!newmedia)
		{
			player.start();
		}
		else
		{
			try
			{
				player.reset();
				// An empty path returns early, skipping the reset of isPause and the wake-up
				// below.
				if(currentPath.equals(""))
					return;
				currentPercent=0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				//设置异步调用onPrepare
				if(currentPath.contains("http:")||currentPath.contains("https:"))
					player.prepareAsync();
				else
				{
					player.prepare();
					player.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// The worker waits on its own Thread object, so notifying workThread is what wakes it.
		isPause=false;
		//开始更新线程
		synchronized(workThread)
		{
			try{
				workThread.notify();
			}catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}
	
	public void pause()
	{
		//只有在播放的时候才可以暂停
		if(player.isPlaying())
		{
			player.pause();
			isPause=true;
		}
	}
	
	public void stop()
	{
		player.stop();
		isPause=false;
	}
	public void seekTo(int mills)
	{
		//已缓存大小
		int currentTotal  =totalDuration*currentPercent/100;
		int localcurrentTotal=totalDuration;
		if(isFromAnaly)
		{
			currentTotal=(totalDuration+startMills)*currentPercent/100;
			localcurrentTotal=totalDuration+startMills;
		}
		// Paths without "http" are treated as fully available, so only the full length limits the
		// seek.
		if(!currentPath.contains("http"))
		{
			currentTotal=localcurrentTotal;
		}
		// A negative target, or one at or past either limit, is ignored without feedback.
		if(mills>=0&&mills<localcurrentTotal&&mills<currentTotal)
		{
			player.seekTo(mills);
			// Seeking while paused also resumes playback and restarts progress updates.
			if(isPause)
			{
				player.start();
				isPause=false;
				synchronized(workThread)
				{
					try
					{
					workThread.notify();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		isPause=false;
		player=new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent playStateIntent = new Intent("com.solvito.fcpinggu.tiku.action.PLAY_STATE");
				playStateIntent.putExtra("playState", 4);
				sendBroadcast(playStateIntent);
			}
		});
		player.setOnErrorListener(new OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				default:
					break;
				}
				return false;
			}
		});
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// For fromanaly items the duration from the intent is kept and playback jumps to
				// the start offset; otherwise the player's own duration is stored.
				if(isFromAnaly)
					player.seekTo(startMills);	
				else
					totalDuration = player.getDuration();
				player.start();
				synchronized(workThread)
				{
					try{
						workThread.notify();
					}catch(Exception ee)
					{
						ee.printStackTrace();
					}		
				}
				Intent playStateIntent = new Intent("com.solvito.fcpinggu.tiku.action.PLAY_STATE");
				playStateIntent.putExtra("playState", 1);
				// Duration is broadcast only when it came from the player; fromanaly senders
				// already supplied it.
				if(!isFromAnaly)
					playStateIntent.putExtra("playduration", totalDuration);
				sendBroadcast(playStateIntent);
			}
		});
		//监听缓存更新
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent=percent;
				Intent playMusicIntent = new Intent("com.solvito.fcpinggu.tiku.action.CURRENT_MUSIC_CHANGED");
				playMusicIntent.putExtra("secondaryProgress", percent);
				sendBroadcast(playMusicIntent);
			}
		});
		//开启一个线程更新播放进度
		needUpdate=true;
		isLooper=true;
		workThread  =new Thread()
		{
			public void run() {
				while(isLooper)
				{
					// Inner loop sends one position broadcast per second until playback stops or
					// updates are turned off.
					while(needUpdate&&player.isPlaying())
					{
						//更新进度
						Intent progressUpdateIntent = new Intent("com.solvito.fcpinggu.tiku.action.PLAY_UPDATE_PROGRESS");
						progressUpdateIntent.putExtra("currentProgress", player.getCurrentPosition());
						sendBroadcast(progressUpdateIntent);
						try
						{
							sleep(1000);
						}
						catch(InterruptedException ie)
						{
							ie.printStackTrace();
						}
					}
					synchronized(this){
						
						try
						{
							// Rechecks the condition under the monitor, so it waits only while
							// still looping and not playing.
							if(isLooper&&!(needUpdate&&player.isPlaying()))
								wait();
						}catch(InterruptedException ie)
						{
							ie.printStackTrace();
						}
					}
				}
			};
		};
		workThread.start();
		
		//注册广播
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.fcpinggu.tiku.action.PAUSE");
		filter.addAction("com.solvito.fcpinggu.tiku.action.STOP");
		filter.addAction("com.solvito.fcpinggu.tiku.action.PLAY");
		filter.addAction("com.solvito.fcpinggu.tiku.action.SEEKTO");
		filter.addAction("com.solvito.fcpinggu.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.fcpinggu.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.fcpinggu.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver,  filter, RECEIVER_NOT_EXPORTED); 
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Flags are cleared before the notify so the woken worker falls out of both loops instead
		// of waiting again.
		isLooper=false;
		needUpdate=false;
		isPause=false;
		//唤醒工作线程
		synchronized(workThread)
		{
			try{
				workThread.notify();
			}catch(Exception ee)
			{
				ee.printStackTrace();
			}
		}
		//释放player
		player.release();	
		//取消活动监听器
		unregisterReceiver(receiver);
	}
	
	private class InnerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.solvito.fcpinggu.tiku.action.PLAY".equals(action))
			{
				// A missing "newmedia" extra counts as true, so a bare PLAY intent loads a new
				// source.
				boolean newmedia  =intent.getBooleanExtra("newmedia", true);
				if(newmedia)
				{
					player.reset();
				}
				if(newmedia)
				{
					currentPath =intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly)
					{
						currentPath =intent.getStringExtra("newmediapath");
						totalDuration=intent.getIntExtra("playduration", 0);
						startMills=intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newmedia);
			}
			else if("com.solvito.fcpinggu.tiku.action.PAUSE".equals(action))
			{
				pause();
			}
			else if("com.solvito.fcpinggu.tiku.action.STOP".equals(action))
			{
				stop();
			}
			else if("com.solvito.fcpinggu.tiku.action.SEEKTO".equals(action))
			{
				int progress  =intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			}
			else if("com.solvito.fcpinggu.tiku.action.PLAY_STOP_SERVICE".equals(action))
			{
				//退出，关闭线程
				needUpdate=false;
				// Turning updates off first stops the worker's progress broadcasts; stopSelf then
				// leads to onDestroy, which ends the thread and releases the player.
				stopSelf();
			}
		}
	}
}
