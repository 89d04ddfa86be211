/*
 * Runs the home screen that starts and stops the screen-capture service and opens the editing and
 * services screens. Tapping start/stop plays an animation whose end listener reads the
 * "serviceRunning" preference, then either stops the service or asks for overlay permission and
 * screen-capture consent. onActivityResult stores the granted result on the Application object,
 * then starts and binds the service, giving the service a callback into this activity. onResume
 * rechecks the real running services and rewrites that preference and the button's red "Stop" or
 * blue "Start" look to match. When online at creation, banner and interstitial ads load, and the
 * edit and services buttons may show an interstitial before their animation runs.
 */
package com.mivanix.screenshotcapture.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mivanix.screenshotcapture.Click_Btn_And_Screenshort_Img;
import com.mivanix.screenshotcapture.R;
import com.mivanix.screenshotcapture.Screenshort_Img_Setting_App;
import com.mivanix.screenshotcapture.views.Creat_Image_Folder;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;

import java.util.List;

import softpro.naseemali.ShapedNavigationView;

import unnamed.AdsHelper;

/**
 * Acts as the service's callback target through ServiceCallbacks and handles the drawer menu as
 * its item listener.
 */
public class Start_Application_Activity extends AppCompatActivity implements Screenshort_Img_Setting_App.ServiceCallbacks, NavigationView.OnNavigationItemSelectedListener {

    Animation alertBoxAnimation,editAnimation,navigationAnimation,adsSizeAnimation,iconAnimation;
    SharedPreferences preferences;
    public TextView startStopText;
    public static boolean paused;
    TextView appNameText;
    public ImageButton startStopButton;
    /**
     * Cached copy of the "serviceRunning" preference, read again at each toggle and in onResume
     * rather than trusted between them.
     */
    private boolean serviceRunning;
    public LinearLayout startStopLayout;
    private Animation toggleAnimation;
    private Animation editingAnimation,servicesAnimation;
    private MediaPlayer clickSound;
    private SharedPreferences.Editor preferencesEditor;
    ImageView servicesButtonImage;
    FrameLayout popupContainer;
    RelativeLayout popupLayout;
    private ImageView editingButtonImage;
    LinearLayout editingLayout,animationNavigationLayout;
    public static boolean serviceRunningAtCreate;
    RelativeLayout iconDisplayLayout,alertBoxLayout,adsSizeLayout;
    private ShapedNavigationView navigationView;
    public static Intent intent;
    /**
     * Request code for the screen-capture consent screen. The overlay settings page uses 1234, and
     * onActivityResult tells the two apart by these codes.
     */
    private int screenCaptureRequestCode = 100;
    private MediaProjectionManager projectionManager;

