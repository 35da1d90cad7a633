/*
 * Robolectric tests that drive the settings screen the way a user would, through the
 * SettingsScreen helpers. Each test builds a screen, taps rows, answers dialogs or hands back
 * folder-picker results. It then checks the stored preferences, the switches and the summary, the
 * stopped and started services and activities, the toasts and the analytics event actions in
 * order. The volume tests expect a confirmation dialog only when the new switch state differs from
 * the system accessibility state. The storage tests use ShadowVolumes and faked free space to
 * decide between opening the picker at once and asking which volume to use.
 */
package com.alvario.secret.voice.recorder;

import static com.alvario.secret.voice.recorder.SettingsScreen.choose;
import static com.alvario.secret.voice.recorder.SettingsScreen.dialog;
import static com.alvario.secret.voice.recorder.SettingsScreen.events;
import static com.alvario.secret.voice.recorder.SettingsScreen.press;
import static com.alvario.secret.voice.recorder.SettingsScreen.setAccessibilityService;
import static com.alvario.secret.voice.recorder.SettingsScreen.setFreeMegabytes;
import static com.alvario.secret.voice.recorder.SettingsScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ListView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.powerbutton.PowerButtonListenService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * ShadowVolumes replaces the context's external-files-dirs lookup, so setting its sdCard field
 * gives the app a second volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVolumes.class)
public class SettingsActivityTest {
    /**
     * This path does not exist, so picking it is expected to be rejected as not writable.
     */
    private static final File UNWRITABLE = new File("/no/such/folder");
    private static final String POWER_SERVICE = PowerButtonListenService.class.getName();
    private static final String PICKER = FilePickerActivity.class.getName();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void oneVolume() {
        // sdCard is static, so without this reset it would carry a second volume into the next
        // test.
        ShadowVolumes.sdCard = null;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static boolean volumeSwitch(SettingsScreen screen) {
        return ((SwitchPreference) screen.fragment.findPreference("prefVolumeButtonMode")).isChecked();
    }

    private static String summary(SettingsScreen screen) {
        // String.valueOf turns a null summary into the text "null" instead of throwing.
        return String.valueOf(screen.fragment.findPreference("storagePref").getSummary());
    }

    @Test
    public void opensSettings() {
        SettingsScreen screen = new SettingsScreen(false);
        // A fresh install shows four rows. With nothing stored, the storage summary falls back to
        // the external storage root, power mode starts on, and the volume switch follows the
        // accessibility service, which is off here.
        assertEquals(4, screen.fragment.getPreferenceScreen().getPreferenceCount());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), summary(screen));
        assertTrue(((SwitchPreference) screen.fragment.findPreference("prefPowerButtonMode")).isChecked());
        assertFalse(volumeSwitch(screen));

