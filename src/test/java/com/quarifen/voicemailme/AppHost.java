package com.quarifen.voicemailme;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.ContactsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device gives the app here: the Contacts stand-in with an owner profile, the granted
 * permissions, the launcher start, and time for the app's background work.
 */
public class AppHost {
    public static final String OWNER_NAME = "Ada Lovelace";
    public static final String OWNER_PHONE = "+15550100";
    public static final String OWNER_EMAIL = "ada@example.com";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the Contacts stand-in with the owner's profile rows. */
    public static void setUpContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        addProfileRow(StructuredName.CONTENT_ITEM_TYPE, null, "Ada", "Lovelace", 0);
        addProfileRow(Phone.CONTENT_ITEM_TYPE, "+15550199", null, null, 0);
        addProfileRow(Phone.CONTENT_ITEM_TYPE, OWNER_PHONE, null, null, 1);
        addProfileRow(Email.CONTENT_ITEM_TYPE, OWNER_EMAIL, null, null, 1);
    }

    private static void addProfileRow(String mimeType, String data1, String given, String family, int primary) {
        ContentValues row = new ContentValues();
        row.put("mimetype", mimeType);
        row.put("data1", data1);
        row.put(StructuredName.GIVEN_NAME, given);
        row.put(StructuredName.FAMILY_NAME, family);
        row.put("is_primary", primary);
        app().getContentResolver().insert(
                android.net.Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"), row);
    }

    public static void addContact(String name, String number) {
        ContentValues row = new ContentValues();
        row.put("display_name", name);
        row.put("data1", number);
        app().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    public static void grantAppPermissions() throws Exception {
        String[] requested = app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app()).grantPermissions(requested);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /** Runs what is due on the main looper, with a frame's time for layout. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets background work and the main looper run until done is true; fails after 10 s. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
        }
    }
}
