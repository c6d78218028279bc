/*
 * Loads video thumbnails on one low-priority background thread, caches them by video id, and hands
 * each one to the callback on the ImageView's thread. The view's tag holds the state: a Long means
 * the view already shows that video, and a FetchThumbnailInfo means a fetch is pending. A fetch
 * waits while paused, decodes, caches, then posts delivery back, but only if the view's tag still
 * refers to that same fetch. pause and resume hold back fetches that have not started decoding,
 * and stop ends the worker and blocks new fetches.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.torderex.videoplayer.cap.VideoThumbnails;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailManager {
    private static final String TAG = "vp." + ThumbnailManager.class.getSimpleName();
    private static final boolean LOG = false;

    public interface ThumbnailCallback {
        public void onThumbnailReady(ImageView iv, Bitmap bitmap);
    }

    private final Context context;
    private final ThumbnailCallback callback;

    private boolean isPaused;
    private boolean isStopped;

    /**
     * There is one worker thread, so fetches run one at a time in the order they were submitted.
     */
    private final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
    private final Map<Long, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();

    public ThumbnailManager(Context context, ThumbnailCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Stored as an ImageView's tag while its fetch is pending. interruptIfPending cancels the
     * task, and the delivery step compares the runnable's identity to spot a view that was
     * rebound.
     */
    private class FetchThumbnailInfo {
        public FutureTask<Void> futureTask;
        public FetchThumbnailRunnable runnable;
    }

    private class FetchThumbnailRunnable implements Runnable {
        private final Video video;
        private final ImageView iv;

        public FetchThumbnailRunnable(Video video, ImageView iv) {
            this.video = video;
            this.iv = iv;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // Waits on unpaused until resume clears isPaused. An interrupt here, from cancel(true)
            // or shutdownNow, ends the task without fetching.
            pauseLock.lock();
            try {
                while(isPaused) {
                    unpaused.await();
                }
            } catch (InterruptedException ignore) {
                return;
            } finally {
                pauseLock.unlock();
            }

            // A null result caches nothing and posts nothing, so the view keeps whatever it
            // showed.
            final Bitmap bitmap = VideoThumbnails.getVideoThumbnail(context.getContentResolver(), video.id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            if (bitmap != null) {
                // Written from the worker thread and read by asyncUpdateThumbnail on the UI thread,
                // so the map is synchronised.
                bitmapCache.put(video.id, bitmap);

                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is meant to protect against the case where the ImageView gets reused
                        // rapidly, causing a race condition.
                        Object tag = iv.getTag();
                        if (tag instanceof FetchThumbnailInfo && ((FetchThumbnailInfo)tag).runnable == FetchThumbnailRunnable.this) {
                            // Replacing the tag with the id lets a later asyncUpdateThumbnail for
                            // the same video return without doing any work.
                            iv.setTag(video.id);
                            callback.onThumbnailReady(iv, bitmap);
                        }
                    }
                });
            }
        }

        /**
         * Cancels this video's thumbnail request through the content resolver, alongside the
         * thread interrupt from the FutureTask.
         */
        public void interruptThumbnail() {
            VideoThumbnails.cancelVideoThumbnailRequest(context.getContentResolver(), video.id);
        }
    }

    public void asyncUpdateThumbnail(Video video, ImageView iv) {
        // The ImageView is reused in the ListView.  The tag is used to remember what we set the
        // thumbnail to previously so this doesn't blow away what we currently have.
        Object tag = iv.getTag();
        // For example, a tag of Long 42 with video.id 42 means that thumbnail is already shown, so
        // nothing happens.
        if (!(tag instanceof Long && (Long)tag == video.id)) {
            Bitmap bitmap = bitmapCache.get(video.id);
            if (bitmap != null) {
                // A cache hit is delivered at once on the calling thread, without queuing.
                callback.onThumbnailReady(iv, bitmap);
            } else if (!isStopped) {
                FetchThumbnailRunnable runnable = new FetchThumbnailRunnable(video, iv);
                FutureTask<Void> ft = new FutureTask<Void>(runnable, null);

                FetchThumbnailInfo info = new FetchThumbnailInfo();
                info.futureTask = ft;
                info.runnable = runnable;

                // The tag must be set before the task is queued, because the worker's delivery
                // check compares against it.
                iv.setTag(info);

                thumbnailExecutor.execute(ft);
            }
        }
    }

    public void interruptIfPending(ImageView iv) {
        Object o = iv.getTag();
        if (o instanceof FetchThumbnailInfo) {
            FetchThumbnailInfo info = (FetchThumbnailInfo)o;
            info.futureTask.cancel(true);
            info.runnable.interruptThumbnail();
        }
        // Clearing the tag makes any delivery already posted for this view fail its check.
        iv.setTag(null);
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    public void stop() {
        isStopped = true;
        // shutdownNow interrupts the running fetch and drops queued ones, and isStopped keeps
        // asyncUpdateThumbnail from queuing any more.
        thumbnailExecutor.shutdownNow();
    }
}
