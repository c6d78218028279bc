/*
 * Plays one video named by the launching intent and layers optional visuals over it: a clock, a
 * timer, the battery level, a seek bar, a brightness slider and short action text. onCreate turns
 * the intent into a PlayConfig and builds the views, listeners, bookmarks and a UI-thread Handler
 * only if that succeeds. onResume starts a background thread that posts to that Handler every 500
 * ms while the activity is active; each message updates the timer, the seek bar and the trial
 * counter and clears finished seek messages. Position state is shared through fields such as
 * duration, lastPos, isPaused, isSeeking and doStartAfterSeek. Every seek goes through seekTo,
 * which clamps the target, and onSeekComplete then decides whether to resume.
 */
package com.torderex.videoplayertrial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.videoplayer.Bookmarks;
import com.torderex.videoplayer.ConfigByIntent;
import com.torderex.videoplayer.ConfigByPrefs;
import com.torderex.videoplayer.Constants;
import com.torderex.videoplayer.PlayConfig;
import com.torderex.videoplayer.PlayConfig.TimerFormat;
import com.torderex.videoplayer.util.FormatUtil;
import com.torderex.videoplayer.VideoView;
import com.torderex.videoplayer.activity.Help;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Video player activity: plays a single video with on-screen visuals,
 * touch, key and trackball controls, and bookmarks.
 */
public class Play extends Activity
{
  //
  // CONSTANTS
  //
  private static final String TAG = "vp." + Play.class.getSimpleName();
  
  
  //
  // SETTINGS
  // Debug logging toggles.
  //
  private static final boolean LOG_LIFECYCLE = false;
  private static final boolean LOG_CONTROLS = false;
  private static final boolean LOG_VV_CALLBACKS = false;
  private static final boolean LOG_PULSE = false;

  
  //
  // CONSTANTS
  //
 
  // how long (ms) a temporary action message shows; also the minimum distance
  // (ms) from the end of the video for the last position to be saved on pause.
  private final int DEFAULT_TEMP_DURATION = 2000;

  // message types and interval (ms) for the UI pulse handler.
  private static final int PULSE_MSG_TYPE = 0;
  private static final int PULSE_MSG_INTERVAL = 500;
  private static final int HIDE_ACTION_INFO_TYPE = 1;
  
  /**
   * Trial play limit in seconds; checkTrial compares msPlayed with it times 1000, so 120 s becomes
   * 120000 ms, passed after just over 240 playing pulses of 500 ms.
   */
  private static final int MAX_TRIAL_SECONDS = 2 * 60;
  

  //
  // DATA
  //
  // the default for some of these values matter (like isPaused)
  private PlayConfig config;
  private SharedPreferences sharedPrefs;
  private VideoView vv;
  private SeekBar seekBar;
  private TextView clock, timer, actionInfo, batteryInfo;
  private Bookmarks bookmarks;
  private View brightness;
  private SeekBar brightnessSeekBar;
  /**
   * Milliseconds of playback counted in trial mode; each pulse seen while playing adds the pulse
   * interval, and the OK button of the trial dialog resets it to 0.
   */
  private int msPlayed = 0;
  private Thread pulseThread;
  /**
   * Set in onResume and cleared in onPause; the pulse thread posts messages only while it is true.
   */
  private boolean isActivityActive = false;
  private boolean isPaused = false;
  /**
   * True while a seek is under way or the user drags the seek bar; the pulse then leaves the seek
   * bar progress alone so the thumb doesn't snap back to the old position.
   */
  private boolean isSeeking = false;
  /**
   * Target of the last seek in ms, or -1 when none is pending; the pulse clears the seek message
   * once playback passes it.
   */
  private int seekingTo = -1;
  /**
   * Video length in ms, set by onPrepared; it stays -1 until then, which makes seekTo clamp every
   * target to 0 and keeps onPause from saving a position.
   */
  private int duration = -1;
  /**
   * lastPos is the latest position seen by the pulse and is what onPause saves; scrollStartPos is
   * the position when a touch gesture began and is the base for scroll seeks.
   */
  private int lastPos, scrollStartPos;
  private int width, height; // actual size on screen
  /**
   * usingTrackball comes from the device configuration; controlsLocked is flipped by the center,
   * camera and L keys and makes touch, arrow and trackball input show a lock message instead of
   * acting.
   */
  private boolean usingTrackball, controlsLocked = false;
  /**
   * doJumpStart asks onPrepared to seek to config.startAt; doStartAfterSeek tells onSeekComplete
   * to start playback when not paused, and is cleared during seek bar drags so the video stays
   * still while the thumb moves.
   */
  private boolean doJumpStart = false;
  private boolean doStartAfterSeek = false;
  /**
   * Read from a string resource in initConfig; turns on the play-time limit.
   */
  private boolean trialMode;
  
  // used to keep persistent action messages visible even when other messages are sent to the
  // screen temporarily.
  private String persistActionMessage;
  /**
   * Type of the persistent message; the pulse compares it with Seek so that only a seek message is
   * removed when playback reaches the target, leaving PAUSED in place.
   */
  private ActionMessageType persistMessageType;
  
  // used in scrolling seek to remember if the seek has actually started.
  private boolean isScrollSeeking = false;
  
  // down time of the current scroll gesture, used to detect a new gesture
  private long scrollSeekDownTime;

  /**
   * Obtained only when haptic feedback is enabled, so every use checks for null.
   */
  private Vibrator vibrator;
  
  // temporary message at the bottom, which goes away soon
  private String tempActionMessage;
  
  /**
   * Player volume applied to both channels, stepped by 0.1 with the Z and A keys.
   */
  private float volume = 1;

  // localized time displays
  private final DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
  
  // updates the clock
  private BroadcastReceiver tickReceiver;
  
  // updates battery info
  private BroadcastReceiver batteryInfoReceiver;
  
  /**
   * Recreated each time the menu opens; onOptionsItemSelected matches the chosen item against
   * these fields by identity.
   */
  private MenuItem menuItemHelp;
  private MenuItem menuItemPausePlay;
  private MenuItem menuItemToggleSeekBar;
  private MenuItem menuItemToggleBatteryInfo;
  private MenuItem menuItemToggleAllVisuals;
  private MenuItem menuItemToggleBrightness;
  private MenuItem menuItemToggleClock;
  private MenuItem menuItemToggleTimer;
  private MenuItem menuItemSeekBookmarks;
  private MenuItem menuItemSetBookmarks;
  
