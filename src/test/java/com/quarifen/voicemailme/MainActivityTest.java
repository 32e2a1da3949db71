package com.quarifen.voicemailme;

import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheOwnersProfileAndTheMessageList() throws Exception {
        AppHost.setUpContacts();
        AppHost.grantAppPermissions();
        MainActivity activity = (MainActivity) AppHost.launch().get();
        final TextView name = (TextView) activity.findViewById(R.id.navigation_drawer_user_name);
        AppHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return name.getText().length() > 0;
            }
        });

        assertEquals("Messages", activity.getSupportActionBar().getTitle());
        assertEquals(AppHost.OWNER_NAME, name.getText().toString());
        // the primary one of the owner's two numbers
        assertEquals(AppHost.OWNER_PHONE, ((TextView) activity.findViewById(R.id.navigation_drawer_user_phone)).getText().toString());
        assertEquals(AppHost.OWNER_EMAIL, ((TextView) activity.findViewById(R.id.navigation_drawer_user_email)).getText().toString());
        // with no profile photo the placeholder disc stands out from the header's colour
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.navigation_drawer_user_picture)).getDrawable();
        assertNotEquals(activity.getResources().getColor(R.color.colorPrimary), picture.getBitmap().getPixel(24, 24));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.frag_recycler_list);
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals("Search not supported yet. stay tuned!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPermissionShowsWhyAndLoadsNoList() throws Exception {
        AppHost.setUpContacts();
        MainActivity activity = (MainActivity) AppHost.launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        results[1] = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        assertEquals(activity.getString(R.string.runtime_permissions_txt), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_layout));
    }
}
