/*
 * The shared MsgsEditContent.ITEMS list is bound to a RecyclerView through an anonymous
 * MsgsRecyclerViewAdapter subclass, and the activity is the adapter's click listener. The marked
 * state lives on each Msg and not in the adapter, so tapping, selecting all and deleting all
 * change the same objects and then ask the adapter to rebind. A delete goes through the content
 * provider before the item leaves the list, so the provider's change notice also reaches any
 * loader watching CONTENT_URI.
 */
package com.quarifen.voicemailme.MsgsEdit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quarifen.voicemailme.MsgsDataBase.MsgsContentProvider;
import com.quarifen.voicemailme.MsgsDataBase.MsgsRecyclerViewAdapter;
import com.quarifen.voicemailme.MsgsDataBase.MsgsTable;
import com.quarifen.voicemailme.R;
import com.quarifen.voicemailme.utils.LOG;

import java.util.Iterator;

/**
 * Lists MsgsEditContent.ITEMS for editing: a tap marks or unmarks a message, "Select all" marks
 * them all, and "Delete" removes the marked ones from the database and from the list.
 */
public class MsgsEditListActivity extends AppCompatActivity implements MsgsRecyclerViewAdapter.MsgsRecyclerViewAdapterListener {
    public static final String TAG = "MsgsEditListActivity";

    MsgsRecyclerViewAdapter recyclerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msgs_edit_list);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.edit_recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A marked row shows as activated
        recyclerAdapter = new MsgsRecyclerViewAdapter(MsgsEditContent.ITEMS, null, this) {
            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // This runs on every bind because RecyclerView reuses row views; without it, a
                // reused view would keep the activated state of the row it showed before.
                holder.mView.setActivated(getMsgAt(position).isChecked());
            }
        };
        recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_msgs_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_select_all:
                recyclerAdapter.selectAll();
                // selectAll may change every item, so the whole list is rebound rather than single
                // positions.
                recyclerAdapter.notifyDataSetChanged();
                return true;
            case R.id.action_delete:
                deleteCheckedMsgs();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClickAtMsg(View v, int pos, long id) {
        // The message is looked up by its database id, not by its position in the list.
        MsgsEditContent.Msg msg = MsgsEditContent.getMsgAtID(id);
        msg.setChecked(!msg.isChecked());
        // Only the tapped row needs rebinding.
        recyclerAdapter.notifyItemChanged(pos);
    }

    private void deleteCheckedMsgs() {
        // Iterator.remove lets marked items leave ITEMS during the loop; removing through the list
        // itself here would throw ConcurrentModificationException.
        Iterator<MsgsEditContent.Msg> iterator = MsgsEditContent.ITEMS.iterator();
        while (iterator.hasNext()) {
            MsgsEditContent.Msg msg = iterator.next();
            if (msg.isChecked()) {
                LOG.d(TAG, "deleting msg _id = " + msg.id);
                // There is one delete per marked message, matched by id as a bound argument; for
                // id 42 the selection is COLUMN_ID + "=?" with the arguments {"42"}.
                getContentResolver().delete(MsgsContentProvider.CONTENT_URI,
                        MsgsTable.COLUMN_ID + "=?", new String[]{String.valueOf(msg.id)});
                iterator.remove();
            }
        }
        // Removals shift the positions of the rows after them, so the whole list is rebound once
        // at the end.
        recyclerAdapter.notifyDataSetChanged();
    }
}
