package com.cyvinix.sharefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.cyvinix.sharefile.ui.home.HomeFragment;
import com.cyvinix.sharefile.ui.settings.SettingsFragment;
import com.cyvinix.sharefile.ui.share.ShareFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static Fragment shownTab(FirstActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void bottomNavigationOpensShareFirstThenHomeAndSettings() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(shownTab(activity) instanceof ShareFragment);

        nav.setSelectedItemId(R.id.navigation_home);
        assertTrue(shownTab(activity) instanceof HomeFragment);
        nav.setSelectedItemId(R.id.navigation_settings);
        assertTrue(shownTab(activity) instanceof SettingsFragment);
    }

    /** The phone has Wi-Fi Direct, and the user allowed every permission that FirstActivity asked for. */
    static void phone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void sendAndReceiveOpenDiscoveryAsSenderAndReceiver() {
        phone();
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        shownTab(activity);
        String[] callers = {"sender", "receiver"};
        int[] buttons = {R.id.sendBtn, R.id.receiveBtn};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DiscoveryActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(callers[i], started.getStringExtra("invokedBy"));

            DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, started).setup().get();
            assertFalse(discovery.isFinishing());
            assertEquals(callers[i], DiscoveryActivity.caller);
        }
    }
}
