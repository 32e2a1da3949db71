/*
 * When the screen opens, the stored greeting is loaded into the edit field, and Save writes the
 * field back. UtilsMiscellaneous does all the file work; this screen only turns its result into a
 * toast.
 */
package com.quarifen.voicemailme.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quarifen.voicemailme.R;
import com.quarifen.voicemailme.utils.UtilsMiscellaneous;

/**
 * Shows the SMS greeting that callers get and saves the user's changes to it.
 */
public class GreetingActivity extends AppCompatActivity {
    public static final String TAG = "GreetingActivity";

    EditText etGreeting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greeting);

        etGreeting = (EditText) findViewById(R.id.etGreeting);
        etGreeting.setText(UtilsMiscellaneous.getMsgFromGreetingsFile(this));

        findViewById(R.id.btnSaveGreeting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A result of 0 counts as saved, and any other value shows the not-saved message.
                // The text is written exactly as typed, even when it is empty.
                int result = UtilsMiscellaneous.saveIntoFile(GreetingActivity.this,
                        etGreeting.getText().toString(), "fileDefaultGreetingMSG.txt");
                Toast.makeText(GreetingActivity.this,
                        result == 0 ? R.string.greeting_saved : R.string.greeting_not_saved,
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