  // minimum horizontal scroll in pixels before a scroll seek starts
  private static final int SCROLL_SEEK_PIXEL_THRESHOLD = 5;
  
  
  
  /**
   * Tags each action message with the kind of action that produced it.
   */
  private enum ActionMessageType
  {
    Pause,
    Seek,
    Volume,
    Brightness,
    FontSize,
    ControlLock,
    Quitting,
  }
  
  
  
  /**
   * Built in onCreate on the UI thread, so its messages run there; it receives the pulse ticks and
   * the delayed hide requests of temporary messages.
   */
  private Handler pulseHandler;
  private GestureDetector gestureDetector;

  
  
  
  //
  // METHOD - Activity overrides 
  //
 
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // the volume keys control the media stream while the player is active.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);


    // Every later init step relies on config, so when the intent can't be resolved the activity
    // finishes without building the screen.
    if (initConfig())
    {
      initHardware();
      // initScreen sets the window features and the content view, which must happen before the
      // views are looked up; initState needs the video view found by initVisualElements.
      initScreen();
      initVisualElements();
      initState();
      initGestureDetector();
      initBookmarks();
      initPulse();
    }
    else
    {
      finish();
    }
  }
  
  @Override
  protected void onResume()
  {
    // remove any prior action messages.
    hideActionMessage(true);
    
    // restore the seek bar visibility from the config.
    if (config.showSeekArea)
      seekBar.setVisibility(View.VISIBLE);
    else
      seekBar.setVisibility(View.GONE);
    
    // Set before startPulse so the new thread posts from its first loop.
    isActivityActive = true;
    startPulse();
    
    // The view may not be laid out yet here and can report 0; onWindowFocusChanged reads the size
    // again.
    width = vv.getWidth();
    height = vv.getHeight();
    
    // Cleared before seeking so the seek message reads as playing, and with doStartAfterSeek set
    // onSeekComplete starts playback.
    isPaused = false;
    doStartAfterSeek = true;
    
    // Playback resumes at the saved position, or at 0 when none is saved. Until the video is
    // prepared the view has no duration and drops seeks, so onPrepared jumps there instead,
    // keeping a start position the intent already asked for.
    if (vv.getDuration() >= 0)
      seekTo(loadLastPos());
    else if (! doJumpStart)
    {
      doJumpStart = true;
      config.startAt = loadLastPos();
    }
    
    super.onResume();
  }
  
  @Override
  protected void onPause()
  {
    // Stops the pulse thread from posting; stopPulse below then ends the thread.
    isActivityActive = false;
    
    // only remember the position when it isn't right at the end.
    if (duration - lastPos > DEFAULT_TEMP_DURATION)
      saveLastPos(lastPos);
    
    // Marks isPaused and shows the persistent PAUSED message; onResume clears that state again.
    pause();
    stopPulse();

    super.onPause();
  }
  
  @Override
  protected void onDestroy()
  {
    // With vv cleared, a pulse message still queued skips its update, because the handler checks
    // vv for null.
    vv = null;
    // The receivers are registered only when initConfig succeeded, so they can be null here.
    if (tickReceiver != null)
      unregisterReceiver(tickReceiver);
    if (batteryInfoReceiver != null)
      unregisterReceiver(batteryInfoReceiver);

    super.onDestroy();
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // refresh the view size used for the tap regions.
    width = vv.getWidth();
    height = vv.getHeight();

    super.onWindowFocusChanged(hasFocus);
  }
  
  
  /**
   * Help is the only activity started for a result, so returning from it resumes playback.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    unPause();
  }
  
  
  
  
  //
  // METHODS - init and register
  // These are all called from onCreate, and are smallish methods just 
  // to break the parts up.
  //
  
  private boolean initConfig()
  {
    // new Boolean(String) is true only for the text true, in any letter case, so any other
    // resource value means full mode.
    trialMode = new Boolean(getResources().getString(R.string.trial_mode));
    if (trialMode)
      Log.i(TAG, "Playing in trial mode");
    
    boolean status = true;
    
    Intent intent = getIntent();
    config = new PlayConfig();

    Uri data = intent.getData();
    // A missing data URI or an unsupported scheme makes the method return false, which finishes
    // the activity.
    if (data != null)
    {
      String scheme = data.getScheme();
      if ("file".equals(scheme) || "content".equals(scheme))
      {
        // A content URI from the external video store becomes a file path by reading the DATA
        // column of the row whose _id is the URI's last segment; if no row matches, the intent
        // fails.
        if ("content".equals(scheme) &&
            data.toString().startsWith(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        {
          Cursor c = 
            managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                     new String[] { MediaStore.Video.VideoColumns.DATA },
                     "_id = ?",
                     new String[] { data.getLastPathSegment() },
                     null);
          if (c != null && c.moveToFirst())
          {
            config.playlist = new String[] { c.getString(
                c.getColumnIndex(MediaStore.Video.VideoColumns.DATA)) };
          }
          else
            status = false;
        }
        else
          config.playlist = new String[] { data.getPath() };
        
        // Preferences are applied first and intent extras second, so an extra overwrites the same
        // setting taken from the preferences.
        ConfigByPrefs.updateConfigWithSharedPreferences(config, this);
        ConfigByIntent.updateConfigWithIntentExtras(config, intent.getExtras());
      }
      else 
      {
        Toast.makeText(getApplicationContext(),
                       "Act 1 doesn't know how to handle the intent " +
                       data.toString(), Toast.LENGTH_LONG)
             .show();
        status = false;
      }
    }
    else
      status = false;

    return status;
  }
  
  private void initHardware()
  {
    // This local shadows the PlayConfig field, hence this.config below.
    Configuration config = getResources().getConfiguration();
    usingTrackball = config.navigation == 
      android.content.res.Configuration.NAVIGATION_TRACKBALL;
    
    // only get the vibrator when haptic feedback is enabled.
    if (this.config.enableHaptic)
      vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
  }

  private void initScreen()
  {
    // hide title bar of display
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // optionally hide the status bar and ignore touches
    int flag = 0;
    // The flags are collected first and applied with the same value as the mask, so only these two
    // flags change; with touch control off the window takes no touches and the gesture detector
    // sees none.
    if (config.fullScreen)
      flag |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    if (! config.enableTouchControl)
      flag |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    getWindow().setFlags(flag, flag);
    
    // Any other orientation value requests nothing and leaves the default.
    switch (config.playOrientation)
    {
      case Landscape:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
        
      case Portrait:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
        
      case Sensor:
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        break;
    }

    // Android requires the window feature request above to come before this call.
    setContentView(R.layout.play);
  }
  
  private void initVisualElements()
  {
    initVideoView();
    initSeekBar();
    initClock();
    initTimer();
    initBattery();
    initActionInfo();
    initBrightness();
  }
  
  /**
   * Sets up the video view and its playback listeners.
   */
  private void initVideoView()
  {
    vv = (VideoView)findViewById(R.id.video);

    // handle the end of the video per the configured action
    vv.setOnCompletionListener(new OnCompletionListener()
    {
      public void onCompletion(MediaPlayer mp)
      {
        // A 500 ms vibration marks the end of the video when haptics are on.
        if (vibrator != null)
          vibrator.vibrate(500);
        
        switch (config.endPlayAction)
        {
        // Restart seeks to 0 with start-after-seek set, so onSeekComplete plays again; Select and
        // Wait save position 0 so the next open starts at the beginning, and Select also closes
        // the player.
        case Restart:
          doStartAfterSeek = true;
          seekTo(0);
          break;
          
        case Select:
          saveLastPos(0);
          finish();
          break;
          
        case Wait:
        default:
          saveLastPos(0);
          break;
        }
      }
    });

    vv.setOnErrorListener(new OnErrorListener()
    {
      public boolean onError(MediaPlayer mp, int what, int extra)
      {
        String message;
        boolean finish;
        int toast_length;
        
        // Two what codes are treated as fatal and close the player after a long toast; any other
        // code only reports what and extra and keeps the activity open.
        switch (what)
        {
          case -38:
            message = "There is a problem with the video playback system.  Please restart the video."; 
            toast_length = Toast.LENGTH_LONG;
            finish = true;
            break;
          case 44:
            message = "There are not enough system resources to play this video right now.  It may be too high quality or the system may be too busy.";
            toast_length = Toast.LENGTH_LONG;
            finish = true;
            break;
          default:
            message = "There was an unknown error with the video. (" + what + "," + extra + ")";
            toast_length = Toast.LENGTH_LONG;
            finish = false;
        }
        
        Toast.makeText(Play.this, message, toast_length).show();
        
        if (finish)
          finish();
        
        // Returning true marks the error as handled, so MediaPlayer doesn't also call the
        // completion listener.
        return true;
      }
    });
    
    // resume playback after a seek when requested
    vv.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
    {
      @Override
      public void onSeekComplete(MediaPlayer mp)
      {
        // Starts only when the seek asked for it and the user hasn't paused, so seek-bar drags and
        // seeks made while paused leave the video stopped.
        if (doStartAfterSeek && ! isPaused)
        {
          vv.start();
        }
      }
    });

    // when video is ready to play
    vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      @Override
      public void onPrepared(MediaPlayer mp)
      {
        // From here on the seek bar range is the video length in ms, so progress values are
        // positions.
        duration = mp.getDuration();
        seekBar.setMax(duration);
        
        // A pending start position is used only when it lies inside the video; for example startAt
        // 30000 on a 600000 ms video seeks to 30000 and plays once the seek completes.
        if (doJumpStart)
        {
          doJumpStart = false;
          if (config.startAt < duration)
          {
            doStartAfterSeek = true;
            seekTo(config.startAt);
          }
        }
        else
          vv.start();
      }
    });
  }
  
  private void initSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seek);
    // Placeholder range until onPrepared sets it to the duration.
    seekBar.setMax(100);
    seekBar.setProgress(0);
    isSeeking = false;
    
    seekBar.setOnSeekBarChangeListener(
        new android.widget.SeekBar.OnSeekBarChangeListener()
    {
      public void onProgressChanged(SeekBar seekbar, int current, boolean changed)
      {
        // Only user drags seek, and never to the very end; doStartAfterSeek is cleared so each
        // intermediate seek leaves the video paused while the thumb moves.
        if (changed && current < duration)
        {
          doStartAfterSeek = false;
          seekTo(current);
        }
      }
      
      // Dragging pauses playback and blocks the pulse's progress updates; releasing resumes.
      public void onStartTrackingTouch(SeekBar seekbar)
      {
        isSeeking = true;
        pause();
      }
      
      public void onStopTrackingTouch(SeekBar seekbar)
      {
        isSeeking = false;
        unPause();
      }
    }
    );          
  }

  private void initClock()
  {
    clock = (TextView)findViewById(R.id.clock);
    clock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
    updateClock();
    
    if (config.showClock)
      clock.setVisibility(View.VISIBLE);
    else
      clock.setVisibility(View.GONE);
    
    // ACTION_TIME_TICK arrives once a minute, so the clock is also set right away above.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_TIME_TICK);

    tickReceiver = new BroadcastReceiver() 
    {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
        updateClock();
      }
    };

    registerReceiver(tickReceiver, filter);
  }
  
  private void initTimer()
  {
    timer = (TextView)findViewById(R.id.timer);
    timer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
    
    if (config.showTimer)
      timer.setVisibility(View.VISIBLE);
    else
      timer.setVisibility(View.GONE);      
  }
  
  private void initBattery()
  {
    batteryInfo = (TextView)findViewById(R.id.battery_info);
    batteryInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
    
    if (config.showBatteryMeter)
      batteryInfo.setVisibility(View.VISIBLE);
    else
      batteryInfo.setVisibility(View.GONE);
    
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);

    batteryInfoReceiver = new BroadcastReceiver() 
    {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action))
        {
          // Example: level 37 on a scale of 50 gives 37 * 100 / 50 = 74 percent; integer division
          // drops any fraction.
          int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
          int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
          int levelPercent = level * 100 / scale;
          
          updateBatteryInfo(levelPercent);
        }
      }
    };

    // The battery broadcast is sticky, so registering also delivers the current level at once.
    registerReceiver(batteryInfoReceiver, filter);
  }
  
  private void initActionInfo()
  {
    actionInfo = (TextView)findViewById(R.id.actioninfo);
    actionInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
  }
  
  private void initBrightness()
  {
    final Window window = getWindow();
    
    brightness = findViewById(R.id.brightness);
    // Consuming every touch on the brightness panel keeps those touches from reaching the
    // activity's gesture detector, so they don't pause or seek.
    brightness.setOnTouchListener(new OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        return true;
      }
    });
    
    brightnessSeekBar = (SeekBar)findViewById(R.id.screen_brightness_seekbar);
    // The listener maps progress 0..95 to brightness 0.05..1.0, so the screen never goes fully
    // dark; a start value of 45 gives 0.50.
    brightnessSeekBar.setMax(95);
    brightnessSeekBar.setProgress(45);
    brightnessSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
    {
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        WindowManager.LayoutParams lp = window.getAttributes();
        // Example: progress 45 gives (45 + 5) / 100 = 0.5, shown as 50%.
        lp.screenBrightness = ((float)progress + 5) / 100L;
        window.setAttributes(lp);
        
        // When this temporary message expires and no persistent message is up, hideActionMessage
        // also hides the brightness panel.
        showActionMessage("brightness: " + Math.round(lp.screenBrightness * 100.0F) + "%",
                          ActionMessageType.Brightness, 
                          DEFAULT_TEMP_DURATION);
      }

      public void onStartTrackingTouch(SeekBar seekBar) {}
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
  }
  
  // load the video and remember whether to jump to a start position.
  private void initState()
  {
    // Only the entry at currentVideo is loaded; initBookmarks uses the same path.
    vv.setVideoPath(config.playlist[config.currentVideo]);
    
    // A start position of 0 or less plays from the beginning; a positive one is sought in
    // onPrepared.
    if (config.startAt > 0)
      doJumpStart = true;
  }
  
  private void initPulse()
  {
    pulseHandler = new Handler()
    {
      @Override
      public void handleMessage(Message msg)
      {
        if (msg.what == PULSE_MSG_TYPE)
        {
          // Ticks are skipped while paused, before the video is prepared, and after onDestroy has
          // cleared vv.
          if (vv != null && vv.isPlaying())
          {
            if (trialMode)
            {
              // count played time for the trial limit
              msPlayed += msg.arg1;
              checkTrial();
            }
            
            int cur = vv.getCurrentPosition();
            int dur = vv.getDuration(); 
            
            // Nothing is redrawn while the position hasn't moved.
            if (cur != lastPos)
            {
              // Negative values are shown as 0, and the timer shows the remembered duration rather
              // than the freshly read dur.
              updateTimer(cur < 0 ? 0 : cur, duration < 0 ? 0 : duration);

              // The seek is over once the position passes the target: the seek message goes if it
              // is the persistent one, a seek bar shown only for the seek is hidden again, and the
              // seek state is reset. With seekingTo at -1 the test passes whenever a message is
              // visible.
              if (actionInfo.getVisibility() == View.VISIBLE
                  && cur > seekingTo)
              {
                if (persistMessageType == ActionMessageType.Seek)
                  hideActionMessage(true);
                
                if (! config.showSeekArea)
                  seekBar.setVisibility(View.GONE);

                isSeeking = false;
                seekingTo = -1;
              }

              // The seek bar max is the duration in ms, so the position is used directly as
              // progress.
              if (! isSeeking && duration > 0)
                seekBar.setProgress(cur);

              lastPos = cur;
            }
            
            // A mismatch is only logged; the remembered duration stays in use.
            if (duration > 0 && dur != duration)
              Log.w(TAG, "remembered duration != found duration");
          }
        }
        else if (msg.what == HIDE_ACTION_INFO_TYPE)
        {
          // Each temporary message queues its own hide request, and only the last one to fire
          // clears the text, so a newer message keeps its full time. Example: messages at 0 ms and
          // 1500 ms, each for 2000 ms; the request at 2000 finds the one due at 3500 still queued
          // and does nothing.
          if (! hasMessages(HIDE_ACTION_INFO_TYPE))
            hideActionMessage(false);
        }
      }
    }; 
  }
  
  
  
  
  //
  // METHODS - pulse
  //
  
  private void startPulse()
  {
    // A new thread is made on every resume; it posts a pulse each PULSE_MSG_INTERVAL ms while the
    // activity is active and stops when interrupted.
    pulseThread = new Thread(new Runnable()
    {
      public void run()
      {
        while(! Thread.currentThread().isInterrupted())
        {
          if (isActivityActive)
          {
            Message m = Message.obtain(
                pulseHandler, 
                PULSE_MSG_TYPE, 
                PULSE_MSG_INTERVAL, 
                0);
            
            m.sendToTarget();
          }
          
          try
          {
            Thread.sleep(PULSE_MSG_INTERVAL);
          }
          catch (InterruptedException e)
          {
            // An interrupt during sleep throws and ends the loop; an interrupt arriving outside
            // sleep is caught by the loop test.
            break;
          }
        }
      }
    });

    pulseThread.start();
  }
  
  private void stopPulse()
  {
    // Ends the thread made by startPulse; onPause always follows an onResume that started one.
    pulseThread.interrupt();
    pulseThread = null;
  }
  
  private void checkTrial()
  {
    // Past the limit, playback pauses and a dialog opens whose OK button zeroes the count and
    // resumes. While paused the pulse adds no time, so no further dialog stacks up.
    if (msPlayed > MAX_TRIAL_SECONDS * 1000)
    {
      pause();
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Trial Mode");
      builder.setMessage("Trial mode only allows " + MAX_TRIAL_SECONDS + 
                         " seconds of continuous play.  Please buy the full version " + 
                         "to remove this constraint.  It's just 99 cents!");
      
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          msPlayed = 0;
          unPause();
        }
      });
      
      builder.setNeutralButton("Buy the full version", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          startActivity(Constants.getPaidAppMarketIntent());
        }
      });
      
      builder.show();
    }
  }
  
  
  
  
  //
  // METHODS - MenuItem handling
  //
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The menu is rebuilt each time it opens so that labels and icons match the current visibility
    // and pause state.
    menu.clear();

    if (isPaused)
    {
      menuItemPausePlay = menu.add("Play");
      menuItemPausePlay.setIcon(android.R.drawable.ic_media_play);
    }
    else
    {
      menuItemPausePlay = menu.add("Pause");
      menuItemPausePlay.setIcon(android.R.drawable.ic_media_pause);
    }
    menuItemPausePlay.setShortcut('5', 'p');

    if (isAnyVisualVisible())
      menuItemToggleAllVisuals = menu.add("Hide Visuals");
    else
      menuItemToggleAllVisuals = menu.add("Show Visuals");
    menuItemToggleAllVisuals.setShortcut('8', 'v');
    
    if (seekBar.getVisibility() == View.VISIBLE)
      menuItemToggleSeekBar = menu.add("Hide SeekBar");
    else
      menuItemToggleSeekBar = menu.add("Show SeekBar");
    menuItemToggleSeekBar.setShortcut('2', 's');
    menuItemToggleSeekBar.setIcon(android.R.drawable.ic_menu_mylocation);

    if (brightness.getVisibility() == View.VISIBLE)
      menuItemToggleBrightness = menu.add("Hide Brightness");
    else
      menuItemToggleBrightness = menu.add("Show Brightness");
    
    if (clock.getVisibility() == View.VISIBLE)
      menuItemToggleClock = menu.add("Hide Clock");
    else
      menuItemToggleClock = menu.add("Show Clock");
    menuItemToggleClock.setShortcut('9', 'c');
    
    if (timer.getVisibility() == View.VISIBLE)
      menuItemToggleTimer = menu.add("Hide Timer");
    else
      menuItemToggleTimer = menu.add("Show Timer");
    menuItemToggleTimer.setShortcut('7', 't');
    
    if (batteryInfo.getVisibility() == View.VISIBLE)
      menuItemToggleBatteryInfo = menu.add("Hide Battery");
    else
      menuItemToggleBatteryInfo = menu.add("Show Battery");
    menuItemToggleBatteryInfo.setShortcut('4', 'b');

    menuItemHelp = menu.add("Help");
    menuItemHelp.setShortcut('6', 'h');
    menuItemHelp.setIcon(android.R.drawable.ic_menu_help);
    
    menuItemSeekBookmarks = menu.add("Seek to Bookmark");
    menuItemSeekBookmarks.setShortcut('1', 'k');
    menuItemSeekBookmarks.setIcon(android.R.drawable.ic_menu_myplaces);
    
    // Seeking is disabled when no bookmark is set; both items are disabled when the bookmarks
    // could not be loaded.
    if (bookmarks == null || bookmarks.getNumBookmarks() == 0)
      menuItemSeekBookmarks.setEnabled(false);

    menuItemSetBookmarks = menu.add("Set Bookmark");
    menuItemSetBookmarks.setShortcut('3', 'o');
    menuItemSetBookmarks.setIcon(android.R.drawable.ic_menu_myplaces);
    menuItemSetBookmarks.setEnabled(bookmarks != null);
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item == menuItemPausePlay)
      togglePause();
    else if (item == menuItemToggleAllVisuals)
      toggleAllVisuals();
    else if (item == menuItemToggleSeekBar)
      toggleSeekBar();
    else if (item == menuItemToggleBrightness)
      toggleBrightness();
    else if (item == menuItemToggleClock)
      toggleClock();
    else if (item == menuItemToggleTimer)
      toggleTimer();
    else if (item == menuItemToggleBatteryInfo)
      toggleBatteryInfo();
    else if (item == menuItemHelp)
    {
      // Started for a result so that onActivityResult resumes playback on return.
      startActivityForResult(new Intent().setClass(this, Help.class), 0);
    }
    else if (item == menuItemSeekBookmarks)
      showSeekBookmarksDialog();
    else if (item == menuItemSetBookmarks)
      showSetBookmarksDialog();
    
    // Every item counts as handled, including one that matches no branch.
    return true;
  }

  /**
   * Reached only while bookmarks are loaded, because the menu item is disabled otherwise; lists
   * all 10 slots numbered from 1, with empty slots marked.
   */
  private void showSetBookmarksDialog()
  {
    ArrayList<String> list = new ArrayList<String>(10);
    
    for (int i = 0; i < 10; ++i)
    {
      Bookmarks.Bookmark b = bookmarks.getBookmark(i);
      
      StringBuilder sb = new StringBuilder();
      sb.append(i+1);
      sb.append(": ");
      
      if (b != null)
        sb.append(FormatUtil.formatTime(b.getPos()) + " " + b.getLabel());
      else
        sb.append("<empty slot>");
      
      list.add(sb.toString());
    }

    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle("Set Bookmark");
    b.setItems(list.toArray(new String[] {}), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        final int index = which;
        final Bookmarks.Bookmark bookmark = bookmarks.getBookmark(index);
        
        AlertDialog.Builder info = new AlertDialog.Builder(Play.this);
        info.setTitle("Bookmark Information");
        
        // The position is taken when the slot is chosen, not when the bookmark is confirmed, so
        // the time shown is the time saved.
        final int cur = vv.getCurrentPosition();

        final View v = getLayoutInflater().inflate(R.layout.bookmark_info, null);
        final TextView time_input = (TextView)v.findViewById(R.id.time_input);
        time_input.setText(FormatUtil.formatTime(cur));
        final TextView label_input = (TextView)v.findViewById(R.id.label_input);
        
        // An existing label is offered for editing, and the new bookmark replaces the one in that
        // slot.
        if (bookmark != null)
          label_input.setText(bookmark.getLabel());

        info.setView(v);

        info.setPositiveButton("Set Bookmark", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Bookmark is an inner class of Bookmarks, so it is built through the instance.
            Bookmarks.Bookmark bm = 
                bookmarks.new Bookmark(index, cur, label_input.getText().toString());
            bookmarks.setBookmark(bm);
            
            try
            {
              // Writing the file can fail; the bookmark then stays only in memory and the user is
              // told.
              bookmarks.writeBookmarks();
            }
            catch (IOException e)
            {
              Log.e(TAG, "Can't write bookmarks", e);
              Toast.makeText(Play.this, "The bookmark could not be saved.", Toast.LENGTH_SHORT).show();
            }
          
            dialog.dismiss();
          }
        });
          
        info.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.cancel();
          }
        });

        info.show();
      }
    });
    
    b.show();
  }

  /**
   * Builds the same slot list as the set dialog; when every slot is empty a toast appears instead
   * of the dialog, and picking a slot seeks through seekToBookmark.
   */
  private void showSeekBookmarksDialog()
  {
    boolean found_one = false;
    ArrayList<String> list = new ArrayList<String>(10);
    
    for (int i = 0; i < 10; ++i)
    {
      Bookmarks.Bookmark b = bookmarks.getBookmark(i);
      
      StringBuilder sb = new StringBuilder();
      sb.append(i+1);
      sb.append(": ");
      
      if (b != null)
      {
        sb.append(FormatUtil.formatTime(b.getPos()) + " " + b.getLabel());
        found_one = true;
      }
      else
        sb.append("<empty slot>");
      
      list.add(sb.toString());
    }
    
    if (! found_one)
    {
      Toast.makeText(this, "This video has no bookmarks set.", Toast.LENGTH_SHORT).show();
    }
    else
    {
      AlertDialog.Builder b = new AlertDialog.Builder(this);
      b.setTitle("Seek to Bookmark");
      b.setItems(list.toArray(new String[] {}), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          seekToBookmark(which);
        }
      });
      b.show();
    }
  }




  
  //
  // METHODS - key handling
  //
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Starts as handled; the default branch clears it so unhandled keys reach the superclass.
    boolean handled = true;
    
    switch (keyCode)
    {
      // On trackball devices the arrows do nothing here and onTrackballEvent seeks instead;
      // otherwise left jumps back 5000 ms and right forward 5000 ms.
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (controlsLocked)
        {
          showLockedMessage();
        }
        else if (! usingTrackball)
          jump(-1 * 5000);
        break;

      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (controlsLocked)
        {
          showLockedMessage();
        }
        else if (! usingTrackball)
          jump(5000);
        break;

      // These three keys lock and unlock, and the lock doesn't block them.
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_CAMERA:
      case KeyEvent.KEYCODE_L:
        controlsLocked = ! controlsLocked;
        if (controlsLocked)
          showActionMessage("controls locked, press again to unlock",
                            ActionMessageType.ControlLock, DEFAULT_TEMP_DURATION);
        else
          showActionMessage("controls unlocked", ActionMessageType.ControlLock, DEFAULT_TEMP_DURATION);
        break;

          
      case KeyEvent.KEYCODE_SPACE:
      case KeyEvent.KEYCODE_HEADSETHOOK:
        togglePause();
        break;
      
      // B and F jump 5 s back or forward with no check of the lock or the trackball.
      case KeyEvent.KEYCODE_B:
        jump(-1 * 5000);
        break;
        
      case KeyEvent.KEYCODE_F:
        jump(5000);
        break;

      case KeyEvent.KEYCODE_Q:
        {
          // Q and W step the brightness progress by 5 within 0..95, which the listener turns into
          // window brightness, and show the panel.
          int brite = brightnessSeekBar.getProgress();
          brite -= 5;
          if (brite < 0) brite = 0;
          brightnessSeekBar.setProgress(brite);
          brightness.setVisibility(View.VISIBLE);
        }
        break;
      case KeyEvent.KEYCODE_W:
        {
          int brite = brightnessSeekBar.getProgress();
          brite += 5;
          if (brite > 95) brite = 95;
          brightnessSeekBar.setProgress(brite);
          brightness.setVisibility(View.VISIBLE);
        }
        break;

      case KeyEvent.KEYCODE_I:
        {
          float sizei = clock.getTextSize();
          clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizei - 1);
          batteryInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizei - 1);
          timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizei - 1);
          actionInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizei - 1);
          showActionMessage("font size: " + (sizei - 1), ActionMessageType.FontSize, DEFAULT_TEMP_DURATION);
        }
        break;
      case KeyEvent.KEYCODE_O:
        {
          float sizeo = clock.getTextSize();
          clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeo + 1);
          batteryInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeo + 1);
          timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeo + 1);
          actionInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeo + 1);
          showActionMessage("font size: " + (sizeo + 1), ActionMessageType.FontSize, DEFAULT_TEMP_DURATION);
        }
        break;
        
      // keys 1-9 select bookmarks 1-9, key 0 selects bookmark 10
      case KeyEvent.KEYCODE_0:
        seekToBookmark(9);
        break;
        
      case KeyEvent.KEYCODE_1:
        seekToBookmark(0);
        break;

      case KeyEvent.KEYCODE_2:
        seekToBookmark(1);
        break;

      case KeyEvent.KEYCODE_3:
        seekToBookmark(2);
        break;

      case KeyEvent.KEYCODE_4:
        seekToBookmark(3);
        break;

      case KeyEvent.KEYCODE_5:
        seekToBookmark(4);
        break;

      case KeyEvent.KEYCODE_6:
        seekToBookmark(5);
        break;

      case KeyEvent.KEYCODE_7:
        seekToBookmark(6);
        break;

      case KeyEvent.KEYCODE_8:
        seekToBookmark(7);
        break;

      case KeyEvent.KEYCODE_9:
        seekToBookmark(8);
        break;

      case KeyEvent.KEYCODE_C:
        toggleClock();
        break;

      case KeyEvent.KEYCODE_D:
        toggleAllVisuals();
        break;

      case KeyEvent.KEYCODE_S:
        toggleSeekBar();
        break;

      case KeyEvent.KEYCODE_T:
        toggleTimer();
        break;
        
      case KeyEvent.KEYCODE_Z:
        // Z lowers the volume by 0.1 but not below 0.1; the value goes to both channels and is
        // shown briefly.
        volume -= 0.1;
        if (volume < 0.1)
          volume = 0.1f;
        vv.setVolume(volume, volume);
        showActionMessage("volume: " + volume, ActionMessageType.Volume, DEFAULT_TEMP_DURATION);
        break;

      case KeyEvent.KEYCODE_A:
        volume += 0.1;
        if (volume >= 16)
          volume = 15.9f;
        vv.setVolume(volume, volume);
        showActionMessage("volume: " + volume, ActionMessageType.Volume, DEFAULT_TEMP_DURATION);
        break;

      case KeyEvent.KEYCODE_BACK:
        // Back pauses and shows a message, then falls into default so handled is false and the
        // superclass performs its normal back handling.
        pause();
        showActionMessage("quitting...", ActionMessageType.Quitting, DEFAULT_TEMP_DURATION);
        // fall through
        
      default:
        handled = false;
    }
    
    return handled ? true : super.onKeyDown(keyCode, event);
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // just pass along to superclass
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Touches that no view consumed go through the gesture detector.
    return gestureDetector.onTouchEvent(event);
  }

  private void initGestureDetector()
  {
    gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener()
    {
      // Returning true from onDown lets the detector go on tracking the gesture, which scrolls and
      // taps depend on; the position recorded here is the base for scroll seeks.
      public boolean onDown(MotionEvent e) 
      {
        if (controlsLocked)
        {
          showLockedMessage();
        }
        else
        {
          scrollStartPos = vv.getCurrentPosition();
        }
        
        return true;
      }

      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
          float velocityY) 
      {
        return false;
      }
      
      public void onLongPress(MotionEvent e)
      {
      }

      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
          float distanceY) 
      {
        if (controlsLocked)
        {
          showLockedMessage();
        }
        else
        {
          float x1 = e1.getX();
          
          float x2 = e2.getX();
          
          long down_time = e1.getDownTime();
          
          // The first scroll event of a gesture has a newer down time than the stored one; it only
          // starts tracking and doesn't seek.
          if (down_time > scrollSeekDownTime)
          {
            scrollSeekDownTime = down_time;
            isScrollSeeking = false;
          }
          else
          {
            // Measured from the gesture's start point, not the last event, so each seek is
            // relative to scrollStartPos.
            float xdiff = (x2 - x1);
            
            // Once past 5 pixels the gesture stays a seek even if the finger returns near its
            // start.
            if (Math.abs(xdiff) > SCROLL_SEEK_PIXEL_THRESHOLD)
              isScrollSeeking = true;
            
            if (isScrollSeeking)
            {
              doStartAfterSeek = true;
              // One pixel is one second: a drag 30 px to the right from position 60000 seeks to
              // 90000 ms, and a leftward drag seeks back.
              seekTo(scrollStartPos + ((int)xdiff * 1000));
            }
          }
        }
        
        return true;
      }

      public void onShowPress(MotionEvent e) 
      {
      }

      public boolean onSingleTapUp(MotionEvent e) 
      {
        if (controlsLocked)
        {
          showLockedMessage();
        }
        else
        {
          float x = e.getX();
          float y = e.getY();

          // The corners are quarter-width by quarter-height regions; on an 800x480 view a tap at
          // (100, 50) toggles the timer and one at (700, 400) the brightness panel, while anywhere
          // else pauses or resumes.
          if (x < width / 4 && y < height / 4)
            toggleTimer();
          else if (x > width * 3 / 4 && y < height / 4)
            toggleClock();
          else if (x < width / 4 && y > height * 3 / 4)
            toggleSeekBar();
          else if (x > width * 3 / 4 && y > height * 3 / 4)
            toggleBrightness();
          else
            togglePause();
        }
        
        return true;
      }
    });
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event)
  {
    boolean handled = false;

    if (controlsLocked)
    {
      showLockedMessage();
    }
    else if (usingTrackball && config.enableTrackball)
    {
      if (event.getAction() == MotionEvent.ACTION_MOVE)
      {
        float x =  event.getX();
        // The raw move is scaled by the device's precision and each unit jumps one second; for
        // example x 0.5 with precision 6 jumps 3000 ms forward.
        x *= event.getXPrecision();
        if (x != 0)
        {
          jump((int)(x * 1000));
          handled = true;
        }
      }
    }

    // Returns false for locked or ignored moves, leaving the event to the default handling.
    return handled;
  }




  
  //
  // METHODS - toggling
  //

  private void initBookmarks()
  {
    // Bookmarks belong to the video file; if loading fails, bookmarks stays null, the bookmark
    // menu items are disabled and the number keys report the bookmark as not set.
    File video_file = new File(config.playlist[config.currentVideo]);
    
    try
    {
      // Ten slots, matching the dialogs and the keys 0 to 9.
      bookmarks = new Bookmarks(Bookmarks.getBookmarksFile(video_file), 10);
    }
    catch (IOException e)
    {
      Log.e(TAG, "Couldn't load bookmarks", e);
      bookmarks = null;
    }
  }

  private void toggleAllVisuals()
  {
    // Hides all four when any is visible and shows all four only when none is; the brightness
    // panel isn't part of this.
    if (isAnyVisualVisible())
    {
      clock.setVisibility(View.GONE);
      timer.setVisibility(View.GONE);
      seekBar.setVisibility(View.GONE);
      batteryInfo.setVisibility(View.GONE);
    }
    else
    {
      clock.setVisibility(View.VISIBLE);
      timer.setVisibility(View.VISIBLE);
      seekBar.setVisibility(View.VISIBLE);
      batteryInfo.setVisibility(View.VISIBLE);
    }
  }
  
  private boolean isAnyVisualVisible()
  {
    return clock.getVisibility() == View.VISIBLE
        || timer.getVisibility() == View.VISIBLE
        || seekBar.getVisibility() == View.VISIBLE
        || batteryInfo.getVisibility() == View.VISIBLE;
  }

  private void toggleSeekBar()
  {
    // hide or show the seekbar
    if (seekBar.getVisibility() != View.VISIBLE)
    {
      seekBar.setVisibility(View.VISIBLE);
      // The choice is kept in config so that onResume and finished seeks restore it.
      config.showSeekArea = true;
    }
    else
    {
      seekBar.setVisibility(View.GONE);
      config.showSeekArea = false;
    }
  }

  private void toggleBrightness()
  {
    // hide or show the brightness control
    if (brightness.getVisibility() != View.VISIBLE)
      brightness.setVisibility(View.VISIBLE);
    else
      brightness.setVisibility(View.GONE);
  }

  private void toggleClock()
  {
    if (clock.getVisibility() != View.VISIBLE)
      clock.setVisibility(View.VISIBLE);
    else
      clock.setVisibility(View.GONE);
  }

  private void toggleTimer()
  {
    if (timer.getVisibility() != View.VISIBLE)
      timer.setVisibility(View.VISIBLE);
    else
      timer.setVisibility(View.GONE);
  }

  private void toggleBatteryInfo()
  {
    if (batteryInfo.getVisibility() != View.VISIBLE)
      batteryInfo.setVisibility(View.VISIBLE);
    else
      batteryInfo.setVisibility(View.GONE);
  }

  private void togglePause()
  {
    if (vv.isPlaying())
      pause();
    else
      unPause();
  }

  private void pause()
  {
    // Guarded by isPaused so repeated calls don't vibrate or reset the message again.
    if (! isPaused)
    {
      isPaused = true;
      
      // don't touch the video view while finishing
      if (! isFinishing())
        vv.pause();
      
      // Persistent, so expiring temporary messages fall back to PAUSED until unPause clears it.
      showActionMessage("PAUSED", ActionMessageType.Pause, true);
      
      if (vibrator != null)
        vibrator.vibrate(25);
    }
  }

  private void unPause()
  {
    if (isPaused)
    {
      isPaused = false;
      vv.start();
      hideActionMessage(true);
      
      // Pattern: no wait, 25 ms on, 50 ms off, 25 ms on, no repeat (-1), a double buzz distinct
      // from the single pause buzz.
      if (vibrator != null)
        vibrator.vibrate(new long [] { 0, 25, 50, 25 }, -1);
    }
  }

  private void updateClock()
  {
    clock.setText(sdf.format(new Date()));
  }
  
  /**
   * Builds all three parts, then joins only the ones the chosen format uses; a part that is unused
   * or has negative input becomes ?. Example: with Remaining, current 65000 and duration 300000
   * show a minus sign and then the formatted 235000.
   */
  private void updateTimer(int current, int duration)
  {
    String elapsed_str;
    
    if (current >= 0 
      && (config.timerFormat == TimerFormat.Elapsed
       || config.timerFormat == TimerFormat.ElapsedTotal))
    {
      elapsed_str = FormatUtil.formatTime(current);
    }
    else
    { 
      elapsed_str = "?";
    }
    
    String duration_str;
    if (duration >= 0 
       && (config.timerFormat == TimerFormat.ElapsedTotal
        || config.timerFormat == TimerFormat.RemainingTotal))
    {
      duration_str = FormatUtil.formatTime(duration);
    }
    else
    {
      duration_str = "?";
    }
    
    String remaining_str;
    if (duration >= 0 && current >= 0 
       && (config.timerFormat == TimerFormat.Remaining
        || config.timerFormat == TimerFormat.RemainingTotal))
    {
      remaining_str = FormatUtil.formatTime(duration - current);
    }
    else
    {
      remaining_str = "?";
    }
    
    String timer_str = "";
    // A format outside the four cases leaves the text empty.
    switch (config.timerFormat)
    {
      case Elapsed:
        timer_str = elapsed_str;
        break;
        
      case ElapsedTotal:
        timer_str = elapsed_str + " / " + duration_str;
        break;

      case Remaining:
        timer_str = "-" + remaining_str;
        break;
        
      case RemainingTotal:
        timer_str = "-" + remaining_str + " / " + duration_str;
    }
    
    timer.setText(timer_str);
  }


  private void updateBatteryInfo(int percent)
  {
    batteryInfo.setText(Integer.toString(percent) + '%');
  }
  
  private void jump(int time)
  {  
    // Jumps are ignored at position 0 or less, for example before playback starts; seekTo clamps
    // the target.
    int current = vv.getCurrentPosition();
    if (current > 0)
    {
      int jump_to = current + time;
      seekTo(jump_to);
    }
  }
  
  private void seekTo(int millis)
  {
    // keep at least one second before the end
    if (millis >= duration - 1000) 
      millis = duration - 1000;

    if (millis < 0)
      millis = 0;
    
    String format = FormatUtil.formatTime(millis);
    
    // Marks the seek so that the pulse leaves the seek bar alone and later clears the persistent
    // seek message once playback passes millis.
    isSeeking = true;
    seekingTo = millis;
    
    if (isPaused)
      showActionMessage("PAUSED, seeking: " + format, ActionMessageType.Seek, true);
    else
      showActionMessage("seeking: " + format, ActionMessageType.Seek, true);

    seekBar.setProgress(millis);
    // Shown for the seek; the pulse hides it again when showSeekArea is off.
    seekBar.setVisibility(View.VISIBLE);
    vv.seekTo(millis);
  }
  
  private void seekToBookmark(int index)
  {
    // A null bookmarks object, left when loading failed, behaves like an empty slot.
    Bookmarks.Bookmark bm = bookmarks != null ? bookmarks.getBookmark(index) : null;
    if (bm != null)
    {
      String label = bm.getLabel();
      // An empty label shows only the number.
      if (label.length() > 0)
        label = ": " + label;
      Toast.makeText(this, "Seek to bookmark " + (index+1) + label, Toast.LENGTH_SHORT).show();
      
      seekTo(bm.getPos());
    }
    else
      Toast.makeText(this, 
          "Bookmark " + (index+1) + " is not set for this video.  " +
          "Use the Set Bookmark menu item to set a bookmark.", 
          Toast.LENGTH_SHORT).show();
  }
  
  private void saveLastPos(int pos)
  {
    // Without a preference key the position isn't saved.
    if (config.prefLastPos != null)
    {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      editor.putInt(config.prefLastPos, pos);
      editor.commit();
    }
  }
  
  private int loadLastPos()
  {
    // Gives 0 when nothing was saved, so playback starts from the beginning.
    return sharedPrefs.getInt(config.prefLastPos, 0);
  }

  private void showLockedMessage()
  {
    showActionMessage(
        "controls locked; L, trackball, or camera button to unlock", 
        ActionMessageType.ControlLock, 
        DEFAULT_TEMP_DURATION);
  }

  /**
   * Temporary message: replaces the temporary text and queues a hide after duration ms, and the
   * handler's hasMessages check lets the last queued hide win; the type isn't recorded.
   */
  private void showActionMessage(String message, ActionMessageType type, int duration)
  {
    tempActionMessage = message;
    actionInfo.setText(message);
    actionInfo.setVisibility(View.VISIBLE);
    pulseHandler.sendEmptyMessageDelayed(HIDE_ACTION_INFO_TYPE, duration);
  }
  
  /**
   * With persist true the message stays until hideActionMessage(true); with persist false the text
   * is only shown, with no hide timer.
   */
  private void showActionMessage(String message, ActionMessageType type, boolean persist)
  {
    if (persist)
    {
      persistActionMessage = message;
      persistMessageType = type;
    }
    
    actionInfo.setText(message);
    actionInfo.setVisibility(View.VISIBLE);
  }

  /**
   * true drops the persistent message and false the temporary one; any message left takes its
   * place, with the persistent one winning. The brightness panel is hidden whenever no persistent
   * message remains, which is why it disappears 2 s after a brightness change.
   */
  private void hideActionMessage(boolean persist)
  {
    if (persist)
    {
      persistActionMessage = null;
      persistMessageType = null;
    }
    else
      tempActionMessage = null;
    
    if (persistActionMessage == null)
    {
      if (tempActionMessage == null)
        actionInfo.setVisibility(View.GONE);
      else
        actionInfo.setText(tempActionMessage);
      
      if (brightness != null)
        brightness.setVisibility(View.GONE);
    }
    else
      actionInfo.setText(persistActionMessage);
  }
}
