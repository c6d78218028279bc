/*
 * Overlays its area with a 4 by 4 grid of sixteen touch zones, and sends each tap to the listener
 * of the zone under it, or to a fallback zone numbered -1. Scrolls and two-finger horizontal
 * movement go to a TouchZoneViewGestureListener. Each event goes to a ScaleGestureDetector first,
 * and while a scale is in progress the ordinary GestureDetector is not fed. A scale that starts
 * cancels the rest of that gesture until the next ACTION_DOWN. When enabled, holding a finger for
 * 500 ms fades in the zone outlines and labels, which hide on lift or scroll. Locking sends every
 * event to a separate listener instead.
 */
package com.torderex.videoplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

@TargetApi(Build.VERSION_CODES.FROYO)
public class TouchZoneView extends RelativeLayout {
    private static final String TAG = "vp." + TouchZoneView.class.getSimpleName();
    private static final boolean LOG_GESTURES = false;

    private boolean showingTouchZonesOnTouch;
    private boolean isLocked;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private RunScaleGestureDetector runScaleGestureDetector;

    private MyGestureListener myGestureListener;
    private TouchZoneViewGestureListener tzvGestureListener;
    private View.OnTouchListener touchEventLockedListener;

    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Indexed by zone number in row-major order: zone 6 is row 1, column 2.
     */
    private final ZoneData[] zoneData = new ZoneData[16];
    /**
     * Zone -1, which receives taps that land in no configured zone; it has no outline or label.
     */
    private ZoneData fallbackZoneData;

    private Animation touchZonesIn;
    private Animation touchZonesOut;
    /**
     * Holds the outline view and the zone labels; it is shown only after a held touch.
     */
    private RelativeLayout renderViewGroup;

    public TouchZoneView(Context context) {
        super(context);
        init();
    }

    public TouchZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        myGestureListener = new MyGestureListener();
        gestureDetector = new GestureDetector(getContext(), myGestureListener);
        // With long press disabled, a held finger gives no long-press callback.
        gestureDetector.setIsLongpressEnabled(false);

