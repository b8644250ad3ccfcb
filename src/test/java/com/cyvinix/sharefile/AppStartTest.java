/*
 * Robolectric tests that start FirstActivity and check the tab shown by its bottom navigation, how
 * the Share tab opens DiscoveryActivity, how the history list follows the DatabaseHandler records,
 * what the Settings entries do, and how a denied permission or a cancelled result ends in a dialog
 * that closes the app. Static helpers carry the shared steps: phone() grants the feature and
 * permissions, shownTab() settles pending work and returns the visible tab, setting() moves to
 * Settings and finds a preference, and gotIt() acknowledges a closing dialog. DiscoveryTest and
 * Launcher reuse phone().
 */
package com.cyvinix.sharefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvinix.sharefile.model.TransferHistory;
import com.cyvinix.sharefile.ui.home.HomeFragment;
import com.cyvinix.sharefile.ui.settings.DatabaseHandler;
import com.cyvinix.sharefile.ui.settings.SettingsFragment;
import com.cyvinix.sharefile.ui.share.ShareFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Idles the main looper first so pending navigation and fragment transactions have run, then
     * returns the primary navigation fragment of the nav host's child manager, which is the
     * fragment of the tab now shown.
     */
    static Fragment shownTab(FirstActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void bottomNavigationOpensShareFirstThenHomeAndSettings() {
        // setup() takes the activity through create, start, resume and visible, so the start
        // destination is already attached when the looper is idled.
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // Share is the tab shown before any item is selected.
        assertTrue(shownTab(activity) instanceof ShareFragment);

        nav.setSelectedItemId(R.id.navigation_home);
        Fragment home = shownTab(activity);
        assertTrue(home instanceof HomeFragment);
        // The Home tab's root view is itself the TextView, hence the cast of getView().
        assertEquals(activity.getString(R.string.home_text), ((TextView) home.getView()).getText().toString());
        nav.setSelectedItemId(R.id.navigation_settings);
        assertTrue(shownTab(activity) instanceof SettingsFragment);
    }

    /** The phone has Wi-Fi Direct, and the user allowed every permission that FirstActivity asked for. */
    static void phone() {
        // With the Wi-Fi Direct feature present and all four permissions granted, FirstActivity
        // requests no permission at start, as the last permission test checks.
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
        // Parallel arrays: index 0 pairs the send button with "sender", index 1 pairs the receive
        // button with "receiver".
        String[] callers = {"sender", "receiver"};
        int[] buttons = {R.id.sendBtn, R.id.receiveBtn};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so the second pass sees
            // only the intent started by the receive button.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DiscoveryActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(callers[i], started.getStringExtra("invokedBy"));

            // The screen is built from the very intent FirstActivity started, so it gets the same
            // "invokedBy" extra.
            DiscoveryActivity discovery = Robolectric.buildActivity(DiscoveryActivity.class, started).setup().get();
            // The second of two requests asked back to back comes back empty.
            discovery.onRequestPermissionsResult(2 + i, new String[0], new int[0]);
            assertFalse(discovery.isFinishing());
            // caller is a static field of DiscoveryActivity; after each pass it matches the extra
            // of the screen just opened.
            assertEquals(callers[i], DiscoveryActivity.caller);
        }
    }

    /**
     * A RecyclerView creates row views only during layout, so the list is measured with
     * unspecified specs (0) and laid out in a 1000 by 2000 box before asking the layout manager;
     * without this findViewByPosition returns null.
     */
    static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void shareTabShowsTheHistoryNewestFirst() {
        phone();
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity activity = controller.get();
        shownTab(activity);
        RecyclerView list = activity.findViewById(R.id.history_list);
        // With an empty database the placeholder shows and the list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_history).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Stored by the transfer services while the discovery screen was in front.
        controller.pause().stop();
        // The records are written while the activity is stopped; seeing them after
        // restart().resume() shows the tab reloads its history on coming back to the front.
        DatabaseHandler db = new DatabaseHandler(activity);
        db.insertRecord(new TransferHistory(1000L, "S", "pixel", "NA", "3"));
        db.insertRecord(new TransferHistory(2000L, "R", "galaxy", "NA", "1"));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.no_history).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: the record at 2000 ms ("galaxy", "R", "1") is row 0 and the one at 1000 ms
        // ("pixel", "S", "3") is row 1; the count gains " files", and the date uses the tab's own
        // ShareFragment.df, so the test does not depend on its pattern.
        String[][] expected = {{"galaxy", "1 files", ShareFragment.df.format(new Date(2000L))}, {"pixel", "3 files", ShareFragment.df.format(new Date(1000L))}};
        // "R" rows get the receive icon and "S" rows the send icon, matched by the resource each
        // drawable was created from.
        int[] icons = {R.drawable.ic_down_left_rcv, R.drawable.ic_up_right_send};
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            assertEquals(expected[i][0], DiscoveryTest.text(row, R.id.peername));
            assertEquals(expected[i][1], DiscoveryTest.text(row, R.id.totalfiles));
            assertEquals(expected[i][2], DiscoveryTest.text(row, R.id.op_date));
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.op_sign)).getDrawable()).getCreatedFromResId());
        }
    }

    /**
     * Selects the Settings tab on every call, which also works when it is already shown, then
     * looks up the preference by its key.
     */
    static Preference setting(FirstActivity activity, String key) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_settings);
        return ((SettingsFragment) shownTab(activity)).findPreference(key);
    }

    @Test
    public void settingsClearShareAndLinks() {
        phone();
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // One record is stored first so that clearing has something to remove.
        new DatabaseHandler(activity).insertRecord(new TransferHistory(1000L, "S", "pixel", "NA", "3"));
        setting(activity, "clear_history").performClick();
        assertEquals("Transfer history cleared.", ShadowToast.getTextOfLatestToast());
        assertTrue(new DatabaseHandler(activity).getAllRecords().isEmpty());
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_dashboard);
        // The Share tab, opened after the clear, shows the empty placeholder again.
        shownTab(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_history).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.history_list).getVisibility());

        setting(activity, "share_app").performClick();
        // The share preference starts an ACTION_SEND intent with the app's share message as plain
        // text; taking it here empties the queue.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.share_app_msg), share.getStringExtra(Intent.EXTRA_TEXT));
        for (String key : new String[]{"faq", "report"}) {
            ShadowToast.reset();
            setting(activity, key).performClick();
            assertEquals("Will be available soon!", ShadowToast.getTextOfLatestToast());
        }
        // The queue was emptied at the share step, so null here shows that neither "faq" nor
        // "report" started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A FirstActivity started with this action and a URI starts an ACTION_VIEW for the same
        // URI; setting() below only selects Settings and finds the preference, without clicking
        // it.
        Intent link = new Intent("android.intent.action.MYACTION", Uri.parse("https://example.com/news"));
        FirstActivity linked = Robolectric.buildActivity(FirstActivity.class, link).setup().get();
        setting(linked, "faq");
        Intent view = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link.getData(), view.getData());
    }

    @Test
    public void onlyMissingPermissionsAreAskedAndADenialClosesTheApp() {
        // Only the two location permissions are granted, so the request must list just the two
        // storage permissions, in this order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] missing = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(missing, request.requestedPermissions);

        // One denial among the results is enough to bring up the "Permission Required!" dialog.
        activity.onRequestPermissionsResult(request.requestCode, missing, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        gotIt("Permission Required!", activity);

        phone();
        // After phone() nothing is missing, and a new activity makes no request at all.
        assertNull(shadowOf(Robolectric.buildActivity(FirstActivity.class).setup().get()).getLastRequestedPermission());
    }

    /**
     * The activity must stay open while the dialog shows and finish only after its positive button
     * is pressed and the looper has run.
     */
    static void gotIt(String title, FirstActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledGpsResolutionClosesTheApp() {
        phone();
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Lets the start-up work posted to the main looper finish before the dialog state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Play services is absent here: the app's settings check ends quietly; the dialog, if
        // any, is Play services' own notice that it is missing.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // RESULT_OK for request code 707 leaves the same latest dialog and keeps the activity
        // open.
        activity.onActivityResult(707, Activity.RESULT_OK, new Intent());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        // RESULT_CANCELED for the same code shows the GPS dialog, whose button closes the app.
        activity.onActivityResult(707, Activity.RESULT_CANCELED, new Intent());
        gotIt("GPS Permission Required!", activity);
    }
}
