package com.privodex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privodex.AppHarness;
import com.privodex.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the backend stand-in comes up on 127.0.0.1, the app is launched as Android would
 * launch it, and the screen the user then sees is printed.
 * Run with: mvn -q test-compile exec:java (see README). Optional system properties latitude and
 * longitude set the device's location (the default lies in the seed's first city); the user taps
 * Delivery where Home asks, or Pick-up with -DpickUp=true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class StartScreen {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + AppHarness.backend().baseUrl());
        HomeActivity home = AppHarness.startApp(Double.parseDouble(System.getProperty("latitude", "-34.6037")),
                Double.parseDouble(System.getProperty("longitude", "-58.3816")), Boolean.getBoolean("pickUp"));
        Activity shown = home;
        Intent next = shadowOf(home).peekNextStartedActivity();
        if (next != null) {
            shown = AppHarness.next(home, (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()));
            AppHarness.settle(shown);
        }
        print(shown);
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        for (String text : AppHarness.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