        // On older platforms both scale fields stay null, and onTouchEvent skips the scale step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Go through a wrapper to defer running code so the overall class is still okay on Eclair.
            new Runnable() {
                @Override
                public void run() {
                    Wrapper.MyScaleGestureListener listener = (Wrapper.MyScaleGestureListener)new Wrapper().getWrapped();
                    scaleGestureDetector = new ScaleGestureDetector(getContext(), listener);
                    runScaleGestureDetector = new RunScaleGestureDetector();
                }
            }.run();
        }

        renderViewGroup = new RelativeLayout(getContext());
        renderViewGroup.setVisibility(View.INVISIBLE);
        renderViewGroup.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(renderViewGroup);

        TouchZoneRenderView renderView = new TouchZoneRenderView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        renderView.setLayoutParams(lp);
        renderViewGroup.addView(renderView);

        touchZonesIn = AnimationUtils.loadAnimation(getContext(), R.anim.touch_zones_in);
        touchZonesOut = AnimationUtils.loadAnimation(getContext(), R.anim.touch_zones_out);
        touchZonesOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            // Hiding waits until the fade-out ends, so the fade stays visible.
            public void onAnimationEnd(Animation animation) {
                renderViewGroup.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (isLocked) {
            // While locked, every event goes to touchEventLockedListener, and its result is
            // returned.
            handled = touchEventLockedListener.onTouch(this, event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clear any cancellation left over from a previous scale gesture.
                    myGestureListener.setCancelGesture(false);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Lifting before 500 ms cancels the pending overlay, and an overlay already
                    // showing fades out.
                    if (showingTouchZonesOnTouch) {
                        getHandler().removeCallbacks(showTouchZones);
                        if (renderViewGroup.getVisibility() == View.VISIBLE) {
                            renderViewGroup.startAnimation(touchZonesOut);
                        }
                    }
                    break;
            }

            boolean isInProgress = false;
            if (runScaleGestureDetector != null) {
                isInProgress = runScaleGestureDetector.run(event);
            }

            // While a pinch is in progress, taps and scrolls are not detected.
            if (!isInProgress) {
                gestureDetector.onTouchEvent(event);
            }

            // Every event is consumed while unlocked, so this view receives the rest of each
            // gesture.
            handled = true;
        }
        return handled;
    }

    public ZoneData newZoneData(int zone, String text, OnZoneClickListener listener) {
        return new ZoneData(zone, text, listener);
    }

    public void addZoneData(ZoneData data) {
        // The fallback zone is only stored; it gets no label and no outline.
        if (data.zone == -1) {
            fallbackZoneData = data;
        } else if (data.zone < 0 || data.zone > 15) {
            throw new IllegalArgumentException("zone must be between -1 and 15");
        } else {
            // Adding data for a zone that is already set replaces the entry and its label.
            if (zoneData[data.zone] != null) renderViewGroup.removeView(zoneData[data.zone].view);
            zoneData[data.zone] = data;

            // The label is sized and placed over its cell by onMeasure.
            TextView tv = new TextView(getContext());
            tv.setText(data.text);
            tv.setTextSize(12);
            tv.setBackgroundColor(getResources().getColor(R.color.video_element_bg));
            tv.setTextColor(Color.RED);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setGravity(Gravity.CENTER);
            renderViewGroup.addView(tv);
            data.view = tv;
            // The next measure places the new label over its cell, even at an unchanged size.
            lastWidth = 0;
        }
    }

    private class TouchZoneRenderView extends View {
        private Paint paint;

        public TouchZoneRenderView(Context context) {
            super(context);
            init();
        }

        public TouchZoneRenderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public TouchZoneRenderView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        private void init() {
            paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Outlines each configured zone's cell, using the cell size from the last measure.
            for (ZoneData zd : zoneData) {
                if (zd != null) {
                    int x1 = zd.getX1();
                    int x2 = zd.getX2();
                    int y1 = zd.getY1();
                    int y2 = zd.getY2();
                    canvas.drawLine(x1, y1, x1, y2, paint);
                    canvas.drawLine(x1, y2, x2, y2, paint);
                    canvas.drawLine(x2, y2, x2, y1, paint);
                    canvas.drawLine(x2, y1, x1, y1, paint);
                }
            }
            super.onDraw(canvas);
        }
    }

    // This class is notionally wrapped inside a runnable inside init(), to defer execution.  This
    // prevents the class being eagerly loaded and throwing an error since it's referencing additional
    // api calls that might not be present.
    @TargetApi(Build.VERSION_CODES.FROYO)
    private class Wrapper {
        public Object getWrapped() {
            return new MyScaleGestureListener();
        }

        private class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            private float startX;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // When a pinch begins, the overlay is hidden and the single-finger gesture is
                // canceled, so no tap or scroll fires when the fingers lift.
                cancelTouchZones();
                myGestureListener.setCancelGesture(true);
                // onScale reports travel from this point: a focus starting at x 100 and now at 160
                // gives onScrollFaster(60).
                startX = detector.getFocusX();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                tzvGestureListener.onScrollFaster(detector.getFocusX() - startX);
                // Only the focus position is used; the scale factor is ignored.
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isGestureCanceled;

        @Override
        public boolean onDown(MotionEvent e) {
            if (showingTouchZonesOnTouch) {
                // The overlay appears after a 500 ms hold, unless lift or scroll removes this
                // callback first.
                getHandler().postDelayed(showTouchZones, 500);
            }

            return tzvGestureListener.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handled;

            // Taps are consumed with no action while the overlay shows or after a pinch canceled
            // the gesture.
            if (isGestureCanceled || renderViewGroup.getVisibility() == View.VISIBLE) {
                handled = true;
            } else {
                boolean found = false;
                handled = false;
                for (ZoneData zd : zoneData) {
                    if (zd != null) {
                        float x = e.getX();
                        float y = e.getY();
                        // Bounds are half-open, so an edge belongs to the right or lower cell.
                        // With a width of 400, xgap is 100, and x 100 falls in column 1. Zones
                        // without a listener are skipped.
                        if (x >= zd.getX1() && x < zd.getX2() && y >= zd.getY1() && y < zd.getY2()
                                && zd.onClickListener != null) {
                            handled = zd.onClickListener.onClick(zd);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // A tap that hit no zone goes to the fallback zone, if it has a listener.
                    if (fallbackZoneData != null && fallbackZoneData.onClickListener != null) {
                        handled = fallbackZoneData.onClickListener.onClick(fallbackZoneData);
                    } else {
                        handled = false;
                    }
                }
            }

            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled;
            if (isGestureCanceled) {
                handled = true;
            } else {
                cancelTouchZones();
                // Passes the total displacement since the down event (e1), not the per-event
                // distances.
                handled = tzvGestureListener.onScroll(e2.getX() - e1.getX(), e2.getY() - e1.getY());
            }
            return handled;
        }

        public void setCancelGesture(boolean b) {
            isGestureCanceled = b;
        }
    }

    private class RunScaleGestureDetector {
        /**
         * Feeds the event to the scale detector and reports whether a scale is in progress; it
         * reports false when there is no detector.
         */
        public boolean run(MotionEvent event) {
            boolean isInProgress = false;
            if (scaleGestureDetector != null) {
                scaleGestureDetector.onTouchEvent(event);
                isInProgress = scaleGestureDetector.isInProgress();
            }
            return isInProgress;
        }
    }

    private final Runnable showTouchZones = new Runnable() {
        @Override
        public void run() {
            renderViewGroup.startAnimation(touchZonesIn);
            renderViewGroup.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Hides at once, with no fade: clearAnimation stops any running fade before the group is set
     * to GONE.
     */
    private void cancelTouchZones() {
        getHandler().removeCallbacks(showTouchZones);
        if (renderViewGroup.getVisibility() == View.VISIBLE) {
            renderViewGroup.clearAnimation();
            renderViewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Previous measured size. addZoneData sets lastWidth to 0 to force the labels to be placed
     * again.
     */
    int lastWidth;
    int lastHeight;
    private int xgap;
    private int ygap;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Cells and labels are recomputed only when the size changes. For example, 800 by 480
        // gives xgap 200 and ygap 120, so zone 6 gets margins of 400 left and 120 top.
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
            // Integer division leaves remainder pixels at the right and bottom. With a width of
            // 402, x 400 and 401 lie in no zone, so taps there go to the fallback.
            xgap = width / 4;
            ygap = height / 4;

            WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // Ten density-independent pixels of label padding, converted to pixels.
            int padding = (int) (10 * displayMetrics.density);

            for (ZoneData zd : zoneData) {
                if (zd != null && zd.view != null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(xgap, ygap);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    lp.setMargins(zd.zone % 4 * xgap, zd.zone / 4 * ygap, 0, 0);
                    zd.view.setPadding(padding, padding, padding, padding);
                    zd.view.setLayoutParams(lp);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setShowingTouchZonesOnTouch(boolean b) {
        showingTouchZonesOnTouch = b;
    }

    public void setGestureListener(TouchZoneViewGestureListener listener) {
        tzvGestureListener = listener;
    }

    public void setIsLocked(boolean is_locked) {
        isLocked = is_locked;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setOnTouchEventLocked(View.OnTouchListener l) {
        touchEventLockedListener = l;
    }

    public class ZoneData {
        public final int zone;
        public final String text;
        public final OnZoneClickListener onClickListener;
        public View view;

        public ZoneData(int zone, String text, OnZoneClickListener listener) {
            this.zone = zone;
            this.text = text;
            this.onClickListener = listener;
        }

        /**
         * Bounds come from the current xgap and ygap, so they follow the latest measure.
         */
        public int getX1() { return zone % 4 * xgap; }
        public int getX2() { return (zone % 4 + 1) * xgap; }
        public int getY1() { return (zone / 4) * ygap; }
        public int getY2() { return (zone / 4 + 1) * ygap; }
    }

    /**
     * onScroll receives the total displacement since touch-down, and onScrollFaster the horizontal
     * travel of a two-finger focus point.
     */
    public interface TouchZoneViewGestureListener {
        public boolean onDown(MotionEvent e);
        public boolean onScroll(float dx, float dy);
        public boolean onScrollFaster(float dx);
    }

    /**
     * The returned value becomes the result of the tap handling in onSingleTapUp.
     */
    public interface OnZoneClickListener {
        public boolean onClick(ZoneData data);
    }
}
