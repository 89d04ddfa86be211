/*
 * Settings screen for the app's screenshot triggers and capture options, backed by the default
 * SharedPreferences. onCreate loads each stored flag and the seek bar value and puts them on the
 * checkboxes, switches and bar. It then attaches listeners that write every later change straight
 * back under the same key. Taps on the tiles change their checkbox through the toggle-state and
 * pressed flags, and every control plays a short click when the knock preference is on at that
 * moment. A dialog holds a pending sound choice until it is confirmed, and tapping the line card
 * runs VersionCheckTask, which reads a store page off the main thread and compares what it finds
 * with the installed version name.
 */
package com.mivanix.screenshotcapture.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import com.mivanix.screenshotcapture.LoadingDialog;
import com.mivanix.screenshotcapture.R;
import com.mivanix.screenshotcapture.views.SoundSelectionAdapter;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Implements the adapter's save-listener interface, so the sound list can report a picked index
 * through onSave.
 */
public class Service_App_Activity extends AppCompatActivity implements SoundSelectionAdapter.OnSoundSaveListener {

    /**
     * Built only when the update dialog's yes button is pressed, from the market scheme and this
     * package name.
     */
    private Uri marketUri;
    /**
     * Installed version name, read in onPreExecute before the fetch starts and compared as a plain
     * string in onPostExecute; it stays null if the package lookup fails.
     */
    private String currentVersion;
    /**
     * Spinner created and shown in onPreExecute and dismissed in onPostExecute, unless the screen
     * is already finishing by then.
     */
    private LoadingDialog loadingDialog;

    /**
     * Restored from seek_prog_text in onCreate; its listener writes both seek_prog_text and the
     * scaled seek_prog.
     */
    SeekBar progressSeekBar;
    TextView progressLabel;

    /**
     * Holds only the most recent click player; each player, once started, releases itself on
     * completion, so overwriting this field does not leave one unreleased.
     */
    private MediaPlayer clickSound;

    RelativeLayout volumeSelectLayout;

    /**
     * Each box mirrors one boolean preference: floating_button, double_tap, notification_capture,
     * shake, flip and wave.
     */
    AnimCheckBox floatingCheckBox, doubleTapCheckBox, notificationCheckBox, shakeCheckBox, flipCheckBox, waveCheckBox;
    /**
     * Last checked state each box's change listener reported. All start false, so a tap on a tile
     * whose box was stored as off checks it on the first try.
     */
    private boolean floatingPressed, doubleTapPressed, shakePressed, flipPressed, wavePressed, notificationPressed;


    /**
     * Read once in onCreate, with floating_button and player_condition defaulting to true and the
     * rest to false; the listeners write the preferences but leave these fields as loaded.
     */
    boolean floatingButtonEnabled, doubleTapEnabled, notificationCaptureEnabled, shakeEnabled, flipEnabled, waveEnabled, playerConditionEnabled;
    /**
     * playerSwitch writes player_condition; knockSwitch writes knock, which decides whether every
     * control on this screen plays the click.
     */
    SwitchCompat playerSwitch, knockSwitch;
    /**
     * Used only to set knockSwitch in onCreate; each click decision calls isKnockEnabled, which
     * reads the preference again.
     */
    boolean knockEnabled;

    /**
     * True only while the matching checkbox has not changed since the screen opened and its
     * stored value was true. Its first change clears it.
     */
    boolean floatingToggleState, doubleTapToggleState, notificationToggleState, shakeToggleState, flipToggleState, waveToggleState;

    ImageView infoButton, backButton;



    /**
     * Tappable tiles: B floating button, A double tap, C shake, D notification, E flip, F wave;
     * lineCard starts the version check once its click animation ends.
     */
    CardView photoCardA, photoCardB, photoCardC, photoCardD, photoCardE, photoCardF, lineCard;

