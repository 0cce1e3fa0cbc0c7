package com.privodex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import com.privodex.activities.HomeActivity;
import com.privodex.activities.PedidosYaActivity;
import com.privodex.activities.SelectDeliveryActivity;
import unnamed.R;

/** The host's part for the tests and the start: the backend stand-in, the device's location, screens. */
public final class AppHarness {

    private static BackendServer server;
    private static final List<HomeActivity> homes = new ArrayList<>();
    private static boolean pickUpChosen;
    private static Intent seenAsking;
    private static long seenAskingAt;
    private static String serverOwner;

    private AppHarness() {
    }

    /** Starts the backend stand-in once per test class, with fresh seed data, and points the app at it. */
    public static synchronized BackendServer backend() throws Exception {
        String testClass = callingTestClass();
        if (server == null || !testClass.equals(serverOwner)) {
            if (server != null) {
                server.stop();
            }
            server = BackendServer.start();
            serverOwner = testClass;
        }
        server.pointApp();
        return server;
    }

    private static String callingTestClass() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("com.privodex.") && element.getClassName().endsWith("Test")) {
                return element.getClassName();
            }
        }
        return "";
    }

    /** The device's GPS reports this place. */
    public static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!answerDeliveryChoice() && !condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there in " + millis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start the next one, and builds it as Android would. */
    public static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 20000);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        T screen = Robolectric.buildActivity(type, parcelled(started[0])).setup().get();
        if (screen instanceof HomeActivity) {
            homes.add((HomeActivity) screen);
        }
        return screen;
    }

    /**
     * Where a Home asks for delivery or pick-up (it does at each start), taps the user's choice and
     * hands the answer back. Returns false so that callers go on waiting.
     */
    private static boolean answerDeliveryChoice() {
        for (HomeActivity home : homes) {
            Intent asked = shadowOf(home).peekNextStartedActivity();
            if (asksForDelivery(asked) && asked != seenAsking) {
                // The user answers once the screen has come up and the app's requests have come
                // back, as a person takes longer to tap than the app to hear from its backend.
                seenAsking = asked;
                seenAskingAt = System.currentTimeMillis();
            } else if (asksForDelivery(asked) && (appIdle() || System.currentTimeMillis() - seenAskingAt > 2000)) {
                shadowOf(home).getNextStartedActivity();
                SelectDeliveryActivity choice = Robolectric.buildActivity(SelectDeliveryActivity.class, parcelled(asked)).setup().get();
                choice.findViewById(pickUpChosen ? R.id.pickup_button : R.id.delivery_button).performClick();
                giveBack(home, choice);
            }
        }
        return false;
    }

    /** No request of the app's is on its way and the main thread has handled every answer. */
    private static boolean appIdle() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return requests.getActiveCount() == 0 && requests.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static boolean asksForDelivery(Intent started) {
        return started != null && started.getComponent().getClassName().equals(SelectDeliveryActivity.class.getName());
    }

    /** Launches the app as Android would, at this place, taps Delivery, and returns Home once it shows its result. */
    public static HomeActivity startApp(double latitude, double longitude) throws Exception {
        return startApp(latitude, longitude, false);
    }

    /** Launches the app at this place, taps Delivery or Pick-up where Home asks, and returns Home once it shows its result. */
    public static HomeActivity startApp(double latitude, double longitude, boolean pickUp) throws Exception {
        backend();
        setLocation(latitude, longitude);
        PedidosYaActivity launch = Robolectric.buildActivity(PedidosYaActivity.class).setup().get();
        homes.clear();
        pickUpChosen = pickUp;
        final HomeActivity home = next(launch, HomeActivity.class);
        idleUntil(() -> listShown(home) || home.findViewById(R.id.layout_overlay).isShown()
                || (shadowOf(home).peekNextStartedActivity() != null && !asksForDelivery(shadowOf(home).peekNextStartedActivity())), 30000);
        settle(home);
        return home;
    }

    /** Runs the looper until what the screen shows stays the same for a moment. */
    public static void settle(Activity activity) throws Exception {
        List<String> before = visibleTexts(activity);
        long end = System.currentTimeMillis() + 10000;
        int stable = 0;
        while (stable < 3 && System.currentTimeMillis() < end) {
            answerDeliveryChoice();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            List<String> now = visibleTexts(activity);
            stable = now.equals(before) ? stable + 1 : 0;
            before = now;
        }
    }

    /** Whether the screen's list shows rows beyond its header and footer. */
    public static boolean listShown(Activity activity) {
        View view = activity.findViewById(android.R.id.list);
        if (!(view instanceof ListView)) {
            return false;
        }
        ListView list = (ListView) view;
        return list.getAdapter() != null
                && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
    }

    /** Whether one of the texts contains this. */
    public static boolean shows(List<String> texts, String part) {
        for (String text : texts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The texts a person sees on the screen, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Hands the finished screen's result to the screen that started it, as Android does. */
    public static void giveBack(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), parcelled(shadowOf(finished).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Android hands extras to another screen through a Parcel: it gets copies, never the sender's objects. */
    private static Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
