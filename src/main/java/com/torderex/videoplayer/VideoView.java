/*
 * Wraps a MediaPlayer around this view's surface. setVideoPath or setVideoURI records the source,
 * and a player is created only once both a source and a surface exist, so either the setter or
 * surfaceCreated opens it. Preparation is asynchronous: the prepared and size-change callbacks
 * store the frame size and request layout. onMeasure turns that size into the view's size by zoom
 * code, and layout then grows the frame about its centre by the zoom factor. The playback controls
 * do nothing until the player is prepared, and surfaceDestroyed releases the player.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The player surface: plays one video through MediaPlayer once its surface exists, and sizes
 * itself by a zoom code (1 full: fill the view, 2 aspect fit, 3 aspect full: fill and crop),
 * scaled by a zoom factor (1.0 is normal).
 */
public class VideoView extends SurfaceView {
    private static final String TAG = "vp." + VideoView.class.getSimpleName();

    /**
     * Told the width and height chosen in each onMeasure, before the zoom factor widens the frame
     * in layout.
     */
    public interface OnMeasureListener {
        void onMeasure(int width, int height);
    }

    /**
     * Each setter clears the other field, so openVideo sees at most one source.
     */
    private String path;
    private Uri uri;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed; openVideo does nothing while it
     * is null.
     */
    private SurfaceHolder surfaceHolder;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next release; the controls check it, so calls made before
     * preparation are skipped or answered with defaults.
     */
    private boolean isPrepared;
    /**
     * Zero until the player reports a size, which makes onMeasure fill the space it is given.
     */
    private int videoWidth;
    private int videoHeight;
    private int zoom = 2;
    private float zoomFactor = 1.0f;

    private OnMeasureListener onMeasureListener;
    /**
     * Caller listeners are kept here so that each new player made by openVideo gets them; the
     * setters also pass them to a current player.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registered once, so every surface creation reopens the source and every destruction
        // releases the player.
        getHolder().addCallback(surfaceCallback);
    }

    public void setVideoPath(String path) {
        this.path = path;
        this.uri = null;
        openVideo();
    }

    public void setVideoURI(Uri uri) {
        this.path = null;
        this.uri = uri;
        openVideo();
    }

    /**
     * Opens the source only once the surface exists; surfaceCreated opens it otherwise.
     */
    private void openVideo() {
        if ((path == null && uri == null) || surfaceHolder == null) {
            return;
        }
        // Drops any previous player first, so a change of source never leaves two players on the
        // surface.
        release();
        player = new MediaPlayer();
        // This wrapper stores the frame size and requests layout before the caller's own listener
        // runs.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                requestLayout();
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        });
        player.setOnCompletionListener(onCompletionListener);
        player.setOnErrorListener(onErrorListener);
        player.setOnInfoListener(onInfoListener);
        player.setOnSeekCompleteListener(onSeekCompleteListener);
        player.setOnBufferingUpdateListener(onBufferingUpdateListener);
        try {
            if (path != null) {
                player.setDataSource(path);
            } else {
                player.setDataSource(getContext(), uri);
            }
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            // Returns at once; onPrepared fires later, and only then do the playback controls act.
            player.prepareAsync();
        } catch (Exception e) {
            // A bad source is logged and reported to the caller's error listener as
            // MEDIA_ERROR_UNKNOWN with extra 0; isPrepared stays false, so the controls stay
            // inert.
            Log.e(TAG, "Can't open " + (path != null ? path : uri), e);
            if (onErrorListener != null) {
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (player != null) {
            // Reset before release, and the field is then cleared so the guards below see no
            // player.
            player.reset();
            player.release();
            player = null;
        }
        isPrepared = false;
    }

    private boolean isInPlaybackState() {
        return player != null && isPrepared;
    }

    public void start() {
        if (isInPlaybackState()) {
            player.start();
        }
    }

    public void pause() {
        if (isInPlaybackState() && player.isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            player.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        // -1 marks an unknown duration before preparation, where getCurrentPosition gives 0.
        return isInPlaybackState() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    public void stopPlayback() {
        if (player != null) {
            player.stop();
        }
        release();
    }

    public void setVolume(float left, float right) {
        // The volume goes only to the current player and is not stored, so a player made by a
        // later openVideo does not get it.
        if (player != null) {
            player.setVolume(left, right);
        }
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        requestLayout();
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        requestLayout();
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public void setOnMeasureListener(OnMeasureListener l) {
        onMeasureListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
        if (player != null) player.setOnCompletionListener(l);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onErrorListener = l;
        if (player != null) player.setOnErrorListener(l);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfoListener = l;
        if (player != null) player.setOnInfoListener(l);
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        onSeekCompleteListener = l;
        if (player != null) player.setOnSeekCompleteListener(l);
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
        if (player != null) player.setOnBufferingUpdateListener(l);
    }

    /**
     * The view's own size comes from the zoom code and the video's aspect; a video of unknown size
     * fills the view. The zoom factor is applied in layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no known video size, an EXACTLY or AT_MOST spec gives the spec's size, so the view
        // fills its space; only an UNSPECIFIED spec passes the zero through.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios by cross-multiplying. A 1280 x 720 video in a 1080 x 1920
            // space gives 1280*1920 = 2457600 > 1080*720 = 777600, so the video is wider than the
            // space.
            boolean wider = videoWidth * height > width * videoHeight;
            if (zoom == 2) {
                if (wider) {
                    // Aspect fit shrinks the other side: in that example the height becomes
                    // 1080*720/1280 = 607 and the width stays 1080.
                    height = width * videoHeight / videoWidth;
                } else {
                    width = height * videoWidth / videoHeight;
                }
            } else if (zoom == 3) {
                if (wider) {
                    // Aspect full grows the other side past the space: the width becomes
                    // 1920*1280/720 = 3413 and the height stays 1920. Zoom 1 and any other code
                    // keep the space's size.
                    width = height * videoWidth / videoHeight;
                } else {
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
        if (onMeasureListener != null) {
            onMeasureListener.onMeasure(width, height);
        }
    }

    /**
     * The zoom factor scales the frame the parent gives about its centre; a parent may measure
     * twice, the second time from the first result, so onMeasure must not scale.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        // Each side moves out by half the extra size. A 1080-wide frame at factor 1.5 gives dx =
        // round(1080*0.5/2) = 270, so the view spans 1620 px centred on the frame; a factor below
        // 1 gives a negative dx and shrinks it.
        int dx = Math.round((r - l) * (zoomFactor - 1) / 2);
        int dy = Math.round((b - t) * (zoomFactor - 1) / 2);
        super.layout(l - dx, t - dy, r + dx, b + dy);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            // Opens the source that was set before the surface existed, if there is one.
            openVideo();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The source fields are kept, so the next surfaceCreated opens the video again from
            // its start.
            surfaceHolder = null;
            release();
        }
    };
}
