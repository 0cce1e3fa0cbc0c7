/*
 * Robolectric tests of app start-up: a first launch that gets a token and a city and lists the
 * restaurants delivering there, the launch screen waiting for Play services to be updated, a place
 * with no restaurants, and repeated pull-to-refresh on Home. Two static switches are changed:
 * DevicePlayServices.Availability.status, which the Play-services test resets in finally, and
 * SwipeFragment2.refreshAllowed, which the refresh test sets to true and leaves set.
 */
package com.privodex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.privodex.AppHarness;
import com.privodex.DevicePlayServices;
import com.privodex.activities.swipefragments.SwipeFragment2;
import com.privodex.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** First launch and app init, then the restaurants near the user's location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeTest {

    @Test
    public void newUserSeesTheRestaurantsThatDeliverToTheirLocation() throws Exception {
        // This test allows up to 20 s for the first launch, which runs app init before any list
        // loads.
        final HomeActivity home = AppHarness.startApp(-34.6037, -58.3816);
        AppHarness.idleUntil(() -> AppHarness.shows(AppHarness.visibleTexts(home), "La Parrilla de Corrientes"), 20000);

        // App init must have stored a non-blank API token in preferences; trim() makes a token of
        // only spaces fail.
        assertTrue("app init stored a token", AppPreferences.getApiToken(home).trim().length() > 0);
        assertEquals("Capital Federal", home.session.getSelectedCity().getName());
        List<String> texts = AppHarness.visibleTexts(home);
        assertTrue(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes"));
        assertTrue(texts.toString(), AppHarness.shows(texts, "PizzaPizza Centro"));
        // Sushi Palermo must not appear at this point, as the message says only restaurants that
        // deliver here are listed.
        assertFalse("only restaurants that deliver here", AppHarness.shows(texts, "Sushi Palermo"));
    }

    @Test
    public void appGoesOnOncePlayServicesIsUpdated() throws Exception {
        // The launch screen is built directly here, not through startApp, so the backend and the
        // location are set up by hand first.
        AppHarness.backend();
        AppHarness.setLocation(-34.6037, -58.3816);
        // With the update-required status, the launch screen stops at Play services. The finally
        // block restores SUCCESS so later tests are not held at this check.
        DevicePlayServices.Availability.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        try {
            ActivityController<PedidosYaActivity> launch = Robolectric.buildActivity(PedidosYaActivity.class).setup();
            // the user updates Play services from the dialog it shows, and comes back
            DevicePlayServices.Availability.status = ConnectionResult.SUCCESS;
            // Pausing and resuming makes the launch screen check again. With SUCCESS it must go on
            // to start Home.
            launch.pause().resume();
            AppHarness.next(launch.get(), HomeActivity.class);
        } finally {
            DevicePlayServices.Availability.status = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void placeWithNoRestaurantSaysSo() throws Exception {
        HomeActivity home = AppHarness.startApp(-34.66, -58.47);

        List<String> texts = AppHarness.visibleTexts(home);
        // The empty-place message must be one visible text equal to the no_restaurants_here
        // string.
        assertTrue(texts.toString(), texts.contains(home.getString(unnamed.R.string.no_restaurants_here)));
        assertFalse(texts.toString(), AppHarness.shows(texts, "La Parrilla de Corrientes"));
    }

    @Test
    public void pullingTheListDownReloadsItEachTimeWhereNoBannerTurns() throws Exception {
        // The flag is set before Home is created so that its list fragment allows a pull.
        SwipeFragment2.refreshAllowed = true;
        HomeActivity home = AppHarness.startApp(-32.9468, -60.6393);
        // The test pulls twice, and each round first waits up to 20 s for the loading view to hide
        // and the list to show again. The second round shows that a pull still works after a
        // reload has finished.
        for (int pull = 1; pull <= 2; pull++) {
            AppHarness.idleUntil(() -> !home.findViewById(unnamed.R.id.loading_drawer).isShown()
                    && AppHarness.shows(AppHarness.visibleTexts(home), "Bulevar Burgers"), 20000);
            // A pull starts where the list can't scroll up; the spinner's end calls the listener.
            SwipeRefreshLayout swipe = home.homeFragment.getSwipeLayout();
            // canChildScrollUp() false means the list is at its top, the only place a pull can
            // begin.
            assertFalse("pull " + pull + " starts", swipe.canChildScrollUp());
            // SwipeRefreshLayout keeps its listener in the private field mListener, so it is read
            // by reflection and onRefresh() is called directly in place of the gesture.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            // The loading view showing right after onRefresh() means a reload has started.
            assertTrue("pull " + pull + " reloads", home.findViewById(unnamed.R.id.loading_drawer).isShown());
        }
    }
}
