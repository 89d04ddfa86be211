/*
 * Runs a foreground service that puts a draggable floating button, a one-pixel touch zone and a
 * preview panel over other apps, and captures the screen when an enabled trigger fires. The
 * triggers are a short tap on the button, two quick outside touches, a shake, a face-down flip, a
 * proximity wave, or a notification action. A settings loop runs every 200 ms; it reads the
 * default preferences and turns each trigger's sensor, window and notification on or off. Every
 * trigger calls takeScreenshot, which makes an ImageReader, gets a MediaProjection if none exists,
 * and mirrors the screen into it. onImageAvailable then turns the frame into a bitmap, saves it as
 * a PNG, shows a short preview with open and share actions, and stops the projection. The floating
 * icon is set to alpha 0 around each capture so it stays out of the image, and it becomes visible
 * again about a second later.
 */
package com.mivanix.screenshotcapture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mivanix.screenshotcapture.activities.Start_Application_Activity;
import com.mivanix.screenshotcapture.views.Display_Imgview_Create;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Listens to the shake, flip and wave sensors through SensorEventListener, and receives each
 * captured frame through ImageReader.OnImageAvailableListener; both callbacks lead into the same
 * capture and save path.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class Screenshort_Img_Setting_App extends Service implements SensorEventListener, ImageReader.OnImageAvailableListener {
    private static final String TAG = "ContentValues";
    private WindowManager windowManager;
    /**
     * One constant serves as the action of the notification's broadcast PendingIntent and as the
     * receiver's filter action, so the two always match; the broadcast is limited to this package.
     */
    public static final String IMG_CAPTURE_PHOTO = "capture";
    private boolean hasAccelerometer = false;
    /**
     * Set true when a second outside touch lands within 200 ms of the one before, and false on any
     * slower touch.
     */
    boolean doubleTapDetected = false;
    private View floatingIcon, touchZone, previewView;
    /**
     * displayWidth and displayHeight come from Display.getSize and define the bottom-middle stop
     * zone. windowWidth and windowHeight come from DisplayMetrics and bound the edge snapping.
     * statusBarHeight is subtracted from raw touch y while dragging.
     */
    private int displayWidth, displayHeight, windowWidth, windowHeight, statusBarHeight;
    /**
     * accelerometerSensor is the default accelerometer and drives shake; firstAccelerometer is the
     * first entry of the accelerometer list and drives flip, so the two can be the same sensor;
     * proximitySensor drives wave.
     */
    private Sensor accelerometerSensor, firstAccelerometer, proximitySensor;
    /**
     * Besides its window settings, iconLayoutParams holds the icon's live x and y, which dragging,
     * snapping and the snap animation all write.
     */
    private WindowManager.LayoutParams iconLayoutParams, touchZoneLayoutParams, bottomLayoutParams, previewLayoutParams;
    private SensorManager sensorManager;
    private ServiceCallbacks callback;
    private final IBinder binder = new LocalBinder();
    private NotificationManager notificationManager;
    /**
     * alreadyCaptured latches flip so that one face-down period gives a single capture; only az >=
     * 0 clears it. isDragging tells the touch listener whether events other than down, move and up
     * are consumed.
     */
    private boolean alreadyCaptured = false, flipEnabled = false, isDragging;
    /**
     * Posts VirtualDisplay callbacks to the looper of the thread that constructs the service.
     */
    private Handler handler = new Handler();
    private Handler settingsHandler = new Handler();
    /**
     * Time of the last outside touch on the touch zone, in wall-clock milliseconds; every outside
     * touch updates it.
     */
    private long lastTapTime;
    private  ImageReader imageReader = null;
    /**
     * touchRawX and touchRawY are the latest raw screen coordinates of a touch on the icon.
     * accelMagnitude and lastAccelMagnitude are the current and previous acceleration lengths, and
     * shakeDelta is their decaying sum of changes.
     */
    private float touchRawX, touchRawY, accelMagnitude, lastAccelMagnitude, shakeDelta;
    private MediaProjectionManager projectionManager = null;
    /**
     * Static and public. releaseProjection sets it back to null after each frame, so the next
     * takeScreenshot builds a new one from the consent stored in the application object.
     */
    public static MediaProjection mMediaProjection;
    private Intent projectionIntent;
    private Animation buttonAnimation;
    /**
     * resultCode is the consent result passed to getMediaProjection; shakeCount counts shake peaks
     * above the threshold.
     */
    private int resultCode = 0, shakeCount;
    /**
     * ignoreNextResume is set by takeScreenshot so that the virtual display's first onResumed
     * keeps the icon hidden instead of showing it. initialized guards the one-time setup of the
     * settings loop.
     */
    private boolean ignoreNextResume, initialized = false;
    private int densityDpi = 0;
    /**
     * receiverRegistered follows the capture receiver's registration so that unregisterReceiver is
     * only called on a registered receiver. The three enabled flags record which sensors this
     * service has registered.
     */
    private boolean receiverRegistered = false, shakeEnabled = false, waveEnabled = false;
    private MediaPlayer mediaPlayer;
    /**
     * Capture size in pixels, set by readDisplayMetrics at the end of setupWindows;
     * ImageReader.newInstance rejects the initial zero size, so captures depend on onCreate having
     * finished.
     */
    private int virtualHeight = 0, virtualWidth = 0;
    private RelativeLayout previewLayout;
    private ImageView iconImage, previewImage;
    LinearLayout iconContainer;
    private ImageButton uploadButton;
    /**
     * Absolute path of the last PNG written, set only after a successful write.
     */
    private String savedFilePath;
    /**
     * defaultPrefs holds the trigger and sound settings; capturePrefs, the private "ScreenCapture"
     * file, gets the serviceRunning flag written through prefsEditor.
     */
    private SharedPreferences defaultPrefs, capturePrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Self-rescheduling task run on settingsHandler; onDestroy removes it.
     */
    private Runnable settingsRefreshTask;

    /**
     * Handles the notification's capture action: it hides the icon, starts the capture 100 ms
     * later so the hidden icon is redrawn first, and restores full alpha after 1000 ms.
     */
    private final BroadcastReceiver captureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TextUtils.equals also accepts a null action, which simply does not match.
            if (TextUtils.equals(intent.getAction(), IMG_CAPTURE_PHOTO)) {
                floatingIcon.setAlpha(0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenshot();
                    }
                }, 100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        floatingIcon.setAlpha(1.0f);
                    }
                }, 1000);
            }
        }
    };


    /**
     * Registers the default accelerometer at UI rate, with events delivered on a Handler bound to
     * the calling thread; the settings loop calls it on every tick while shake is on.
     */
    public void registerShakeSensor() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI, new Handler());
        }
    }


    /**
     * Registers the first listed accelerometer at normal rate; it does nothing when the list was
     * empty.
     */
    public void registerFlipSensor() {
        if (sensorManager != null && hasAccelerometer) {
            sensorManager.registerListener(this, firstAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Registers the proximity sensor at normal rate, under the same sensor manager and
     * hasAccelerometer check that flip uses.
     */
    public void registerWaveSensor() {
        if (sensorManager != null && hasAccelerometer) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Builds the projection from the consent result code and intent that the application object,
     * cast to Click_Btn_And_Screenshort_Img, holds; the application must be that class or the cast
     * throws. The result goes into the static mMediaProjection.
     */
    @SuppressLint("NewApi")
    public void createMediaProjectionInstance() {
        floatingIcon.setAlpha(0);
        projectionIntent = ((Click_Btn_And_Screenshort_Img) getApplication()).getIntent();
        resultCode = ((Click_Btn_And_Screenshort_Img) getApplication()).getResultCode();
        projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        floatingIcon.setAlpha(0);
        // MediaProjectionManager returns null unless the stored result code was RESULT_OK;
        // createVirtualDisplay then skips mirroring.
        mMediaProjection = projectionManager.getMediaProjection(resultCode, projectionIntent);
        floatingIcon.setAlpha(0);
    }


    /**
     * Looks up the framework's status bar dimension by name; when no such resource exists the
     * identifier is 0 and the method returns 0.
     */
    public int getStatusBarHeight(Context context) {
        int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? context.getResources().getDimensionPixelSize(identifier) : 0;
    }

    /**
     * Every bind gets the same LocalBinder, so clients in the same process can reach the service
     * and call setCallBacks.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives bound clients in this process a direct reference to the running service instance.
     */
    public class LocalBinder extends Binder {
        public Screenshort_Img_Setting_App getService() {
            return Screenshort_Img_Setting_App.this;
        }
    }

    /**
     * The settings loop is posted before the views and sensors exist. Its first tick still runs
     * after them, because onCreate and the handler share the main looper and a posted task cannot
     * run until onCreate returns.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Holds the serviceRunning flag that the stop-zone drop sets to false.
        capturePrefs = getSharedPreferences("ScreenCapture", MODE_PRIVATE);
        prefsEditor = capturePrefs.edit();

        // initialized starts false on every new instance, so each service instance creates and
        // schedules exactly one settings loop.
        if (!initialized) {
            initialized = true;
            // Re-reads the capture settings every 200 ms and applies them
            settingsRefreshTask = new Runnable() {
                @Override
                public void run() {
                    // Defaults when a key is absent: the floating button is on and every other
                    // trigger is off.
                    boolean useFloatingButton = defaultPrefs.getBoolean("floating_button", true),
                            useDoubleTap = defaultPrefs.getBoolean("double_tap", false),
                            useShake = defaultPrefs.getBoolean("shake", false),
                            useFlip = defaultPrefs.getBoolean("flip", false),
                            useWave = defaultPrefs.getBoolean("wave", false),
                            useNotificationCapture = defaultPrefs.getBoolean("notification_capture", false);
                    // Icon size setting, 80 by default, halved below for the icon's dimensions.
                    int iconSize = defaultPrefs.getInt("seek_prog", 80);
                    // A trigger turned off stops its sensor. Shake and flip may share one
                    // accelerometer; the one still on registers it again on its next tick.
                    if (useShake) {
                        shakeEnabled = true;
                        registerShakeSensor();
                    } else if (shakeEnabled) {
                        shakeEnabled = false;
                        sensorManager.unregisterListener(Screenshort_Img_Setting_App.this, accelerometerSensor);
                    }
                    if (useFlip) {
                        flipEnabled = true;
                        registerFlipSensor();
                    } else if (flipEnabled) {
                        flipEnabled = false;
                        sensorManager.unregisterListener(Screenshort_Img_Setting_App.this, firstAccelerometer);
                    }
                    if (useWave) {
                        waveEnabled = true;
                        registerWaveSensor();
                    } else if (waveEnabled) {
                        waveEnabled = false;
                        sensorManager.unregisterListener(Screenshort_Img_Setting_App.this, proximitySensor);
                    }
                    // The one-pixel touch zone only exists on screen while double tap is enabled;
                    // GONE keeps it from receiving outside touches.
                    if (useDoubleTap) {
                        touchZone.setVisibility(View.VISIBLE);
                    } else {
                        touchZone.setVisibility(View.GONE);
                    }
                    if (useFloatingButton) {
                        floatingIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) iconContainer.getLayoutParams();
                        // Example with the default 80 at density 2.0: baseSize is 40, so the
                        // container becomes 80 x 80 px after dp conversion, while the image gets
                        // 40 x 40 and a start margin of 80, both in raw pixels.
                        int baseSize = iconSize / 2;
                        int scaledSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseSize, getResources().getDisplayMetrics());
                        containerParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseSize, getResources().getDisplayMetrics());
                        containerParams.height = scaledSize;
                        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) iconImage.getLayoutParams();
                        imageParams.width = baseSize;
                        imageParams.height = baseSize;
                        imageParams.setMarginStart(iconSize);
                        iconContainer.setLayoutParams(containerParams);
                        iconImage.setLayoutParams(imageParams);
                    } else {
                        floatingIcon.setVisibility(View.GONE);
                    }
                    // Each tick calls startForeground again under id 1337, so the notification
                    // follows the setting within 200 ms; switching to the plain one also
                    // unregisters the capture receiver.
                    if (useNotificationCapture) {
                        updateCaptureNotification();
                    } else {
                        updatePlainNotification();
                    }
                    // Self-rescheduling keeps the loop alive until onDestroy removes it.
                    settingsHandler.postDelayed(settingsRefreshTask, 200);
                }
            };
            // The first tick comes 200 ms after onCreate; until then the touch zone stays GONE and
            // the icon shows at its layout size.
            scheduleSettingsRefresh();
        }
        // Must come before readScreenMetrics and setupWindows, which use the window manager and
        // views created here.
        initSensorsAndViews();
        readScreenMetrics();
        setupWindows();
    }

    /**
     * Tears down in an order that keeps the settings loop from re-registering sensors or
     * re-posting the notification after cleanup: first the loop, then the receiver, the sensors
     * and the three overlay windows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tick; since each tick only reposts itself at its end, no tick
        // survives this.
        settingsHandler.removeCallbacks(settingsRefreshTask);
        if (receiverRegistered) {
            unregisterReceiver(captureReceiver);
            receiverRegistered = false;
        }
        if (shakeEnabled) {
            // unregisterListener(this) drops every sensor for this listener at once, so the later
            // branches repeat the same call and only reset their flags.
            sensorManager.unregisterListener(this);
            shakeEnabled = false;
        }
        if (flipEnabled) {
            sensorManager.unregisterListener(this);
            flipEnabled = false;
        }
        if (waveEnabled) {
            sensorManager.unregisterListener(this);
            waveEnabled = false;
        }
        windowManager.removeView(floatingIcon);
        windowManager.removeView(touchZone);
        windowManager.removeView(previewView);
    }

    /**
     * Called on the looper of the thread that set the listener, because takeScreenshot passes a
     * null handler. The reader and projection are released right after the first frame, so each
     * capture saves one image.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        floatingIcon.setAlpha(0);
        processImage(reader);
        releaseProjection(reader);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Both shake and flip read accelerometer events; when the two sensors are the same, one
        // event can feed both.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float ax = sensorEvent.values[0], ay = sensorEvent.values[1], az = sensorEvent.values[2];
            if (shakeEnabled) {
                lastAccelMagnitude = accelMagnitude;
                // A device at rest measures about 9.8 m/s², the length of gravity.
                accelMagnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                float delta = accelMagnitude - lastAccelMagnitude;
                // Each event keeps 90 % of the old sum and adds the new change. Example: from
                // rest, a jump from 9.8 to 45 gives a delta of 35.2, and shakeDelta near 0 becomes
                // about 35.2.
                shakeDelta = shakeDelta * 0.9f + delta;
                // The threshold depends on API level: above 25 the sum must pass 30, on older
                // releases 11.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    if (shakeDelta > 30) {
                        // The first peak only counts; the second peak, however long after,
                        // captures and sets the count back to 0. The 600 ms reset is posted on
                        // that second peak too.
                        shakeCount++;
                        if (shakeCount > 1 && shakeCount < 3) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    shakeCount = 0;
                                }
                            }, 600);
                        }
                        if (shakeCount > 1) {
                            floatingIcon.setAlpha(0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    takeScreenshot();
                                }
                            }, 100);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    floatingIcon.setAlpha(1.0f);
                                }
                            }, 1000);
                            shakeCount = 0;
                        }
                    }
                } else if (shakeDelta > 11) {
                    shakeCount++;
                    if (shakeCount > 1 && shakeCount < 3) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shakeCount = 0;
                            }
                        }, 600);
                    }
                    if (shakeCount > 1) {
                        floatingIcon.setAlpha(0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                takeScreenshot();
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                floatingIcon.setAlpha(1.0f);
                            }
                        }, 1000);
                        shakeCount = 0;
                    }
                }
            }
            // Face-down detection: az of 0 or more clears the latch, and az below -9.2, close to
            // gravity pointing out of the screen, captures once. Readings between -9.2 and 0 leave
            // the latch as it is.
            if (flipEnabled) {
                if (az >= 0) {
                    alreadyCaptured = false;
                } else if (az < -9.2) {
                    if (alreadyCaptured){
                            System.out.println("already captured");
                    } else {
                        floatingIcon.setAlpha(0);
                        alreadyCaptured = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                takeScreenshot();
                            }
                        }, 100);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                floatingIcon.setAlpha(1.0f);
                            }
                        }, 1000);
                    }
                }
            }
        }

        // Wave has no latch; every near reading captures. It does set alreadyCaptured, so a later
        // face-down does not capture until the device has been turned up again.
        if (waveEnabled && sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Readings from -4 to 4 count as near. For example, a reading of 0 captures and a
            // reading of 5 counts as far.
            if (sensorEvent.values[0] < -4 ||sensorEvent.values[0] > 4) {
                System.out.println("far");
            } else {
                floatingIcon.setAlpha(0);
                alreadyCaptured = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        takeScreenshot();
                    }
                }, 100);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        floatingIcon.setAlpha(1.0f);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * The callback is only used when the icon is dropped in the stop zone, where a null callback
     * is skipped.
     */
    public void setCallBacks(ServiceCallbacks callBacks) {
        this.callback = callBacks;
    }

    /**
     * Plain foreground notification without the capture action. The capture receiver, if the
     * capture action registered it, is unregistered.
     */
    public void updatePlainNotification() {
        if (receiverRegistered) {
            unregisterReceiver(captureReceiver);
        }
        receiverRegistered = false;
        // The content intent carries no component or action.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists only updates its name, so calling this on every
        // settings tick is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel", "Service Notification", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification noti = new Notification.Builder(this, "channel")
                    .setContentTitle("Screen Capture")
                    .setContentText("Screen Capture App Running")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setChannelId("channel")
                    .build();
            // Both notification builders use id 1337, so the last one called replaces the other.
            startForeground(1337, noti);
        } else {
            // Before Android O, notifications have no channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Screen Capture");
            builder.setContentText("Screen Capture App Running");
            builder.setContentIntent(contentIntent);
            Notification note = builder.build();
            startForeground(1337, note);
        }
    }



    /**
     * Registers the capture receiver as not exported and posts a notification whose body and
     * "capture" button both send the package-limited capture broadcast, so tapping either one
     * takes a screenshot.
     */
    public void updateCaptureNotification() {
        Intent captureIntent = new Intent();
        captureIntent.setAction(IMG_CAPTURE_PHOTO);
        captureIntent.setPackage(getPackageName());
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(IMG_CAPTURE_PHOTO);
        ContextCompat.registerReceiver(this, captureReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        // The same broadcast PendingIntent serves as both the content intent and the action, so
        // they cannot diverge.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, captureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel", "Service Notification", NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification noti = new Notification.Builder(this, "channel")
                    .setContentTitle("Screen Capture")
                    .setContentText("Screen Capture App Running")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent)
                    .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.img_camera), "capture", contentIntent).build())
                    .setChannelId("channel")
                    .build();
            startForeground(1337, noti);
        } else {

            // NotificationCompat ignores the channel id on releases before O.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("Screen Capture");
            builder.setContentText("Screen Capture App Running");
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.img_camera, "capture", contentIntent).build());

            builder.setContentIntent(contentIntent);
            Notification note = builder.build();
            startForeground(1337, note);
        }
    }

    /**
     * Shutter sound setting, on by default; only takeScreenshot's rebuild branch reads it.
     */
    private boolean isPlayerSoundEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("player_condition", true);
    }

    /**
     * Gets the system services and sensors, inflates the overlay views and reads the display size.
     * The rest of the service relies on the fields set here.
     */
    private void initSensorsAndViews() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        buttonAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // An empty list leaves firstAccelerometer null, and hasAccelerometer false then keeps flip
        // and wave from registering.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            hasAccelerometer = true;
            firstAccelerometer = sensors.get(0);
        } else {
            hasAccelerometer = false;
        }
        // Display size used for the bottom-middle stop zone of the floating icon.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
        iconLayoutParams = new WindowManager.LayoutParams();
        bottomLayoutParams = new WindowManager.LayoutParams();
        previewLayoutParams = new WindowManager.LayoutParams();
        touchZoneLayoutParams = new WindowManager.LayoutParams();
        // A plain view with no content; it becomes the one-pixel outside-touch detector in
        // setupWindows.
        touchZone = new View(this);
        touchZone.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        floatingIcon = inflater.inflate(R.layout.icon_display_screen_open, null);
        iconContainer = floatingIcon.findViewById(R.id.icone_display_llvbtn);
        iconImage = floatingIcon.findViewById(R.id.start_application_iv);
        previewView = inflater.inflate(R.layout.capture_img_display, null);
        previewLayout = previewView.findViewById(R.id.preview_img_rel_layout);
        previewImage = previewView.findViewById(R.id.displaty_img_back_screen);
        uploadButton = previewView.findViewById(R.id.display_img_uplode_app);
        // The preview stays hidden until saveBitmap shows it after a successful save.
        previewView.setVisibility(View.INVISIBLE);
    }

    /**
     * Knock sound on icon clicks, off by default.
     */
    private boolean isKnockEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("knock", false);
    }

    /**
     * Implemented by a bound client; when the icon is dropped in the stop zone, both methods run
     * before stopSelf.
     */
    public interface ServiceCallbacks {
        void updateStartButton();

        void unBindConnectedService();
    }

    // Moves the floating icon to the nearest screen edge
    private void snapToEdge() {
        // Measures how far the icon's centre lies from each window edge and takes the smallest.
        // Example: window 1080 x 2000, icon 100 x 100 at (900, 600); centre (950, 650) gives left
        // 950, right 130, top 650 and bottom 1350, so the icon snaps right to x = 980.
        int iconWidth = floatingIcon.getMeasuredWidth(),
                iconHeight = floatingIcon.getMeasuredHeight(),
                iconWidthHalf = iconWidth / 2,
                iconHeightHalf = iconHeight / 2,
                snapToYTopWay = iconLayoutParams.y + iconHeightHalf,
                snapToXLeftWay = iconLayoutParams.x + iconWidthHalf,
                snapToXRightWay = windowWidth - iconLayoutParams.x - iconWidthHalf,
                snapToYBottomWay = windowHeight - iconLayoutParams.y - iconHeightHalf,
                shortestPathY = (snapToYTopWay > snapToYBottomWay ? snapToYBottomWay : snapToYTopWay),
                shortestPathX = (snapToXLeftWay > snapToXRightWay ? snapToXRightWay : snapToXLeftWay),
                globalShortestPath = (shortestPathX > shortestPathY ? shortestPathY : shortestPathX);

        // The target is written into iconLayoutParams straight away and the animation runs from
        // the old position, so code right after this sees the snapped position.
        int prevX = iconLayoutParams.x, prevY = iconLayoutParams.y;

        // Each matching branch runs separately, so when two distances tie the icon snaps into a
        // corner.
        if (globalShortestPath == snapToYTopWay) {
            iconLayoutParams.y = 0;
        }
        if (globalShortestPath == snapToXLeftWay) {
            iconLayoutParams.x = 0;
        }
        if (globalShortestPath == snapToXRightWay) {
            iconLayoutParams.x = windowWidth - iconWidth;
        }
        if (globalShortestPath == snapToYBottomWay) {
            iconLayoutParams.y = windowHeight - iconHeight;
        }

        animateToPosition(prevX, iconLayoutParams.x, prevY, iconLayoutParams.y, false).start();
    }


    /**
     * Returns an unstarted 100 ms decelerating animation that writes interpolated x and y into
     * iconLayoutParams on every frame; when fade is true the icon ends at alpha 0.85.
     */
    private ValueAnimator animateToPosition(int startX, int endX, int startY, int endY, boolean fade) {

        // "X" and "Y" are only keys for getAnimatedValue; the animator has no target object.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofInt("X", startX, endX);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofInt("Y", startY, endY);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhX, pvhY);

        animator.setDuration(100);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                int x = (Integer) updatedAnimation.getAnimatedValue("X");
                int y = (Integer) updatedAnimation.getAnimatedValue("Y");
                iconLayoutParams.x = x;
                iconLayoutParams.y = y;
                // The service may have removed the window before the animation ends.
                if (floatingIcon.isAttachedToWindow()) {
                    windowManager.updateViewLayout(floatingIcon, iconLayoutParams);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (fade) {
                    floatingIcon.setAlpha(0.85f);
                }
            }
        });
        return animator;
    }

    /**
     * Posts the first settings tick 200 ms ahead; the tick reposts itself from then on.
     */
    private void scheduleSettingsRefresh() {
        settingsHandler.postDelayed(settingsRefreshTask, 200);
    }

    /**
     * Creates a new RGBA_8888 reader that holds up to two images at capture size, then mirrors the
     * screen into it. Since releaseProjection clears the projection after each frame, captures
     * normally rebuild it here, and only that branch plays the shutter sound.
     */
    private void takeScreenshot() {
        ignoreNextResume = true;
        imageReader = ImageReader.newInstance(virtualWidth, virtualHeight, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this, null);
        floatingIcon.setAlpha(0);
        if (mMediaProjection != null) {
            floatingIcon.setAlpha(0);
            createVirtualDisplay();
        } else {
            floatingIcon.setAlpha(0);
            Log.e(TAG, "MediaProjection instance is null");
            createMediaProjectionInstance();
            createVirtualDisplay();
            if (isPlayerSoundEnabled()) {
                // soundSelection values 0, 1 and 2 pick the three bundled sounds, and 0 is the
                // default.
                int audioResource = defaultPrefs.getInt("soundSelection", 0);
                if (audioResource == 0) {
                    mediaPlayer = MediaPlayer.create(this, R.raw.screen_shot_sound);
                } else if (audioResource == 1) {
                    mediaPlayer = MediaPlayer.create(this, R.raw.camera_shutter_click);
                } else if (audioResource == 2) {
                    mediaPlayer = MediaPlayer.create(this, R.raw.camera_click);
                }
                // Each player is released once played.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        }
        floatingIcon.setAlpha(0);
    }

    /**
     * Mirrors the default display into the reader's surface at capture size and density, with
     * callbacks posted on handler; the first frame then reaches onImageAvailable.
     */
    @SuppressLint("NewApi")
    private void createVirtualDisplay() {
        floatingIcon.setAlpha(0);
        if (mMediaProjection != null) {
            mMediaProjection.createVirtualDisplay("screencap", virtualWidth, virtualHeight, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), new VirtualDisplay.Callback() {
                        @Override
                        public void onPaused() {
                            System.out.println("its being called1111 ");
                            floatingIcon.setAlpha(0);
                            super.onPaused();
                            Log.e(TAG, "VirtualDisplay.Callback->onPaused");
                        }

                        @Override
                        public void onResumed() {
                            System.out.println("its being called ");
                            // ignoreNextResume is used once: the resume that follows
                            // takeScreenshot keeps the icon hidden, and later resumes show it
                            // again.
                            if (ignoreNextResume) {
                                floatingIcon.setAlpha(0);
                                ignoreNextResume = false;
                            } else {
                                floatingIcon.setAlpha(1.0f);
                            }
                            super.onResumed();
                            Log.e(TAG, "VirtualDisplay.Callback->onResumed");
                        }

                        @Override
                        public void onStopped() {
                            System.out.println("its being called22222222222 ");
                            super.onStopped();
                            floatingIcon.setAlpha(0);
                            Log.e(TAG, "VirtualDisplay.Callback->onStopped");
                        }
                    }, handler);
        }
        Log.e(TAG, "Finish to createVirtualDisplay");
        floatingIcon.setAlpha(0);
    }

    /**
     * Sets the capture width, height and density from the default display. takeScreenshot and
     * createVirtualDisplay both read them, so the image matches the size this display reports.
     */
    private void readDisplayMetrics() {
        Log.e(TAG, "Ready to prepared the virtual environment");
        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        virtualWidth = windowManager.getDefaultDisplay().getWidth();
        virtualHeight = windowManager.getDefaultDisplay().getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;
        Log.e(TAG, "Finish to prepared the virtual environment");
    }

    /**
     * Gives the share button a URI for the file stored under "finalPath" in the default
     * preferences, not for savedFilePath. It returns null when no file exists there, and the share
     * intent then carries a null stream.
     */
    private Uri getSharedFileUri() {
        String filePath = PreferenceManager.getDefaultSharedPreferences(this).getString("finalPath", "");
        File sharedFile = new File(filePath);
        if (!sharedFile.exists()) {
            return null;
        } else {
            Uri uri;
            // From API 23 on, a FileProvider content URI with the authority from the provider
            // string resource; on older releases, a plain file URI.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                uri = FileProvider.getUriForFile(this, getString(R.string.provider), sharedFile);
            } else {
                uri = Uri.fromFile(sharedFile);
            }
            return uri;
        }
    }

    /**
     * Adds the touch-zone, icon and preview overlay windows and wires their listeners;
     * readDisplayMetrics runs last so that captures have a size before any trigger can fire.
     */
    private void setupWindows() {
        touchZone.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        // Android O and later only allow TYPE_APPLICATION_OVERLAY for app overlays, while older
        // releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            touchZoneLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            touchZoneLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // A one-pixel window at the top right with FLAG_WATCH_OUTSIDE_TOUCH gets ACTION_OUTSIDE
        // for touches anywhere else and leaves them to the apps underneath; not being focusable
        // keeps key input away from it.
        touchZoneLayoutParams.width = 1;
        touchZoneLayoutParams.height = 1;
        touchZoneLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        touchZoneLayoutParams.format = PixelFormat.RGBA_8888;
        touchZoneLayoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.addView(touchZone, touchZoneLayoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            iconLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            iconLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        iconLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        iconLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        iconLayoutParams.x = 0;
        // The icon starts at the left edge, 50 px below the top.
        iconLayoutParams.y = 50;
        iconLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        iconLayoutParams.format = PixelFormat.RGBA_8888;
        iconLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.addView(floatingIcon, iconLayoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bottomLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            bottomLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        bottomLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        bottomLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        bottomLayoutParams.x = 0;
        bottomLayoutParams.y = 50;
        bottomLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        bottomLayoutParams.format = PixelFormat.RGBA_8888;
        bottomLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            previewLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            previewLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The preview sits at the bottom centre, 50 px up from the bottom edge.
        previewLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        previewLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        previewLayoutParams.x = 0;
        previewLayoutParams.y = 50;
        previewLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        previewLayoutParams.format = PixelFormat.RGBA_8888;
        previewLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager.addView(previewView, previewLayoutParams);
        // Two outside touches within 200 ms trigger a capture
        touchZone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!defaultPrefs.getBoolean("double_tap", true)) {
                    windowManager.updateViewLayout(touchZone, iconLayoutParams);
                } else {
                    if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        long tapTime = System.currentTimeMillis();
                        // Example: outside touches at 1000 and 1150 ms are 150 ms apart and
                        // capture; touches at 1000 and 1300 ms are not. lastTapTime moves on every
                        // touch, so a third quick touch captures again.
                        if (tapTime - lastTapTime <= 200) {
                            // Hides any visible preview so it does not appear in the new capture.
                            previewView.setVisibility(View.INVISIBLE);
                            floatingIcon.setAlpha(0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    takeScreenshot();
                                }
                            }, 100);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    floatingIcon.setAlpha(1.0f);
                                }
                            }, 1000);
                            doubleTapDetected = true;
                        } else {
                            doubleTapDetected = false;
                            Handler handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (doubleTapDetected) {
                                    }
                                }
                            };
                            handler.sendMessageDelayed(new Message(), 200);
                        }
                        lastTapTime = tapTime;
                    }
                }
                return false;
            }
        });
        // Handles drag, tap and stop on the icon: a down records the time, a move keeps the icon
        // centred under the finger, and an up snaps it to an edge, captures after a short press
        // and stops the service when it ends in the stop zone.
        floatingIcon.setOnTouchListener(new View.OnTouchListener() {
            private long lastDownTime = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchRawX = motionEvent.getRawX();
                touchRawY = motionEvent.getRawY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = false;
                        this.lastDownTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (iconLayoutParams.y > displayHeight * 0.80 && iconLayoutParams.x > displayWidth / 3 && iconLayoutParams.x < displayWidth * 2 / 3) {
                        }
                        isDragging = true;
                        // Raw coordinates include the status bar. Example: touch at (500, 900),
                        // icon 100 x 100, status bar 60 gives x = 450 and y = 790.
                        iconLayoutParams.x = (int) (touchRawX - floatingIcon.getMeasuredWidth() / 2);
                        iconLayoutParams.y = (int) (touchRawY - floatingIcon.getMeasuredHeight() / 2 - statusBarHeight);
                        windowManager.updateViewLayout(floatingIcon, iconLayoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        // snapToEdge writes the snapped position at once, so the stop-zone check
                        // below tests the snapped position, not the point of release.
                        snapToEdge();
                        long elapsedTime = System.currentTimeMillis() - lastDownTime;
                        // A press shorter than 150 ms counts as a tap. The icon stays at alpha 0
                        // until releaseProjection restores it a second after the frame.
                        if (elapsedTime < 150) {
                            floatingIcon.startAnimation(buttonAnimation);
                            floatingIcon.setAlpha(0);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    takeScreenshot();
                                }
                            }, 800);
                        }
                        // Dropping the icon in the bottom middle stops the service
                        if (iconLayoutParams.y > displayHeight * 0.80 && iconLayoutParams.x > displayWidth / 3 && iconLayoutParams.x < displayWidth * 2 / 3) {
                            if (callback != null) {
                                callback.updateStartButton();
                                callback.unBindConnectedService();
                            }
                            // Records in "ScreenCapture" that the service is no longer running,
                            // before the service stops itself.
                            prefsEditor.putBoolean("serviceRunning", false);
                            prefsEditor.apply();
                            stopSelf();
                        }
                        break;
                    default:
                        // Other actions are consumed only while a drag is in progress.
                        return isDragging;
                }
                return true;
            }
        });
        // Opens the start activity; FLAG_ACTIVITY_NEW_TASK is required when a service starts an
        // activity.
        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isKnockEnabled()) {
                    mediaPlayer = MediaPlayer.create(Screenshort_Img_Setting_App.this, R.raw.clocktick1);
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                }
                Intent gotoApp = new Intent(Screenshort_Img_Setting_App.this, Start_Application_Activity.class);
                gotoApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(gotoApp);
            }
        });
        // Must come last; see the method comment above.
        readDisplayMetrics();
    }

    /**
     * Reads the window size used by snapToEdge and the status bar height used while dragging.
     */
    private void readScreenMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        windowWidth = displayMetrics.widthPixels;
        windowHeight = displayMetrics.heightPixels;
        statusBarHeight = getStatusBarHeight(this);
    }

    /**
     * acquireLatestImage returns null when no frame is ready; the null goes on as a null bitmap,
     * and saveBitmap's catch deals with it.
     */
    private void processImage(ImageReader reader) {
        floatingIcon.setAlpha(0);
        Image img = reader.acquireLatestImage();
        floatingIcon.setAlpha(0);
        Bitmap image = imageToBitmap(img);
        saveBitmap(image);
        floatingIcon.setAlpha(0);
    }

    /**
     * Copies the first plane's RGBA bytes into an ARGB_8888 bitmap, whose memory layout matches,
     * and crops off any row padding. Returns null for a null image.
     */
    private Bitmap imageToBitmap(Image img) {
        floatingIcon.setAlpha(0);
        int imageWidth;
        int imageHeight = 0;
        if (img == null) {
            Log.e(TAG, "image is null");
            return null;
        }
        imageWidth = img.getWidth();
        imageHeight = img.getHeight();
        final Image.Plane[] planes = img.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Example: width 1080, pixelStride 4, rowStride 4352 gives 4352 - 4320 = 32 bytes of
        // padding, so the bitmap is 1088 px wide before being cropped back to 1080.
        int rowPadding = rowStride - pixelStride * imageWidth;
        Bitmap bitmap = Bitmap.createBitmap(imageWidth + rowPadding / pixelStride, imageHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight);
        // Closing the image gives its buffer back to the reader; the bitmap already holds a copy
        // of the pixels.
        img.close();
        Log.e(TAG, "image data captured");
        floatingIcon.setAlpha(0);
        return bitmap;
    }

    /**
     * Writes the frame as a PNG into a "Screenshot Capture" folder at the external storage root,
     * then shows the preview, wires its open and share actions and asks the media scanner to index
     * the file.
     */
    private void saveBitmap(Bitmap image) {
        floatingIcon.setAlpha(0);
        File outputFolder = new File(Environment.getExternalStorageDirectory().toString(), "Screenshot Capture");
        // The mkdirs result is not checked; if the folder is missing, the write below fails and
        // the catch block handles it.
        outputFolder.mkdirs();
        Random random = new Random();
        // Names start from a number from 0 to 9999. A name that already exists is kept: the
        // number goes up until a name is free, so a repeat never overwrites an earlier capture.
        int randomNumber = random.nextInt(10000);
        File file = new File(outputFolder, "Screen_Capture_Img_" + randomNumber + ".png");
        while (file.exists()) {
            randomNumber++;
            file = new File(outputFolder, "Screen_Capture_Img_" + randomNumber + ".png");
        }
        // try-with-resources closes the stream on both success and failure, before the catch block
        // deletes the file.
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
            fileOut.flush();
            // Only set after a successful write.
            savedFilePath = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was saved (no frame, or the write failed): the partial file goes, and no
            // preview, share or scan runs on an earlier capture or a missing file.
            file.delete();
            return;
        }
        floatingIcon.setAlpha(0);
        // The preview shows for 2000 ms, and a tap on the panel hides it sooner.
        previewImage.setImageBitmap(image);
        previewLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.b_screen_animation_l));
        previewView.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                previewView.setVisibility(View.INVISIBLE);
            }
        }, 2000);
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previewView.setVisibility(View.INVISIBLE);
            }
        });
        try {
            new BackgroundTask().execute(new Context[]{this}).get();
        } catch (InterruptedException ignored) {
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Copies the path into a final local so the open action shows this capture even after a
        // later capture changes savedFilePath.
        final String path = savedFilePath;
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent displayImage = new Intent(Screenshort_Img_Setting_App.this, Display_Imgview_Create.class);
                displayImage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The viewer receives the file path and a "service" origin marker.
                displayImage.putExtra("filepath", path);
                displayImage.putExtra("from", "service");
                startActivity(displayImage);
                previewView.setVisibility(View.INVISIBLE);
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the file named by "finalPath" through getSharedFileUri.
                Uri fileUri = getSharedFileUri();
                Intent uploadShare = new Intent(Intent.ACTION_SEND);
                uploadShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                uploadShare.setType("image/*");
                uploadShare.putExtra(Intent.EXTRA_SUBJECT, "You will definitely have Good Images");
                uploadShare.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(uploadShare);
                previewView.setVisibility(View.INVISIBLE);
            }
        });
        // Reached only after a successful write, so only files that were written get scanned.
        scanMediaFile(file);
    }

    /**
     * Closes the reader and stops and clears the shared projection, so every capture builds a new
     * one. Full icon alpha comes back after 1000 ms through the icon's own message queue.
     */
    @SuppressLint("NewApi")
    private void releaseProjection(ImageReader reader) {
        floatingIcon.setAlpha(0);
        if (reader != null) {
            reader.close();
            floatingIcon.setAlpha(0);
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
            floatingIcon.setAlpha(0);
        }
        Log.e(TAG, "reader closed");
        Log.e(TAG, "mMediaProjection is stop");
        floatingIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                floatingIcon.setAlpha(1);
            }
        }, 1000);
    }

    /**
     * A null MIME list lets the scanner infer the type from the .png extension; the completion
     * callback does nothing.
     */
    private void scanMediaFile(File photoFile) {
        MediaScannerConnection.scanFile(this, new String[]{photoFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
    }
}
