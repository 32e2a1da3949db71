/*
 * Main screen of the app: builds a navigation drawer, then asks for a set of runtime permissions,
 * and does the rest of its startup only once those are granted. After the grant it starts writing
 * a log file in the background, resets a stored notification count, shows the message list
 * fragment and starts a loader whose result fills the drawer header with the user's name, phone,
 * email and photo. Drawer rows all report to one click handler, which first updates which row
 * looks selected and closes the drawer, then either swaps the message list back in or opens
 * another activity. Views are looked up once in the drawer setup and kept in fields for the click
 * and loader callbacks.
 */
package com.quarifen.voicemailme;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarifen.voicemailme.MsgsEdit.MsgsEditContent;
import com.quarifen.voicemailme.activities.GreetingActivity;
import com.quarifen.voicemailme.activities.HelpAndFeedbackActivity;
import com.quarifen.voicemailme.activities.SettingsActivity;
import com.quarifen.voicemailme.customViews.ScrimInsetsFrameLayout;
import com.quarifen.voicemailme.utils.AccountUtils;
import com.quarifen.voicemailme.utils.Global;
import com.quarifen.voicemailme.utils.LOG;
import com.quarifen.voicemailme.utils.RuntimePermissionsActivity;
import com.quarifen.voicemailme.utils.UserProfileLoader;
import com.quarifen.voicemailme.utils.UtilsDevice;
import com.quarifen.voicemailme.utils.UtilsMiscellaneous;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MainActivity extends RuntimePermissionsActivity implements View.OnClickListener,
        MsgListFragment.OnMsgListFragmentInteractionListener, LoaderManager.LoaderCallbacks<AccountUtils.UserProfile> {

    public static final String TAG = "MainActivity";
    /**
     * Header height is drawer width times this 9:16 ratio, so a 320px wide drawer gets a 180px
     * tall account section.
     */
    private static final double sNAVIGATION_DRAWER_ACCOUNT_SECTION_ASPECT_RATIO = 0.5625;
    /**
     * Request code handed to requestAppPermissions together with the explanation text shown to the
     * user.
     */
    private static final int REQUEST_PERMISSIONS = 20;
    /**
     * Drawer view fields are all assigned in InitializeNavigationDrawer and must not be used
     * before onCreate has called it.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    private FrameLayout mNavigationDrawerHeaderView;
    private CircleImageView mNavigationDrawerUserPicture;
    private TextView mNavigationDrawerUserName;
    private TextView mNavigationDrawerUserPhone;
    private TextView mNavigationDrawerUserEmail;
    private FrameLayout mNavigationDrawerItemsListMessages;
    private FrameLayout mNavigationDrawerItemsListGreeting;
    private FrameLayout mNavigationDrawerItemsListSettings;
    private FrameLayout mNavigationDrawerItemsListHelpAndFeedback;
    private TextView mNavigationDrawerItemsListMessagesText;
    private TextView mNavigationDrawerItemsListGreetingText;
    private TextView mNavigationDrawerItemsListSettingsText;
    private TextView mNavigationDrawerItemsListHelpAndFeedbackText;
    private ScrimInsetsFrameLayout mScrimInsetsFrameLayout;
    private LinearLayout mNavigationDrawerLinearLayoutEntriesRootView;

    /**
     * Runs Global.writeLog off the main thread; only the first string passed to execute is used as
     * the file name.
     */
    private class InitiateWritingLogMain extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... fileName) {
            Global.writeLog(fileName[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            LOG.d(TAG, "InitiateWritingLogMain: onPostExecute()");
        }
    }

    /**
     * The drawer is built before the permission request so the screen is usable while the prompt
     * shows; content that needs permissions waits for onPermissionsGranted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        InitializeNavigationDrawer();

        super.requestAppPermissions(new
                        String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.PROCESS_OUTGOING_CALLS,
                        Manifest.permission.GET_ACCOUNTS
                }, R.string.runtime_permissions_txt, REQUEST_PERMISSIONS);
    }


    /**
     * Order here is log writer first, then the stored count reset, then the message list fragment,
     * and finally loader id 0, whose result arrives in onLoadFinished.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        LOG.d(TAG, "onPermissionsGranted(): Permissions Received.");

        new InitiateWritingLogMain().execute("logcatMain.txt");

        // The count is stored as the string "0"; commit writes synchronously, so the reset is
        // saved before the fragment is created.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        //Clear old notification count from shared preferences
        settings.edit().putString("notification_count", "0").commit();

        //Initiate the fragment after permissions
        initiateMsgListFragment();

        //Initiate loading header profile information
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * Binds the toolbar and drawer views, wires the toggle, sizes the drawer to the screen and
     * makes the Messages row the initial selection.
     */
    private void InitializeNavigationDrawer() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, no action bar is set and the toggle is built with a null
        // toolbar.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        mNavigationDrawerHeaderView = (FrameLayout) findViewById(R.id.navigation_drawer_header_view);
        mNavigationDrawerItemsListMessages = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_messages);
        mNavigationDrawerItemsListGreeting = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_greeting);
        mNavigationDrawerItemsListSettings = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_settings);
        mNavigationDrawerItemsListHelpAndFeedback = (FrameLayout) findViewById(R.id.navigation_drawer_items_list_help_and_feedback);
        mNavigationDrawerUserPicture = (CircleImageView) findViewById(R.id.navigation_drawer_user_picture);
        mNavigationDrawerLinearLayoutEntriesRootView = (LinearLayout) findViewById(R.id.navigation_drawer_linearLayout_entries_root_view);
        mNavigationDrawerUserName = (TextView) findViewById(R.id.navigation_drawer_user_name);
        mNavigationDrawerUserPhone = (TextView) findViewById(R.id.navigation_drawer_user_phone);
        mNavigationDrawerUserEmail = (TextView) findViewById(R.id.navigation_drawer_user_email);

        mNavigationDrawerItemsListMessagesText = (TextView) findViewById(R.id.navigation_drawer_items_list_messages_text);
        mNavigationDrawerItemsListGreetingText = (TextView) findViewById(R.id.navigation_drawer_items_list_greeting_text);
        mNavigationDrawerItemsListSettingsText = (TextView) findViewById(R.id.navigation_drawer_items_list_settings_text);
        mNavigationDrawerItemsListHelpAndFeedbackText = (TextView) findViewById(R.id.navigation_drawer_items_list_help_and_feedback_text);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.main_activity_DrawerLayout);
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));//set status bar color
        mScrimInsetsFrameLayout = (ScrimInsetsFrameLayout) findViewById(R.id.main_activity_navigation_drawer_rootLayout);

        // Passing 0 instead of the real offset keeps the toggle icon in its closed state while the
        // drawer slides, so it never animates toward the arrow.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_opened, R.string.navigation_drawer_closed) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0);

            }
        };

        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Aligns the toggle icon with the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();

        // Drawer width is the screen width minus one action bar height, capped at the max width
        // dimension; e.g. 1080 - 168 = 912 against a 960 cap gives 912, and the header becomes
        // 0.5625 * 912 = 513px.
        int possibleMinDrawerWidth = UtilsDevice.getScreenWidth(this) - UtilsMiscellaneous.getThemeAttributeDimensionSize(this, android.R.attr.actionBarSize);
        int maxDrawerWidth = getResources().getDimensionPixelSize(R.dimen.navigation_drawer_max_width);
        mScrimInsetsFrameLayout.getLayoutParams().width = Math.min(possibleMinDrawerWidth, maxDrawerWidth);
        mNavigationDrawerHeaderView.getLayoutParams().height = (int) (sNAVIGATION_DRAWER_ACCOUNT_SECTION_ASPECT_RATIO * mScrimInsetsFrameLayout.getLayoutParams().width);

        // The header and the four rows share this activity as listener, so onClick must tell them
        // apart by view id.
        mNavigationDrawerHeaderView.setOnClickListener(this);
        mNavigationDrawerItemsListMessages.setOnClickListener(this);
        mNavigationDrawerItemsListGreeting.setOnClickListener(this);
        mNavigationDrawerItemsListSettings.setOnClickListener(this);
        mNavigationDrawerItemsListHelpAndFeedback.setOnClickListener(this);

        //Set initial view state
        getSupportActionBar().setTitle(R.string.nav_drawer_item_messages);
        // Matches the title set above and the message list that onPermissionsGranted shows.
        mNavigationDrawerItemsListMessages.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // The header only closes the drawer; every other registered view is one of the four
        // FrameLayout rows, which the cast below relies on.
        if (v.getId() == R.id.navigation_drawer_header_view) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            FrameLayout pressedRow = (FrameLayout) v;

            // Selection is updated and the drawer closed before the row's action runs.
            onRowPressed(pressedRow);
            switch (v.getId()) {
                case R.id.navigation_drawer_items_list_messages:
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setTitle(getString(R.string.nav_drawer_item_messages));
                    }
                    // Each press replaces the current fragment with a fresh MsgListFragment
                    // instance, even if one is already shown.
                    initiateMsgListFragment();
                    break;
                case R.id.navigation_drawer_items_list_greeting:
                    // The remaining rows open separate activities; the row stays marked selected
                    // after returning here.
                    startActivity(new Intent(v.getContext(), GreetingActivity.class));
                    break;
                case R.id.navigation_drawer_items_list_settings:
                    startActivity(new Intent(v.getContext(), SettingsActivity.class));
                    break;
                case R.id.navigation_drawer_items_list_help_and_feedback:
                    startActivity(new Intent(v.getContext(), HelpAndFeedbackActivity.class));
                    break;
            }
        }
    }

    /**
     * Rows tagged as special entries leave the selection untouched; otherwise, among children of
     * the entries root tagged as main entries, only the pressed row ends up selected. The drawer
     * closes in both cases.
     */
    private void onRowPressed(FrameLayout pressedRow) {
        if (!getResources().getString(R.string.tag_nav_drawer_special_entry).equals(pressedRow.getTag())) {
            for (int i = 0; i < mNavigationDrawerLinearLayoutEntriesRootView.getChildCount(); i++) {
                View currentView = mNavigationDrawerLinearLayoutEntriesRootView.getChildAt(i);
                boolean currentViewIsMainEntry = getResources().getString(R.string.tag_nav_drawer_main_entry).equals(currentView.getTag());
                if (currentViewIsMainEntry) {
                    // Children without the main entry tag keep whatever selected state they had.
                    if (currentView == pressedRow) {
                        currentView.setSelected(true);
                    } else {
                        currentView.setSelected(false);
                    }
                }
            }
        }
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returning false leaves edit and search unconsumed so normal menu dispatch continues,
            // for example to fragments.
            case R.id.action_edit:
            case R.id.action_search:
                return false;
            default:
                // Any other id, including ones the base class handles, is logged as an error
                // before being passed up.
                LOG.e(TAG, "ERROR: invalid Menu ID = " + item.getItemId());
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * No-op; greeting interactions need no handling here.
     */
    public void onFragmentGreetingInteraction(Uri uri) {

    }


    /**
     * commitAllowingStateLoss does not throw if called after the activity state was saved, as can
     * happen from the permission callback, but the transaction may then be lost on restore.
     */
    public void initiateMsgListFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_layout, new MsgListFragment())
                .commitAllowingStateLoss();
    }

    /**
     * No-op; list item interactions need no handling here.
     */
    @Override
    public void onMsgListFragmentInteraction(MsgsEditContent.Msg item) {

    }

    private class GetProfileNamePhonePhoto extends AsyncTask<Void, Void, Bitmap> {

        protected Bitmap doInBackground(Void... params) {
            return null;
        }


        protected void onPostExecute(Bitmap caller_photo) {
            LOG.d(TAG, "onPostExecute()");
        }

    }

    /**
     * Called for loader id 0 started in onPermissionsGranted; the profile is loaded by
     * UserProfileLoader and delivered to onLoadFinished.
     */
    @Override
    public Loader<AccountUtils.UserProfile> onCreateLoader(int id, Bundle args) {
        return new UserProfileLoader(this);
    }

    /**
     * Email shows the primary address when present, else the first possible one, e.g. a null
     * primary with two candidates shows the first. The name is always the first candidate. The
     * phone prefers the primary number but is set only when the candidate list is non-empty. The
     * photo is set from its URI when present; each missing field is logged and its view left
     * unchanged.
     */
    @Override
    public void onLoadFinished(Loader<AccountUtils.UserProfile> loader, AccountUtils.UserProfile user_profile) {
        List<String> possible_emails = user_profile.possibleEmails();
        List<String> possible_names = user_profile.possibleNames();
        List<String> possible_phone_numbers = user_profile.possiblePhoneNumbers();
        String primary_email = user_profile.primaryEmail();
        String primary_phone_number = user_profile.primaryPhoneNumber();

        if (possible_emails != null && possible_emails.size() > 0) {
            if (primary_email == null) {
                mNavigationDrawerUserEmail.setText(
                        possible_emails.get(0));
            } else {
                mNavigationDrawerUserEmail.setText(primary_email);
            }
        } else {
            LOG.e(TAG, "No Email available");
        }
        if (possible_names.size() > 0) {
            mNavigationDrawerUserName.setText(possible_names.get(0));
            LOG.d(TAG, "names = " + possible_names.get(0));
        } else {
            LOG.e(TAG, "No Names available");
        }
        if (possible_phone_numbers.size() > 0) {
            mNavigationDrawerUserPhone.setText(
                    primary_phone_number == null ? possible_phone_numbers.get(0)
                            : primary_phone_number);
            LOG.d(TAG, "phone = " + possible_phone_numbers.get(0));
        } else {
            LOG.e(TAG, "No Phone Number available");
        }
        if (user_profile != null && user_profile.possiblePhoto() != null) {
            mNavigationDrawerUserPicture.setImageURI(user_profile.possiblePhoto());
        } else {
            LOG.e(TAG, "No Photo available");
        }
    }

    /**
     * The activity keeps no field holding the profile object, so nothing is released here.
     */
    @Override
    public void onLoaderReset(Loader<AccountUtils.UserProfile> loader) {
    }
}