    /**
     * Set only in onServiceConnected. isBound guards unBindConnectedService so unbindService is
     * not called for a connection that is not bound.
     */
    private Screenshort_Img_Setting_App settingService;
    private boolean isBound = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    private AdView bannerAd;
    private InterstitialAd interstitialAd;
    /**
     * Returns true only when there is an active network and it is connected. No active network
     * gives false. This decides whether ads are created and whether menu actions go through an
     * interstitial first.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_home_screen);
         // Ads are built only if online at creation. Otherwise bannerAd and interstitialAd stay
         // null, which the edit click and onDestroy check for.
         if (isNetworkAvailable(this)) {
             RelativeLayout adContainer = findViewById(R.id.relative_ads_list_type);
             bannerAd = new AdView(this, "IMG_16_9_APP_INSTALL#YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
             adContainer.addView(bannerAd);
             bannerAd.loadAd();
             interstitialAd = new InterstitialAd(this, "IMG_16_9_APP_INSTALL#YOUR_INTERSTITIAL_PLACEMENT_ID");

             interstitialAd.setAdListener(new InterstitialAdListener() {
                 @Override
                 public void onInterstitialDismissed(Ad ad) {
                     // Dismissing the ad carries on into the edit animation, so the editor still
                     // opens after the ad is closed.
                     animateEditButton();
                 }
                 // Load errors are ignored. The edit click then finds no loaded ad and runs the
                 // animation directly.
                 @Override
                 public void onError(Ad ad, AdError adError) {
                 }

                 @Override
                 public void onAdLoaded(Ad ad) {

                 }

                 @Override
                 public void onAdClicked(Ad ad) {

                 }

                 @Override
                 public void onLoggingImpression(Ad ad) {

                 }

                 @Override
                 public void onInterstitialDisplayed(Ad ad) {

                 }
             });

             interstitialAd.loadAd();

         }

        Toolbar toolbar = findViewById(R.id.screen_tolbar);
        setSupportActionBar(toolbar);
        final DrawerLayout drawerLayout = findViewById(R.id.navigation_open);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the toolbar's drawer icon with the drawer's current open or closed state.
        drawerToggle.syncState();
        navigationView = findViewById(R.id.navigation_screen);
        navigationView.setNavigationItemSelectedListener(this);
        // The "ScreenCapture" file holds only the serviceRunning flag. The click-sound setting is
        // read from the default preferences instead.
        preferences = getSharedPreferences("ScreenCapture", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        iconDisplayLayout = findViewById(R.id.icone_display_design);
        alertBoxLayout = findViewById(R.id.screen_alert_box_display);
        animationNavigationLayout = findViewById(R.id.animation_navigation);
        editingLayout  = findViewById(R.id.ll_animation_edting);
        startStopText = findViewById(R.id.on_name_screenshort);
        adsSizeLayout = findViewById(R.id.relative_screen_ads_size);

        // Entrance animations for the home layouts. The icon and edit layouts use the same
        // resource but separate instances, so each can run on its own view.
        alertBoxAnimation = AnimationUtils.loadAnimation(this, R.anim.duration_a);
        adsSizeAnimation= AnimationUtils.loadAnimation(this, R.anim.duration_d);
        navigationAnimation = AnimationUtils.loadAnimation(this, R.anim.duration_b);
        editAnimation = AnimationUtils.loadAnimation(this, R.anim.duration_c);
        iconAnimation = AnimationUtils.loadAnimation(this, R.anim.duration_c);

        animationNavigationLayout.startAnimation(navigationAnimation);
        editingLayout.startAnimation(editAnimation);
        iconDisplayLayout.startAnimation(iconAnimation);

        appNameText = findViewById(R.id.app_name_tv);
        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/Balkeno.ttf");
        appNameText.setTypeface(customFont);

        // Asks for storage read and write on every creation, with request code 0.
        ActivityCompat.requestPermissions(Start_Application_Activity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth =   displayMetrics.widthPixels;
        int screenHeight =  displayMetrics.heightPixels ;
        // The alert box spans the full width and half the height: a 1080x1920 screen gives
        // 1080x960.
        alertBoxLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth,screenHeight/2));

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are fractions of the screen. For 1080x1920: left 1080/1.5 = 720, top
        // (int)(1920/2.9) = 662, right 1080/10 = 108, bottom 1920/4 = 480.
        p.setMargins((int) (screenWidth/1.5), (int) (screenHeight/2.9), screenWidth/10, screenHeight/4);
        iconDisplayLayout.setLayoutParams(p);

        startStopButton = findViewById(R.id.img_btn_start_stop);
        startStopLayout = findViewById(R.id.ll_start_of);

        servicesButtonImage = findViewById(R.id.servises_img_btna);
        editingButtonImage = findViewById(R.id.adting_img_btn_display);

                // Three separate instances of one animation resource, because each needs its own
                // end listener to trigger a different action.
                toggleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation);
                editingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation);
                servicesAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_animation);

        adsSizeLayout.startAnimation(adsSizeAnimation);
        alertBoxLayout.startAnimation(alertBoxAnimation);

        // The button starts from the service's real state, not from the stored flag.
        if (isServiceRunning(Screenshort_Img_Setting_App.class)) {
            startStopLayout.setBackgroundResource(R.drawable.red_vcircle);
            startStopButton.setImageResource(R.drawable.close_ads);
            startStopLayout.setBackgroundResource(R.drawable.red_vcircle);
            startStopText.setText("Stop");
            // serviceRunningAtCreate is static and is set only here, from the state seen at
            // creation.
            serviceRunningAtCreate=true;

        } else {
            startStopButton.setImageResource(R.drawable.open_app);
            startStopLayout.setBackgroundResource(R.drawable.blue_circle);
            startStopText.setText("Start");
            serviceRunningAtCreate=false;
        }
        // The click only plays the animation. The start or stop work happens in toggleAnimation's
        // end listener.
        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateStartButton();
            }
        });
        editingButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a loaded interstitial, the ad is shown and the edit animation waits for its
                // dismissal. Otherwise the animation runs at once.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                } else {
                    animateEditButton();
                }
            }
        });
        servicesButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline goes straight to the animation. Online, the services animation runs from
                // the ad helper's callback.
                if (!isNetworkAvailable(Start_Application_Activity.this)) {
                    animateServicesButton();
                } else {
                    AdsHelper.getInstance().displayInterstitial(Start_Application_Activity.this, new AdsHelper.AdCallback() {
                        @Override
                        public void callbackCall() {


                            animateServicesButton();
                        }
                    });
                }
            }
        });

        toggleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {


                    // The choice is based on the stored flag. onResume keeps that flag in step
                    // with the actual service.
                    serviceRunning = preferences.getBoolean("serviceRunning",false);

                    if (serviceRunning) {
                        // The flag is cleared and the callback unbound before stopService, so the
                        // activity is detached before the service stops.
                        preferencesEditor.putBoolean("serviceRunning", false);
                        preferencesEditor.apply();
                        unBindConnectedService();
                        stopService(new Intent(Start_Application_Activity.this, Screenshort_Img_Setting_App.class));
                        startStopButton.setImageResource(R.drawable.open_app);
                        startStopLayout.setBackgroundResource(R.drawable.blue_circle);

                        startStopText.setText("Start");

                    } else {
                        // Below Lollipop nothing happens on a start tap, and the button keeps its
                        // "Start" look.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // projectionManager is assigned only here, before startScreenCapture.
                            // The delayed consent request after the overlay settings page relies
                            // on it already being set.
                            projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                            startScreenCapture();
                        }
                    }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        servicesAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // After the button animation ends, opens the services screen with a custom slide
                // transition.
                startActivity(new Intent(Start_Application_Activity.this, Service_App_Activity.class));
                overridePendingTransition(R.anim.a_screen_animation_l, R.anim.c_screen_animation_l);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        editingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Opens the folder and editing screen with the same transition as the services
                // screen.
                startActivity(new Intent(Start_Application_Activity.this, Creat_Image_Folder.class));
                overridePendingTransition(R.anim.a_screen_animation_l, R.anim.c_screen_animation_l);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    @TargetApi(Build.VERSION_CODES.M)
    public void checkDrawOverlayPermission() {
        // If overlays are already allowed, nothing happens. Otherwise this app's overlay settings
        // page opens, and its return arrives in onActivityResult with code 1234.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1234 );
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three request codes are handled: 100 for capture consent, 1234 for the return from
        // overlay settings, and 10, checked separately below, which finishes the activity on
        // success.
        if (requestCode == screenCaptureRequestCode) {
            if (resultCode == RESULT_OK) {
                // An OK result with null data changes nothing: the flag and the button stay as
                // they were.
                if (data != null) {
                    preferencesEditor.putBoolean("serviceRunning", true);
                    preferencesEditor.apply();
                    startStopButton.setImageResource(R.drawable.close_ads);
                    startStopLayout.setBackgroundResource(R.drawable.red_vcircle);
                    startStopText.setText("Stop");
                    Toast toast = new Toast(Start_Application_Activity.this);
                    // A toast with a custom layout, centred vertically, confirms that capture has
                    // started.
                    View view = getLayoutInflater().inflate(R.layout.messge_display_img, findViewById(R.id.custom_linear));
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setView(view);
                    toast.show();
                    ((Click_Btn_And_Screenshort_Img) getApplication()).setResultCode(resultCode);
                    ((Click_Btn_And_Screenshort_Img) getApplication()).setIntent(data);
                    Intent intent = new Intent(getApplicationContext(), Screenshort_Img_Setting_App.class);
                    startService(intent);
                    // The service is both started and bound. The start keeps it alive after
                    // unbinding, and the bind supplies the LocalBinder for the callback link.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    // Sends the whole task behind, so the screen beneath is what is visible after
                    // consent.
                    moveTaskToBack(true);
                }
            } else {
                startStopButton.setImageResource(R.drawable.open_app);
                startStopLayout.setBackgroundResource(R.drawable.blue_circle);
                startStopText.setText("Start");
                preferencesEditor.putBoolean("serviceRunning", false);
                preferencesEditor.apply();
            }
        }else if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(Settings.canDrawOverlays(this)) {
                    // After overlay permission is granted, the consent request is made 1000 ms
                    // later rather than at once. If permission is still missing, a short toast
                    // asks for it and capture does not start.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult( projectionManager.createScreenCaptureIntent(), screenCaptureRequestCode);
                        }
                    }, 1000);
                } else {
                    Toast.makeText(this, "Please accept overlay permission", Toast.LENGTH_SHORT).show();
                }
            }

        }
        // This check is independent of the chain above, so it is evaluated for every result.
        if(requestCode == 10 && resultCode == RESULT_OK){

            finish();
        }
    }

    /**
     * Casts the binder to the service's LocalBinder and registers this activity for its callbacks.
     * isBound becomes true only on a successful connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Screenshort_Img_Setting_App.LocalBinder binder = (Screenshort_Img_Setting_App.LocalBinder) service;


            settingService = binder.getService();
            settingService.setCallBacks(Start_Application_Activity.this);

            isBound = true;
        }

        // isBound is not reset here, so a later unBindConnectedService still attempts to unbind.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back closes the popup if it is showing
        boolean isKeyCodeBack = keyCode == KeyEvent.KEYCODE_BACK;
        // Only the first, non-repeated back press reaches the popup check or super. Repeats and
        // other keys return false.
        if (isKeyCodeBack && event.getRepeatCount() == 0) {
            if (popupLayout != null && popupLayout.getVisibility() == View.VISIBLE) {
                popupContainer.removeAllViews();
                popupLayout.setVisibility(View.GONE);

                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Each item id is checked in its own if. The drawer is closed and true returned whatever
        // was chosen.
        int itemId = menuItem.getItemId();
        if (itemId == R.id.navigation_servises) {
            // Same pattern as the services button: direct when offline, through the ad helper's
            // callback when online.
            if (!isNetworkAvailable(Start_Application_Activity.this)) {
                startActivity(new Intent(Start_Application_Activity.this, Service_App_Activity.class));
            } else {
                AdsHelper.getInstance().displayInterstitial(Start_Application_Activity.this, new AdsHelper.AdCallback() {
                    @Override
                    public void callbackCall() {
                        Intent intent = new Intent(Start_Application_Activity.this, Service_App_Activity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        if (itemId == R.id.navigation_adting) {
            startActivity(new Intent(this, Creat_Image_Folder.class));
        }

        if (itemId == R.id.navigation_star) {
            // Opens this package's store listing through an ACTION_VIEW intent.
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())
            ));

        }

        if (itemId == R.id.navigation_uplode) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Shares a plain-text message containing this package's store address through the
            // system share chooser.
            intent.putExtra(Intent.EXTRA_TEXT,"Hey check out my app at: https://play.google.com/store/apps/details?id="+ getPackageName());
            intent.setType("text/plain");

            startActivity(intent);
        }

        if (itemId == R.id.navigation_close) {
            // Shows the home screen through a HOME intent. This activity is not finished, so it
            // stays in its task.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        }
        DrawerLayout drawerLayout = findViewById(R.id.navigation_open);
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }
    /**
     * paused is true while this activity is paused and false after it resumes. Being static,
     * it can be read from elsewhere.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }
    @Override
    protected void onResume() {
        super.onResume();

        serviceRunning = preferences.getBoolean("serviceRunning",false);

        // The actual running state wins, and the preference is rewritten to match it. For example,
        // a flag left true after the service stopped elsewhere is reset to false and the button
        // shows "Start".
        if (isServiceRunning(Screenshort_Img_Setting_App.class)) {
            startStopButton.setImageResource(R.drawable.close_ads);
            startStopLayout.setBackgroundResource(R.drawable.red_vcircle);
            startStopText.setText("Stop");
            preferencesEditor.putBoolean("serviceRunning", true);
            preferencesEditor.apply();
        } else {
            startStopButton.setImageResource(R.drawable.open_app);
            startStopLayout.setBackgroundResource(R.drawable.blue_circle);
            startStopText.setText("Start");
            preferencesEditor.putBoolean("serviceRunning", false);
            preferencesEditor.apply();
        }
        paused = false;

    }


    @Override
    public void unBindConnectedService() {
        // Does nothing unless bound. The callback is cleared before unbinding, and isBound resets
        // only if unbindService returns without throwing.
        if (isBound) {

            try {
                if (settingService != null) {
                    // A null callback detaches this activity from the service.
                    settingService.setCallBacks(null); // unregister
                }
                if(serviceConnection!=null){
                    unbindService(serviceConnection);
                }
                isBound = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The service keeps no callback into this activity once it is gone, and the ads made online
     * are released with it.
     */
    @Override
    protected void onDestroy() {
        unBindConnectedService();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void updateStartButton() {
        // Resets only the button's look. The stored flag is left alone, and the next onResume
        // rewrites it from the real service state.
        startStopButton.setImageResource(R.drawable.open_app);
        startStopLayout.setBackgroundResource(R.drawable.blue_circle);
        startStopText.setText("Start");
    }
    private boolean isSoundEnabled() {
        // The "knock" key in the default preferences turns the click sound on. It is false if
        // never set.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("knock", false);
    }
    /**
     * Each animate method starts its button's animation, whose end listener performs the action.
     * The click sound plays at once, if enabled, and its player is released once played.
     */
    private void animateStartButton() {
        startStopButton.startAnimation(toggleAnimation);
        if (isSoundEnabled()) {
            // Each tap creates a new player. The field holds only the latest one, and every player
            // releases itself when playback completes.
            clickSound = MediaPlayer.create(this, R.raw.clocktick1);
            clickSound.setOnCompletionListener(MediaPlayer::release);
            clickSound.start();
        }
    }
    private void animateServicesButton() {
        servicesButtonImage.startAnimation(servicesAnimation);
        if (isSoundEnabled()) {
            clickSound = MediaPlayer.create(this, R.raw.clocktick1);
            clickSound.setOnCompletionListener(MediaPlayer::release);
            clickSound.start();
        }
    }
    private void animateEditButton() {
        editingButtonImage.startAnimation(editingAnimation);
        if (isSoundEnabled()) {
            clickSound = MediaPlayer.create(this, R.raw.clocktick1);
            clickSound.setOnCompletionListener(MediaPlayer::release);
            clickSound.start();
        }
    }
    private void startScreenCapture() {

        // From API 23, overlay permission must be granted before consent is requested. Between
        // Lollipop and API 23, consent is requested directly, and below Lollipop nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Settings.canDrawOverlays(this)) {
                startActivityForResult( projectionManager.createScreenCaptureIntent(), screenCaptureRequestCode);
            }else{
                checkDrawOverlayPermission();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityForResult( projectionManager.createScreenCaptureIntent(), screenCaptureRequestCode);
        }

    }

    /**
     * Reports whether a service of the given class is among the running services the system
     * returns, capped at 1234 entries. Since API 26, getRunningServices only lists the caller's
     * own services, which is enough for this app's service. A class that is not found gives false.
     */
    private boolean isServiceRunning(final Class<?> serviceClass) {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(1234);
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // Compares fully qualified class names, so only the exact class given matches, not
            // subclasses.
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
