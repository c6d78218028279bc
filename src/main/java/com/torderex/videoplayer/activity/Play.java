/*
 * Plays a local file, a playlist of files, or an http/rtsp stream, driven by touch zones, drag
 * gestures, keys and overlay panels. onCreate turns the launch intent into a PlayConfig, builds
 * the window and views, and starts an AsyncSeekManager worker. Between onResume and onPause a
 * PulseThread posts every 500 ms to PulseHandler, which on the main thread updates timer, progress
 * and subtitles and drives A-B repeat, the trial limit and the sleep timer. Every seek goes
 * through seekTo, which clamps the target, marks it pending under the manager's lock and queues
 * it; the worker performs only the newest target, then resumes playback unless paused.
 */
package com.torderex.videoplayer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torderex.videoplayer.Bookmarks;
import com.torderex.videoplayer.ConfigByIntent;
import com.torderex.videoplayer.ConfigByPrefs;
import com.torderex.videoplayer.Constants;
import com.torderex.videoplayer.PlayConfig;
import com.torderex.videoplayer.R;
import com.torderex.videoplayer.TouchZoneView;
import com.torderex.videoplayer.VideoView;
import com.torderex.videoplayer.cap.ButtonBrightness;
import com.torderex.videoplayer.cap.SoftButtons;
import com.torderex.videoplayer.fragment.AlertDialogFragmentWithCallbacksBase;
import com.torderex.videoplayer.fragment.DialogFragmentChooseZoom;
import com.torderex.videoplayer.fragment.DialogFragmentWithCallbacksBase;
import com.torderex.videoplayer.fragment.SimpleAlertDialogFragment;
import com.torderex.videoplayer.service.PlayService;
import com.torderex.videoplayer.sub.Subtitles;
import com.torderex.videoplayer.sub.SubtitlesException;
import com.torderex.videoplayer.sub.SubtitlesFactory;
import com.torderex.videoplayer.util.A1Toast;
import com.torderex.videoplayer.util.FormatUtil;
import com.torderex.videoplayer.util.SleepTimer;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Dialog fragments report back through the two implemented callback interfaces; each callback
 * routes by the fragment's tag, so a dialog shown under any other tag is ignored.
 */
