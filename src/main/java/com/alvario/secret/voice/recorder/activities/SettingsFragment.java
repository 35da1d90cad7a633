/*
 * Runs the app's settings screen. It loads the preferences XML and keeps the volume button switch
 * matched to whether the app's VolumeButtonService is among the enabled accessibility services.
 * When a preference changes, it starts or stops PowerButtonListenService, shows the accessibility
 * dialogs and logs events to Google Analytics and Flurry. It also stores the folder returned by
 * the folder picker. The package-private fields are shared with the storage and accessibility
 * listener classes, which read and write them directly. The change listener is registered only
 * between onResume and onPause.
 */
package com.alvario.secret.voice.recorder.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.powerbutton.PowerButtonListenService;
import com.alvario.secret.voice.recorder.R;
import com.alvario.secret.voice.recorder.SecretVoiceRecordingApplication;
import com.volumebutton.VolumeButtonService;

import java.io.File;

/**
 * Receives preference changes as an OnSharedPreferenceChangeListener, but only while it is
 * registered in onResume.
 */
public final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
    private String tag = "SettingsActivity";
    private Tracker analyticsTracker;
    /**
     * Package-private so the listener classes can update its summary and checked state.
     */
    Preference storagePreference;
    SwitchPreference volumeButtonPreference;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before any findPreference call, because the preferences do not exist until
        // the XML is loaded.
        addPreferencesFromResource(R.xml.preferences);

        // Obtain the shared Tracker instance.
        analyticsTracker = ((SecretVoiceRecordingApplication) this.getActivity().getApplication()).getDefaultTracker();

        storagePreference = this.findPreference("storagePref");
        volumeButtonPreference = (SwitchPreference)this.findPreference("prefVolumeButtonMode");
        //init all settings here
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        // Falls back to the external storage root when no folder has been saved yet.
        String storedPath = sharedPreferences.getString("storedLocation", Environment.getExternalStorageDirectory().getAbsolutePath());
        storagePreference.setSummary(storedPath);
        storagePreference.setOnPreferenceClickListener(new StoragePreferenceClickListener(this));

        // Below API 18 the switch is still shown but cannot be toggled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            volumeButtonPreference.setEnabled(false);
        }
        // The switch follows the real accessibility state, not the stored value. The change
        // listener is not registered yet at this point, so this sync shows no dialog.
        if(!isAccessibilityServiceEnabled(getActivity().getApplicationContext())){
            volumeButtonPreference.setChecked(false);
        }else{
            volumeButtonPreference.setChecked(true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Registered before the sync below. If the user came back from the accessibility settings
        // without enabling the service, unchecking the switch here runs onSharedPreferenceChanged
        // with the off value.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        if(!isAccessibilityServiceEnabled(getActivity().getApplicationContext())){
            volumeButtonPreference.setChecked(false);
        }else{
            volumeButtonPreference.setChecked(true);
        }
    }

    @Override
    public final void onPause() {
        // Unregistered here to match the registration in onResume, so no dialogs are raised while
        // the fragment is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }


    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("prefPowerButtonMode")) {
            // Falls back to true, the same fallback used by the other places that read this key.
            boolean isPowerButtonOn = sharedPreferences.getBoolean("prefPowerButtonMode", true);
            if (isPowerButtonOn) {
                final Intent serviceIntent = new Intent(getActivity(), PowerButtonListenService.class);
                getActivity().startService(serviceIntent);
                String powerButtonEnabledEvent = "Power Button Mode Enabled";
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(powerButtonEnabledEvent).build());
                //Log Flurry Event
                FlurryAgent.logEvent(powerButtonEnabledEvent);
            } else {
                final Intent serviceIntent = new Intent(getActivity(), PowerButtonListenService.class);
                getActivity().stopService(serviceIntent);

                String powerButtonDisabledEvent = "Power Button Mode Disabled";
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(powerButtonDisabledEvent).build());
                //Log Flurry Event
                FlurryAgent.logEvent(powerButtonDisabledEvent);
            }
        }else if(key.equals("prefVolumeButtonMode")) {
            // Reads the value the switch just wrote. The fallback of false only applies when the
            // key is missing.
            boolean isVolumeButtonOn = sharedPreferences.getBoolean("prefVolumeButtonMode", false);
            if (isVolumeButtonOn) {
                // The dialog appears only when the switch is on but the service is off. If the
                // service is already running, only the event is logged.
                if (!isAccessibilityServiceEnabled(getActivity().getApplicationContext())) {
                    // "No thanks" unchecks the switch through AccessibilityCancelClickListener,
                    // and "enable" opens the system accessibility settings. onResume syncs the
                    // switch again when the user returns.
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    alertDialog.setTitle(getString(R.string.accessibility_dialog_title));
                    alertDialog.setMessage(getString(R.string.accessibility_dialog_details));
                    alertDialog.setNegativeButton(getString(R.string.accessibility_dialog_no_thanks_button_text), new AccessibilityCancelClickListener(this));
                    alertDialog.setPositiveButton(getString(R.string.accessibility_dialog_enable_button_text), new AccessibilityEnableClickListener(this));
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    // getButton returns the buttons only after show() has built the dialog, so the
                    // colouring has to come after it.
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
                }

                // Logged whether or not the dialog was shown.
                String volumeButtonEnabledEvent = "Volume Button Mode Enabled";
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(volumeButtonEnabledEvent).build());
                //Log Flurry Event
                FlurryAgent.logEvent(volumeButtonEnabledEvent);
            } else {

                // The mirror case: the switch was turned off while the service is still enabled.
                // "No thanks" checks the switch again, and "disable" opens the accessibility
                // settings.
                if (isAccessibilityServiceEnabled(getActivity().getApplicationContext())) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    alertDialog.setTitle(getString(R.string.accessibility_dialog_title));
                    alertDialog.setMessage(getString(R.string.accessibility_dialog_disable_details));
                    alertDialog.setNegativeButton(getString(R.string.accessibility_dialog_no_thanks_button_text), new AccessibilityDisableCancelClickListener(this));
                    alertDialog.setPositiveButton(getString(R.string.accessibility_dialog_disable_button_text), new AccessibilityDisableClickListener(this));
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
                }

                String volumeButtonDisabledEvent = "Volume Button Mode Disabled";
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(volumeButtonDisabledEvent).build());
                //Log Flurry Event
                FlurryAgent.logEvent(volumeButtonDisabledEvent);
            }
        }else if(key.equals("prefHomeButtonMode")) {
            //restart the power button service
            final Intent serviceIntent = new Intent(getActivity(), PowerButtonListenService.class);
            // Stopping and then starting with the same intent restarts the power button service
            // whenever this preference changes, whatever its new value.
            getActivity().stopService(serviceIntent);
            getActivity().startService(serviceIntent);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Detect if the activity returned was for the storage prompt
        if (requestCode == this.storageRequestCode && resultCode == Activity.RESULT_OK) {
            // Set only when a writable folder is stored. It decides below whether the custom
            // folder index is recorded.
            boolean locationSaved = false;
            //Check if multi-select - either if supported by the device and enabled or the enabled
            if(data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {
                //Check for build version
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Each writable item overwrites storedLocation, so the last writable one wins.
                    // For example, with two items where only the first is writable, the first is
                    // saved and a toast is shown for the second.
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            Uri uri = clip.getItemAt(i).getUri();
                            // Treats the path part of the URI as a filesystem path to test whether
                            // it is writable.
                            File folder = new File(uri.getPath());
                            if (folder.canWrite()) {
                                String storedLocationFile = uri.getPath();
                                SharedPreferences.Editor editor = this.sharedPreferences.edit();
                                editor.putString("storedLocation", storedLocationFile);
                                editor.commit();
                                storagePreference.setSummary(storedLocationFile);
                                locationSaved = true;
                            }
                            else {
                                Toast.makeText(this.getActivity(), this.getString(R.string.selected_storage_location_not_writable_msg), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else {
                //No multi-select
                Uri uri = data.getData();
                // Single-select result. The picked folder comes in getData, and it goes through
                // the same writable check as the multi-select case.
                File folder = new File(uri.getPath());
                if (folder.canWrite()) {
                    String storedLocationFile = uri.getPath();
                    SharedPreferences.Editor editor = this.sharedPreferences.edit();
                    editor.putString("storedLocation", storedLocationFile);
                    editor.commit();
                    storagePreference.setSummary(storedLocationFile);
                    locationSaved = true;
                }
                else {
                    Toast.makeText(this.getActivity(), this.getString(R.string.selected_storage_location_not_writable_msg), Toast.LENGTH_LONG).show();
                }
            }

            //Mark the custom folder as the selected storage, once a folder was saved
            if (locationSaved) {
                // Index 2 matches the "Custom Folder Location" item of the storage dialog. If
                // every pick failed, the earlier index is kept.
                SharedPreferences.Editor editor = this.sharedPreferences.edit();
                editor.putInt("selectedStorage", 2);
                editor.commit();
            }
        }
    }

    /**
     * Builds "<package>/com.volumebutton.VolumeButtonService" and searches for it in the
     * colon-separated list of enabled accessibility services. The package name comes from the
     * activity, while the context is used only for the content resolver.
     */
    private boolean isAccessibilityServiceEnabled(Context context) {
        final String enabledServiceName = getActivity().getPackageName() + "/" + VolumeButtonService.class.getCanonicalName();
        String settingValue = null;
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            //Setting not found, default accessibility to disabled
            accessibilityEnabled = 0;
        }
        // For example, "a/x.Svc:<package>/com.volumebutton.VolumeButtonService" splits into two
        // entries, and the second one matches.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The service list is read only when accessibility is switched on globally. A missing
        // setting counts as 0, so the method returns false.
        if (accessibilityEnabled == 1) {
            settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    // The comparison ignores case, so an entry that differs only in letter case
                    // still matches.
                    if (accessibilityService.equalsIgnoreCase(enabledServiceName)) {
                        return true;
                    }
                }
            }
        }

        // Reached when accessibility is off, the list is null, or no entry matches.
        return false;
    }

    //Available storage methods
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getAvailableMegabytes(String path) {
        // Stays 0 if StatFs throws, for example on a missing path. Callers treat 0 as no usable
        // space.
        long ret = 0;

        try
        {
            StatFs stat = new StatFs(path);
            // Refreshes the figures for the same path before they are read.
            stat.restat(path); //Re-call stat just in case
            long bytesAvailable = 0;
            // The pre-API 18 getters return ints, so the block size is widened to long before
            // multiplying. For example, 4096 × 1,000,000 blocks is 4,096,000,000, which is beyond
            // the int range.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = (long)stat.getBlockSize() * stat.getAvailableBlocks();
            }
            else {
                bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            }
            // Integer division by 2^20 rounds down to whole MiB. For example, 1,500,000 bytes
            // becomes 1, and anything under 1,048,576 bytes becomes 0.
            ret = bytesAvailable / (1048576L);
        }
        catch (Exception e)
        {

        }

        return ret;
    }

    /**
     * Assigned in onCreate, and also used by the storage listeners to read and write
     * storedLocation and selectedStorage.
     */
    SharedPreferences sharedPreferences;
    /**
     * Storage choice index: 0 phone memory, 1 SD card, 2 custom folder. Read from preferences when
     * the storage dialog opens, set by its items and saved with storagePath on Ok.
     */
    int selectedStorage;
    /**
     * Path picked in the storage dialog, null until an item is picked. It is saved only when Ok is
     * pressed.
     */
    String storagePath;
    /**
     * Set when the storage dialog is created, so that StorageChoiceClickListener can dismiss it
     * after launching the folder picker.
     */
    AlertDialog storageDialog;
    /**
     * Passed to startActivityForResult by both storage listeners and checked in onActivityResult,
     * so only folder picker results are handled there.
     */
    int storageRequestCode = 1001;
}
