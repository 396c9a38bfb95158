/*
 * A SurfaceView that plays a URL through LibVLC and renders into itself. play() builds a fresh
 * LibVLC and MediaPlayer with the given caching and transport options, attaches this view as the
 * video output and starts playback; release() stops and frees them. Player events go to a listener
 * that turns them into Messages for an optional Handler set with setHandler, with an event code in
 * arg1. Reaching the end of the media releases the player before the end message is sent.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Each VideoViewer owns its MediaPlayer and the LibVLC it is made from. A new play() replaces
 * this viewer's player.
 */
public class VideoViewer extends SurfaceView implements IVLCVout.Callback{
    // 每个 VideoViewer 有自己的播放器
    private MediaPlayer mediaPlayer = null;
    private LibVLC libVlc;
    private SurfaceHolder surfaceHolder;
    /**
     * One listener per viewer, reused by every player that play() creates; being static with a
     * weak reference, it does not hold the viewer strongly.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    private Handler handler;

    private static class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VideoViewer> viewerRef;

        public PlayerEventListener(VideoViewer viewer) {
            viewerRef = new WeakReference<>(viewer);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VideoViewer viewer = viewerRef.get();
            // Codes in arg1: 1007 buffering with the percent in arg2, 1003 playing, 1004 position
            // change with the value in obj, 1006 paused, 1001 stopped, 1005 end reached.
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    Log.i("VideoViewer", "MediaPlayer Buffering:" + event.getBuffering());
                    if (viewer.handler != null) {
                        // obtainMessage targets this handler, so sendMessage delivers on the
                        // handler's looper thread.
                        Message message = viewer.handler.obtainMessage();
                        message.arg1 = 1007;
                        // The float buffering value is truncated, e.g. 45.8 becomes 45.
                        message.arg2 = (int) event.getBuffering();
                        viewer.handler.sendMessage(message);
                    }
                    break;

                case MediaPlayer.Event.Playing:
                    Log.i("VideoViewer", "MediaPlayer Playing");
                    if (viewer.handler != null) {
                        Message message = viewer.handler.obtainMessage();
                        message.arg1 = 1003;
                        viewer.handler.sendMessage(message);
                    }
                    break;
                case MediaPlayer.Event.PositionChanged:
                    if (viewer.handler != null) {
                        Message message = viewer.handler.obtainMessage();
                        message.arg1 = 1004;
                        // The float position is autoboxed into obj, so receivers read it as a
                        // Float.
                        message.obj = event.getPositionChanged();
                        viewer.handler.sendMessage(message);
                    }
                    break;
                case MediaPlayer.Event.Paused:
                    Log.i("VideoViewer", "MediaPlayer PAUSE");
                    if (viewer.handler != null) {
                        Message message = viewer.handler.obtainMessage();
                        message.arg1 = 1006;
                        viewer.handler.sendMessage(message);
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.i("VideoViewer", "MediaPlayer STOP");
                    if (viewer.handler != null) {
                        Message message = viewer.handler.obtainMessage();
                        message.arg1 = 1001;
                        viewer.handler.sendMessage(message);
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i("VideoViewer", "MediaPlayer EndReached");
                    // Release runs before the 1005 message is sent, so by the time that message is
                    // handled the player is gone and getDuration returns 0.
                    viewer.release();
                    if (viewer.handler != null) {
                        Message message = viewer.handler.obtainMessage();
                        message.arg1 = 1005;
                        viewer.handler.sendMessage(message);
                    }
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent vlcEvent) {
            // The listener is only registered on a MediaPlayer, so the events that reach it are
            // MediaPlayer events.
            handleEvent((MediaPlayer.Event) vlcEvent);
        }
    }

    public VideoViewer(Context context) {
        super(context);
        init();
    }

    public VideoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
    }

    /**
     * Returns early while this viewer has no player. Steps run in order: stop, detach the surface,
     * then free the player and LibVLC. Both fields are nulled so a second call does nothing.
     */
    public void release() {
        if (libVlc == null || mediaPlayer == null) {
            return;
        }

        // 停止媒体播放，与 mediaPlayer.play() 呼应
        mediaPlayer.stop();
        IVLCVout vLCVout = mediaPlayer.getVLCVout();
        // Removing the callback and detaching the views undo addCallback and attachViews from
        // play().
        vLCVout.removeCallback(this);
        vLCVout.detachViews();
        surfaceHolder = null;
        // The player is freed before the LibVLC instance it was built from.
        mediaPlayer.release();
        libVlc.release();
        mediaPlayer = null;
        libVlc = null;
    }

    /**
     * Always tears down this viewer's previous player first, so it plays one stream at a time.
     * networkCachingMs becomes the LibVLC network cache option, and mode "tcp" adds the
     * RTSP-over-TCP option.
     */
    public void play(String url, int networkCachingMs, String mode) {
        // Release any previous player.
        release();

        ArrayList<String> options = new ArrayList<>();
        // For example, 300 gives "--network-caching=300".
        options.add("--network-caching=" + networkCachingMs);
        // Calling equals on the constant means a null mode just adds no TCP option instead of
        // throwing.
        if ("tcp".equals(mode)) {
            options.add("--rtsp-tcp");
        }
        libVlc = new LibVLC(options);
        surfaceHolder = getHolder();
        // Keeps the screen on while this surface is shown.
        surfaceHolder.setKeepScreenOn(true);
        // 构建MediaPlayer
        mediaPlayer = new MediaPlayer(libVlc);
        // The listener is set before play() below, so it receives the events from the start of
        // playback.
        mediaPlayer.setEventListener(eventListener);
        IVLCVout vLCVout = mediaPlayer.getVLCVout();
        // The output gets its view and callback before attachViews binds it to this surface.
        vLCVout.setVideoView(this);
        vLCVout.addCallback(this);
        vLCVout.attachViews();

        Media media = new Media(libVlc, Uri.parse(url));

        // 关闭硬件解码
        media.setHWDecoderEnabled(false, false);
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public long getDuration() {
        // Returns 0 while no player exists, including after release or after the end of the media.
        return mediaPlayer == null ? 0 : mediaPlayer.getMedia().getDuration();
    }

    @Override
    public void onNewLayout(IVLCVout ivlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // A zero width or height, e.g. 1280 x 0, is ignored.
        if (width*height == 0) {
            return;
        }
        Log.i("VideoViewer", "onNewLayout: width = " + width + " height = " + height);
        // Needs the view to have layout params, which it gets once it has been added to a parent.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The view fills its parent instead of taking the video's own size.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(layoutParams);
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
        Log.i("VideoViewer", "onSurfacesCreated: ");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
        Log.i("VideoViewer", "onSurfacesDestroyed: ");
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout ivlcVout) {
        Log.i("VideoViewer", "onHardwareAccelerationError: ");
    }
}
