package biz.arrowstar.funnyfood2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: runs the app under Robolectric and the calls of a file through Cordova, one
 * per line, "Service action [json args]", or "wait MS" to let async work go on. It prints each
 * call, each result that Cordova delivers for it, and logcat.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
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
        Page page = Page.launch();
        // Where the app ends the process itself (an ANR relaunch), show the relaunch Android got.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (relaunch != null) {
                System.out.println("process ends; activity started: " + relaunch);
            }
        }));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (parts[0].equals("wait")) {
                page.idle(Long.parseLong(parts[1]));
            } else {
                page.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            }
            print(page);
        }
        page.idle(100);
        print(page);
    }

    private static void print(Page page) {
        for (Page.Result result : page.unprinted()) {
            System.out.println("< " + result);
        }
    }
}
