/*
 * Checks the message edit screen under Robolectric. setUp stores three messages, launches the main
 * activity and waits for three list rows. openEdit then moves to the edit screen. Each test taps
 * rows or picks menu items on that screen. It then compares the stored message count and the edit
 * list's item count with the expected numbers. The first test also resumes the main activity to
 * check its list.
 */
package com.quarifen.voicemailme;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.quarifen.voicemailme.MsgsEdit.MsgsEditListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MsgsEditTest {
    ActivityController<MainActivity> main;
    RecyclerView mainList;

    /**
     * Needed because AppHost.launch() is cast to a typed ActivityController below.
     */
    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        AppHost.setUpContacts();
        AppHost.grantAppPermissions();
        for (int i = 1; i <= 3; i++) {
            // Each message gets i in its number, time and media URI; for i = 2 that is
            // "+15551230002", 120000 ms and ".../media/2", all with duration 4000 and "false".
            MsgListTest.storeMsg("+1555123000" + i, i * 60000L, "content://media/external/audio/media/" + i, 4000, "false");
        }
        main = (ActivityController<MainActivity>) AppHost.launch();
        mainList = (RecyclerView) main.get().findViewById(R.id.frag_recycler_list);
        // Blocks until the main list shows all three rows, so the edit screen opens on a full data
        // set.
        MsgListTest.waitForRows(mainList, 3);
    }

    MsgsEditListActivity openEdit() {
        shadowOf(main.get()).clickMenuItem(R.id.action_edit);
        // The edit activity is built from the exact intent the main activity started, so it
        // receives whatever that intent carries.
        Intent edit = shadowOf(main.get()).getNextStartedActivity();
        // Takes the main activity into the background as a real screen switch would;
        // marksAndDeletesMessages restarts it later to see the result.
        main.pause().stop();
        MsgsEditListActivity activity = Robolectric.buildActivity(MsgsEditListActivity.class, edit).setup().get();
        // Lets pending work finish before the caller reads views or stored data; menu and tap do
        // the same after each action.
        AppHost.settle();
        return activity;
    }

    static void menu(MsgsEditListActivity edit, int item) {
        shadowOf(edit).clickMenuItem(item);
        AppHost.settle();
    }

    static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.settle();
    }

    /**
     * Counts the rows returned by CallTest.storedMsgs() and closes the cursor before returning.
     */
    static int storedMsgs() {
        Cursor cursor = CallTest.storedMsgs();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void marksAndDeletesMessages() throws Exception {
        MsgsEditListActivity edit = openEdit();
        RecyclerView list = (RecyclerView) edit.findViewById(R.id.edit_recycler_list);
        // Delete with nothing marked must change nothing, so both counts stay at 3.
        menu(edit, R.id.action_delete);
        assertEquals(3, storedMsgs());
        assertEquals(3, list.getAdapter().getItemCount());

        // Taps toggle marks: 0 on, 2 on, 2 off again, 1 on, leaving rows 0 and 1 marked and row 2
        // not.
        tap(list, 0);
        tap(list, 2);
        tap(list, 2);
        tap(list, 1);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertTrue(!list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        menu(edit, R.id.action_delete);

        // Two of three deleted leaves one, both in storage and in the edit list.
        assertEquals(1, storedMsgs());
        assertEquals(1, list.getAdapter().getItemCount());
        edit.finish();
        // Restarting the main activity makes it show the data again; only the third message,
        // "+15551230003", should remain.
        main.start().resume();
        MsgListTest.waitForRows(mainList, 1);
        assertEquals("+15551230003", MsgListTest.cell(mainList, 0, R.id.tvLocation).getText().toString());
    }

    @Test
    public void selectAllMarksEveryMessage() throws Exception {
        MsgsEditListActivity edit = openEdit();
        RecyclerView list = (RecyclerView) edit.findViewById(R.id.edit_recycler_list);
        // Select all must mark every row, so the following delete leaves no stored messages and an
        // empty list.
        menu(edit, R.id.action_select_all);
        for (int i = 0; i < 3; i++) {
            assertTrue(list.findViewHolderForAdapterPosition(i).itemView.isActivated());
        }
        menu(edit, R.id.action_delete);
        assertEquals(0, storedMsgs());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