    /**
     * One animation object per tile, all loaded from the same resource and started in onCreate;
     * lineCardClickAnim is the one whose end triggers the version check.
     */
    Animation photoCardAAnim, photoCardBAnim, photoCardCAnim, photoCardDAnim, photoCardEAnim, photoCardFAnim, lineCardClickAnim;

    /*the key value for sound option selected*/
    String[] soundOptions = {"Camera Shot", "Camera Shutter Click", "Camera Click"};
    /**
     * Pending sound choice: reloaded from soundSelection each time the dialog opens, replaced by
     * onSave, and stored only by the dialog's confirm button.
     */
    private int soundSelection;
    SharedPreferences preferences;
    SharedPreferences.Editor prefsEditor;


    /**
     * Copies state into the pressed flags, then closes the screen. Only the floating flag comes
     * from its widget; the other five take the values loaded in onCreate. The header's back button
     * calls finish directly and skips this copying.
     */
    @Override
    public void onBackPressed() {
        System.out.println("floa" + floatingCheckBox.isChecked());



        floatingPressed = floatingCheckBox.isChecked();

        doubleTapPressed = doubleTapEnabled;
        notificationPressed = notificationCaptureEnabled;
        shakePressed = shakeEnabled;
        flipPressed = flipEnabled;
        wavePressed = waveEnabled;
        finish();
        System.gc();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window extend beyond the screen bounds, so the layout can draw under the
            // system bars.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(R.layout.application_servises);

        progressSeekBar = findViewById(R.id.se_progressbars);
        progressLabel = findViewById(R.id.sekbar_progress_name);



        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Hides the navigation bar in sticky immersive mode while keeping a stable layout; the
            // hide-navigation layout flag lets content use the space that bar took.
            int uiOptions =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int arg0) {
                            // Called when the system changes bar visibility; when the reported
                            // flags lack the fullscreen bit the same options are applied again,
                            // hiding the navigation bar once more.
                            if ((arg0 & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                decorView.setSystemUiVisibility(uiOptions);
                            }
                        }
                    });

        }
        infoButton = findViewById(R.id.info_img_btn);
        backButton = findViewById(R.id.privew_screen_btn);
        photoCardB = findViewById(R.id.card_photo_b);
        photoCardA = findViewById(R.id.card_photo_a);
        photoCardC = findViewById(R.id.card_photo_c);
        photoCardD = findViewById(R.id.card_photo_d);
        photoCardE = findViewById(R.id.card_photo_e);
        photoCardF = findViewById(R.id.card_photo_f);
        lineCard = findViewById(R.id.card_line_c);
        volumeSelectLayout = findViewById(R.id.volume_select_option);

        // Closes without updating the pressed flags, unlike onBackPressed; the preferences are
        // already written by the listeners.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                System.gc();
            }
        });

        photoCardBAnim = AnimationUtils.loadAnimation(this, R.anim.img_animation);
        photoCardAAnim = AnimationUtils.loadAnimation(this, R.anim.img_animation);
        photoCardFAnim = AnimationUtils.loadAnimation(this, R.anim.img_animation);
        photoCardDAnim = AnimationUtils.loadAnimation(this, R.anim.img_animation);
        photoCardCAnim = AnimationUtils.loadAnimation(this, R.anim.img_animation);
        photoCardEAnim = AnimationUtils.loadAnimation(this, R.anim.img_animation);
        lineCardClickAnim = AnimationUtils.loadAnimation(this, R.anim.button_animation);



        floatingCheckBox = findViewById(R.id.card_img_b);
        doubleTapCheckBox = findViewById(R.id.card_img_a);
        waveCheckBox = findViewById(R.id.card_img_f);
        playerSwitch = findViewById(R.id.volume_img_btn);
        knockSwitch = findViewById(R.id.sound_off_on);
        notificationCheckBox = findViewById(R.id.card_img_d);
        shakeCheckBox = findViewById(R.id.card_img_c);
        flipCheckBox = findViewById(R.id.card_img_e);

        // Every key read and written on this screen lives in this one default store.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        playerConditionEnabled = preferences.getBoolean("player_condition", true);
        knockEnabled = preferences.getBoolean("knock", false);


        floatingButtonEnabled = preferences.getBoolean("floating_button", true);
        doubleTapEnabled = preferences.getBoolean("double_tap", false);
        notificationCaptureEnabled = preferences.getBoolean("notification_capture", false);
        shakeEnabled = preferences.getBoolean("shake", false);
        flipEnabled = preferences.getBoolean("flip", false);
        waveEnabled = preferences.getBoolean("wave", false);


        photoCardB.startAnimation(photoCardBAnim);
        photoCardA.startAnimation(photoCardAAnim);
        photoCardF.startAnimation(photoCardFAnim);
        photoCardD.startAnimation(photoCardDAnim);
        photoCardC.startAnimation(photoCardCAnim);
        photoCardE.startAnimation(photoCardEAnim);

        // Must be seeded before any tile is tapped: a tile relies on these to uncheck a box that
        // was stored as on, because the matching pressed flag still starts false.
        floatingToggleState = floatingButtonEnabled;
        doubleTapToggleState = doubleTapEnabled;
        notificationToggleState = notificationCaptureEnabled;
        shakeToggleState = shakeEnabled;
        flipToggleState = flipEnabled;
        waveToggleState = waveEnabled;
        /*seekbar related feature*/


        int seekBarProgressText = preferences.getInt("seek_prog_text", 60);

        // A missing key yields 60 through the default, and a stored 0 is also replaced by 60, so
        // the bar never reopens at zero. The listener below never stores 0 anyway, since it clamps
        // to at least 1.
        if (seekBarProgressText != 0) {

            progressSeekBar.setProgress(seekBarProgressText);
        } else {

            progressSeekBar.setProgress(60);
        }



        progressLabel.setText(" " + progressSeekBar.getProgress());
        progressSeekBar.getProgress();

        // Attached only after setProgress above, so restoring the bar writes nothing back.
        progressSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    int progress = 0;

                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                        progress = progressValue;


                        // Positions 0 and 1 both become 1 for the label and both stored keys,
                        // while the bar itself keeps its raw position; dragging to 0 shows and
                        // stores 1.
                        if(progressValue <= 1){
                            progress = 1;
                        }

                        // Below 50, seek_prog keeps whatever was stored earlier. From 50 up it is
                        // the progress times 1.6, truncated to int: 50 gives 80 and 75 gives 120.
                        if (progress < 50) {
                            System.out.println("");
                        } else {

                            prefsEditor = preferences.edit();
                            prefsEditor.putInt("seek_prog", (int) (progress  * 1.6)).apply();
                        }


                        progressLabel.setText(" " + progress);

                        // Written on every change with the clamped value, so the bar and label
                        // reopen where they were left.
                        prefsEditor = preferences.edit();
                        prefsEditor.putInt("seek_prog_text", progress).apply();



                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                }
        );


        lineCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new MediaPlayer is created for each click, and only when the click-sound
                // preference is on at the moment of the click. It is released once played.
                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }
                // The listener is set after the animation starts and set again on each click; the
                // version check starts only when this animation ends.
                lineCard.startAnimation(lineCardClickAnim);
                lineCardClickAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {

                        // A new task object each time, since an AsyncTask instance can be executed
                        // only once.
                        new VersionCheckTask().execute();

                    }
                });
            }
        });

        /*this listner is to actiivate the support activity page, that have suppot"*/
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }
                // Opens the support screen on top of this one; no flags are set, so back returns
                // here.
                Intent support = new Intent(Service_App_Activity.this, Application_Suport_Activity.class);
                startActivity(support);


            }
        });

        /*this listener opens the sound effect selection dialog */
        volumeSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                // A new dialog is built for each tap, with a transparent window background so only
                // the inflated layout shows.
                final Dialog dialog = new Dialog(Service_App_Activity.this);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                LayoutInflater layoutInflater
                        = (LayoutInflater) getSystemService(Service_App_Activity.LAYOUT_INFLATER_SERVICE);

                dialog.setContentView(layoutInflater.inflate(R.layout.capture_volume_img, null));
                WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                // Entry and exit animations for the dialog come from the DialogTheme style.
                wmlp.windowAnimations = R.style.DialogTheme;
                ListView optionListView = dialog.findViewById(R.id.volume_option);
                Button optionButton = dialog.findViewById(R.id.volume_option_click);
                // Reloaded here so a choice picked but not confirmed in an earlier opening is
                // dropped.
                soundSelection = preferences.getInt("soundSelection", 0);
                // The adapter lists the three labels in soundOptions, using the row layout given
                // here.
                SoundSelectionAdapter soundSelectionAdapter = new SoundSelectionAdapter(Service_App_Activity.this, R.layout.volume_dilog_display, soundOptions);
                optionListView.setAdapter(soundSelectionAdapter);
                optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Tapping a row only closes the dialog; it writes no preference.
                        dialog.dismiss();

                    }
                });


                optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isKnockEnabled()) {
                            clickSound = MediaPlayer.create(Service_App_Activity.this,
                                    R.raw.clocktick1);
                            clickSound.setOnCompletionListener(MediaPlayer::release);
                            clickSound.start();
                        }

                        // The choice reported through onSave is stored only when this button is
                        // pressed. If nothing was picked, the stored sound the dialog shows is
                        // saved again.
                        prefsEditor = preferences.edit();
                        prefsEditor.putInt("soundSelection", soundSelection);
                        prefsEditor.apply();
                        dialog.dismiss();

                    }
                });


                dialog.show();
            }
        });

        /* to check the floating button status */
        if (floatingButtonEnabled) {

            // These setChecked calls, like those for the two switches below, run before any change
            // listener is attached, so restoring the boxes stores nothing and plays no sound.
            floatingCheckBox.setChecked(true);

        } else {
            floatingCheckBox.setChecked(false);
        }

        /*to check the double tap status*/
        if (doubleTapEnabled) {
            doubleTapCheckBox.setChecked(true);

        } else {
            doubleTapCheckBox.setChecked(false);
        }

        /*to check the premission to notfication control capturing*/
        if (notificationCaptureEnabled) {

            notificationCheckBox.setChecked(true);

        } else {
            notificationCheckBox.setChecked(false);
        }

        /*to check thte status of the shake checkbox in view*/
        if (shakeEnabled) {

            shakeCheckBox.setChecked(true);

        } else {
            shakeCheckBox.setChecked(false);
        }
        /*to check the premission to implement to flip capture*/
        if (flipEnabled) {

            flipCheckBox.setChecked(true);

        } else {
            flipCheckBox.setChecked(false);
        }
        /*this is work on the premission for wavebased screen capture*/
        if (waveEnabled) {

            waveCheckBox.setChecked(true);

        } else {
            waveCheckBox.setChecked(false);
        }

        /*to check the status of the player condition switch*/
        if (playerConditionEnabled) {

            playerSwitch.setChecked(true);

        } else {
            playerSwitch.setChecked(false);
        }
        /*to check the status of the click sound switch*/
        if (knockEnabled) {

            knockSwitch.setChecked(true);

        } else {
            knockSwitch.setChecked(false);
        }
        /*to controll the click effect for inflating button*/
        photoCardB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Card click rule. Until the box first changes, floatingToggleState holds its
                // stored state; after that the click follows floatingPressed, which the checkbox
                // listener keeps equal to the box's state, so each click flips the box.
                if (floatingToggleState) {

                    floatingCheckBox.setChecked(false);

                    floatingToggleState = false;

                } else if (floatingPressed) {

                    floatingCheckBox.setChecked(false);

                } else {
                    floatingCheckBox.setChecked(true);
                }


            }
        });

        /*to controll the click for double tap capture*/
        photoCardA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule as the floating card, with doubleTapToggleState and doubleTapPressed.
                if (doubleTapToggleState) {

                    doubleTapCheckBox.setChecked(false);

                    doubleTapToggleState = false;

                } else if (doubleTapPressed) {

                    doubleTapCheckBox.setChecked(false);

                } else {
                    doubleTapCheckBox.setChecked(true);
                }
            }
        });
        /*to controll the click studio for shake capturing*/
        photoCardC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trace for a shake box stored as on: the first tap unchecks it and clears
                // shakeToggleState, the listener sets shakePressed false, so the next tap checks
                // it again.
                if (shakeToggleState) {

                    shakeCheckBox.setChecked(false);

                    shakeToggleState = false;

                } else if (shakePressed) {

                    shakeCheckBox.setChecked(false);

                } else {
                    shakeCheckBox.setChecked(true);
                }
            }
        });
        /*to controll the click studio for notfication capture*/
        photoCardD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule with the notification flags; for a box stored as off,
                // notificationToggleState and notificationPressed are both false, so the first tap
                // checks it.
                if (notificationToggleState) {

                    notificationCheckBox.setChecked(false);

                    notificationToggleState = false;

                } else if (notificationPressed) {

                    notificationCheckBox.setChecked(false);

                } else {
                    notificationCheckBox.setChecked(true);
                }
            }
        });
        /*to controll the click studio for flip capture*/
        photoCardE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule with flipToggleState and flipPressed.
                if (flipToggleState) {

                    flipCheckBox.setChecked(false);

                    flipToggleState = false;

                } else if (flipPressed) {

                    flipCheckBox.setChecked(false);

                } else {
                    flipCheckBox.setChecked(true);
                }
            }
        });
        /*to controll the click studio for wave capture*/
        photoCardF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same rule with waveToggleState and wavePressed.
                if (waveToggleState) {

                    waveCheckBox.setChecked(false);

                    waveToggleState = false;

                } else if (wavePressed) {

                    waveCheckBox.setChecked(false);

                } else {
                    waveCheckBox.setChecked(true);
                }
            }
        });



        // On each change: record the state for the tile rule, end the stored-state phase, click if
        // the knock preference is on, then write floating_button with apply, which updates memory
        // at once and the disk later.
        floatingCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {

                floatingPressed = isChecked;
                floatingToggleState = false;

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("floating_button", isChecked).apply();

            }
        });

        // Same steps as the floating box, writing notification_capture.
        notificationCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {

                notificationPressed = isChecked;
                notificationToggleState = false;

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("notification_capture", isChecked).apply();

            }
        });

        // Same steps, writing double_tap.
        doubleTapCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {

                doubleTapPressed = isChecked;
                doubleTapToggleState = false;

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("double_tap", isChecked).apply();

            }
        });

        // Same steps, writing shake.
        shakeCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {

                shakePressed = isChecked;
                shakeToggleState = false;

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("shake", isChecked).apply();

            }
        });
        // Same steps, writing flip.
        flipCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {

                flipPressed = isChecked;
                flipToggleState = false;

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("flip", isChecked).apply();

            }
        });
        // Same steps, writing wave.
        waveCheckBox.setOnCheckedChangeListener(new AnimCheckBox.OnCheckedChangeListener() {
            @Override
            public void onChange(AnimCheckBox checkBox, boolean isChecked) {

                wavePressed = isChecked;
                waveToggleState = false;

                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("wave", isChecked).apply();

            }
        });
        // Writes player_condition only; playerConditionEnabled keeps its loaded value.
        playerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("player_condition", isChecked).apply();
            }
        });
        knockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isKnockEnabled runs before the new value is written below, so turning the sound
                // on is silent and turning it off still clicks once.
                if (isKnockEnabled()) {
                    clickSound = MediaPlayer.create(Service_App_Activity.this,
                            R.raw.clocktick1);
                    clickSound.setOnCompletionListener(MediaPlayer::release);
                    clickSound.start();
                }

                prefsEditor = preferences.edit();
                prefsEditor.putBoolean("knock", isChecked).apply();
            }
        });





    }


    /**
     * Keeps the index reported through the adapter's listener interface in memory only; the
     * dialog's confirm button is what writes it to the preferences.
     */
    @Override

    public void onSave(int selection, RadioButton radioButton) {
        soundSelection = selection;

    }

    /**
     * Store lookup in three steps: onPreExecute on the main thread shows the spinner and reads the
     * installed version, doInBackground fetches and parses the page off that thread, and
     * onPostExecute compares the two and reports to the user.
     */
    public class VersionCheckTask extends AsyncTask<Void, String, String> {

        /**
         * Returns null when the fetch throws an IOException or when no element's own text contains
         * Current Version.
         */
        protected String doInBackground(Void... voids) {

            String newVersion = null;
            try {
                // The address is the store_url preference, or a built-in store details address if
                // none is stored, followed by the package name and an English language parameter.
                Connection connection = Jsoup.connect(preferences.getString("store_url", "https://play.google.com/store/apps/details?id=") + getPackageName() + "&hl=en");
                // The timeout is in milliseconds, so the fetch waits up to 30 seconds.
                connection.timeout(30000);
                // A fixed desktop browser user agent and a referrer header are sent with the
                // request.
                connection.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
                connection.referrer("http://www.google.com");
                Document document = connection.get();
                if (document != null) {
                    // newVersion is overwritten on every pass, so the result is the text of the
                    // last sibling of the last matching element; for one match with siblings whose
                    // texts are A and B it is B.
                    for (Element ele : document.getElementsContainingOwnText("Current Version")) {
                        if (ele.siblingElements() != null) {
                            for (Element ele1 : ele.siblingElements()) {
                                newVersion = ele1.text();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newVersion;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = LoadingDialog.create(Service_App_Activity.this)
                    .setStyle(LoadingDialog.Style.SPIN_DETERMINATE).setLabel("Checking...").setDimAmount(0.5f);
            loadingDialog.show();
            try {
                // A NameNotFoundException is only printed and leaves currentVersion null.
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
        }

        @Override
        protected void onPostExecute(String latestVersion) {
            super.onPostExecute(latestVersion);
            // The screen may have been left while the check ran; nothing can be shown on it then.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Dismissed only if still showing.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            try {

                // A null or empty result, including one from a failed fetch, shows No Updates
                // found. Any other value that differs from currentVersion as a string, older or
                // newer, opens the update dialog.
                if (latestVersion != null && !latestVersion.isEmpty()) {
                    if (currentVersion.equals(latestVersion)) {

                        Toast.makeText(Service_App_Activity.this, "already in current version", Toast.LENGTH_SHORT).show();
                    } else {
                        final Dialog dialog = new Dialog(Service_App_Activity.this);
                        dialog.setContentView(R.layout.update_app_alert_img);
                        // Neither back nor an outside touch closes it, so only its yes or no
                        // button does.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().setGravity(Gravity.CENTER);
                        View yesButton = dialog.findViewById(R.id.yes_btn_click_card);
                        View noButton = dialog.findViewById(R.id.no_btn_click_card);
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                try {
                                    // The market scheme asks a store app to open this package's
                                    // page; if starting the activity throws, the error is printed
                                    // and the screen stays as it is.
                                    marketUri = Uri.parse("market://details?id=" + getPackageName());
                                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(myAppLinkToMarket);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                } else {
                    Toast.makeText(Service_App_Activity.this, "No Updates found", Toast.LENGTH_SHORT).show();

                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads knock again from the default preferences on each call, defaulting to false, so a
     * switch change affects the very next click.
     */
    private boolean isKnockEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("knock", false);
    }
}
