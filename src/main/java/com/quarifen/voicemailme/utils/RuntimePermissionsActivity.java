/*
 * Subclasses call requestAppPermissions and implement onPermissionsGranted, and the request code
 * links each call to the system's answer and to the error string kept in a SparseIntArray. When
 * every permission is already held, the callback runs at once and no dialog appears; otherwise the
 * system dialog answers through onRequestPermissionsResult.
 */
package com.quarifen.voicemailme.utils;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseIntArray;
import android.widget.Toast;

/**
 * An activity that asks for its runtime permissions before it goes on. Once all of them are
 * granted, onPermissionsGranted(requestCode) is called; when the user refuses one, the string
 * given with the request is shown and nothing more happens.
 */
public abstract class RuntimePermissionsActivity extends AppCompatActivity {
    public static final String TAG = "RuntimePermissionsActivity";

    /**
     * Maps each request code to a string resource id; asking again with the same code replaces the
     * earlier string.
     */
    private final SparseIntArray mErrorString = new SparseIntArray();

    public abstract void onPermissionsGranted(int requestCode);

    public void requestAppPermissions(final String[] requestedPermissions, final int stringId,
                                      final int requestCode) {
        mErrorString.put(requestCode, stringId);
        // A single missing permission makes the whole array be requested again, including the ones
        // already held.
        boolean allGranted = true;
        for (String permission : requestedPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            onPermissionsGranted(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, requestedPermissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as refused; a result of
        // {GRANTED, DENIED} is refused too.
        boolean allGranted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            onPermissionsGranted(requestCode);
        } else {
            LOG.e(TAG, "Permissions refused for requestCode = " + requestCode);
            Toast.makeText(this, mErrorString.get(requestCode), Toast.LENGTH_LONG).show();
        }
    }
}
