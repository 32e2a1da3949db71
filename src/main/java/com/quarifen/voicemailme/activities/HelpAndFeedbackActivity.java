/*
 * A help screen whose one button passes the user on to a mail app.
 */
package com.quarifen.voicemailme.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quarifen.voicemailme.R;

/**
 * Tells how the app works; Feedback opens the user's mail app.
 */
public class HelpAndFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);

        findViewById(R.id.btnFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare "mailto:" URI is answered only by apps that handle
                // mailto links. No recipient is filled in; only the subject, taken from
                // feedback_subject.
                Intent feedback = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                feedback.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                startActivity(feedback);
            }
        });
    }
}
