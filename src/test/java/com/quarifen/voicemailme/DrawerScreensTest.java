package com.quarifen.voicemailme;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.quarifen.voicemailme.activities.GreetingActivity;
import com.quarifen.voicemailme.activities.HelpAndFeedbackActivity;
import com.quarifen.voicemailme.activities.SettingsActivity;
import com.quarifen.voicemailme.utils.GreetingHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.setUpContacts();
        AppHost.grantAppPermissions();
        main = (MainActivity) AppHost.launch().get();
        CallHost.sms().clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        CallHost.release();
    }

    Intent openFromDrawer(int entry) {
        main.findViewById(entry).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aSavedGreetingIsTheNextGreetingSms() {
        Intent intent = openFromDrawer(R.id.navigation_drawer_items_list_greeting);
        GreetingActivity greeting = Robolectric.buildActivity(GreetingActivity.class, intent).setup().get();
        EditText text = (EditText) greeting.findViewById(R.id.etGreeting);
        assertTrue(text.getText().toString().startsWith("Hey! I am unable to take call right now."));

        text.setText("Back at five. Please leave a message.");
        greeting.findViewById(R.id.btnSaveGreeting).performClick();

        assertEquals("Greeting saved", ShadowToast.getTextOfLatestToast());
        new GreetingHandler(AppHost.app()).greetingStart(CallHost.CALLER);
        assertEquals("Back at five. Please leave a message.\n", CallHost.sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void settingsChangeWhatTheCallHandlingReads() throws Exception {
        Intent intent = openFromDrawer(R.id.navigation_drawer_items_list_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        // Tcall: "3 seconds"
        list.performItemClick(null, 2, 2);
        AppHost.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.settle();
        assertEquals("3000", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("t_call", null));
        CallHost phone = new CallHost();
        phone.phoneStateBroadcast();
        phone.callState(TelephonyManager.CALL_STATE_RINGING);
        phone.passTime(2900);
        assertEquals(0, phone.acceptCalls);
        phone.passTime(100);
        assertEquals(1, phone.acceptCalls);
        phone.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.callState(TelephonyManager.CALL_STATE_IDLE);

        // no text message
        list.performItemClick(null, 1, 1);
        CallHost.sms().clearLastSentTextMessageParams();
        new GreetingHandler(AppHost.app()).greetingStart("+15557654321");
        assertNull(CallHost.sms().getLastSentTextMessageParams());

        // no message service
        list.performItemClick(null, 0, 0);
        phone.phoneStateBroadcast();
        phone.callState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        phone.passTime(5000);
        assertEquals(1, phone.acceptCalls);
    }

    @Test
    public void feedbackOpensTheMailApp() {
        Intent intent = openFromDrawer(R.id.navigation_drawer_items_list_help_and_feedback);
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class, intent).setup().get();

        help.findViewById(R.id.btnFeedback).performClick();

        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("VoicemailME feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