public class Play extends AppCompatActivity
    implements AlertDialogFragmentWithCallbacksBase.AlertDialogFragmentCallbacks,
	DialogFragmentWithCallbacksBase.DialogFragmentOnClickListener {

    /**
     * Each flag gates one category of Log calls; all are false, so those calls are skipped unless
     * a flag is turned on.
     */
    private static final boolean LOG_LIFECYCLE = false;
    private static final boolean LOG_VV_CALLBACKS = false;
    private static final boolean LOG_PULSE = false;
    private static final boolean LOG_SIZES = false;
    private static final boolean LOG_CONTROLS = false;
    private static final boolean LOG_SEEKMGR = false;

    private static final boolean USING_ASPECTFULL_MARGIN_ADJ = false;

    private static final String TAG = "vp." + Play.class.getSimpleName();

    /**
     * Message codes handled by PulseHandler: the periodic tick, the delayed hide of a temporary
     * action message, and the delayed hide of the navigation bar.
     */
    private static final int MSG_PULSE = 0;
    private static final int MSG_HIDE_ACTION_INFO = 1;
    private static final int MSG_HIDE_SOFT_BUTTONS = 2;

    /**
     * Serves both as the PulseThread sleep and as the arg1 of each pulse, which PulseHandler adds
     * to msPlayed, so each pulse handled while playing counts as 500 ms of play time.
     */
    private static final int MSG_PULSE_INTERVAL = 500;

    /**
     * Tags under which dialog fragments are shown; the callback methods compare against these to
     * decide what a dismiss or click means.
     */
    private static final String FRAG_TAG_CHOOSE_ZOOM = "choose-zoom";
    private static final String FRAG_TAG_TRIAL_MODE = "trial-mode";
    private static final String FRAG_TAG_EXPIRED = "expired";
    private static final String FRAG_TAG_MISSING_MEDIA = "missing-media";

    /**
     * Passed to setResult by playBackground so the launching activity can tell that playback moved
     * to PlayService rather than ending.
     */
    public static final int RESULT_BACKGROUNDED = RESULT_FIRST_USER;

    /**
     * In trial mode msPlayed accumulates pulse intervals; once it passes MAX_TRIAL_SECONDS * 1000,
     * i.e. 120000 ms, checkTrial pauses and shows the trial dialog, whose Continue button resets
     * it to 0.
     */
    private static final int MAX_TRIAL_SECONDS = 120;
    private int msPlayed = 0;

    /**
     * Delay in ms before hideSeekArea runs after the latest interaction, unless
     * config.persistSeekArea disables auto-hide.
     */
    private static final long HIDE_SEEK_AREA_DELAY = (5 * 1000);

    /**
     * True only between onResume and onPause; PulseThread sends no pulses while it is false.
     */
    private boolean isActivityActive = false;
    private boolean isPaused = false;
    /**
     * Set when onPause pauses a playing video, as opposed to a user pause; doConditionalUnpause
     * lifts only this kind, and unPause clears both flags.
     */
    private boolean isPausedBySystem = false;
    /**
     * Cleared by the screen-off receiver and set by the user-present receiver, so a system pause
     * is not lifted while the lock screen is still showing.
     */
    private boolean isUserPresent = true;
    /**
     * True while the user drags the seek bar; the pulse does not hide the progress bar during the
     * drag.
     */
    private boolean isSeekbarSeeking = false;
    private boolean isExpired;
    /**
     * When true, PulseHandler seeks back to aPoint whenever the position passes bPoint; both
     * points are set whenever this flag is set.
     */
    private boolean abRepeat;

    /**
     * featureMenuPreparedFor holds the Configuration.orientation the buttons were inflated for;
     * prepareFeatureMenu rebuilds them when the current orientation differs.
     */
    private boolean featureMenuPrepared;
    private int featureMenuPreparedFor;  // Configuration.orientation

    /**
     * Media length in ms, -1 until onPrepared; the pulse does nothing while it is negative, and
     * seekTo clamps targets against it.
     */
    private int duration = -1;

    private BroadcastReceiver userPresentReceiver;
    private BroadcastReceiver screenOffReceiver;
    private BroadcastReceiver tickReceiver;
    private BroadcastReceiver batteryChangedReceiver;
    private ServiceConnection conn;

    private Subtitles subs;

    private ViewGroup rootView;
    private VideoView vv;
    private TouchZoneView tzv;
    private ProgressBar progressBar;
    private View seekArea;
    private TextView clock;
    private TextView timer;
    private TextView batteryMeter;
    private TextView actionInfo;
    private TextView subtitle;
    private View brightness;
    private View volumeControls;
    private View manualZoomControls;
    private View featureMenu;
    private Button buttonCancelAbRepeat;
    private Button buttonAbRepeat;
    private SeekBar seekBar;
    private View seekAreaPause;
    private View seekAreaPlay;
    /**
     * Views shown or hidden together by toggleAllVisuals (the D key); the action message, subtitle
     * and panels are not part of this group.
     */
    private ArrayList<View> allVisuals;
    private Animation slideDownToBelow;
    private Animation slideUpFromBelow;

    private int rootViewWidth;
    private int rootViewHeight;

    /**
     * pulseHandler is created on the main thread, so every message and Runnable posted to it,
     * including those from PulseThread, runs there. pulseThread is non-null only between
     * startPulse and stopPulse.
     */
    private PulseHandler pulseHandler;
    private PulseThread pulseThread;
    private AsyncSeekManager seekManager;

    private SharedPreferences sharedPrefs;
    private SeekBar screenBrightnessSeekBar;
    private SeekBar manualZoomSeekBar;
    private SeekBar volumeSeekBar;
    private SeekBar buttonBrightnessSeekBar;
    /**
     * Button brightness kept when a pause raised the buttons to full; unPause restores and clears
     * it, and moving the button-brightness bar clears it so the user's new value is not
     * overwritten.
     */
    private Float savedButtonBrightness;

    private ButtonBrightness buttonBrightness;

    private AudioManager audioManager;
    private Vibrator vibrator;

    private SleepTimer sleepTimer;

    private Bookmarks bookmarks;
    /**
     * Bookmarks chosen for A-B repeat; after selection aPoint is never later than bPoint.
     */
    private Bookmarks.Bookmark aPoint;
    private Bookmarks.Bookmark bPoint;

    private PlayConfig config;

    private DateFormat timeFormat;

    private int volumeMax;

    /**
     * Last position in ms at which the pulse saw a change; it feeds the saved position, the
     * restart point after a VideoView rebuild, and the jump start armed in onResume.
     */
    private int lastPos;
    /**
     * Two slots for the action message: a temporary one removed by a delayed hide and a persistent
     * one kept until hideActionMessage(true); the persistent text wins once the temporary one
     * expires.
     */
    private String tempActionMessage;
    private String persistActionMessage;
    private ActionMessageType persistMessageType;

    private boolean isControlsLocked = false;

    /**
     * Display time in ms for temporary messages; onPause also uses it as the minimum remaining
     * time required before saving the position.
     */
    private final int DEFAULT_TEMP_DURATION = 2 * 1000;

    // false on devices where the VideoView must be recreated to resize
    private boolean vvCanResize;

    /**
     * When true, onPrepared seeks to config.startAt instead of playing from the start, then clears
     * it.
     */
    private boolean doJumpStart = false;

    private boolean usingTrackball;
    /**
     * Distance in pixels a scroll must exceed before it counts as a seek or volume gesture;
     * initHardware sets it to 10 dp.
     */
    private int scrollGesturePixelThreshold;

    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    private static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

    /**
     * The type is stored with persistent messages so the pulse can remove a persistent Seek
     * message once the seek has landed.
     */
    private static enum ActionMessageType {
	Normal,
	Pause,
	Seek,
	Quitting;
    }

    // indexed by position in the zoom dialog
    private static final int[] ZOOM_VALUES = new int[] {
	2,
	1,
	3,
	4
    };

    /**
     * Back acts on key-up only if its key-down arrived here, so a back press that began in another
     * window does not close the player.
     */
    private boolean gotBackKeyDownHere = false;

    /**
     * Order matters: the window is set up from config before super.onCreate, initPulse runs before
     * the views because showSeekArea posts its hide timer to pulseHandler, and initVideo needs the
     * VideoView that initVisualElements finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	if (LOG_LIFECYCLE) Log.v(TAG, "onCreate: enter");
	sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	boolean isConfig = initConfig();  // must happen 1st
	initWindow();                     // must happen 2nd (config)

	super.onCreate(savedInstanceState);

	// Without a playable source initConfig has already shown a toast; finishing here leaves views,
	// receivers and the seek manager unset, which is why onDestroy checks each for null.
	if (!isConfig) {
	    finish();
	}
	else {
	    // Runs after initConfig so the saved position, pause flags and playlist index override
	    // what the intent and preferences gave.
	    if (savedInstanceState != null) {
		restore(savedInstanceState);
	    }

	    // Initialisation continues even when expired; dismissing the dialog opens the paid-app
	    // intent and finishes, and onResume and onPause skip their work meanwhile.
	    isExpired = Constants.isApplicationExpired();
	    if (isExpired) {
		showExpiredDialog();
	    }

	    // Stops a PlayService that is playing so its audio does not overlap this activity's
	    // playback.
	    killServiceIfRunning();
	    initPulse();
	    initHardware();
	    initAudio();
	    initScreen();          // views, orientation, contentView
	    initVisualElements();  // after orientation, contentView, config
	    initState();           // initialize from config
	    initVideo();           // depends on initScreen
	    initVideoManager();       // start threads
	    // Both receivers are removed in onDestroy; together they decide whether a system pause may
	    // be lifted.
	    userPresentReceiver = new UserPresentBroadcastReceiver();
	    screenOffReceiver = new ScreenOffBroadcastReceiver();
	    registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
	    registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	    if (LOG_LIFECYCLE) Log.v(TAG, "onCreate: exit (seek mgr running, pulse running)");
	}
    }

    /**
     * Reads the keys written by onSaveInstanceState and arms a jump start so onPrepared resumes at
     * the saved position; config already exists because initConfig ran first.
     */
    protected void restore(Bundle savedInstanceState) {
	if (LOG_LIFECYCLE) Log.v(TAG, "onCreate: restore");
	int pos = savedInstanceState.getInt("lastPos");
	doJumpStart = true;
	config.startAt = pos;
	isPaused = savedInstanceState.getBoolean("isPaused");
	isPausedBySystem = savedInstanceState.getBoolean("isPausedBySystem");
	config.currentVideo = savedInstanceState.getInt("config.currentVideo");
    }

    /**
     * A user pause is re-applied with force so the video, message and buttons show it again; a
     * system pause is lifted only when the user is present, otherwise the user-present receiver
     * lifts it later.
     */
    @Override
    protected void onResume() {
	if (LOG_LIFECYCLE) Log.v(TAG, "onResume: enter");
	super.onResume();

	if (!isExpired) {
	    hideActionMessage(true);

	    if (isPaused && !isPausedBySystem) {
		pause(true, false);
	    }
	    else if (isPausedBySystem) {
		doConditionalUnpause();
	    }

	    isActivityActive = true;
	    startPulse();

	    // Arms a jump start at lastPos unless one is already pending, so a later onPrepared
	    // resumes where the pulse last saw playback rather than at 0.
	    if (!doJumpStart) {
		doJumpStart = true;
		config.startAt = lastPos;
	    }
	    if (LOG_LIFECYCLE) Log.v(TAG, "onResume: exit (pulse running)");
	}
    }

    /**
     * The keys must match those read by restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	if (LOG_LIFECYCLE) Log.v(TAG, "onSaveInstanceState: enter");
	super.onSaveInstanceState(outState);
	outState.putInt("lastPos", lastPos);
	outState.putBoolean("isPaused", isPaused);
	outState.putBoolean("isPausedBySystem", isPausedBySystem);
	outState.putInt("config.currentVideo", config.currentVideo);
    }

    @Override
    protected void onPause() {
	if (LOG_LIFECYCLE) Log.v(TAG, "onPause: enter");
	super.onPause();

	if (!isExpired) {
	    isActivityActive = false;

	    // The position is saved only if more than 2000 ms remain: with duration 60000 and lastPos
	    // 59000 only 1000 ms are left, so nothing is saved and the next launch does not resume at
	    // the end. Before onPrepared duration is -1 and nothing is saved.
	    if (duration - lastPos > DEFAULT_TEMP_DURATION) {
		saveLastPos(lastPos);
	    }

	    // Only a playing video is paused here and marked as system-paused; a video the user paused
	    // keeps isPausedBySystem false, so onResume keeps it paused.
	    if (!isPaused) {
		pauseBySystem();
	    }

	    // Interrupts the pulse thread; onResume starts a new one.
	    stopPulse();
	    if (LOG_LIFECYCLE) Log.v(TAG, "onPause: exit (pulse thread stopped)");
	}
    }

    /**
     * Each member is checked for null because onCreate may finish before creating them; ending the
     * seek manager interrupts its worker thread.
     */
    @Override
    protected void onDestroy() {
	if (LOG_LIFECYCLE) Log.v(TAG, "onDestroy: enter");
	super.onDestroy();
	if (seekManager != null) {
	    seekManager.end();
	}
	if (tickReceiver != null) {
	    unregisterReceiver(tickReceiver);
	}
	if (batteryChangedReceiver != null) {
	    unregisterReceiver(batteryChangedReceiver);
	}
	if (userPresentReceiver != null) {
	    unregisterReceiver(userPresentReceiver);
	}
	if (screenOffReceiver != null) {
	    unregisterReceiver(screenOffReceiver);
	}
	if (LOG_LIFECYCLE) Log.v(TAG, "onDestroy: exit (seek manager rx, ticker rx, batt rx)");
    }

    /**
     * Rotation is handled in place: the video is resized or rebuilt, an open feature menu is
     * hidden and shown again so prepareFeatureMenu rebuilds its buttons for the new orientation,
     * and the sizes read by drag gestures are refreshed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	if (LOG_LIFECYCLE) Log.v(TAG, "onConfigurationChanged: enter");
	super.onConfigurationChanged(newConfig);

	int vis = actionInfo.getVisibility();
	actionInfo.setVisibility(View.VISIBLE);
	actionInfo.setVisibility(vis);

	resizeVideo();

	// workaround for prep menu not re-prep-ing during config change
	if (featureMenu.getVisibility() == View.VISIBLE) {
	    showFeatureMenu(false);
	    showFeatureMenu(true);
	}

	updateMeasurements();

	if (LOG_LIFECYCLE) Log.v(TAG, "onConfigurationChanged: exit");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	if (LOG_LIFECYCLE) Log.v(TAG, "onWindowFocusChanged: enter");
	super.onWindowFocusChanged(hasFocus);
	updateMeasurements();
    }

    /**
     * Returning false keeps the search key from opening a search UI over the video.
     */
    @Override
    public boolean onSearchRequested() {
	if (LOG_LIFECYCLE) Log.v(TAG, "onSearchRequested: called");
	return false;
    }

    ////////////////////////////////
    // discreet initializers

    private void killServiceIfRunning() {
	// stop background playback if the service is playing
	conn = new ServiceConnection() {
		// The binding is only used to ask the service whether it plays; it is released at once,
		// and the service is stopped only when it reports playing.
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
		    unbindService(conn);
		    if (((PlayService.LocalBinder) binder).isPlaying()) {
			stopService(new Intent(Play.this, PlayService.class));
		    }
		}
		@Override public void onServiceDisconnected(ComponentName className) {
		}
	    };
	// BIND_AUTO_CREATE creates the service if it is not running, so the callback can receive a
	// binder to query even then.
	bindService(new Intent(this, PlayService.class), conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Must run before super.onCreate and setContentView because window flags and
     * requestWindowFeature have to precede content, and after initConfig because it reads config.
     * With touch control disabled the window receives no touch events. The action bar overlays the
     * video, starts hidden, and gets a semi-transparent black background.
     */
    private void initWindow() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initWindow: enter");
	if (config.fullScreen) {
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  // before setContentView()
	}
	if (!config.enableTouchControl) {
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	ActionBar ab = getSupportActionBar();
	if (ab != null) {
	    ab.hide();
	    ab.setBackgroundDrawable(new ColorDrawable(0xAA000000));
	}
	if (LOG_LIFECYCLE) Log.v(TAG, "  initWindow: exit");
    }

    /**
     * Returns true when the intent names something playable. A MediaStore content URI is resolved
     * through its DATA column to a file path, a file URI or one without a scheme is used as a
     * path, and an http or rtsp URI becomes config.uri with no playlist; without a URI, the
     * Playlist extra is split into the playlist. Preferences are applied first and intent extras
     * second, so extras win.
     */
    private boolean initConfig() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initConfig: enter");
	boolean status = false;

	Intent intent = getIntent();
	config = new PlayConfig();
	Uri uri = intent.getData();
	Bundle extras = intent.getExtras();
	if (uri != null) {
	    String scheme = uri.getScheme();
	    if (ContentResolver.SCHEME_CONTENT.equals(scheme) &&
		MediaStore.AUTHORITY.equals(uri.getAuthority())) {
		// content://media/external/video/media/nnnnnn
		Cursor c = getContentResolver().query(uri,
						      new String[] { MediaStore.MediaColumns.DATA },
						      null, null, null);
		// A missing cursor or an empty result leaves status false, so the activity shows a toast
		// and finishes.
		if (c != null) {
		    try {
			if (c.moveToFirst()) {
			    config.playlist = new String[1];
			    config.playlist[0] = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
			    config.currentVideo = 0;
			    status = true;
			}
		    }
		    finally {
			c.close();
		    }
		}
	    }
	    else if (ContentResolver.SCHEME_FILE.equals(scheme) ||
		     scheme == null) {
		config.playlist = new String[1];
		config.playlist[0] = uri.getPath();
		config.currentVideo = 0;
		status = true;
	    }
	    else if ("http".equals(scheme) || "rtsp".equals(scheme)) {
		config.uri = uri;
		status = true;
	    }
	}
	else if (extras != null) {
	    String playlist = extras.getString("com.torderex.videoplayer.Playlist");
	    if (playlist != null) {
		config.playlist = ConfigByIntent.convertStringToPlaylist(playlist);
		// A single-entry playlist always plays index 0; otherwise the PlaylistPosition extra picks
		// the entry, and Bundle.getInt gives 0 when it is absent.
		if (config.playlist.length == 1 ) {
		    config.currentVideo = 0;
		}
		else {
		    config.currentVideo = extras.getInt("com.torderex.videoplayer.PlaylistPosition");
		}
		status = true;
	    }
	}

	if (status) {
	    ConfigByPrefs.updateConfigWithSharedPreferences(config, this);
	    ConfigByIntent.updateConfigWithIntentExtras(config, intent.getExtras());
	    // startAt is set by saved instance to restore from screen rotation
	    // vs. from previous state
	    if (!config.internalLaunch) { // external launch signal
		// Only external launches resume from the position saved in preferences; an internal launch
		// keeps whatever startAt the extras set.
		config.startAt = loadLastPos();
	    }
	}
	else {
	    if (uri != null) {
		A1Toast.makeA1Toast(this, "Act 1 doesn't know how to handle the intent " + uri, Toast.LENGTH_LONG).show();
	    }
	    else {
		A1Toast.makeA1Toast(this, "Please re-create this shortcut", Toast.LENGTH_LONG).show();
	    }
	}

	// devices that can't resize the video view in place
	if ((Build.DEVICE.equals("passion") && Build.VERSION.SDK_INT < 8) ||
	    Build.DEVICE.equals("p999")) {
	    // With vvCanResize false, resizeVideo replaces the VideoView instead of relayouting it;
	    // the first device check applies only below API 8.
	    vvCanResize = false;
	}
	else {
	    vvCanResize = true;
	}

	// Runs after both configuration sources have been applied, so it sees their final values.
	config.prepBeforePlay();

	if (LOG_LIFECYCLE) Log.v(TAG, "  initConfig: exit (" + status + ")");
	return status;
    }

    /**
     * Trackball navigation decides how input seeks: with a trackball the D-pad seek keys do
     * nothing and onTrackballEvent seeks instead. vibrator stays null unless haptics are enabled
     * and VIBRATE is granted, and every haptic call checks for null. The threshold is 10 dp in
     * pixels, e.g. density 1.5 gives 15 px.
     */
    private void initHardware() {
	usingTrackball = getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL;

	if (config.enableHaptic) {
	    String package_name = getPackageName();
	    PackageManager pm = getPackageManager();

	    if (pm.checkPermission(android.Manifest.permission.VIBRATE, package_name) == PackageManager.PERMISSION_GRANTED) {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    }
	}

	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	scrollGesturePixelThreshold = Math.round(10 * displayMetrics.density);
    }

    /**
     * Hardware volume keys control the music stream while this activity is in front; volumeMax
     * sets the range of the volume bar and the base of every volume percentage.
     */
    private void initAudio() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initAudio: enter");
	audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	volumeMax = audioManager.getStreamMaxVolume(AUDIO_STREAM);
	setVolumeControlStream(AUDIO_STREAM);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initAudio: exit");
    }

    /**
     * The orientation is requested before the layout is inflated; any other playOrientation value
     * leaves the orientation unchanged.
     */
    private void initScreen() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initScreen: enter");
	switch (config.playOrientation) {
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
	setContentView(R.layout.play);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initScreen: exit");
    }

    /**
     * initProgressBar must precede initSeekArea because showSeekArea hides the progress bar, and
     * initVideoView precedes initManualZoomControls, which reads the VideoView's zoom factor.
     */
    private void initVisualElements() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initVisualElements: enter");
	slideDownToBelow = AnimationUtils.loadAnimation(this, R.anim.slide_down_to_below);
	slideUpFromBelow = AnimationUtils.loadAnimation(this, R.anim.slide_up_from_below);
	rootView = (ViewGroup) findViewById(R.id.root);
	initVideoView();
	initTouchZoneView();
	initProgressBar();
	initSeekArea();        // must be after initProgressBar()
	initClock();
	initTimer();
	initBattery();
	initActionInfo();
	initSubtitle();
	initBrightness();
	initVolumeControls();
	initManualZoomControls();
	initFeatureMenu();
	allVisuals = new ArrayList<View>();
	allVisuals.add(seekArea);
	allVisuals.add(clock);
	allVisuals.add(timer);
	allVisuals.add(batteryMeter);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initVisualElements: exit");
    }

    /**
     * Also run by resizeVideo on a freshly inflated VideoView, so every listener is attached
     * again. The zoom codes 1, 2 and 3 set here are the same values the zoom dialog maps its rows
     * to.
     */
    private void initVideoView() {
	if (LOG_VV_CALLBACKS) Log.d(TAG, "initVideoView: enter");
	vv = (VideoView) findViewById(R.id.video);

	switch (config.zoom) {
	case Full:
	    vv.setZoom(1);
	    break;
	case AspectFull:
	    vv.setZoom(3);
	    break;
	case Aspect:
	default:
	    vv.setZoom(2);
	    break;
	}

	vv.setOnMeasureListener(new VideoView.OnMeasureListener() {
		@Override
		public void onMeasure(int width, int height) {
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onMeasure: enter");
		    updateMeasurements();
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onMeasure: exit");
		}
	    });

	vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
		    // Advances to the next playlist entry if one remains; otherwise endPlayAction decides.
		    // Select saves position 0 for a single file and finishes, Restart replays the single
		    // file from 0 or the playlist from its first entry, and any other action saves 0 but
		    // keeps the activity open. Saving 0 makes the next launch start from the beginning,
		    // and a 500 ms vibration marks the end of play.
		    boolean done_playing = false;
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onCompletion: enter");

		    // With three entries at index 1, index 2 is loaded; at index 2 the end action applies
		    // instead.
		    if (config.playlistHasMultiple() && config.currentVideo < config.playlist.length - 1) {
			config.currentVideo++;
			initVideo();
		    }
		    else {
			switch (config.endPlayAction) {
			case Select:
			    if (config.playlistHasSingle()) {
				saveLastPos(0);
			    }

			    done_playing = true;
			    finish();
			    break;
			case Restart:
			    if (config.playlistHasSingle()) {  // already done with playlistHasMultiple
				seekTo(0);
			    }
			    else {
				config.currentVideo = 0;
				initVideo();
			    }
			    break;
			default: // Finish
			    if (config.playlistHasSingle()) {  // already done with playlistHasMultiple
				saveLastPos(0);
			    }

			    done_playing = true;
			    break;
			}
		    }

		    if (done_playing && vibrator != null) {
			vibrator.vibrate(500);
		    }

		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onCompletion: exit");
		}
	    });

	vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
		    return false;
		}
	    });

	vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
		    // For an unknown error the extra code selects the response: two codes end the
		    // activity, one only shows a temporary action message, and any other shows a toast and
		    // keeps playing. A dead media server or any other error kind ends the activity.
		    // Returning true reports the error as handled, which under the MediaPlayer contract
		    // keeps the completion listener from being called.
		    String message = null;
		    boolean finish = false;

		    switch (what) {
		    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			switch (extra) {
			case -38:
			    message = "There is a problem with the video playback system.  Please restart the video.";
			    finish = true;
			    break;
			case 44:
			    message = "There are not enough system resources to play this video right now.  It may be too high quality or the system may be too busy.";
			    finish = true;
			    break;
			case 48:
			    showActionMessage("The video is falling behind the audio.  It may be too much data for your phone to process, or may not be supported by Android.", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
			    message = null;
			    finish = false;
			    break;
			default:
			    message = "There was an unknown error with the video. ("
				+ what + "," + extra + ")";
			    finish = false;
			    break;
			}
			break;
		    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			message = "The Android media server died.  Please restart this application or reboot your device. (" + what + "," + extra + ")";
			finish = true;
			break;
		    default:
			message = "An unknown error occurred with Android's media player subsystem.";
			finish = true;
			break;
		    }

		    if (message != null) {
			A1Toast.makeA1Toast(Play.this, message, Toast.LENGTH_LONG).show();
		    }

		    if (finish) {
			finish();
		    }

		    return true;
		}
	    });

	vv.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
		    // seekingTo becomes the position the player actually reached and isWaitingSeek stays
		    // set, so the pulse keeps the seek pending until playback moves past that point. The
		    // fields are written under the manager's lock before the worker is released, so the
		    // worker's listener restarts playback only after they are set.
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onSeekComplete: enter");
		    synchronized(seekManager) {
			seekManager.isWaitingSeek = true;  // set immediately, pulse thread response
			seekManager.seekingTo = vv.getCurrentPosition();
		    }
		    seekManager.signalSeekComplete();
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onSeekComplete: exit");
		}
	    });

	vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onPrepared: enter");
		    // The seek bar and progress bar work in milliseconds, so their maximum is the duration
		    // and their progress is a position.
		    duration = mp.getDuration();

		    TextView time_start = (TextView) seekArea.findViewById(R.id.time_start);
		    TextView time_end = (TextView) seekArea.findViewById(R.id.time_end);
		    time_start.setText(FormatUtil.formatTime(0L));
		    time_end.setText(FormatUtil.formatTime(duration));
		    seekBar.setMax(duration);
		    progressBar.setMax(duration);

		    // A jump start seeks only to a point inside the video: with startAt 90000 and duration
		    // 60000 playback starts from 0. After a jump-start seek the manager's listener starts
		    // playback only when not paused, so a restored pause stays paused.
		    if (doJumpStart && config.startAt > 0 && config.startAt < duration) {  // cheap 'doStart' flag
			seekTo(config.startAt);
		    }
		    else {
			vv.start();
		    }

		    // Cleared so a later prepare, e.g. of the next playlist entry, plays from the start
		    // unless something arms it again.
		    doJumpStart = false;
		    if (LOG_VV_CALLBACKS) Log.d(TAG, "vv.onPrepared: exit");
		}
	    });
    }

    /**
     * Each zone number selects a region of TouchZoneView and binds a click action to it; the
     * string passed with a zone is its label, and the -1 zone has none. Jump zones move by 30 s
     * and 10 s in each direction.
     */
    private void initTouchZoneView() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initTouchZoneView: enter");
	tzv = (TouchZoneView) findViewById(R.id.touch_zone);
	tzv.setShowingTouchZonesOnTouch(config.showTouchZones);

	tzv.addZoneData(tzv.newZoneData(0,
					"Toggle Timer",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						toggleTimer();
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(2,
					"Toggle Battery",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						toggleBatteryMeter();
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(3,
					"Toggle Clock",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						toggleClock();
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(4,
					"REW 30s",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						jump(-30 * 1000);
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(7,
					"FF 30s",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						jump(30 * 1000);
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(8,
					"REW 10s",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						jump(-10 * 1000);
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(11,
					"FF 10s",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						jump(10 * 1000);
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(12,
					"Show SeekArea",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						showSeekArea(true);
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(15,
					"Show Feature Menu",
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						showFeatureMenu(true);
						return true;
					    }
					}));
	tzv.addZoneData(tzv.newZoneData(-1 /* for center toggle */,
					null,  // no friendly_name since it's "default"
					new TouchZoneView.OnZoneClickListener() {
					    @Override
					    public boolean onClick(TouchZoneView.ZoneData zd) {
						togglePause();
						return true;
					    }
					}));

	tzv.setGestureListener(new ActivityGestureListener());

	// While the view is locked every touch reaches this listener, which only shows the locked
	// message and consumes the event.
	tzv.setOnTouchEventLocked(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    showLockedMessage();
		    return true;
		}
	    });

	if (LOG_LIFECYCLE) Log.v(TAG, "  initTouchZoneView: exit");
    }

    private void initProgressBar() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initProgressBar: enter");
	progressBar = (ProgressBar) findViewById(R.id.progress);
	// Determinate mode lets the bar show a seek target as a fraction of the duration; its maximum
	// is set in onPrepared.
	progressBar.setIndeterminate(false);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initProgressBar: exit");
    }

    /**
     * Builds the seek bar and transport buttons; every button action re-arms the auto-hide timer
     * so the area stays open while in use.
     */
    private void initSeekArea() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initSeekArea: enter");
	seekArea = findViewById(R.id.seek_area);
	// don't allow gestures to pass to touchzoneview
	seekArea.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {return true;}
	    });
	seekBar = (SeekBar) seekArea.findViewById(R.id.seek);
	seekBar.setMax(100);
	seekBar.setProgress(0);
	isSeekbarSeeking = false;
	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    // Only user drags seek; seekTo itself sets the bar's progress, which reaches this
		    // listener with fromUser false and so does not seek again. A progress equal to the
		    // duration is ignored.
		    if (fromUser && progress < duration) {
			seekTo(progress);
			resetHideSeekAreaTimer();
		    }
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		    // Playback is paused for the drag and resumed when it ends, and the auto-hide timer is
		    // held off during the drag.
		    isSeekbarSeeking = true;
		    pause();
		    cancelHideSeekAreaTimer();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		    isSeekbarSeeking = false;
		    unPause();
		    resetHideSeekAreaTimer();
		}
	    });

	// The pause and play buttons form a pair with one visible at a time; pause and unPause swap
	// them.
	seekAreaPause = seekArea.findViewById(R.id.pause);
	seekAreaPlay = seekArea.findViewById(R.id.play);
	ImageButton prev = (ImageButton) seekArea.findViewById(R.id.prev);
	ImageButton next = (ImageButton) seekArea.findViewById(R.id.next);
	ImageButton rew = (ImageButton) seekArea.findViewById(R.id.rew);
	ImageButton ffwd = (ImageButton) seekArea.findViewById(R.id.ffwd);

	seekAreaPause.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    pause();
		    resetHideSeekAreaTimer();
		}
	    });
	seekAreaPause.setVisibility(View.VISIBLE);
	seekAreaPlay.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    unPause();
		    resetHideSeekAreaTimer();
		}
	    });
	seekAreaPlay.setVisibility(View.GONE);
	prev.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    previousVideo();
		    resetHideSeekAreaTimer();
		}
	    });
	// Previous and next appear only for playlists with more than one entry.
	prev.setVisibility(config.playlistHasMultiple() ? View.VISIBLE : View.GONE);
	next.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    nextVideo();
		    resetHideSeekAreaTimer();
		}
	    });
	next.setVisibility(config.playlistHasMultiple() ? View.VISIBLE : View.GONE);
	rew.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    jump(-15000);
		    resetHideSeekAreaTimer();
		}
	    });
	ffwd.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    jump(15000);
		    resetHideSeekAreaTimer();
		}
	    });
	View close = findViewById(R.id.close);
	close.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    seekArea.startAnimation(slideDownToBelow);
		    showSeekArea(false);
		}
	    });

	// showSeekArea(true) posts the auto-hide Runnable to pulseHandler, which is why initPulse runs
	// before the views are built.
	showSeekArea(config.showSeekArea);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initSeekArea: exit");
    }

    private void initClock() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initClock: enter");
	// The time format follows the system 12/24-hour setting; ACTION_TIME_TICK arrives once a
	// minute, which sets the clock's resolution. The receiver is removed in onDestroy.
	timeFormat = android.text.format.DateFormat.getTimeFormat(this);
	clock = (TextView) findViewById(R.id.clock);
	clock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
	updateClock();
	showClock(config.showClock);
	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_TIME_TICK);
	tickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    updateClock();
		}
	    };
	registerReceiver(tickReceiver, filter);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initClock: exit");
    }

    private void initTimer() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initTimer: enter");
	timer = (TextView) findViewById(R.id.timer);
	timer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
	showTimer(config.showTimer);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initTimer: exit");
    }

    private void initBattery() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initBattery: enter");
	batteryMeter = (TextView) findViewById(R.id.battery_info);
	batteryMeter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
	showBatteryMeter(config.showBatteryMeter);
	IntentFilter filter = new IntentFilter();
	filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	batteryChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// The level is scaled to a percentage: level 37 with scale 50 gives 74%. A missing
			// scale defaults to 100, a missing level to 0.
			updateBatteryMeter(level * 100 / scale);
		    }
		}
	    };
	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level at
	// once instead of waiting for the next change.
	registerReceiver(batteryChangedReceiver, filter);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initBattery: exit");
    }

    private void initActionInfo() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initActionInfo: enter");
	actionInfo = (TextView) findViewById(R.id.actioninfo);
	actionInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initActionInfo: exit");
    }

    private void initSubtitle() {
	subtitle = (TextView) findViewById(R.id.subtitle);
	// Subtitles are kept 3 dip larger than the other overlay text.
	subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize + 3);
    }

    /**
     * The screen brightness bar runs 0–95 and maps to 5–100% through the +5 offset. A remembered
     * value is stored as a percent, so the bar shows stored − 5: stored 45 gives progress 40 and
     * window brightness 0.45. Without remembering, the window keeps its default brightness and the
     * bar starts at 45 until moved.
     */
    private void initBrightness() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initBrightness: enter");
	final Window window = getWindow();
	brightness = findViewById(R.id.brightness);
	brightness.setOnTouchListener(Constants.ONTOUCH_CONSUME);
	showBrightness(false);
	Button done = (Button) brightness.findViewById(R.id.done);
	done.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showBrightness(false);
		}
	    });

	final Resources res = getResources();
	final int screen_bright;
	screenBrightnessSeekBar = (SeekBar) brightness.findViewById(R.id.screen_brightness_seekbar);
	screenBrightnessSeekBar.setMax(95);
	if (config.rememberBrightness) {
	    screen_bright = sharedPrefs.getInt(res.getString(R.string.pref_brightness), 45);
	    WindowManager.LayoutParams lp = window.getAttributes();
	    lp.screenBrightness = screen_bright / 100.0f;
	    window.setAttributes(lp);
	}
	else {
	    screen_bright = 45;
	}
	screenBrightnessSeekBar.setProgress(config.rememberBrightness ? screen_bright - 5 : screen_bright);
	screenBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    WindowManager.LayoutParams lp = window.getAttributes();
		    lp.screenBrightness = (progress + 5) / 100.0f;  // offset so the minimum is 5%
		    window.setAttributes(lp);
			// Each move shows a temporary message; when it expires with no persistent message,
			// hideActionMessage closes this panel.
			showActionMessage("screen brightness: " + Math.round(lp.screenBrightness * 100) + "%",
					  ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		    // The value is stored only when the drag ends, as the window brightness rounded to a
		    // percent.
		    if (config.rememberBrightness) {
			WindowManager.LayoutParams lp = window.getAttributes();
			sharedPrefs.edit().putInt(res.getString(R.string.pref_brightness),
						  Math.round(lp.screenBrightness * 100)).commit();
		    }
		}
	    });

	View button_brightness = findViewById(R.id.button_brightness);
	View button_brightness_note = findViewById(R.id.button_brightness_note);
	if (Build.VERSION.SDK_INT >= 8) {
	    initButtonBrightness();
	}
	else {
	    button_brightness.setVisibility(View.GONE);
	    button_brightness_note.setVisibility(View.GONE);
	}
	if (LOG_LIFECYCLE) Log.v(TAG, "  initBrightness: exit");
    }

    /**
     * The button bar maps 0–100 directly to 0.0–1.0, starting at 50 when nothing is remembered or
     * remembering is off.
     */
    private void initButtonBrightness() {
// API Level 8
	final Window window = getWindow();
	final Resources res = getResources();
	final int button_bright;
	buttonBrightness = new ButtonBrightness(window);
	if (config.rememberBrightness) {
	    button_bright = sharedPrefs.getInt(res.getString(R.string.pref_button_brightness), 50);
	    buttonBrightness.set(button_bright / 100.0f);
	}
	else {
	    button_bright = 50;
	}
	View v = findViewById(R.id.button_brightness);
	buttonBrightnessSeekBar = (SeekBar) v.findViewById(R.id.button_brightness_seekbar);
	buttonBrightnessSeekBar.setMax(100);
	buttonBrightnessSeekBar.setProgress(button_bright);
	buttonBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    buttonBrightness.set(progress / 100.0f);  // no greater than 1.0f (100%)
		    savedButtonBrightness = null;  // the user has changed this while pause is set, so invalidate the old
		    showActionMessage("button brightness: " + Math.round(progress) + "%",
				      ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		    if (config.rememberBrightness) {
			sharedPrefs.edit().putInt(res.getString(R.string.pref_button_brightness),
						  Math.round(buttonBrightness.get() * 100)).commit();
		    }
		}
	    });
    }

    /**
     * The bar works in stream steps from 0 to volumeMax, starting at the current stream volume;
     * each change goes through setVolume.
     */
    private void initVolumeControls() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initVolumeControls: enter");
	volumeControls = findViewById(R.id.volume_controls);
	volumeControls.setOnTouchListener(Constants.ONTOUCH_CONSUME);
	showVolumeControls(false);
	Button done = (Button) volumeControls.findViewById(R.id.done);
	done.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showVolumeControls(false);
		}
	    });
	volumeSeekBar = (SeekBar) volumeControls.findViewById(R.id.volume_seekbar);
	volumeSeekBar.setMax(volumeMax);
	volumeSeekBar.setProgress(audioManager.getStreamVolume(AUDIO_STREAM));
	volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    setVolume(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	    });
	if (LOG_LIFECYCLE) Log.v(TAG, "  initVolumeControls: exit");
    }

    /**
     * The panel sets the VideoView's zoom factor directly, e.g. progress 75 gives factor 1.5;
     * showManualZoomControls reapplies the bar's value whenever the panel opens.
     */
    private void initManualZoomControls() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initManualZoomControls: enter");
	manualZoomControls = findViewById(R.id.manual_zoom_controls);
	manualZoomControls.setOnTouchListener(Constants.ONTOUCH_CONSUME);
	showManualZoomControls(false);
	Button done = (Button) manualZoomControls.findViewById(R.id.done);
	done.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showManualZoomControls(false);
		}
	    });
	manualZoomSeekBar = (SeekBar) manualZoomControls.findViewById(R.id.zoom_seekbar);

	manualZoomSeekBar.setMax(100);
	manualZoomSeekBar.setProgress(Math.round(vv.getZoomFactor() * 50.0f));  // seekbar (0,100) to dictate zoom (0,2) = 50 * factor
	manualZoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		    vv.setZoomFactor(progress / 50.0f);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	    });
	if (LOG_LIFECYCLE) Log.v(TAG, "  initManualZoomControls: exit");
    }

    /**
     * Clamps to 0..volumeMax and passes no flags, so the system shows no volume UI of its own; the
     * message gives a percent, e.g. step 7 of 15 shows 47%.
     */
    private void setVolume(int volume) {
	if (volume > volumeMax) {
	    volume = volumeMax;
	}
	else if (volume < 0) {
	    volume = 0;
	}
	audioManager.setStreamVolume(AUDIO_STREAM, volume, 0);
	showActionMessage("volume: " + Math.round(volume / (float) volumeMax * 100) + "%",
			  ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
    }

    /**
     * One step up from the current stream volume, held at the maximum; setting the bar's progress
     * runs its listener, which calls setVolume again with the same value.
     */
    private void incrementVolume() {
	int vol = audioManager.getStreamVolume(AUDIO_STREAM);
	if (vol < volumeMax) {
	    vol++;
	}
	setVolume(vol);
	volumeSeekBar.setProgress(vol);
    }

    /**
     * One step down, held at 0, with the bar synced the same way as incrementVolume.
     */
    private void decrementVolume() {
	int vol = audioManager.getStreamVolume(AUDIO_STREAM);
	if (vol > 0) {
	    vol--;
	}
	setVolume(vol);
	volumeSeekBar.setProgress(vol);
    }

    /**
     * The buttons themselves are created lazily by prepareFeatureMenu the first time the menu is
     * shown.
     */
    private void initFeatureMenu() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initFeatureMenu: enter");
	featureMenu = findViewById(R.id.feature_menu);
	featureMenu.setOnTouchListener(Constants.ONTOUCH_CONSUME);
	ImageView close = (ImageView) featureMenu.findViewById(R.id.close);
	close.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showFeatureMenu(false);
		}
	    });
	showFeatureMenu(false);
	if (LOG_LIFECYCLE) Log.v(TAG, "  initFeatureMenu: exit");
    }

    /**
     * Rebuilds the buttons when none exist or the orientation changed since they were built;
     * otherwise only their enabled and visible states are refreshed.
     */
    private void prepareFeatureMenu() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  prepareFeatureMenu: enter");
	final int orientation = getResources().getConfiguration().orientation;
	if (!featureMenuPrepared || featureMenuPreparedFor != orientation) {
	    featureMenuPrepared = true;
	    featureMenuPreparedFor = orientation;
	    createFeatureMenuButtons();
	    updateFeatureMenuButtons();
	}
	else {
	    updateFeatureMenuButtons();
	}
	if (LOG_LIFECYCLE) Log.v(TAG, "  prepareFeatureMenu: exit");
    }

    private void createFeatureMenuButtons() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  createFeatureMenuButtons: enter");
	ViewGroup container = (ViewGroup) featureMenu.findViewById(R.id.features_container);
	// Cleared first so a rebuild does not add a second set of buttons.
	container.removeAllViews();
	getLayoutInflater().inflate(R.layout.feature_options, container);
	Button button;
	button = (Button) container.findViewById(R.id.feature_brightness);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showBrightness(true);
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_volume);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showVolumeControls(true);
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_play_in_background);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    playBackground();
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_zoom);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showZoomDialog();
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_set_bookmark);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showSetBookmarksDialog();
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_seek_bookmark);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showSeekBookmarkDialog();
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_showhide);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showShowHideDialog();
		    showFeatureMenu(false);
		}
	    });
	button = (Button) container.findViewById(R.id.feature_set_sleep_timer);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    showSetSleepTimerDialog();
		    showFeatureMenu(false);
		}
	    });
	// The set and cancel sleep-timer buttons form a pair chosen by whether a timer exists;
	// setSleepTimer and the cancel handler swap them.
	button.setVisibility(sleepTimer == null ? View.VISIBLE : View.GONE);
	button = (Button) container.findViewById(R.id.feature_cancel_sleep_timer);
	button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Dropping the SleepTimer cancels it, since the pulse checks it only while non-null.
		    sleepTimer = null;
		    featureMenu.findViewById(R.id.feature_set_sleep_timer).setVisibility(View.VISIBLE);
		    featureMenu.findViewById(R.id.feature_cancel_sleep_timer).setVisibility(View.GONE);
		    showActionMessage("Canceled sleep timer", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
		    showFeatureMenu(false);
		}
	    });

	button.setVisibility(sleepTimer != null ? View.VISIBLE : View.GONE);
	buttonAbRepeat = (Button) container.findViewById(R.id.feature_ab_repeat);
	buttonCancelAbRepeat = (Button) container.findViewById(R.id.feature_cancel_ab_repeat);
	buttonAbRepeat.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // A-B repeat needs at least two set bookmarks before the selection dialogs open.
		    if (bookmarks != null && bookmarks.getNumBookmarks() >= 2) {
			showSelectAPointDialog();
			showFeatureMenu(false);
		    }
		    else {
			A1Toast.makeA1Toast(Play.this, "A-B repeat requires at least two bookmarks.", Toast.LENGTH_LONG).show();
		    }
		}
	    });
	buttonCancelAbRepeat.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    // The points are cleared with the flag so the pulse stops repeating at once.
		    abRepeat = false;
		    aPoint = null;
		    bPoint = null;
		    showActionMessage("Canceled A-B repeat", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
		    updateFeatureMenuButtons();
		    showFeatureMenu(false);
		}
	    });
	if (LOG_LIFECYCLE) Log.v(TAG, "  createFeatureMenuButtons: exit");
    }

    /**
     * A streamed URI has no playlist, so background play and bookmarks are disabled for it;
     * seeking to a bookmark further needs at least one set.
     */
    private void updateFeatureMenuButtons() {
	ViewGroup container = (ViewGroup) featureMenu.findViewById(R.id.features_container);
	boolean has_bookmarks = (bookmarks != null && bookmarks.getNumBookmarks() > 0);
	container.findViewById(R.id.feature_play_in_background).setEnabled(config.hasPlaylist());
	container.findViewById(R.id.feature_set_bookmark).setEnabled(config.hasPlaylist());
	container.findViewById(R.id.feature_seek_bookmark).setEnabled(config.hasPlaylist() && has_bookmarks);
	buttonAbRepeat.setVisibility(abRepeat ? View.GONE : View.VISIBLE);
	buttonCancelAbRepeat.setVisibility(abRepeat ? View.VISIBLE : View.GONE);
    }

    /**
     * A start position above 0 from preferences or extras makes onPrepared seek there, e.g. a
     * saved 120000 ms resumes two minutes in.
     */
    private void initState() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initState: enter");
	if (config.startAt > 0) {
	    doJumpStart = true;
	}
	if (LOG_LIFECYCLE) Log.v(TAG, "  initState: exit");
    }

    private void initPulse() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initPulse: enter");
	pulseHandler = new PulseHandler();
	if (LOG_LIFECYCLE) Log.v(TAG, "  initPulse: exit");
    }

    /**
     * A fresh thread starts only when none is running, so repeated resumes create one thread at
     * most.
     */
    private void startPulse() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  startPulse: enter");
	if (pulseThread == null) {
	    pulseThread = new PulseThread();
	    pulseThread.start();
	    if (LOG_LIFECYCLE) Log.v(TAG, "  startPulse: exit (started)");
	}
	else {
	    if (LOG_LIFECYCLE) Log.v(TAG, "  startPulse: exit (already started)");
	}
    }

    /**
     * Interrupting ends the thread's sleep and its loop; the field is cleared so the next
     * startPulse creates a new thread.
     */
    private void stopPulse() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  stopPulse: enter");
	if (pulseThread != null) {
	    pulseThread.interrupt();
	    pulseThread = null;
	    if (LOG_LIFECYCLE) Log.v(TAG, "  stopPulse: exit (stopped)");
	}
	else {
	    if (LOG_LIFECYCLE) Log.v(TAG, "  stopPulse: exit (already stopped)");
	}
    }

    private void initVideoManager() {
	if (LOG_LIFECYCLE) Log.v(TAG, "  initVideoManager: enter");
	// The listener runs on the manager's worker thread after each completed seek and restarts
	// playback unless paused, so seeking while paused leaves the video paused.
	seekManager = new AsyncSeekManager(new SeekListener() {
		@Override
		public void onSeekComplete(int pos) {
		    if (!isPaused) {
			vv.start();
		    }
		}
	    });
	seekManager.begin();
	if (LOG_LIFECYCLE) Log.v(TAG, "  initVideoManager: exit (started)");
    }

    ////////////////////////////////

    private void checkTrial() {
	// Runs from the pulse while playing; after 241 pulses msPlayed is 120500, which exceeds the
	// 120000 ms limit.
	if (msPlayed > MAX_TRIAL_SECONDS * 1000) {
	    pause();
	    showTrialModeDialog();
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.play, menu);
	super.onCreateOptionsMenu(menu);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// The feature menu overlay closes whenever the options menu opens; Play/Pause, Lock/Unlock and
	// Next/Previous items are shown according to the current state.
	showFeatureMenu(false);
	menu.findItem(R.id.play).setVisible(isPaused);
	menu.findItem(R.id.pause).setVisible(!isPaused);
	menu.findItem(R.id.next).setVisible(config.playlistHasMultiple() && config.currentVideo < config.playlist.length - 1);
	menu.findItem(R.id.previous).setVisible(config.playlistHasMultiple() && config.currentVideo > 0);
	menu.findItem(R.id.lock).setVisible(!isControlsLocked);
	menu.findItem(R.id.unlock).setVisible(isControlsLocked);
	super.onPrepareOptionsMenu(menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Items not matched here fall through to the superclass.
	boolean handled = true;
	if (item.getItemId() == R.id.play || item.getItemId() == R.id.pause) {
	    togglePause();
	}
	else if (item.getItemId() == R.id.next) {
	    nextVideo();
	}
	else if (item.getItemId() == R.id.previous) {
	    previousVideo();
	}
	else if (item.getItemId() == R.id.lock) {
	    lockControls();
	}
	else if (item.getItemId() == R.id.unlock) {
	    unlockControls();
	}
	else if (item.getItemId() == R.id.feature_menu) {
	    A1Toast.makeA1Toast(this, "You can tap the lower right corner of the screen to show this menu.", Toast.LENGTH_SHORT).show();
	    showFeatureMenu(true);
	}
	else if (item.getItemId() == R.id.help) {
	    startActivity(Constants.getHelpIntent(this));
	}
	else if (item.getItemId() == R.id.quit) {
	    finish();
	}
	else {
	    handled = false;
	}
	if (!handled) {
	    handled = super.onOptionsItemSelected(item);
	}
	return handled;
    }

    /**
     * Its dismissal is handled in onDialogFragmentDismiss under FRAG_TAG_EXPIRED.
     */
    private void showExpiredDialog() {
	SimpleAlertDialogFragment.AlertDialogConfig config = new SimpleAlertDialogFragment.AlertDialogConfig();
	config.title = "Application Expired";
	config.message = "Oops!  This application is expired.  Please upgrade to the latest version available on the Android Market or SlideME.  Updates are always free on either market.  If you have already paid but are having problems with this, please email the developer with details at support@vendor.example.";
	config.positiveButtonLabel = "Upgrade";
	SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(config);
	frag.show(getSupportFragmentManager(), FRAG_TAG_EXPIRED);
    }

    private void showShowHideDialog() {
	final String[] strings = { "Clock", "Timer", "Battery Meter", "SeekBar" };
	// The initial checks mirror current visibility, and each toggle is applied immediately rather
	// than on closing; the row order matches the switch below.
	final boolean[] checks = {
	    clock.getVisibility() == View.VISIBLE,
	    timer.getVisibility() == View.VISIBLE,
	    batteryMeter.getVisibility() == View.VISIBLE,
	    seekArea.getVisibility() == View.VISIBLE
	};

	AlertDialog.Builder b = new AlertDialog.Builder(this);
	b.setTitle("Show/Hide Visuals");
	b.setMultiChoiceItems(strings, checks,
			      new DialogInterface.OnMultiChoiceClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				      switch (which) {
				      case 0:
					  showClock(isChecked);
					  break;
				      case 1:
					  showTimer(isChecked);
					  break;
				      case 2:
					  showBatteryMeter(isChecked);
					  break;
				      case 3:
					  showSeekArea(isChecked);
					  break;
				      }
				  }
			      });
	b.show();
    }

    /**
     * Its button clicks come back through onAlertDialogFragmentButtonClick under
     * FRAG_TAG_TRIAL_MODE.
     */
    private void showTrialModeDialog() {
	SimpleAlertDialogFragment.AlertDialogConfig config = new SimpleAlertDialogFragment.AlertDialogConfig();
	config.title = "Trial Mode";
	config.message = "Trial mode only allows " +
	    MAX_TRIAL_SECONDS + " seconds of continuous play.  " +
	    "Please upgrade to the full version to remove this constraint.  " +
	    "It's just $2.79 and you can purchase through the Android Market or SlideME.";
	config.positiveButtonLabel = "Continue";
	config.neutralButtonLabel = "Upgrade Now";
	SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(config);
	frag.show(getSupportFragmentManager(), FRAG_TAG_TRIAL_MODE);
    }

    private void onTrialOptionSelected(DialogFragment frag, int which) {
	switch (which) {
	// Continue resets the counter and resumes; the neutral button opens the paid-app intent and
	// leaves playback paused; the negative button does nothing.
	case AlertDialog.BUTTON_POSITIVE:
	    msPlayed = 0;
	    unPause();
	    break;
	case AlertDialog.BUTTON_NEUTRAL:
	    startActivity(Constants.getPaidAppMarketIntent());
	    break;
	case AlertDialog.BUTTON_NEGATIVE:
	    break;
	}
    }

    /**
     * ZOOM_VALUES maps dialog rows to zoom codes: row 0 is code 2, row 1 code 1, row 2 code 3 and
     * row 3 code 4. The row whose code equals the current zoom is preselected, and row 0 when none
     * matches.
     */
    private void showZoomDialog() {
	int checked = 0;
	for (int i=0; i<ZOOM_VALUES.length; i++) {
	    if (ZOOM_VALUES[i] == vv.getZoom()) {
		checked = i;
	    }
	}
	DialogFragmentChooseZoom frag = DialogFragmentChooseZoom.newInstance(checked);
	frag.show(getSupportFragmentManager(), FRAG_TAG_CHOOSE_ZOOM);
    }

    private void onZoomSelected(DialogFragment frag, int which) {
	// Code 4 opens the manual zoom panel instead of setting a zoom code.
	if (ZOOM_VALUES[which] == 4) {  // manual zoom
	    showManualZoomControls(true);
	}
	else {
	    vv.setZoom(ZOOM_VALUES[which]);
	    // resizeVideo applies the new zoom, which on some devices rebuilds the VideoView.
	    resizeVideo();
	}
	frag.dismiss();
    }

    /**
     * Lists every slot, empty ones included, numbered from 1. Choosing a slot opens a second
     * dialog with the current position captured at that moment and any existing label prefilled;
     * confirming overwrites the slot and writes the bookmark file, where a write failure is only
     * logged.
     */
    private void showSetBookmarksDialog() {
	final ArrayList<String> list = new ArrayList<String>(Constants.MAX_BOOKMARKS);
	for (int i=0; i<Constants.MAX_BOOKMARKS; i++) {
	    Bookmarks.Bookmark b = bookmarks.getBookmark(i);
	    StringBuilder sb = new StringBuilder();
	    sb.append(i+1);
	    sb.append(": ");
	    if (b != null) {
		sb.append(FormatUtil.formatTime(b.getPos()) + " " + b.getLabel());
	    }
	    else {
		sb.append("<empty slot>");
	    }
	    list.add(sb.toString());
	}

	AlertDialog.Builder b = new AlertDialog.Builder(this);
	b.setTitle("Set Bookmark");
	b.setItems(list.toArray(new String[list.size()]),
		   new DialogInterface.OnClickListener() {
		       @Override
		       public void onClick(DialogInterface dialog, int which) {
			   final int index = which;
			   Bookmarks.Bookmark bookmark = bookmarks.getBookmark(which);
			   AlertDialog.Builder info = new AlertDialog.Builder(Play.this);
			   info.setTitle("Bookmark Information");
			   final View v = getLayoutInflater().inflate(R.layout.bookmark_info, null);
			   final int cur = vv.getCurrentPosition();
			   ((TextView) v.findViewById(R.id.time_input)).setText(FormatUtil.formatTime(cur));
			   final TextView label_input = (TextView) v.findViewById(R.id.label_input);
			   if (bookmark != null) {
			       label_input.setText(bookmark.getLabel());
			   }
			   info.setView(v);
			   info.setPositiveButton("Set Bookmark",
						  new DialogInterface.OnClickListener() {
						      @Override
						      public void onClick(DialogInterface dialog, int which) {
							  Bookmarks.Bookmark bm = bookmarks.new Bookmark(index, cur, label_input.getText().toString());
							  bookmarks.setBookmark(bm);
							  try {
							      bookmarks.writeBookmarks();
							  }
							  catch (IOException e) {
							      Log.e(TAG, "Can't write bookmarks", e);
							  }
							  dialog.dismiss();
						      }
						  });
			   info.setNegativeButton("Cancel", null);
			   info.show();
		       }
		   });
	b.show();
    }

    private void showSeekBookmarkDialog() {
	showSelectBookmarkDialog("Seek to Bookmark",
				 new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
					 seekToBookmarkIndex(which);
				     }
				 });
    }

    private void showSelectAPointDialog() {
	showSelectBookmarkDialog("Select \"A\" Point",
				 new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
					 // The B dialog opens only after a set A bookmark is chosen.
					 aPoint = bookmarks.getBookmark(which);
					 if (aPoint != null) {
					     showSelectBPointDialog();
					 }
				     }
				 });
    }

    private void showSelectBPointDialog() {
	showSelectBookmarkDialog("Select \"B\" Point",
				 new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
					 bPoint = bookmarks.getBookmark(which);
					 if (bPoint != null) {
					     // keep A before B
					     if (aPoint.getPos() > bPoint.getPos()) {
						 Bookmarks.Bookmark tmp = aPoint;
						 aPoint = bPoint;
						 bPoint = tmp;
					     }
					     // After the ordering check playback jumps to A, and the pulse then
					     // returns to A each time the position passes B.
					     abRepeat = true;
					     showActionMessage("Starting A-B repeat", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
					     updateFeatureMenuButtons();
					     seekToBookmark(aPoint);
					 }
				     }
				 });
    }

    private void showSelectBookmarkDialog(String title, final DialogInterface.OnClickListener listener) {
	boolean found_one = false;
	ArrayList<String> list = new ArrayList<String>(Constants.MAX_BOOKMARKS);
	final ArrayList<Integer> indexes = new ArrayList<Integer>(Constants.MAX_BOOKMARKS);
	// Dialog rows skip empty slots: with only slots 0 and 3 set, rows 0 and 1 map to slots 0 and 3
	// through indexes.
	for (int i=0; i<Constants.MAX_BOOKMARKS; i++) {
	    Bookmarks.Bookmark b = bookmarks.getBookmark(i);
	    StringBuilder sb = new StringBuilder();
	    sb.append(i+1);
	    sb.append(": ");
	    if (b != null) {
		sb.append(FormatUtil.formatTime(b.getPos()) + " " + b.getLabel());
		list.add(sb.toString());
		indexes.add(i);
		found_one = true;
	    }
	}
	// With every slot empty a toast replaces the dialog, so the listener is never called.
	if (!found_one) {
	    A1Toast.makeA1Toast(this, "This video has no bookmarks set.", Toast.LENGTH_SHORT).show();
	}
	else {
	    AlertDialog.Builder b = new AlertDialog.Builder(this);
	    b.setTitle(title);
	    // the list skips empty slots, so hand the slot index to the listener
	    b.setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			listener.onClick(dialog, indexes.get(which));
		    }
		});
	    b.show();
	}
    }

    private void showSetSleepTimerDialog() {
	View sleep_timer_view = getLayoutInflater().inflate(R.layout.set_sleep_timer, null);
	final EditText edit_text = (EditText) sleep_timer_view.findViewById(R.id.number_input);
	AlertDialog.Builder b = new AlertDialog.Builder(this);
	b.setTitle("Set Sleep Timer");
	b.setView(sleep_timer_view);
	b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    String minutes_string = edit_text.getText().toString();
		    boolean set = false;
		    try {
			// Accepts only a positive whole number of minutes: 5 gives 300000 ms; zero, negatives
			// and text fall through to the toast.
			int minutes = Integer.parseInt(minutes_string);
			if (minutes > 0) {
			    setSleepTimer(minutes * 60 * 1000);
			    showActionMessage("Sleep timer set for " + minutes + " minutes",
					      ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
			    set = true;
			}
		    }
		    catch (NumberFormatException e) {
		    }
		    if (!set) {
			A1Toast.makeA1Toast(Play.this, "That's not a number I can use!", Toast.LENGTH_SHORT).show();
		    }
		}
	    });
	b.setNegativeButton("Cancel", null);
	b.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (LOG_CONTROLS) Log.v(TAG, "onKeyDown: enter");
	// Media keys go to the superclass untouched unless Bluetooth control is enabled. Number keys
	// map to bookmark slots in keyboard order, 1 to 9 as slots 0 to 8 and 0 as slot 9. Seek keys
	// do nothing on trackball devices and show the locked message while controls are locked.
	boolean handled = true;

	// media keys are ignored unless Bluetooth control is enabled
	if (!config.enableBluetooth &&
	    (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
	     keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
	     keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
	     keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
	     keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
	     keyCode == KeyEvent.KEYCODE_MEDIA_STOP)) {
	    handled = false;
	}
	else {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
				 // Only records the press; quitting happens on key-up.
				 gotBackKeyDownHere = true;
				 break;
	    case KeyEvent.KEYCODE_0:
		seekToBookmarkIndex(9);
		break;
	    case KeyEvent.KEYCODE_1:
		seekToBookmarkIndex(0);
		break;
	    case KeyEvent.KEYCODE_2:
		seekToBookmarkIndex(1);
		break;
	    case KeyEvent.KEYCODE_3:
		seekToBookmarkIndex(2);
		break;
	    case KeyEvent.KEYCODE_4:
		seekToBookmarkIndex(3);
		break;
	    case KeyEvent.KEYCODE_5:
		seekToBookmarkIndex(4);
		break;
	    case KeyEvent.KEYCODE_6:
		seekToBookmarkIndex(5);
		break;
	    case KeyEvent.KEYCODE_7:
		seekToBookmarkIndex(6);
		break;
	    case KeyEvent.KEYCODE_8:
		seekToBookmarkIndex(7);
		break;
	    case KeyEvent.KEYCODE_9:
		seekToBookmarkIndex(8);
		break;
	    // Up and down jump 30 s, 60 s with Alt and 120 s with Shift; Shift is tested first, so
	    // Shift+Alt gives 120 s.
	    case KeyEvent.KEYCODE_DPAD_UP:    // 19
				 if (isControlsLocked) {
				     showLockedMessage();
				 }
				 else if (!usingTrackball) {
				     if (event.isShiftPressed()) {
					 jump(120 * 1000);
				     }
				     else if (event.isAltPressed()) {
					 jump(60 * 1000);
				     }
				     else {
					 jump(30 * 1000);
				     }
				 }
				 break;
	    case KeyEvent.KEYCODE_DPAD_DOWN:  // 20
				 if (isControlsLocked) {
				     showLockedMessage();
				 }
				 else if (!usingTrackball) {
				     if (event.isShiftPressed()) {
					 jump(-120 * 1000);
				     }
				     else if (event.isAltPressed()) {
					 jump(-60 * 1000);
				     }
				     else {
					 jump(-30 * 1000);
				     }
				 }
				 break;
	    // Left and right jump 5 s, 10 s with Alt and 20 s with Shift.
	    case KeyEvent.KEYCODE_DPAD_LEFT:  // 21
	    case KeyEvent.KEYCODE_B:          // 30
	    case KeyEvent.KEYCODE_MEDIA_REWIND:   // 89
				 if (isControlsLocked) {
				     showLockedMessage();
				 }
				 else if (!usingTrackball) {
				     if (event.isShiftPressed()) {
					 jump(-20 * 1000);
				     }
				     else if (event.isAltPressed()) {
					 jump(-10 * 1000);
				     }
				     else {
					 jump(-5 * 1000);
				     }
				 }
				 break;
	    case KeyEvent.KEYCODE_DPAD_RIGHT: // 22
	    case KeyEvent.KEYCODE_F:          // 34
	    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // 90
				 if (isControlsLocked) {
				     showLockedMessage();
				 }
				 else if (!usingTrackball) {
				     if (event.isShiftPressed()) {
					 jump(20 * 1000);
				     }
				     else if (event.isAltPressed()) {
					 jump(10 * 1000);
				     }
				     else {
					 jump(5 * 1000);
				     }
				 }
				 break;
	    case KeyEvent.KEYCODE_DPAD_CENTER:// 23
	    case KeyEvent.KEYCODE_CAMERA:     // 27
	    case KeyEvent.KEYCODE_L:          // 40
				 if (isControlsLocked) {
				     unlockControls();
				 }
				 else {
				     lockControls();
				 }
				 break;
	    case KeyEvent.KEYCODE_VOLUME_UP:  // 24
	    case KeyEvent.KEYCODE_A:          // 29
				 incrementVolume();
				 break;
	    case KeyEvent.KEYCODE_VOLUME_DOWN: // 25
	    case KeyEvent.KEYCODE_Z:          // 54
				 decrementVolume();
				 break;
	    case KeyEvent.KEYCODE_C:          // 31
				 toggleClock();
				 break;
	    case KeyEvent.KEYCODE_D:          // 32
				 toggleAllVisuals();
				 break;
	    case KeyEvent.KEYCODE_I:          // 37
			{
				 // The new size is the clock's current pixel size minus one, applied in pixels to
				 // all overlay text with subtitles 3 px larger, e.g. 24 px becomes 23 px; key O
				 // does the same upward.
				 float size = clock.getTextSize() - 1;
				 clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 batteryMeter.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 actionInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 3);
				 showActionMessage("font size: " + size, ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
			}
			 break;
	    case KeyEvent.KEYCODE_J:          // 38
				 zoom(0.1f);
				 break;
	    case KeyEvent.KEYCODE_K:          // 39
				 zoom(-0.1f);
				 break;
	    case KeyEvent.KEYCODE_M:          // 41
				 toggleBatteryMeter();
				 break;
	    case KeyEvent.KEYCODE_N:          // 42
	    case KeyEvent.KEYCODE_MEDIA_NEXT: // 87
				 nextVideo();
				 break;
	    case KeyEvent.KEYCODE_O:          // 43
			{
				 float size = clock.getTextSize() + 1;
				 clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 batteryMeter.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 actionInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				 subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size + 3);
				 showActionMessage("font size: " + size, ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
			}
				 break;
	    case KeyEvent.KEYCODE_P:          // 44
	    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // 88
				 previousVideo();
				 break;
	    case KeyEvent.KEYCODE_Q:          // 45
			{
				 // Steps the brightness bar down by 5, held at 0; its listener applies the
				 // brightness and shows the message, and key W steps up to at most 95.
				 int brite = screenBrightnessSeekBar.getProgress();
				 brite -= 5;
				 if (brite < 0) brite = 0;
				 screenBrightnessSeekBar.setProgress(brite);
			}
			break;
	    case KeyEvent.KEYCODE_S:          // 47
				 toggleSeekArea();
				 break;
	    case KeyEvent.KEYCODE_T:          // 48
				 toggleTimer();
				 break;
	    case KeyEvent.KEYCODE_W:          // 51
			{
				 int brite = screenBrightnessSeekBar.getProgress();
				 brite += 5;
				 if (brite > 95) brite = 95;
				 screenBrightnessSeekBar.setProgress(brite);
			}
				 break;
	    case KeyEvent.KEYCODE_SPACE:      // 62
	    case KeyEvent.KEYCODE_HEADSETHOOK: // 79
	    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // 85
				 togglePause();
				 break;
	    default:
				 handled = false;
				 break;
	    }

	    if (!handled) {
		handled = super.onKeyDown(keyCode, event);
	    }
	}
	if (LOG_CONTROLS) Log.v(TAG, "onKeyDown: exit (handled=" + handled + ")");
        return handled;
    }

    /**
     * Back closes an open feature menu first and quits only when none is open, clearing the flag
     * on quitting. Media Stop quits here without the Bluetooth check that onKeyDown applies.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
	if (LOG_CONTROLS) Log.v(TAG, "onKeyUp: enter");
	boolean handled = true;
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    if (gotBackKeyDownHere) {
		if (featureMenu.getVisibility() == View.VISIBLE) {
		    showFeatureMenu(false);
		}
		else {
		    showActionMessage("stopping...", ActionMessageType.Quitting, DEFAULT_TEMP_DURATION);
		    gotBackKeyDownHere = false;   // so we don't continually kill after a single back key
		    finish();
		}
	    }
	    break;
	case KeyEvent.KEYCODE_MEDIA_STOP: // 86
	    showActionMessage("stopping...", ActionMessageType.Quitting, DEFAULT_TEMP_DURATION);
	    finish();
	    break;
	default:
	    handled = false;
	    break;
	}
	if (!handled) {
	    handled = super.onKeyUp(keyCode, event);
	}
	if (LOG_CONTROLS) Log.v(TAG, "onKeyUp: exit (handled=" + handled + ")");
	return handled;
    }

    /**
     * Files go through initVideoFile, which also loads bookmarks and subtitles; streams only
     * receive a URI.
     */
    private void initVideo() {
	if (config.hasPlaylist()) {
	    initVideoFile();
	}
	else {
	    initVideoUri();
	}
    }

    /**
     * A missing file shows a dialog whose dismissal finishes the activity, and nothing is loaded.
     * Bookmarks and subtitles are found from the video file; if either fails to load it is left
     * null and playback goes on without it.
     */
    private void initVideoFile() {
	final File video_file = new File(config.playlist[config.currentVideo]);
	if (!video_file.exists()) {
	    final SimpleAlertDialogFragment.AlertDialogConfig config = new SimpleAlertDialogFragment.AlertDialogConfig();
	    config.title = "Media file does not exist";
	    config.message = "The file " + video_file.toString() + " does not exist.";
	    config.positiveButtonLabel = "Exit";
	    final SimpleAlertDialogFragment frag = SimpleAlertDialogFragment.newInstance(config);
	    frag.show(getSupportFragmentManager(), FRAG_TAG_MISSING_MEDIA);
	}
	else {
	    vv.setVideoPath(video_file.getAbsolutePath());
	    try {
		bookmarks = new Bookmarks(Bookmarks.getBookmarksFile(video_file), Constants.MAX_BOOKMARKS);
	    }
	    catch (IOException e) {
		Log.e(TAG, "Couldn't load bookmarks", e);
		bookmarks = null;
	    }
	    SubtitlesFactory factory = new SubtitlesFactory(video_file);
	    try {
		subs = factory.create();
	    }
	    catch (SubtitlesException e) {
		Log.e(TAG, "Can't create subtitles", e);
		subs = null;
	    }
	    if (subs != null) {
		Log.i(TAG, "Loaded " + subs.size() + " subtitles");
	    }
	}
    }

    /**
     * The buffering percent becomes milliseconds for the secondary progress of both bars: 25% of a
     * 200000 ms stream marks 50000.
     */
    private void initVideoUri() {
	vv.setVideoURI(config.uri);

	vv.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		    progressBar.setSecondaryProgress(duration * percent / 100);
		    seekBar.setSecondaryProgress(duration * percent / 100);
		}
	    });
    }

    /**
     * Loading a new entry re-prepares the VideoView, and onPrepared then sets the new duration and
     * bar ranges.
     */
    private void nextVideo() {
	if (config.playlistHasMultiple() && config.currentVideo < config.playlist.length - 1) {
	    config.currentVideo++;
	    initVideo();
	}
	else {
	    showActionMessage("This is the last video.", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
	}
    }

    private void previousVideo() {
	if (config.playlistHasMultiple() && config.currentVideo > 0) {
	    config.currentVideo--;
	    initVideo();
	}
	else {
	    showActionMessage("This is the first video.", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
	}
    }

    /**
     * Horizontal motion scaled by its precision becomes a jump of 1000 ms per unit, e.g. x 0.5
     * jumps 500 ms forward and −2 jumps 2000 ms back. It acts only on trackball devices with
     * trackball control enabled; other events return false.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
	if (LOG_LIFECYCLE) Log.v(TAG, "onTrackballEvent: enter");
	boolean handled = false;
	if (isControlsLocked) {
	    showLockedMessage();
	}
        else if (usingTrackball && config.enableTrackball) {
	    switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
		    float x = event.getX() * event.getXPrecision();
		    if (x != 0) {
			jump((int) (x * 1000));
			handled = true;
		    }
		    break;
		}
	    }
	}

	if (LOG_LIFECYCLE) Log.v(TAG, "onTrackballEvent: exit (handled=" + handled + ")");
	return handled;
    }

    /**
     * If any grouped visual is showing all are hidden, otherwise all are shown; visibility is set
     * directly, without the seek area's animation or hide timer.
     */
    private void toggleAllVisuals() {
	final boolean any_visible = isAnyVisualVisible();
	final int visibility = any_visible ? View.GONE : View.VISIBLE;
	for (View view : allVisuals) {
	    view.setVisibility(visibility);
	}
    }

    private boolean isAnyVisualVisible() {
	boolean found = false;
	for (View view : allVisuals) {
	    if (view.getVisibility() == View.VISIBLE) {
		found = true;
		break;
	    }
	}
	return found;
    }

    /**
     * While the seek area shows, the progress bar is hidden because the seek bar shows the same
     * position; showing starts the auto-hide timer and hiding cancels it.
     */
    private void showSeekArea(boolean visible) {
	if (visible) {
	    cancelHideSeekAreaTimer();
	    progressBar.setVisibility(View.GONE);
	    seekBar.setProgress(vv.getCurrentPosition());
	    seekArea.startAnimation(slideUpFromBelow);
	    seekArea.setVisibility(View.VISIBLE);
	    resetHideSeekAreaTimer();
	}
	else {
	    cancelHideSeekAreaTimer();
	    seekArea.startAnimation(slideDownToBelow);
	    seekArea.setVisibility(View.GONE);
	}
    }

    private void cancelHideSeekAreaTimer() {
	pulseHandler.removeCallbacks(hideSeekArea);
    }

    /**
     * Cancelling first keeps a single pending hide, so the delay counts from the latest
     * interaction.
     */
    private void resetHideSeekAreaTimer() {
	if (!config.persistSeekArea) {
	    cancelHideSeekAreaTimer();
	    pulseHandler.postDelayed(hideSeekArea, HIDE_SEEK_AREA_DELAY);
	}
    }

    /**
     * Posted to pulseHandler, so it runs on the main thread.
     */
    private final Runnable hideSeekArea = new Runnable() {
	    @Override
	    public void run() {
		if (LOG_LIFECYCLE) Log.d(TAG, "Play.hideSeekArea.run: enter");
		cancelHideSeekAreaTimer();
		showSeekArea(false);
	    }
	};

    private void toggleSeekArea() {
	showSeekArea(!(seekArea.getVisibility() == View.VISIBLE));
    }

    private void showBrightness(boolean visible) {
	brightness.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showVolumeControls(boolean visible) {
	volumeControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Opening the panel applies the bar's factor, so the video matches the bar even after J or K
     * changed the zoom.
     */
    private void showManualZoomControls(boolean visible) {
	if (visible) {
	    vv.setZoomFactor(manualZoomSeekBar.getProgress() / 50.0f);
	}
	manualZoomControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showClock(boolean visible) {
	clock.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toggleClock() {
	showClock(!(clock.getVisibility() == View.VISIBLE));
    }

    private void showTimer(boolean visible) {
	timer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toggleTimer() {
	showTimer(!(timer.getVisibility() == View.VISIBLE));
    }

    private void showBatteryMeter(boolean visible) {
	batteryMeter.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void toggleBatteryMeter() {
	showBatteryMeter(!(batteryMeter.getVisibility() == View.VISIBLE));
    }

    /**
     * The fullscreen flag is cleared while the menu shows, so the status bar appears, and set
     * again when it closes.
     */
    private void showFeatureMenu(boolean visible) {
	if (visible) {
	    prepareFeatureMenu();
	    featureMenu.setVisibility(View.VISIBLE);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	else {
	    if (featureMenu != null) {
		featureMenu.setVisibility(View.GONE);
	    }
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
    }

    private void togglePause() {
	if (isPaused) {
	    unPause();
	}
	else {
	    pause();
	}
    }

    /**
     * The message appears only on the transition; tzv then routes touches to the locked listener,
     * while key and gesture handlers check isControlsLocked.
     */
    private void lockControls() {
	if (!isControlsLocked) {
	    showActionMessage("controls locked, press again to unlock", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
	}

	tzv.setIsLocked(true);
	isControlsLocked = true;
    }

    private void unlockControls() {
	if (isControlsLocked) {
	    showActionMessage("controls unlocked", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
	}

	tzv.setIsLocked(false);
	isControlsLocked = false;
    }

    /**
     * Marks the pause as system-made so doConditionalUnpause may lift it later, and pauses without
     * vibration.
     */
    private void pauseBySystem() {
	isPausedBySystem = true;
	pause(true, false);
    }

    private void pause() {
	pause(false, true);
    }

    /**
     * force re-applies a pause even when already paused, which onResume uses to refresh the
     * display; nothing happens while finishing. With persistPauseMessage the duration 0 makes the
     * PAUSED message persistent.
     */
    private void pause(boolean force, boolean do_haptic) {
	if ((force || !isPaused) && !isFinishing()) {
	    isPaused = true;
	    vv.pause();
	    int messageDuration = config.persistPauseMessage ? 0 : DEFAULT_TEMP_DURATION;
	    showActionMessage("PAUSED", ActionMessageType.Pause, messageDuration);
	    if (do_haptic && vibrator != null) {
		vibrator.vibrate(25);
	    }
	    if (Build.VERSION.SDK_INT >= 8) {
		// Buttons are set to full brightness while paused and the previous value is kept to
		// restore on resume; a forced pause over a pause keeps the value already kept.
		if (savedButtonBrightness == null) savedButtonBrightness = buttonBrightness.get();
		buttonBrightness.set(1.0f);
	    }
	    seekAreaPause.setVisibility(View.GONE);
	    seekAreaPlay.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Lifts only a system pause, and only while the user is present; called from onResume and when
     * the user unlocks the device.
     */
    private void doConditionalUnpause() {
	if (isUserPresent && isPausedBySystem) {
	    unPause();
	}
    }

    private void unPause() {
	unPause(true);
    }

    /**
     * Playback, the flags and the message change only when paused, but the pause/play buttons and
     * any saved button brightness are reset in every case. The vibration pattern waits 0 ms,
     * buzzes 25, pauses 50 and buzzes 25, with −1 for no repeat.
     */
    private void unPause(boolean do_haptic) {
	if (isPaused) {
	    isPaused = false;
	    isPausedBySystem = false;
	    vv.start();
	    hideActionMessage(true);
	    if (do_haptic && vibrator != null) {
		vibrator.vibrate(new long[] {0, 25, 50, 25}, -1);
	    }
	}
	seekAreaPause.setVisibility(View.VISIBLE);
	seekAreaPlay.setVisibility(View.GONE);
	if (Build.VERSION.SDK_INT >= 8 && savedButtonBrightness != null) {
	    buttonBrightness.set(savedButtonBrightness);
	    savedButtonBrightness = null;
	}
    }

    private void updateClock() {
	clock.setText(timeFormat.format(new Date()));
    }

    /**
     * Each part is computed only when the chosen format shows it, and shows "?" for a negative
     * input. E.g. RemainingTotal with current 30000 and duration 90000 shows "-", the time for
     * 60000, " / ", then the time for 90000.
     */
    private void updateTimer(final int current, final int duration) {
	String elapsed_str;
	if (current < 0 || (config.timerFormat != PlayConfig.TimerFormat.Elapsed && config.timerFormat != PlayConfig.TimerFormat.ElapsedTotal)) {
	    elapsed_str = "?";
	}
	else {
	    elapsed_str = FormatUtil.formatTime(current);
	}

	String duration_str;
	if (duration < 0 || (config.timerFormat != PlayConfig.TimerFormat.ElapsedTotal && config.timerFormat != PlayConfig.TimerFormat.RemainingTotal)) {
	    duration_str = "?";
	}
	else {
	    duration_str = FormatUtil.formatTime(duration);
	}

	String remaining_str;
	if (duration < 0 || current < 0 ||
	    (config.timerFormat != PlayConfig.TimerFormat.Remaining && config.timerFormat != PlayConfig.TimerFormat.RemainingTotal)) {
	    remaining_str = "?";
	}
	else {
	    remaining_str = FormatUtil.formatTime(duration - current);
	}

	String timer_str;
	switch (config.timerFormat) {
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
	    break;
	default:
	    timer_str = "";
	    break;
	}

	timer.setText(timer_str);
    }

    private void updateBatteryMeter(int percent) {
	batteryMeter.setText(Integer.toString(percent) + "%");
    }

    // jump relative to a pending seek target, if any, else to the current position
    private void jump(int time) {
	// Repeated presses accumulate: at 100000 ms two quick +10 s presses target 110000 then 120000,
	// because the second starts from the pending target. A base of 0 makes the jump do nothing.
	int current;
	synchronized(seekManager) {
	    if (seekManager.isWaitingSeek) {
		current = seekManager.seekingTo;
	    }
	    else {
		current = vv.getCurrentPosition();
	    }
	}
	if (current > 0) {
	    seekTo(current + time);
	}
    }

    /**
     * Clamps to 0..duration−1000 so a seek never lands in the last second: with duration 60000 a
     * request for 65000 becomes 59000, and before preparation, when duration is −1, every target
     * clamps to 0. The seek message is persistent; the pulse removes it once playback passes the
     * target.
     */
    private void seekTo(int millis) {
	// simple sanity checks
	if (millis >= duration - 1000) {  // prevent the future
	    millis = duration - 1000;
	}
	if (millis < 0) {  // dont go into the past
	    millis = 0;
	}

	String format = FormatUtil.formatTime(millis);
	synchronized(seekManager) {
	    seekManager.isWaitingSeek = true;
	    seekManager.seekingTo = millis;
	}
	if (isPaused) {
	    showActionMessage("PAUSED, seeking: " + format, ActionMessageType.Seek, 0);
	}
	else {
	    showActionMessage("seeking: " + format, ActionMessageType.Seek, 0);
	}
	// The bar's listener ignores this change because it is not from the user.
	seekBar.setProgress(millis);
	// The thin progress bar stands in for the seek area when that is hidden and showProgressBar is
	// on.
	if (config.showProgressBar && seekArea.getVisibility() != View.VISIBLE) {
	    progressBar.setProgress(millis);
	    progressBar.setVisibility(View.VISIBLE);
	}
	seekManager.seekTo(millis);
    }

    /**
     * index is 0-based and shown 1-based; an unset slot or missing bookmark file only produces a
     * toast.
     */
    private void seekToBookmarkIndex(int index) {
	Bookmarks.Bookmark bm = bookmarks != null ? bookmarks.getBookmark(index) : null;
	if (bm != null) {
	    String label = bm.getLabel();
	    if (label.length() > 0) {
		label = ": " + label;
	    }
	    A1Toast.makeA1Toast(this, "Seek to bookmark " + (index+1) + label, Toast.LENGTH_SHORT).show();
	    seekTo(bm.getPos());
	}
	else {
	    A1Toast.makeA1Toast(this, "Bookmark " + (index+1) + " is not set for this video.  Use the Set Bookmark menu item to set a bookmark.", Toast.LENGTH_SHORT).show();
	}
    }

    private void seekToBookmark(Bookmarks.Bookmark bm) {
	if (bm != null) {
	    seekTo(bm.getPos());
	}
    }

    /**
     * Positions are kept only for single-file playback with a preference key; multi-entry
     * playlists and streams are not resumed.
     */
    private void saveLastPos(int pos) {
	if (config.prefLastPos != null && config.playlistHasSingle()) {
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putInt(config.prefLastPos, pos);
	    editor.commit();
	}
    }

    /**
     * Returns 0 when nothing was saved, which means play from the start.
     */
    private int loadLastPos() {
	return sharedPrefs.getInt(config.prefLastPos, 0);
    }

    private void showLockedMessage() {
	showActionMessage("controls locked; press L, trackball, or camera button to unlock", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
    }

    /**
     * A positive duration makes a temporary message hidden by a delayed MSG_HIDE_ACTION_INFO; 0
     * makes a persistent one kept until hideActionMessage(true). A temporary message shown over a
     * persistent one replaces its text only until the hide, when the persistent text returns.
     */
    private void showActionMessage(String message, ActionMessageType type, int duration) {
	actionInfo.setText(message);
	actionInfo.setVisibility(View.VISIBLE);
	if (duration > 0) {
	    tempActionMessage = message;
	    pulseHandler.sendEmptyMessageDelayed(MSG_HIDE_ACTION_INFO, duration);
	}
	else {
	    persistActionMessage = message;
	    persistMessageType = type;
	}
    }

    /**
     * persist true clears the persistent slot, false the temporary one; whatever remains is shown,
     * persistent first. When no persistent message remains, the brightness, volume and zoom panels
     * close too, so a panel closes about 2 s after its last change unless a persistent message,
     * such as PAUSED with persistPauseMessage, is on screen.
     */
    private void hideActionMessage(boolean persist) {
	if (persist) {
	    persistActionMessage = null;
	    persistMessageType = null;
	}
	else {
	    tempActionMessage = null;
	}
	if (persistActionMessage == null) {
	    if (tempActionMessage == null) {
		actionInfo.setVisibility(View.GONE);
	    }
	    else {
		actionInfo.setText(tempActionMessage);
	    }

	    showBrightness(false);
	    showVolumeControls(false);
	    showManualZoomControls(false);
	}
	else {
	    actionInfo.setText(persistActionMessage);
	}
    }

    /**
     * J and K change the factor by ±0.1, then resizeVideo applies it.
     */
    private void zoom(float factor_diff) {
	vv.setZoomFactor(vv.getZoomFactor() + factor_diff);
	resizeVideo();
    }

    /**
     * Refreshes the root size and display metrics; drag seeking reads widthPixels and density from
     * displayMetrics.
     */
    private void updateMeasurements() {
	rootViewWidth = rootView.getWidth();
	rootViewHeight = rootView.getHeight();
	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	if (LOG_SIZES) {
	    Log.d(TAG, "updateMeasurements: screen{height,width}=" +
				     displayMetrics.heightPixels + "/" + displayMetrics.widthPixels + "; " +
				     "root{height,width}=" + 
				     rootViewHeight + "/" + rootViewWidth + "; " +
				     "root/dm ratios=" +
				     ((float) rootViewHeight / (float) displayMetrics.heightPixels) +
				     "/" +
				     ((float) rootViewWidth / (float) displayMetrics.widthPixels));
	}
    }

    /**
     * Where the view cannot resize, the current position is armed as a jump start unless one is
     * pending, playback stops, and a fresh VideoView takes the old one's layout params at child
     * index 0, drawn beneath the overlays, before listeners and the video are loaded again.
     * Elsewhere a relayout is enough.
     */
    private void resizeVideo() {
	if (!vvCanResize) {
	    if (!doJumpStart) {
		config.startAt = lastPos;
		doJumpStart = true;
	    }

	    vv.stopPlayback(); 

	    // replace the video view with a fresh one of the same layout
	    ViewGroup.LayoutParams lp = vv.getLayoutParams();
	    rootView.removeView(vv);
	    vv = (VideoView) getLayoutInflater().inflate(R.layout.vv, null);
	    vv.setLayoutParams(lp);
	    rootView.addView(vv, 0);
	    initVideoView();
	    initVideo();
	}
	else {
	    vv.requestLayout();
	    if (LOG_SIZES) {
		Log.d(TAG, "resizeVideo: requestLayout: {h,w}=" + vv.getHeight() + "/" + vv.getWidth());
	    }
	}
    }

    /**
     * The launching intent is reused so its extras reach PlayService, with position, playlist,
     * index and the AlreadyRandomized flag added; local playback stops before the service starts,
     * and the caller receives RESULT_BACKGROUNDED.
     */
    private void playBackground() {
	Intent intent = getIntent();
	intent.setClass(this, PlayService.class);
	intent.putExtra("com.torderex.videoplayer.StartAt", vv.getCurrentPosition());
	intent.putExtra("com.torderex.videoplayer.Playlist", config.playlist);
	intent.putExtra("com.torderex.videoplayer.PlaylistPosition", config.currentVideo);
	intent.putExtra("com.torderex.videoplayer.AlreadyRandomized", config.alreadyRandomized);

	vv.stopPlayback();
	startService(intent);
	setResult(RESULT_BACKGROUNDED);
	finish();
    }

    /**
     * Replaces any previous timer; the pulse checks it on every tick, even while paused.
     */
    private void setSleepTimer(long duration_ms) {
	sleepTimer = new SleepTimer(duration_ms);
	featureMenu.findViewById(R.id.feature_set_sleep_timer).setVisibility(View.GONE);
	featureMenu.findViewById(R.id.feature_cancel_sleep_timer).setVisibility(View.VISIBLE);
    }

    /////////

    @Override
    public void onDialogFragmentDismiss(DialogFragment frag) {
	// An expired dismissal opens the paid-app intent and finishes; a missing-media dismissal just
	// finishes.
	String tag = frag.getTag();
	if (FRAG_TAG_EXPIRED.equals(tag)) {
	    startActivity(Constants.getPaidAppMarketIntent());
	    finish();
	}
	else if (FRAG_TAG_MISSING_MEDIA.equals(tag)) {
	    finish();
	}
    }

    @Override
    public void onDialogFragmentCancel(DialogFragment frag) {
    }

    @Override
    public void onDialogFragmentClick(DialogFragment frag, int which) {
	// Only the zoom chooser reports item clicks here.
	String tag = frag.getTag();
	if (FRAG_TAG_CHOOSE_ZOOM.equals(tag)) {
	    onZoomSelected(frag, which);
	}
    }

    @Override
    public void onAlertDialogFragmentButtonClick(DialogFragment frag, int which) {
	String tag = frag.getTag();
	if (FRAG_TAG_TRIAL_MODE.equals(tag)) {
	    onTrialOptionSelected(frag, which);
	}
    }

    ////////////////

    private interface SeekListener {
	/**
	 * Called on the manager's worker thread, not the main thread.
	 */
	public void onSeekComplete(int pos);
    }

    /**
     * Performs seeks on a low-priority worker so main-thread callers never wait on the player.
     * seekSemaphore counts queued targets and seekCompleteSemaphore counts seek-complete
     * callbacks; isWaitingSeek and seekingTo are shared with main-thread code and are accessed
     * under a lock on this object.
     */
    private class AsyncSeekManager {
	private final Semaphore seekSemaphore = new Semaphore(0);
	private final Semaphore seekCompleteSemaphore = new Semaphore(0);
	private final LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();
	private final SeekListener listener;
	private Thread thread;
	public boolean isWaitingSeek;
	public int seekingTo;

	private AsyncSeekManager(SeekListener listener) {
	    if (LOG_LIFECYCLE) Log.v(TAG, "  AsyncSeekManager: ctor enter");
	    this.listener = listener;
	    if (LOG_LIFECYCLE) Log.v(TAG, "  AsyncSeekManager: ctor exit");
	}

	/**
	 * The target is queued before its permit is released, so a woken worker always finds an entry
	 * to take.
	 */
	public void seekTo(int pos) {
	    queue.offer(pos);
	    seekSemaphore.release();
	    if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.seekTo: sem release (" + pos + ")");
	}

	public void signalSeekComplete() {
	    if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.signalSeekComplete: sem release");
	    seekCompleteSemaphore.release();
	}

	public void begin() {
	    if (LOG_LIFECYCLE) Log.v(TAG, "  AsyncSeekManager.begin: enter");
	    thread = new ManagerThread();
	    thread.setPriority(Thread.MIN_PRIORITY);
	    thread.start();
	    if (LOG_LIFECYCLE) Log.v(TAG, "  AsyncSeekManager.begin: exit (started)");
	}

	/**
	 * Interrupting unblocks the worker from acquire or take; its loop catches the interruption and
	 * exits.
	 */
	public void end() {
	    if (LOG_LIFECYCLE) Log.v(TAG, "  AsyncSeekManager.end: enter");
	    thread.interrupt();
	    thread = null;
	    if (LOG_LIFECYCLE) Log.v(TAG, "  AsyncSeekManager.end: exit (stopped)");
	}

	private class ManagerThread extends Thread {
	    public ManagerThread() {
		super("ManagerThread");
	    }

	    @Override
	    public void run() {
		if (LOG_LIFECYCLE) Log.v(TAG, "ManagerThread.run: enter");
		try {
		    while (true) {
			if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.run seekSem acquire");
			seekSemaphore.acquire();
			// only the most recent of the queued seeks is performed
			int acquired = 1 + seekSemaphore.drainPermits();
			if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.run seekSem acquire got " + acquired);
			// If three seeks arrive while the previous one runs, the worker gets one permit plus
			// two drained, takes all three entries and keeps only the last.
			int seek_to = -1;
			for (int i=0; i<acquired; i++) {
			    seek_to = queue.take();
			}
			if (seek_to >= 0) {
			    if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.run post-acquire: seekTo(" + seek_to + ")");
			    vv.seekTo(seek_to);

			    if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.run post-seekTo: seek_sem.acquire");
			    // The next target is not sent until the player reports this seek complete, so
			    // seeks never overlap in the player.
			    seekCompleteSemaphore.acquire();
			    if (LOG_SEEKMGR) Log.v(TAG, "seekMgr.run post-seekTo: seek_sem.acquired");
			    listener.onSeekComplete(seek_to);
			}
		    }
		}
		catch (InterruptedException e) {
		}
		if (LOG_LIFECYCLE) Log.v(TAG, "ManagerThread.run: exit");
	    }
	}
    }

    ////////////////

    private class PulseThread extends Thread {
	/**
	 * Sends one MSG_PULSE every 500 ms while the activity is active and exits when interrupted,
	 * either during the sleep or at the next loop test.
	 */
	@Override
	public void run() {
	    if (LOG_LIFECYCLE) Log.v(TAG, "PulseThread.run: enter");
	    while (!Thread.currentThread().isInterrupted()) {
		if (isActivityActive) {
		    // arg1 carries the interval so PulseHandler can count play time.
		    Message m = Message.obtain(pulseHandler, MSG_PULSE, MSG_PULSE_INTERVAL, 0);
		    m.sendToTarget();
		    if (LOG_PULSE) Log.v(TAG, "PulseThread.run: message loop: message sent");
		}
		else {
		    if (LOG_PULSE) Log.v(TAG, "PulseThread.run: message loop: not active");
		}

		try {
		    Thread.sleep(MSG_PULSE_INTERVAL);
		}
		catch (InterruptedException e) {
		    break;
		}
	    }
	    if (LOG_LIFECYCLE) Log.v(TAG, "PulseThread.run: exit (after interruption)");
	}
    }

    private class PulseHandler extends Handler {
	/**
	 * The subtitle last shown, compared by identity so the text view is rewritten only when the
	 * subtitle changes.
	 */
	private Subtitles.Sub lastSub;

        @Override
        public void handleMessage(Message msg) {
	    if (LOG_PULSE) Log.v(TAG, "PulseThread.pulse.handleMessage: enter");
	    if (msg.what == MSG_PULSE) {
		// The pulse work runs only once the video is prepared and while it plays; the sleep timer
		// below is checked even when paused.
		if (vv != null && duration >= 0 && !isPaused) {
		    if (Constants.isTr(Play.this)) {
			msPlayed += msg.arg1;
			checkTrial();
		    }

		    if (SoftButtons.supportsSoftButtons) {
			checkSoftButtons();
		    }

		    int cur = vv.getCurrentPosition();
		    // Timer, seek state and subtitles update only when the position changed since the last
		    // pulse.
		    if (cur != lastPos) {
			if (LOG_PULSE) Log.v(TAG, "pulse: state change");
			updateTimer(cur >= 0 ? cur : 0, duration >= 0 ? duration : 0);

			synchronized(seekManager) {
			    // A pending seek counts as landed once playback passes its target: with target
			    // 30000 a reading of 30480 clears it, while 30000 keeps it pending.
			    if (seekManager.isWaitingSeek && cur > seekManager.seekingTo) {
				if (LOG_SEEKMGR) Log.v(TAG, "pulse: seek manager resolved " + cur + " > " + seekManager.seekingTo);
				seekManager.isWaitingSeek = false;
				seekManager.seekingTo = -1;

				// the seek has landed, so drop a persistent seek message
				if (persistMessageType == ActionMessageType.Seek && actionInfo.getVisibility() == View.VISIBLE) {
				    hideActionMessage(true);
				}
			    }

			    // With a persistent seek area the bar follows playback every pulse; otherwise it
			    // is set only when the area opens or a seek is made.
			    if (config.persistSeekArea) {
				seekBar.setProgress(cur);
			    }

			    // The progress bar hides once no seek is pending and no drag is under way.
			    if (!isSeekbarSeeking && !seekManager.isWaitingSeek) {
				progressBar.setVisibility(View.GONE);
			    }
			}

			if (config.showSubtitles && subs != null) {
			    showSubAt(cur);
			}

			lastPos = cur;
		    }
		    else {
			if (LOG_PULSE) Log.v(TAG, "pulse: no state change");
		    }

		    // Past B, playback returns to A, with a temporary "Repeating" message.
		    if (abRepeat && cur > bPoint.getPos()) {
			showActionMessage("Repeating", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
			seekTo(aPoint.getPos());
		    }
		}
		if (sleepTimer != null) {
		    checkSleepTimer();
		}

            } else if (msg.what == MSG_HIDE_ACTION_INFO) {
		// Each temporary message queues its own hide, and only the hide with no later one still
		// queued acts: messages at 0 s and 1 s queue hides at 2 s and 3 s, and the first sees the
		// second pending and does nothing.
		if (!hasMessages(MSG_HIDE_ACTION_INFO)) {
		    hideActionMessage(false);
		}
	    } else if (msg.what == MSG_HIDE_SOFT_BUTTONS && SoftButtons.supportsSoftButtons && config.hideSoftNav) {
		Log.i(TAG, "Hiding buttons with " + SoftButtons.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		SoftButtons.setSystemUiVisibility(rootView, SoftButtons.SYSTEM_UI_FLAG_HIDE_NAVIGATION); 
	    }

            if (LOG_PULSE) Log.v(TAG, "PulseThread.pulse.handleMessage: exit");
        }

	/**
	 * Lines are joined with <br/> and rendered as HTML; a gap between subtitles hides the view and
	 * clears lastSub, so the next subtitle is drawn fresh.
	 */
	private void showSubAt(long cur) {
	    Subtitles.Sub sub = subs.getSubAt(cur);
	    if (sub != null) {
		if (sub != lastSub) {
		    String[] lines = sub.getText();
		    StringBuilder sb = new StringBuilder();
		    for (int i=0; i<lines.length; i++) {
			if (i > 0) {
			    sb.append("<br/>");
			}
			sb.append(lines[i]);
		    }
		    subtitle.setText(Html.fromHtml(sb.toString()));
		    subtitle.setVisibility(View.VISIBLE); // force refresh in all cases
		}
	    }
	    else {
		subtitle.setVisibility(View.GONE);
	    }
	    lastSub = sub;
	}

	/**
	 * A positive notice is the remaining time in ms, shown in whole minutes, e.g. 180000 shows 3
	 * minutes; 0 ends playback; a negative value does nothing.
	 */
	private void checkSleepTimer() {
	    long notice = sleepTimer.checkSleepNotice();
	    if (notice > 0) {
		showActionMessage(((notice / 1000) / 60) + " minutes until sleep", ActionMessageType.Normal, DEFAULT_TEMP_DURATION);
	    }
	    else if (notice == 0) {
		showActionMessage("Good night...", ActionMessageType.Quitting, DEFAULT_TEMP_DURATION);
		finish();
	    }
	}

	/**
	 * When the navigation bar has become visible, one hide is scheduled 3000 ms later; hasMessages
	 * keeps later pulses from queuing another.
	 */
	private void checkSoftButtons() {
	    final int vis = SoftButtons.getSystemUiVisibility(rootView);
	    if (vis == SoftButtons.SYSTEM_UI_FLAG_VISIBLE && !pulseHandler.hasMessages(MSG_HIDE_SOFT_BUTTONS)) {
		// hide the soft buttons again after a delay
		pulseHandler.sendMessageDelayed(Message.obtain(pulseHandler, MSG_HIDE_SOFT_BUTTONS),
				    3000 /* ms */);
	    }
	}
    }

    /**
     * Lets a system pause end when the user unlocks the device.
     */
    private class UserPresentBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d(TAG, "" + intent);
	    isUserPresent = true;
	    doConditionalUnpause();
	}
    }

    /**
     * Marks the user absent so onResume keeps a system pause in place until unlock.
     */
    private class ScreenOffBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d(TAG, "" + intent);
	    isUserPresent = false;
	}
    }

    /**
     * One gesture runs from onDown to its last scroll. onDown records the start position and
     * volume, and the first axis whose offset exceeds the pixel threshold claims the gesture:
     * horizontal for seeking, vertical for volume, with horizontal tested first. Once claimed, the
     * other axis is ignored until the next onDown.
     */
    private class ActivityGestureListener
	    implements TouchZoneView.TouchZoneViewGestureListener {
	private boolean isScrollSeeking = false;
	private boolean isScrollVoluming = false;
	private int scrollStartPos;
	private int initialVolumePercent;

	@Override
	public boolean onDown(MotionEvent e) {
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.onDown: enter");
	    if (isControlsLocked) {
		showLockedMessage();
	    }
	    else {
		// cache start pos so scroll seeks are relative to where the gesture began
		scrollStartPos = vv.getCurrentPosition();

		// Volume is kept as a percent so vertical drags change it by the same share whatever the
		// stream's step count.
		int vol = audioManager.getStreamVolume(AUDIO_STREAM);
		initialVolumePercent = Math.round((float) vol / (float) volumeMax * 100);

		isScrollSeeking = false;
		isScrollVoluming = false;
	    }
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.onDown: exit (always true)");
	    return true;
	}

	@Override
	public boolean onScroll(float distanceX, float distanceY) {
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.onScroll: enter");
	    if (isControlsLocked) {
		showLockedMessage();
	    }
	    else if (isScrollSeeking) {
		tryScrollSeeking(distanceX, 1.0f);
	    }
	    else if (isScrollVoluming) {
		tryScrollVoluming(distanceY);
	    }
	    else if (!tryScrollSeeking(distanceX, 1.0f)) {  // only try scroll-volume if scroll-seek hasn't taken it
		tryScrollVoluming(distanceY);
	    }
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.onScroll: exit (always true)");
	    return true;
	}

	@Override
	public boolean onScrollFaster(float distanceX) {
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.onScrollFaster: enter");
	    if (isControlsLocked) {
		showLockedMessage();
	    }
	    else {
		// Fast scrolls seek at twice the rate and can claim the gesture for seeking on their own.
		tryScrollSeeking(distanceX, 2.0f);
	    }
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.onScrollFaster: exit (always true)");
	    return true;
	}

	// returns false if enableDragSeek is false (or if it's too soon to decide whether or not to seek)
	private boolean tryScrollSeeking(float xdiff, final float multiplier) {
	    // The computed offset is added to scrollStartPos, the position at onDown, not to the
	    // current position.
	    boolean handled = false;
	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.tryScrollSeeking: x=" + xdiff + "; dm=" + displayMetrics);

	    if (config.enableDragSeek) {
		if (Math.abs(xdiff) > scrollGesturePixelThreshold) {
		    isScrollSeeking = true;
		}

		if (isScrollSeeking) {
		    // 30 seconds per inch of drag
		    float inches = xdiff / (displayMetrics.density * 160.0f);

		    // One inch is density × 160 px, so with density 2 an xdiff of 320 px is one inch, or
		    // 30000 ms at multiplier 1. A screen 1280 px wide at density 2 is 4 inches, so a
		    // full-width drag covers 120000 ms.
		    float ms_per_screen = 30.0f * (displayMetrics.widthPixels / (displayMetrics.density * 160.0f)) * 1000.0f;

		    // The inch-based value is truncated to whole ms before the multiplier is applied.
		    float time_diff_ms = ((int) (inches * 30.0f * 1000.0f)) * multiplier;

		    // scale down so a full-screen drag never exceeds the whole video
		    if (duration < ms_per_screen) {
			// For a video shorter than one screen's worth, the offset shrinks by duration /
			// ms_per_screen: with 120000 ms per screen and a 60000 ms video, a one-inch drag seeks
			// 15000 ms.
			time_diff_ms *= (float) duration / ms_per_screen;
		    }

		    if (LOG_CONTROLS) Log.v(TAG, "xdiff=" + xdiff + " diffs=" + inches + " dens=" + displayMetrics.density + " [<dp>=" + (inches * displayMetrics.density * 160) + "]" + " res=" + time_diff_ms);

		    seekTo(scrollStartPos + (int) time_diff_ms);
		    handled = true;
		}
	    }

	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.tryScrollSeeking: exit (" + handled + ")");
	    return handled;
	}

	// returns true if change was made (consumes event)
	private boolean tryScrollVoluming(float ydiff) {
	    // The vertical offset changes volume by 30 percentage points per inch, subtracted from the
	    // percent at onDown, then converted to stream steps with integer division: from 50% an
	    // offset of one inch gives 20%, which is step 3 of 15. setVolume clamps results outside
	    // 0..volumeMax.
	    boolean handled = false;

	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.tryScrollVoluming: y=" + ydiff + "; dm=" + displayMetrics);

	    if (config.enableDragVolume) {
		if (Math.abs(ydiff) > scrollGesturePixelThreshold) {
		    isScrollVoluming = true;
		}

		if (isScrollVoluming) {
		    float inches = ydiff / (displayMetrics.density * 160.0f);

		    int percent_diff = (int) (30.0f * inches);  // 30% volume change per inch
		    int new_percent = initialVolumePercent - percent_diff;
		    int new_volume = (volumeMax * new_percent) / 100;
		    if (LOG_CONTROLS) Log.v(TAG, "tryScrollVoluming: ydiff=" + ydiff + "; adden=" + new_volume + "=" + initialVolumePercent + " - " + percent_diff + "; inches=" + inches + "; maxVol=" + volumeMax + "; newVol=" + new_volume);

		    setVolume(new_volume);
		    handled = true;
		}
	    }

	    if (LOG_CONTROLS) Log.v(TAG, "ActivityGestureListener.tryScrollVoluming: exit (" + handled + ")");
	    return handled;
	}
    }
}
