/*
 * Plays a list of videos with IjkMediaPlayer, opening DVR entries as URIs and local entries as
 * file paths, depending on the page extra. The surface drives playback: surfaceCreated builds a
 * new player, and next/previous release it, then hide and show the surface so that a fresh player
 * opens the new entry. Player callbacks and two Timers feed a main-thread Handler, which refreshes
 * both seek bars and hides the landscape menu. Two mirrored control sets exist, a portrait bar and
 * a landscape overlay, and onConfigurationChanged switches between them. seekPosition,
 * currentIndex and the loading view's visibility are shared by the callbacks, the seek bars and
 * the buttons.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.utils.DisplayHelper;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.TimeUtil;
import com.zalvenix.wificam.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener
{
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	
	private DisplayHelper displayHelper;
	
	/**
	 * Replaced on every createPlayer; releasePlayer sets it back to null, and the Handler, play
	 * and pause check for that before using it.
	 */
	private IMediaPlayer player;
	/**
	 * True only until the first onPrepared of this activity; every later prepare seeks to
	 * seekPosition after starting.
	 */
	private boolean firstPrepare = true;
	private ProgressBar loadingProgress;
	private ImageView playPauseButton;
	private ImageView menuPlayPauseButton;
	private LinearLayout backButton;
	
	private List<PathEntity> videoList;
	/**
	 * Index into videoList; "next" moves it down toward 0 and "previous" moves it up toward size -
	 * 1, and both ends stop there instead of wrapping.
	 */
	private int currentIndex;
	
	/**
	 * Set by resetUi from the entry's getFilepath_M and read by openSource, so resetUi has to run
	 * before openSource.
	 */
	private String currentPath;
	
	private TextView titleText;
	private TextView menuTitle;
	
	/**
	 * Last orientation passed to setPortrait; toggleMenu and the back key act only while it is
	 * false.
	 */
	private boolean portrait = true;
	private Timer hideMenuTimer;
	/**
	 * Milliseconds to resume at: saved by pause, by an error, or by next/previous at the end of
	 * the list, and reset to 0 when moving to another entry; read by onPrepared and written by the
	 * seek bars.
	 */
	private long seekPosition = 0;
	private Timer progressTimer;
	private LinearLayout menuBackButton;
	private ImageView menuPrevButton;
	private ImageView menuNextButton;
	private RelativeLayout menuButtonLayout;
	private TextView menuPositionText;
	private TextView menuDurationText;
	private SeekBar menuSeekBar;
	private SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	
	private RelativeLayout titleLayout;
	private LinearLayout bottomLayout;
	private LinearLayout topLayout;
	private LinearLayout menuTopLayout;
	private LinearLayout menuBottomLayout;
	private ImageView prevButton;
	private ImageView nextButton;
	
	/**
	 * Created on the main thread, so Timer callbacks post here instead of touching views from the
	 * Timer thread; what 0 refreshes progress and what 1 toggles the landscape menu.
	 */
	Handler uiHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (player != null){
					int position = (int) player.getCurrentPosition();
					int duration = (int) player.getDuration();
					int progress = 0;
					// A duration of 0 leaves progress at 0 and skips the division.
					if (duration != 0) 
					{
						// Scales position to the bar's max, e.g. max 100, position 30000 ms and
						// duration 120000 ms give 25. When position and duration format to the
						// same text, the bar is forced full, because the integer division can stop
						// it just short of the end.
						progress = (seekBar.getMax() * position) / duration;
						String positionTime = TimeUtil.formatTime(position);
						String durationTime = TimeUtil.formatTime(duration);
						if (positionTime.equals(durationTime)) 
						{
							progress = seekBar.getMax();
						}
					}
					seekBar.setProgress(progress);
					positionText.setText(TimeUtil.formatTime(position));
					durationText.setText(TimeUtil.formatTime(duration));
					
					menuSeekBar.setProgress(progress);
					menuPositionText.setText(TimeUtil.formatTime(position));
					menuDurationText.setText(TimeUtil.formatTime(duration));
				}
				break;
			case 1:
				
				toggleMenu();
				break;

			default:
				break;
			}
		}
	};
	
	private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() 
	{
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // Because firstPrepare is true on the first prepare, that video starts from the
            // beginning, while later players start at seekPosition.
            mp.start();
            if (!firstPrepare) 
            	mp.seekTo(seekPosition);
            firstPrepare = false;
        }
    };
    
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) 
        {
        	// The timer stops first so that no further ticks overwrite the full bars set below;
        	// playNext then either loads the next entry or, at index 0, stays on this one.
        	cancelProgressTimer();
        	int duration = (int) player.getDuration();
            seekBar.setProgress(seekBar.getMax());
            positionText.setText(TimeUtil.formatTime(duration));
            durationText.setText(TimeUtil.formatTime(duration));
            
            menuSeekBar.setProgress(menuSeekBar.getMax());
            menuPositionText.setText(TimeUtil.formatTime(duration));
            menuDurationText.setText(TimeUtil.formatTime(duration));
            if (currentIndex != 0)
            	ToastUtils.showToastById(context,R.string.auto_play_next,2000);
            playNext();
        }
    };
    
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() 
    {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) 
        {
        	// Errors whose what or extra equals -38 or Integer.MIN_VALUE are swallowed with no
        	// toast and no skip. Any other error at index 0 keeps the current position; elsewhere
        	// it skips to the next entry.
        	if (what != -38 && 
        		what != Integer.MIN_VALUE && 
        		extra != -38 && 
        		extra != Integer.MIN_VALUE) 
        	{
        		if (currentIndex == 0) 
        		{
        			ToastUtils.showToastById(context,R.string.error_paly_lastest,2000);
        			seekPosition = player.getCurrentPosition();
        			
				} 
        		else 
        		{
					ToastUtils.showToastById(context,R.string.error_paly_next,2000);
					playNext();
				}
				
			}
            return true;// 返回true，oncompletion将不会被调 用
        }
    };
    
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() 
    {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) 
        {
        	Log.i("VideoPlayerActivity", "onInfo: what = " +what);
        	// Rendering start is when loading is hidden, the playing icon is shown and the
        	// progress timer begins. Until then SeekListener ignores drags, because it checks the
        	// loading view.
        	if (what ==  IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				// 收到可以 解码的信息后 隐藏 loading
        		loadingProgress.setVisibility(View.GONE);
        		playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
        		menuPlayPauseButton.setBackgroundResource(R.drawable.btn_video_play);
        		
        		startProgressTimer();
        	}else if (what == IjkMediaPlayer.MEDIA_INFO_BUFFERING_START) {
				// 网络上播放的时候数据不够时回调这个
        		loadingProgress.setVisibility(View.VISIBLE);
			}else if (what == IjkMediaPlayer.MEDIA_INFO_BUFFERING_END) {
				// 缓冲结束
				loadingProgress.setVisibility(View.GONE);
			}
            return true;
        }
    };
    
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        	// Buffer percent is shown only for DVR sources; for local files the secondary progress
        	// stays at the 0 set by resetUi.
        	if ("dvr_video_player_activity".equals(pageName))
        	{
        		
        		Log.i("VideoPlayerActivity", "onBufferingUpdate: "+percent);
        		seekBar.setSecondaryProgress(percent);
        		menuSeekBar.setSecondaryProgress(percent);
        	}
        }
    };
	
	/**
	 * Returns both control sets to the loading state for the entry at currentIndex and records
	 * that entry's path; it expects videoList to be set and currentIndex to be within range.
	 */
	private void resetUi()
	{
		loadingProgress.setVisibility(View.VISIBLE);
		playPauseButton.setBackgroundResource(R.drawable.btn_video_pause);
		menuPlayPauseButton.setBackgroundResource(R.drawable.btn_video_pause);
		titleText.setText(videoList.get(currentIndex).getFileFullName());
		menuTitle.setText(videoList.get(currentIndex).getFileFullName());
		
		currentPath = videoList.get(currentIndex).getFilepath_M();
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		positionText.setText(TimeUtil.formatTime(0));
		durationText.setText(TimeUtil.formatTime(0));
		
		menuSeekBar.setProgress(0);
		menuSeekBar.setSecondaryProgress(0);
		menuPositionText.setText(TimeUtil.formatTime(0));
		menuDurationText.setText(TimeUtil.formatTime(0));
	}
	
	private void toggleMenu()
	{
		// Portrait has no overlay, so nothing happens there. Showing the overlay starts a 7 s
		// timer that calls back here to hide it. Hiding cancels that timer first, so a pending
		// tick cannot show the menu again.
		if (!portrait)
		{
			if (menuTopLayout.getVisibility() == View.GONE)
			{
				startHideTimer();
				menuTopLayout.setVisibility(View.VISIBLE);
				menuBottomLayout.setVisibility(View.VISIBLE);
				menuPlayPauseButton.setVisibility(View.VISIBLE);
				
				menuTopLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.videomenutop_in));
				menuBottomLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.videomenubottom_in));
				menuPlayPauseButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.videomenu_pause_show));
			}
			else
			{
				cancelHideTimer();
				
				menuTopLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.videomenutop_out));
				menuBottomLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.videomenubottom_out));
				menuPlayPauseButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.videomenu_pause_hide));
				
				menuTopLayout.setVisibility(View.GONE);
				menuBottomLayout.setVisibility(View.GONE);
				menuPlayPauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void cancelProgressTimer()
	{
		if (progressTimer != null)
		{
			progressTimer.cancel();
			progressTimer = null;
		}
	}
	
	/**
	 * Cancelling first means only one timer ever posts ticks; the first tick comes after 300 ms,
	 * then one every 1000 ms.
	 */
	private void startProgressTimer()
	{
		cancelProgressTimer();
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	uiHandler.sendEmptyMessage(0);// 每秒通知 更新一次 进度
            }
        }, 300, 1000);
	}
	
	private void cancelHideTimer()
	{
		if (hideMenuTimer != null)
		{
			hideMenuTimer.cancel();
			hideMenuTimer = null;
		}
	}
	
	/**
	 * One-shot: after 7000 ms it posts what 1, which runs toggleMenu on the main thread.
	 */
	private void startHideTimer()
	{
		cancelHideTimer();
		hideMenuTimer = new Timer();
		hideMenuTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	uiHandler.sendEmptyMessage(1);
            }
        }, 7000);
	}
	
	/**
	 * 
	 * @param isPortrait 是否是 竖屏模式
	 */
	private void setPortrait(boolean isPortrait)
	{
		portrait = isPortrait;
		// Portrait clears FLAG_FULLSCREEN, shows the title and fixed controls, and hides the
		// overlay. Landscape sets the flag and hides the fixed controls, leaving the overlay as it
		// was.
		if (isPortrait)// 竖屏模式
		{
			WindowManager.LayoutParams attrs = getWindow().getAttributes();  
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;  
			getWindow().setAttributes(attrs); 
			
			titleLayout.setVisibility(View.VISIBLE);
			topLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			
			menuTopLayout.setVisibility(View.GONE);
			menuBottomLayout.setVisibility(View.GONE);
			menuPlayPauseButton.setVisibility(View.GONE);
			
		}
		else// 横屏模式
		{
			WindowManager.LayoutParams attrs = getWindow().getAttributes();  
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
			getWindow().setAttributes(attrs); 
			
			titleLayout.setVisibility(View.GONE);
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
			
			// No auto-hide is left pending on entering landscape; the next tap on the menu area
			// starts one.
			cancelHideTimer();
		}
	}
	
	private void findViews()
	{
		backButton = (LinearLayout) findViewById(R.id.btn_video_player_back);
		prevButton = (ImageView) findViewById(R.id.btn_video_prev);
		playPauseButton = (ImageView) findViewById(R.id.btn_video_play_pause);
		nextButton = (ImageView) findViewById(R.id.btn_video_next);
		
		menuBackButton = (LinearLayout) findViewById(R.id.btn_video_menu_back);
		menuPrevButton = (ImageView) findViewById(R.id.btn_video_menu_prev);
		menuPlayPauseButton = (ImageView) findViewById(R.id.btn_video_menu_play_pause);
		menuNextButton = (ImageView) findViewById(R.id.btn_video_menu_next);
		
		titleText = (TextView) findViewById(R.id.tv_video_title);
		surfaceView = (SurfaceView) findViewById(R.id.sur);
		loadingProgress = (ProgressBar) findViewById(R.id.wait_video_player_anim);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		positionText = (TextView) findViewById(R.id.tv_posstion_time);
		durationText = (TextView) findViewById(R.id.tv_duration_time);
		
		menuTitle = (TextView) findViewById(R.id.tv_video_menu_title);
		menuSeekBar = (SeekBar) findViewById(R.id.menu_SeekBar);
		menuPositionText = (TextView) findViewById(R.id.tv_menu_posstion_time);
		menuDurationText = (TextView) findViewById(R.id.tv_menu_duration_time);
		
		
		menuButtonLayout = (RelativeLayout) findViewById(R.id.btn_layout_video_menu);
		
		titleLayout = (RelativeLayout) findViewById(R.id.layout_video_player_title);
		bottomLayout = (LinearLayout) findViewById(R.id.layout_video_bottom);
		topLayout = (LinearLayout) findViewById(R.id.layout_video_top);
		menuTopLayout = (LinearLayout) findViewById(R.id.layout_video_menu_top);
		menuBottomLayout = (LinearLayout) findViewById(R.id.layout_video_menu_bottom);
	}
	
	private void bindListeners()
	{
		backButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		playPauseButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		menuBackButton.setOnClickListener(this);
		menuPrevButton.setOnClickListener(this);
		menuPlayPauseButton.setOnClickListener(this);
		menuNextButton.setOnClickListener(this);
		
		menuButtonLayout.setOnClickListener(this);
		
		seekBar.setOnSeekBarChangeListener(new SeekListener());
		menuSeekBar.setOnSeekBarChangeListener(new SeekListener());
	}
	
	/**
	 * The page extra picks the list source: the DVR page takes a serialized list from the "datas"
	 * extra, the local page takes the app's local list, and any other value leaves videoList
	 * unset. "position" defaults to 0.
	 */
	private void readIntent()
	{
		Intent intent = getIntent();
		pageName = intent.getStringExtra("page");
		currentIndex = intent.getIntExtra("position", 0);
		int code = -1;
		switch (pageName) 
		{
			case "dvr_video_player_activity":
				code = 0;
				break;
			case "local_video_player_activity":
				code = 1;
				break;
		}
		switch (code) {
			case 0:
				
				videoList = (List<PathEntity>) intent.getSerializableExtra("datas");
				break;
			case 1:
				videoList = app.getLocalVideoList();
				break;
		}
	}
	
	private class SeekListener implements SeekBar.OnSeekBarChangeListener  
	{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) 
		{
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			// Drags are ignored while loading is visible, that is, before rendering starts or
			// while buffering.
			if (loadingProgress.getVisibility() != View.VISIBLE)
			{
				Log.i("VideoPlayerActivity", "onStopTrackingTouch: "+seekBar.getProgress());
				// Progress is treated as a percentage, so duration 60000 ms and progress 25 give
				// 15000 ms. A paused player is started before seeking, so dropping the thumb also
				// resumes playback.
				seekPosition = (long) (player.getDuration() * seekBar.getProgress() / 100f);
				if (!player.isPlaying())
					play();
				player.seekTo(seekPosition);
			}
		}
		
		
	}
	
	/**
	 * Registering the callback here makes createPlayer run once the surface exists, and again each
	 * time hideSurface/showSurface recreates it.
	 */
	private void initSurface()
	{
		displayHelper = DisplayHelper.getInstance(this.getApplicationContext());
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  
		surfaceHolder.setKeepScreenOn(true);
	}
	
	/**
	 * Any old player is released first, so only one instance owns the surface; every listener is
	 * attached before openSource calls prepareAsync.
	 */
	private void initPlayer()
	{
		releasePlayer();
		player = new IjkMediaPlayer();
		player.setDisplay(surfaceHolder);
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		player.setOnInfoListener(infoListener);
		player.setOnBufferingUpdateListener(bufferingListener);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Order matters: resetUi sets currentPath, initPlayer creates the player, and openSource reads
	 * both.
	 */
	private void createPlayer()
	{
		Log.i("VideoPlayerActivity", "createPlayer: ");
		resetUi();
		initPlayer();
		openSource();
	}
	
	private void openSource()
	{
		try
		{
			// DVR entries open as URIs with the application context; others are passed as plain
			// path strings. Exceptions are only printed, which leaves the loading indicator
			// showing.
			if ("dvr_video_player_activity".equals(pageName))
			{
				player.setDataSource(getApplicationContext(), Uri.parse(currentPath));
			}
			else 
			{
				player.setDataSource(currentPath);
			}
	    	player.prepareAsync();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void releasePlayer()
	{
		// The progress timer stops first so no more refresh ticks are posted. If stop or release
		// throws, player keeps its old reference.
		cancelProgressTimer();
		if (player != null)
        {
            try
            {
                player.stop();
                player.release();
                player = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
	}
	
	private void playNext()
	{
		// At index 0 only the position is saved; otherwise the index drops by one and the new
		// player starts at 0 through surfaceCreated.
		if (currentIndex == 0)
		{
			ToastUtils.showToastById(app,R.string.lastest_video,2000);
			seekPosition = player.getCurrentPosition();
		}
		else
		{
			currentIndex--;
			seekPosition = 0;
			releasePlayer();
			// hiding and showing the surface recreates it, which starts the new player
			hideSurface();
			showSurface();
		}
	}
	
	private void playPrevious()
	{
		// Mirrors playNext in the other direction: the last index is the end, and otherwise the
		// index rises by one.
		if (currentIndex == (videoList.size() - 1))
		{
			seekPosition = player.getCurrentPosition();
			ToastUtils.showToastById(app,R.string.first_video,2000);
		}
		else
		{
			seekPosition = 0;
			currentIndex++;
			currentIndex %= videoList.size();
			releasePlayer();
			hideSurface();
			showSurface();
		}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// Each surface creation builds a fresh player for currentIndex; this is how next and
		// previous start the new entry.
		createPlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The player is not released here; that happens in onDestroy or before the next player is
		// created.
		Log.i("VideoPlayerActivity", "surfaceDestroyed: ");
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.i("VideoPlayerActivity", "onDestroy: ");
		// Releasing also cancels the progress timer, so no refresh ticks arrive after teardown.
		releasePlayer();
	}
	
	private void play()
	{
		// Play and pause keep both icon sets and the progress timer in step with the player; pause
		// also stores the position in seekPosition.
		if (player != null)
		{
			Log.i("VideoPlayerActivity", "play: ");
			playPauseButton.setBackgroundResource(R.drawable.btn_video_play);
			menuPlayPauseButton.setBackgroundResource(R.drawable.btn_video_play);
			
			startProgressTimer();
	        player.start();
		}
	}
	
	private void pause()
	{
		if (player != null)
		{
			Log.i("VideoPlayerActivity", "pause: ");
			playPauseButton.setBackgroundResource(R.drawable.btn_video_pause);
			menuPlayPauseButton.setBackgroundResource(R.drawable.btn_video_pause);
			
			cancelProgressTimer();
			player.pause();
			seekPosition = player.getCurrentPosition();// save pause state position
		}
	}
	
	private void showSurface()
	{
		surfaceView.setVisibility(View.VISIBLE);
	}
	
	private void hideSurface()
	{
		surfaceView.setVisibility(View.GONE);
	}

	@Override
	protected void onInit() {
		// these events close the player only when it plays dvr videos
		addDisposable(EventBus.getInstance().observe(43521, Object.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object cmd) {
						if ("dvr_video_player_activity".equals(pageName)) 
						{
							finish();
						}
					}
				}));
		addDisposable(EventBus.getInstance().observe(35, Object.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Object>() {
					@Override
					public void accept(Object o) {
						if ("dvr_video_player_activity".equals(pageName)) 
						{
							finish();
						}
					}
				}));
		
		addDisposable(EventBus.getInstance().observe(22, Boolean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean o) {
						if ("dvr_video_player_activity".equals(pageName))
						{
							finish();
						}
					}
				}));
		
		// These two handlers pause and resume playback on any page, whatever the Boolean payload.
		addDisposable(EventBus.getInstance().observe(43530, Boolean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean o) {
						Log.i("VideoPlayerActivity", "关屏");
						pause();
					}
				}));
		 
		addDisposable(EventBus.getInstance().observe(43531, Boolean.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Boolean>() {
					@Override
					public void accept(Boolean o) {
						Log.i("VideoPlayerActivity", "解锁");
						play();
					}
				}));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
		findViews();
		bindListeners();
		// readIntent has to run before initSurface, because the surface callback leads to resetUi,
		// which reads videoList and currentIndex.
		readIntent();
		initSurface();
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		Log.i("VideoPlayerActivity", "onStart: ");
		displayHelper.attach(this);
		
		// player is null until the surface has been created, so this only resumes a player that
		// already exists, such as one paused by onStop.
		if (player != null && !player.isPlaying())
		{
			play();
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		Log.i("VideoPlayerActivity", "onStop: ");
		displayHelper.detach();
		
		// Pausing here also stores the position, so the player resumes from it in onStart.
		if (player != null && player.isPlaying())
		{
			pause();
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.btn_video_player_back:// 退会上次观看页
				finish();
				break;
			case R.id.btn_video_prev:
			case R.id.btn_video_menu_prev:
				playPrevious();
				break;
			case R.id.btn_video_play_pause:
			case R.id.btn_video_menu_play_pause://暂停播放切换
				// The choice follows the player's current state, and play/pause update the icons
				// to match.
				if (player.isPlaying()) 
					pause();
				else
					play();
				break;
			case R.id.btn_video_next:
			case R.id.btn_video_menu_next:
				playNext();
				break;
			case R.id.btn_video_menu_back:
				// Sensor portrait is requested both here and on back in landscape,
				// leaving fullscreen instead of closing.
				displayHelper.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			// Taps on the video area show or hide the landscape overlay; in portrait they do
			// nothing.
			case R.id.btn_layout_video_menu:
				toggleMenu();
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log.i("VideoPlayerActivity", "onConfigurationChanged: "+newConfig.orientation);
		System.gc();
		// Orientation values other than these two leave the current mode unchanged.
		if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)// 竖屏模式
			setPortrait(true);
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)// 横屏模式
			setPortrait(false);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Back in landscape returns to portrait and consumes the key; otherwise the default
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !portrait)
		{
			displayHelper.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			return true;
		}
		else
			return super.onKeyUp(keyCode, event);
	}
}
