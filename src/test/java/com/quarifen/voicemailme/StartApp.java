/*
 * Launches the app once and prints the activity's class name and action bar title, the drawer
 * header, every drawer entry, the message count and each message row. It fails rather than prints
 * if a view has a different type than the casts expect.
 */
package com.quarifen.voicemailme;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The start: runs the app under Robolectric, the Android host here. The Contacts stand-in holds
 * an owner profile, the app's permissions are granted, the manifest's launcher intent starts the
 * app, and what the screen shows is printed. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setUpContacts();
        AppHost.grantAppPermissions();
        final Activity activity = AppHost.launch().get();
        final TextView name = (TextView) activity.findViewById(R.id.navigation_drawer_user_name);
        // Blocks until the drawer header's name text is non-empty, so the header lines below are
        // printed only after it has been filled.
        AppHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().length() > 0;
            }
        });

        System.out.println("== " + activity.getClass().getSimpleName() + ": \""
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "\"");
        System.out.println("drawer header: " + name.getText() + " | "
                + ((TextView) activity.findViewById(R.id.navigation_drawer_user_phone)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.navigation_drawer_user_email)).getText());
        ViewGroup entries = (ViewGroup) activity.findViewById(R.id.navigation_drawer_linearLayout_entries_root_view);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Reads each drawer entry's label from the entry's first child view, cast to a
            // TextView.
            System.out.println("drawer entry: " + ((TextView) ((ViewGroup) entries.getChildAt(i)).getChildAt(0)).getText());
        }
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.frag_recycler_list);
        // This is the adapter's full item count, while the loop below prints only the rows the
        // RecyclerView has laid out as child views.
        System.out.println("messages: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                View cell = row.getChildAt(j);
                // Every cell in a row is cast to TextView, so a row holding any other view type
                // throws ClassCastException.
                text.append(" | ").append(((TextView) cell).getText());
            }
            System.out.println("message" + text);
        }
    }
}
