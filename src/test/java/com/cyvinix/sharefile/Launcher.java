package com.cyvinix.sharefile;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host as Android does and prints what the screen shows. Run it with the
 * README's start command; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        // The user taps Allow on each runtime permission.
        AppStartTest.phone();
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        StringBuilder line = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.size(); i++) {
            line.append(tabs.getItem(i).isChecked() ? " [" : "  ").append(tabs.getItem(i).getTitle())
                    .append(tabs.getItem(i).isChecked() ? "]" : " ");
        }
        System.out.println(line);
        print(activity.findViewById(R.id.nav_host_fragment));
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
