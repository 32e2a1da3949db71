/*
 * AccountUtils.getUserProfile is run on a background thread through AsyncTaskLoader, and its
 * result goes to the loader's callbacks on the main thread.
 */
package com.quarifen.voicemailme.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads the device owner's profile (AccountUtils.getUserProfile) off the main thread.
 */
public class UserProfileLoader extends AsyncTaskLoader<AccountUtils.UserProfile> {

    public UserProfileLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // forceLoad runs on every start, so the profile is queried again each time instead of
        // reusing an earlier result.
        forceLoad();
    }

    @Override
    public AccountUtils.UserProfile loadInBackground() {
        return AccountUtils.getUserProfile(getContext());
    }
}
