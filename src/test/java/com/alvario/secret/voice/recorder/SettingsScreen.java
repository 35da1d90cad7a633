/*
 * main hands the nested Start test to JUnit so that Robolectric builds the Android runtime; Start
 * then reads typed commands and prints the screen after each one. Tests and Start share one flow.
 * The constructor launches SettingsActivity, and then tap, press, choose and pick act on it, each
 * finishing by running the main looper's queued work so that dialogs, results and toasts exist
 * before anything checks them. press and choose need a dialog to be showing.
 */
package com.alvario.secret.voice.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvario.secret.voice.recorder.activities.SettingsActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the launcher activity under Robolectric, the Android host here, prints the
 * settings screen and takes a person's taps from standard input. The tests drive the screen through
 * the same methods.
 */
public class SettingsScreen {
    public static void main(String[] args) {
        // The exit status is 0 when Start passes and 1 otherwise, with each failure's trace
        // printed on standard error.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The controller is kept so the lifecycle can be driven later, through pause, stop, restart
     * and resume.
     */
    public final ActivityController<SettingsActivity> controller;
    public final Activity activity;
    public final PreferenceFragment fragment;

    /** Starts the app as the launcher does, with analytics in dry run so that no hit leaves. */
    public SettingsScreen(boolean accessibilityServiceOn) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // In dry run, Google Analytics logs each hit instead of sending it, and events reads those
        // log lines.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
        // This is set before setup so that the first resume already sees it.
        setAccessibilityService(accessibilityServiceOn);
        // setup runs create, start and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** What the user sets in the system accessibility settings. */
    public static void setAccessibilityService(boolean on) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
        // Turning the service off both clears the flag and empties the list of enabled services.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                on ? "com.alvario.secret.voice.recorder/com.volumebutton.VolumeButtonService" : "");
    }

    /** Gives the volume that holds dir this many megabytes free. */
    public static void setFreeMegabytes(File dir, int megabytes) {
        // Robolectric's StatFs uses 4096-byte blocks, so 256 blocks make one megabyte. For
        // example, 100 megabytes registers 25600 free and available blocks, and 0 registers none.
        ShadowStatFs.registerStats(dir, 1024, megabytes * 256, megabytes * 256);
    }

    /** Taps the preference's row in the list, as a finger does. */
    public void tap(String key) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Rows are found by key in the root adapter and clicked at their own position and id; an
        // unknown key clicks nothing.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs the click's queued main-thread work, such as showing a dialog, before returning.
        idle();
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so tests can assert null once it closes.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of the dialog: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void press(int which) {
        ((Button) dialog().findViewById(which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2)).performClick();
        // Idling lets the button listener's posted work, such as dismissing the dialog or starting
        // an activity, finish before the caller looks.
        idle();
    }

    /** Chooses an item of the dialog's list. */
    public static void choose(int position) {
        ListView list = (ListView) dialog().findViewById(R.id.select_dialog_listview);
        // getChildAt counts from the first visible row, so the position matches a child only while
        // the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    /** The folder picker returns with this result. */
    public void pick(Intent result) {
        // Delivers the result to the latest activity started for a result; peeking leaves it
        // queued, so one test can hand back several picks.
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A missing or hidden view gives an empty string, so print shows blanks for the absent
        // parts of a dialog.
        return view == null || view.getVisibility() != android.view.View.VISIBLE ? "" : view.getText().toString();
    }

    /**
     * This is the index of the first analytics event that print has not yet shown, so each print
     * shows only new ones.
     */
    private int eventsShown;

    /** The actions of the Google Analytics events sent so far, read from its dry-run log. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(" ea=")) {
                // Keeps what follows " ea=" up to the next comma, so "x ea=Power Button Mode
                // Enabled, y" gives "Power Button Mode Enabled"; a line with no comma after it is
                // kept whole.
                events.add(item.msg.replaceAll(".* ea=([^,]*),.*", "$1"));
            }
        }
        return events;
    }

    void print() {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            String state = preference instanceof TwoStatePreference ? (((TwoStatePreference) preference).isChecked() ? " [on]" : " [off]") : "";
            System.out.println("  " + preference.getKey() + ": " + preference.getTitle() + state + (preference.getSummary() == null ? "" : " - " + preference.getSummary()));
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("dialog: " + text(dialog, R.id.alertTitle) + " | " + text(dialog, android.R.id.message));
            ListView list = (ListView) dialog.findViewById(R.id.select_dialog_listview);
            // Dialogs without a list have no such view, so this loop is skipped for them.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                System.out.println("  item " + i + (list.getCheckedItemPosition() == i ? " (x) " : " ( ) ") + list.getAdapter().getItem(i));
            }
            System.out.println("  buttons: positive " + text(dialog, android.R.id.button1) + ", negative " + text(dialog, android.R.id.button2));
        }
        // These loops drain the shadow's queues, so later calls no longer see intents that were
        // already printed.
        for (Intent intent; (intent = shadowOf(activity).getNextStoppedService()) != null; ) {
            System.out.println("stopped service " + intent.getComponent().getClassName());
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            System.out.println("started service " + intent.getComponent().getClassName());
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started activity " + intent + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so the same toast is not printed again.
            ShadowToast.reset();
        }
        for (List<String> events = events(); eventsShown < events.size(); eventsShown++) {
            System.out.println("analytics event: " + events.get(eventsShown));
        }
    }

    /**
     * Running through JUnit lets Robolectric set up the Android runtime and ShadowVolumes before
     * the loop starts.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowVolumes.class)
    public static class Start {
        @Test
        public void run() throws Exception {
            // An SDCARD environment variable names a folder that acts as the second volume.
            if (System.getenv("SDCARD") != null) {
                ShadowVolumes.sdCard = new File(System.getenv("SDCARD"));
            }
            // Every volume gets 100 megabytes, so none is left out as full.
            for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
                setFreeMegabytes(dir, 100);
            }
            SettingsScreen screen = new SettingsScreen(false);
            screen.print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            System.out.println("> tap KEY | positive | negative | choose N | pick FOLDER | accessibility on|off | leave | return | quit");
            for (String line; (line = in.readLine()) != null && !line.equals("quit"); ) {
                // The line is split at the first space only, so a folder given to pick may itself
                // contain spaces.
                String[] words = line.trim().split(" ", 2);
                String argument = words.length > 1 ? words[1] : "";
                switch (words[0]) {
                    case "tap": screen.tap(argument); break;
                    case "positive": press(DialogInterface.BUTTON_POSITIVE); break;
                    case "negative": press(DialogInterface.BUTTON_NEGATIVE); break;
                    // A non-numeric argument makes parseInt throw, which ends the run as a
                    // failure.
                    case "choose": choose(Integer.parseInt(argument)); break;
                    case "pick": screen.pick(new Intent().setData(Uri.fromFile(new File(argument)))); break;
                    case "accessibility": setAccessibilityService(argument.equals("on")); break;
                    // leave and return are separate so the accessibility setting can be changed
                    // while the screen is stopped.
                    case "leave": screen.controller.pause().stop(); break;
                    case "return": screen.controller.restart().resume(); break;
                    // continue skips print, so an unknown command only answers "?".
                    default: System.out.println("?"); continue;
                }
                screen.print();
            }
        }
    }
}
