package biz.arrowstar.funnyfood2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command: runs the app under Robolectric and the lines of a file, one each:
 * "Service action [json args]", a call through Cordova; "wait MS" to let async work go on; and what
 * Android or the user does: "background", "foreground", "webview PACKAGE VERSIONCODE",
 * "press LABEL", "alarm", "volume N". -Dreferrer=VALUE gives the device a Play Store whose install
 * referrer service answers VALUE. It prints each line, each result that Cordova delivers, logcat,
 * and after launch and each line what Android did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] ALARM_TYPES = {"RTC_WAKEUP", "RTC", "ELAPSED_REALTIME_WAKEUP", "ELAPSED_REALTIME"};
    private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

    private final Set<ShadowAlarmManager.ScheduledAlarm> alarmsSet = new HashSet<>();
    private Page page;
    private ShadowAlarmManager alarms;
    private int dialogsShown;
    private boolean lockHeld;
    private boolean finishing;

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        run(Start.class);
    }

    /** Runs the method "run" of a class that runs under Robolectric, and ends the process. */
    public static void run(Class<?> type) {
        org.junit.runner.Result run = new JUnitCore().run(Request.method(type, "run"));
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        if (!System.getProperty("referrer", "").isEmpty()) {
            Page.playStore(System.getProperty("referrer"));
        }
        page = Page.launch();
        alarms = shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
        // Where the app ends the process itself (an ANR relaunch), show the relaunch Android got.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (relaunch != null) {
                System.out.println("process ends; activity started: " + relaunch);
            }
        }));
        printAndroid();
        AudioManager audio = (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (parts[0]) {
                case "wait":
                    page.idle(Long.parseLong(parts[1]));
                    break;
                case "background":
                    page.controller.pause().stop();
                    break;
                case "foreground":
                    page.controller.restart().resume();
                    break;
                case "webview":
                    PackageInfo provider = new PackageInfo();
                    provider.packageName = parts[1];
                    provider.versionCode = Integer.parseInt(parts[2]);
                    ShadowWebView.setCurrentWebViewPackage(provider);
                    break;
                case "press":
                    press(line.trim().split("\\s+", 2)[1]);
                    break;
                case "alarm":
                    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                    break;
                case "volume":
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(parts[1]), 0);
                    break;
                default:
                    page.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
                    print();
                    continue;
            }
            page.idle(0);
            print();
        }
        page.idle(100);
        print();
    }

    /** The user presses the button with this label on the dialog that is showing. */
    private static void press(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Button button : dialog != null && dialog.isShowing() ? buttons(dialog) : List.<Button>of()) {
            if (label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no button " + label + " on a dialog that is showing");
    }

    /** The dialog's buttons that have a label. */
    private static List<Button> buttons(Dialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : BUTTONS) {
            Button button = ((AlertDialog) dialog).getButton(which);
            if (button != null && button.getText().length() > 0) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    private void print() {
        for (Page.Result result : page.unprinted()) {
            System.out.println("< " + result);
        }
        printAndroid();
    }

    /** Prints what Android did since the last time. */
    private void printAndroid() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("android: activity started: " + started + (started.getData() != null ? " " + started.getData() : ""));
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs.subList(dialogsShown, dialogs.size())) {
            List<CharSequence> labels = new ArrayList<>();
            buttons(dialog).forEach(button -> labels.add(button.getText()));
            System.out.println("android: dialog shown: " + shadowOf((AlertDialog) dialog).getTitle() + " / "
                    + shadowOf((AlertDialog) dialog).getMessage() + " / buttons " + labels);
        }
        dialogsShown = dialogs.size();
        if (page.activity.isFinishing() && !finishing) {
            System.out.println("android: " + page.activity.getLocalClassName() + " is finishing");
        }
        finishing = page.activity.isFinishing();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarmsSet.add(alarm)) {
                System.out.println("android: alarm set: " + ALARM_TYPES[alarm.getType()] + " at "
                        + LocalDateTime.ofInstant(Instant.ofEpochMilli(alarm.getTriggerAtMs()), ZoneId.systemDefault())
                        + " for " + shadowOf(alarm.operation).getSavedIntent());
            }
        }
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        if (lock != null && lock.isHeld() != lockHeld) {
            lockHeld = lock.isHeld();
            System.out.println("android: wake lock " + (lockHeld ? "taken" : "released"));
        }
    }
}