        // Commit writes synchronously, so the screen built next already shows the stored folder;
        // building it with the service on turns the volume switch on.
        preferences().edit().putString("storedLocation", "/recordings").commit();
        screen = new SettingsScreen(true);
        assertEquals("/recordings", summary(screen));
        assertTrue(volumeSwitch(screen));
    }

    @Test
    public void volumeSwitchMirrorsTheAccessibilityService() {
        SettingsScreen screen = new SettingsScreen(false);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The app's component is listed in a different letter case. The global accessibility flag
        // is still 0 from the constructor, so the switch must stay off until that flag is set.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/.Service:COM.ALVARIO.SECRET.VOICE.RECORDER/com.volumebutton.volumebuttonservice");
        // Pausing and resuming runs the resume step again, where the switch is expected to be
        // re-read from the system settings.
        screen.controller.pause().resume();
        assertFalse("accessibility off", volumeSwitch(screen));

        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        screen.controller.pause().resume();
        // Setting only the flag now turns the switch on, which shows that the listed name is
        // matched regardless of case.
        assertTrue("listed, in another case", volumeSwitch(screen));

        // Dropping the app from the list turns the switch off even though the flag stays at 1.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other.app/.Service");
        screen.controller.pause().resume();
        assertFalse("not listed", volumeSwitch(screen));
    }

    @Test
    public void powerButtonModeStopsAndStartsTheService() {
        SettingsScreen screen = new SettingsScreen(false);
        // Power mode starts on, so the first tap stops the service and starts nothing; the second
        // tap starts it again.
        screen.tap("prefPowerButtonMode");
        // getNextStoppedService removes the intent from the shadow's queue, so each check sees the
        // next one.
        assertEquals(POWER_SERVICE, shadowOf(screen.activity).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(screen.activity).getNextStartedService());
        screen.tap("prefPowerButtonMode");
        assertEquals(POWER_SERVICE, shadowOf(screen.activity).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("Power Button Mode Disabled", "Power Button Mode Enabled"), events());
    }

    @Test
    public void volumeButtonModeOnAsksToEnableTheService() {
        SettingsScreen screen = new SettingsScreen(false);
        screen.tap("prefVolumeButtonMode");
        // Turning the switch on while the service is off shows the enable dialog; its positive
        // button opens the system accessibility settings and keeps the switch on.
        assertEquals(screen.activity.getString(R.string.accessibility_dialog_title), text(dialog(), R.id.alertTitle));
        assertEquals(screen.activity.getString(R.string.accessibility_dialog_details), text(dialog(), android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
        assertTrue(volumeSwitch(screen));

        // The system service is still off, so turning the switch off agrees with it and no dialog
        // appears.
        screen.tap("prefVolumeButtonMode");
        assertNull("no dialog while the service is off", dialog());
        screen.tap("prefVolumeButtonMode");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(volumeSwitch(screen));
        // The revert is logged as well: on, off, on, and then Disabled from the negative button,
        // four actions in all.
        assertEquals(Arrays.asList("Volume Button Mode Enabled", "Volume Button Mode Disabled", "Volume Button Mode Enabled", "Volume Button Mode Disabled"), events());
    }

    @Test
    public void volumeButtonModeOffAsksToDisableTheService() {
        SettingsScreen screen = new SettingsScreen(true);
        assertTrue(volumeSwitch(screen));
        // With the service on, turning the switch off shows the disable message; the positive
        // button opens accessibility settings and leaves the switch off.
        screen.tap("prefVolumeButtonMode");
        assertEquals(screen.activity.getString(R.string.accessibility_dialog_disable_details), text(dialog(), android.R.id.message));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
        assertFalse(volumeSwitch(screen));

        screen.tap("prefVolumeButtonMode");
        // The service is still on, so switching back on agrees with it; switching off again and
        // pressing the negative button then restores the switch and closes the dialog.
        assertNull("no dialog while the service is on", dialog());
        screen.tap("prefVolumeButtonMode");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(volumeSwitch(screen));
        assertNull(dialog());
        assertEquals(Arrays.asList("Volume Button Mode Disabled", "Volume Button Mode Enabled", "Volume Button Mode Disabled", "Volume Button Mode Enabled"), events());
    }

    @Test
    public void homeButtonModeRestartsTheService() {
        SettingsScreen screen = new SettingsScreen(false);
        // The home mode row restarts the power service: one stop, then one start of the same
        // class.
        screen.tap("prefHomeButtonMode");
        assertEquals(POWER_SERVICE, shadowOf(screen.activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(POWER_SERVICE, shadowOf(screen.activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backOnTheScreenResyncsTheVolumeSwitch() {
        SettingsScreen screen = new SettingsScreen(false);
        setAccessibilityService(true);
        // Stopping, restarting and resuming stands for leaving the screen and returning after the
        // system setting changed; the switch must follow that setting without raising a dialog.
        screen.controller.pause().stop().restart().resume();
        assertTrue(volumeSwitch(screen));
        setAccessibilityService(false);
        screen.controller.pause().stop().restart().resume();
        assertFalse(volumeSwitch(screen));
        assertNull(dialog());
    }

    @Test
    public void storageWithOneVolumeOpensThePicker() throws Exception {
        // Only the primary volume exists here, with 100 megabytes free, so the storage row skips
        // the volume dialog and opens the picker in directory mode at the external storage root.
        setFreeMegabytes(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100);
        SettingsScreen screen = new SettingsScreen(false);
        screen.tap("storagePref");
        Intent picker = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(PICKER, picker.getComponent().getClassName());
        assertEquals(FilePickerActivity.MODE_DIR, picker.getIntExtra(FilePickerActivity.EXTRA_MODE, 0));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), picker.getStringExtra(FilePickerActivity.EXTRA_START_PATH));

        File writable = folder.newFolder();
        screen.pick(new Intent().setData(Uri.fromFile(writable)));
        assertEquals(writable.getPath(), preferences().getString("storedLocation", null));
        assertEquals(writable.getPath(), summary(screen));
        // A writable pick becomes the stored location and the summary, and selectedStorage becomes
        // 2, the index of the custom folder item in the multi-volume dialog.
        assertEquals(2, preferences().getInt("selectedStorage", 0));

        // An unwritable pick keeps the earlier location and shows the not-writable toast.
        screen.pick(new Intent().setData(Uri.fromFile(UNWRITABLE)));
        assertEquals(writable.getPath(), preferences().getString("storedLocation", null));
        assertEquals(screen.activity.getString(R.string.selected_storage_location_not_writable_msg), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        File other = folder.newFolder();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(UNWRITABLE));
        clip.addItem(new ClipData.Item(Uri.fromFile(other)));
        Intent multiple = new Intent().putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true);
        multiple.setClipData(clip);
        // With EXTRA_ALLOW_MULTIPLE set, the folders come from the clip data: the first item is
        // unwritable and the second is writable. The writable one is stored, and only one toast is
        // shown.
        screen.pick(multiple);
        assertEquals(other.getPath(), summary(screen));
        assertEquals(other.getPath(), preferences().getString("storedLocation", null));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void storageWithSeveralVolumesAsksWhichOne() throws Exception {
        ShadowVolumes.sdCard = folder.newFolder("sd");
        setFreeMegabytes(ShadowVolumes.filesDir(Environment.getExternalStorageDirectory()), 100);
        setFreeMegabytes(ShadowVolumes.filesDir(ShadowVolumes.sdCard), 100);
        preferences().edit().putInt("selectedStorage", 1).commit();
        SettingsScreen screen = new SettingsScreen(false);
        screen.tap("storagePref");
        // With a second volume and room on both, the storage row opens a dialog instead; item 2 is
        // the custom folder, and the stored selectedStorage of 1 is shown checked.
        assertEquals("Recording Storage Location", text(dialog(), R.id.alertTitle));
        ListView list = (ListView) dialog().findViewById(R.id.select_dialog_listview);
        assertEquals("Custom Folder Location", list.getAdapter().getItem(2));
        assertEquals(1, list.getCheckedItemPosition());
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing OK without choosing anything in this dialog stores no location, even though
        // item 1 is shown checked.
        assertNull("Ok with no item chosen", preferences().getString("storedLocation", null));

        screen.tap("storagePref");
        choose(1);
        // filesDir recreates the sd card's app folder, and then its files folder and package
        // folder are deleted, so the chosen volume is no longer writable by the time OK is
        // pressed.
        File sdPath = ShadowVolumes.filesDir(ShadowVolumes.sdCard).getParentFile();
        new File(sdPath, "files").delete();
        sdPath.delete();
        press(DialogInterface.BUTTON_POSITIVE);
        // A rejected volume falls back to item 0 and the external storage root, with the
        // not-writable toast.
        assertEquals(0, preferences().getInt("selectedStorage", 1));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), summary(screen));
        assertEquals(screen.activity.getString(R.string.selected_storage_location_not_writable_msg), ShadowToast.getTextOfLatestToast());

        screen.tap("storagePref");
        choose(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // Item 0 stores the primary volume's root, not its app files folder.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), preferences().getString("storedLocation", null));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), summary(screen));

        screen.tap("storagePref");
        choose(2);
        // Choosing the custom folder item closes the dialog at once and opens the picker without
        // waiting for OK.
        assertNull(dialog());
        assertEquals(PICKER, shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storageLeavesOutAFullVolume() throws Exception {
        ShadowVolumes.sdCard = folder.newFolder("sd");
        setFreeMegabytes(ShadowVolumes.filesDir(Environment.getExternalStorageDirectory()), 100);
        // Zero free megabytes registers zero free blocks, so the sd volume is left out; with one
        // volume left, the picker opens directly.
        setFreeMegabytes(ShadowVolumes.filesDir(ShadowVolumes.sdCard), 0);
        SettingsScreen screen = new SettingsScreen(false);
        screen.tap("storagePref");
        assertNull(dialog());
        assertEquals(PICKER, shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
