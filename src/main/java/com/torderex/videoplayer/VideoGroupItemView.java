/*
 * Renders one video as a list row. The constructor inflates the row layout and caches its child
 * views. setVideo stores the video and fills in name, size, date, playback status, duration and
 * bitrate, and setThumbnailBitmap shows or hides the thumbnail area. The stored video and
 * thumbnail manager are shared between those calls, so setVideo and setThumbnailManager must run
 * before setThumbnailBitmap is given a non-null bitmap.
 */
package com.torderex.videoplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderex.videoplayer.util.FormatUtil;

public class VideoGroupItemView extends FrameLayout {
    private final TextView vTitle;
    private final TextView vResume;
    private final TextView vSize;
    private final TextView vDuration;
    private final TextView vRate;
    private final ImageView vThumbnail;
    private final String dateFormat;
    private ThumbnailManager thumbnailManager;
    private Video video;

    public VideoGroupItemView(Context context) {
        this(context, null);
    }

    public VideoGroupItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public VideoGroupItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater linf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linf.inflate(R.layout.video_item, this, true);

        vTitle = (TextView)findViewById(R.id.title);
        vResume = (TextView)findViewById(R.id.resume);
        vSize = (TextView)findViewById(R.id.size);
        vDuration = (TextView)findViewById(R.id.duration);
        vRate = (TextView)findViewById(R.id.rate);
        vThumbnail = (ImageView)findViewById(R.id.thumbnail);

        char[] dateOrder = DateFormat.getDateFormatOrder(getContext());
        // Joins the locale's date field order with slashes, so an order of M, d, y yields the
        // pattern "M/d/y". The first char is concatenated with a String, so the expression builds
        // text rather than adding char codes.
        dateFormat = dateOrder[0] + "/" + dateOrder[1] + "/" + dateOrder[2];
    }

    public void setVideo(Video video) {
        this.video = video;
        bindVideoAttributes();
    }

    public void setThumbnailManager(ThumbnailManager thumbnailManager) {
        this.thumbnailManager = thumbnailManager;
    }

    public void setShowThumbnail(boolean b) {
        vThumbnail.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setThumbnailBitmap(Bitmap bitmap) {
        // A non-null bitmap only acts as a switch: the view shows the tinted placeholder and asks
        // the thumbnail manager to load the image for the current video into the ImageView. A null
        // bitmap hides the area.
        if (bitmap != null) {
            vThumbnail.setImageResource(R.drawable.util_large);
            vThumbnail.setScaleType(ImageView.ScaleType.CENTER);
            vThumbnail.setColorFilter(getResources().getColor(R.color.video_item_thumbnail_tint), PorterDuff.Mode.SRC_ATOP);
            vThumbnail.setVisibility(View.VISIBLE);

            thumbnailManager.asyncUpdateThumbnail(video, vThumbnail);
        } else {
            vThumbnail.setVisibility(View.GONE);
        }
    }

    private void bindVideoAttributes() {
        String size = FormatUtil.formatDataSize(video.fileSize);
        String date = DateFormat.format(dateFormat, video.lastModified).toString();

        StringBuilder resume = new StringBuilder();
        StringBuilder duration = new StringBuilder();
        StringBuilder rate = new StringBuilder();
        int resume_color_res;
        if (video.playable == Video.Playability.Yes) {
            // A saved position above zero turns the status into a resume offer; null or zero means
            // playback starts from the beginning.
            if (null != video.lastPos && video.lastPos > 0) {
                resume.append("Resume: ").append(FormatUtil.formatTime(video.lastPos));
            } else {
                resume.append("Playable");
            }
            resume_color_res = R.color.video_item_resume;

            try {
                if (null != video.duration && video.duration > 0) {
                    duration.append(FormatUtil.formatTime(video.duration));
                    if (null != video.width && null != video.height) {
                        duration.append(", ").append(video.width).append("x").append(video.height);
                    }

                    // Bytes times 8 over 1024 gives kilobits, which are then divided by whole
                    // seconds. For 1,048,576 bytes and 60,000 ms: 8,388,608 / 1024 = 8192, then /
                    // 60 = 136 kb/s. A duration under 1000 ms makes the divisor zero, and the
                    // resulting ArithmeticException lands in the catch below.
                    rate.append(video.fileSize * 8 / 1024 / (video.duration / 1000));
                    rate.append("kb/s");
                }
            } catch (Exception wtf) {
                Log.e("???", "Got that strange error!", wtf);
                // Clearing only rate keeps any duration text already built, so that line may still
                // show.
                rate.setLength(0);
            }
        } else if (video.playable == Video.Playability.Unknown) {
            if (null != video.lastPos && video.lastPos > 0) {
                resume.append("Resume: ").append(FormatUtil.formatTime(video.lastPos));
                resume_color_res = R.color.video_item_resume;
            } else {
                resume.append("Unknown; may cause problems");
                resume_color_res = R.color.video_item_resume_error;
            }
        } else if (video.playable == Video.Playability.UnknownWmv) {
            resume.append("Unknown; Some phones do poorly with WMV video");
            resume_color_res = R.color.video_item_resume_error;
        } else {
            resume.append("Unplayable");
            resume_color_res = R.color.video_item_resume_error;
        }

        vTitle.setText(video.file.getName());
        vSize.setText(size + ", " + date);
        vResume.setText(resume);
        vResume.setTextColor(getContext().getResources().getColor(resume_color_res));
        // Without a known duration the whole duration line is removed from the layout instead of
        // being left blank.
        if (duration.length() > 0) {
            vDuration.setText(duration);
            vDuration.setVisibility(View.VISIBLE);
        } else {
            vDuration.setVisibility(View.GONE);
        }
        vRate.setText(rate);
    }
}
