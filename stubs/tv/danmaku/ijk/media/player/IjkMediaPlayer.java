/*
 * Plays no media: a source that opens, whether a file that exists or a URL answering HTTP 200,
 * becomes a clip of fixed DURATION timed by the uptime clock, unlike ijkplayer, which decodes the
 * stream and reports its real length.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain stand-in for ijkplayer's IjkMediaPlayer, a player with native decoders: it decodes and
 * draws nothing. It opens the source (a file on the phone, or an HTTP URL it asks for), answers
 * prepared or an I/O error as a player does, and then keeps a play clock: every source plays as a
 * clip of DURATION ms, with start, pause, seek, the rendering-start info and completion at the end.
 * Listeners are called on the main thread.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    public static final long DURATION = 60000;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnBufferingUpdateListener onBuffering;
    private String source;
    private boolean prepared;
    private boolean playing;
    private boolean rendered;
    private boolean released;
    private long position;
    private long startedAt;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (playing && getCurrentPosition() >= DURATION) {
                position = DURATION;
                playing = false;
                if (onCompletion != null) {
                    onCompletion.onCompletion(IjkMediaPlayer.this);
                }
            }
        }
    };

    /**
     * Ignores the holder, so nothing is drawn, unlike ijkplayer, which renders video onto the
     * given surface.
     */
    @Override
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        source = uri.toString();
    }

    @Override
    public void setDataSource(String path) {
        source = path;
    }

    @Override
    public void prepareAsync() {
        final String path = source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean opened = open(path);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (!opened) {
                            if (onError != null) {
                                onError.onError(IjkMediaPlayer.this, 1, MEDIA_ERROR_IO);
                            }
                            return;
                        }
                        prepared = true;
                        if (onBuffering != null) {
                            onBuffering.onBufferingUpdate(IjkMediaPlayer.this, 100);
                        }
                        if (onPrepared != null) {
                            onPrepared.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }).start();
    }

    private static boolean open(String path) {
        if (path == null) {
            return false;
        }
        if (!path.startsWith("http")) {
            return new File(path).isFile();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(5000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        main.removeCallbacks(end);
        main.postDelayed(end, DURATION - position);
        if (!rendered) {
            rendered = true;
            if (onInfo != null) {
                onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    }

    @Override
    public void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
            main.removeCallbacks(end);
        }
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void release() {
        stop();
        released = true;
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        boolean wasPlaying = playing;
        pause();
        position = Math.max(0, Math.min(msec, DURATION));
        if (wasPlaying) {
            start();
        }
    }

    @Override
    public long getCurrentPosition() {
        return playing ? Math.min(DURATION, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    @Override
    public long getDuration() {
        // Gives the fixed clip length for any source once prepared, unlike ijkplayer, which
        // reports the media's own length.
        return prepared ? DURATION : 0;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBuffering = listener;
    }
}
