/*
 * Shows the stored voicemail messages as a list and opens one when it is tapped. A cursor loader
 * queries the message content provider, newest first. onLoadFinished rebuilds the shared static
 * MsgsEditContent.ITEMS list that the recycler adapter displays, then starts UpdateMsgsFields on a
 * worker thread to fill in caller names, relative times and audio durations, refreshing the list
 * as it goes. A click marks the message read through the content resolver and starts
 * MsgDetailActivity with the message fields as extras. onAttach must run before onCreateView,
 * because onCreateView passes the listener set in onAttach to the adapter, and the context
 * captured in onCreateView is used by the loader, the updates and the task.
 */
package com.quarifen.voicemailme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.quarifen.voicemailme.MsgsDataBase.MsgsContentProvider;
import com.quarifen.voicemailme.MsgsDataBase.MsgsRecyclerViewAdapter;
import com.quarifen.voicemailme.MsgsEdit.MsgsEditContent;
import com.quarifen.voicemailme.MsgsEdit.MsgsEditListActivity;
import com.quarifen.voicemailme.activities.MsgDetailActivity;
import com.quarifen.voicemailme.utils.ContactsReadHandler;
import com.quarifen.voicemailme.utils.LOG;
import com.quarifen.voicemailme.utils.TimeUtility;
import com.quarifen.voicemailme.utils.UtilsMiscellaneous;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnMsgListFragmentInteractionListener} interface.
 */
public class MsgListFragment extends Fragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, MsgsRecyclerViewAdapter.MsgsRecyclerViewAdapterListener {

    /**
     * Only results from a loader with this id are turned into list items in onLoadFinished.
     */
    private static final int CURSOR_LOADER_ID = 0;
    public static final String TAG = "MsgListFragment";

    /**
     * Taken from the container in onCreateView; loader creation, read-flag updates, activity
     * launches and the background task all rely on it, so none of them may run before
     * onCreateView.
     */
    Context context;
    CursorLoader cursorLoader;
    RecyclerView recyclerView;
    RecyclerView.Adapter<MsgsRecyclerViewAdapter.ViewHolder> recyclerAdapter;
    private OnMsgListFragmentInteractionListener mListener;
    private SimpleCursorAdapter adapter = null;
    String phoneNum = null;
    /**
     * Overwritten by UpdateMsgsFields on its worker thread for each message in turn, so it only
     * ever holds the most recently resolved name.
     */
    String retName = null;
    LoaderManager loaderManager = null;



    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MsgListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.d(TAG, "onCreateView()");
        context = container.getContext();

        setHasOptionsMenu(true);

        // When no loader exists yet, initLoader calls onCreateLoader. When one already exists, for
        // example because the view is being recreated, restartLoader replaces it with a fresh
        // query. An abandoned loader gets neither, so no load starts for it.
        loaderManager = getLoaderManager();
        if (loaderManager != null) {
            Loader loader = loaderManager.getLoader(CURSOR_LOADER_ID);
            if (loader == null) {
                loaderManager.initLoader(CURSOR_LOADER_ID, null, this);
            } else if (loader.isAbandoned()) {
                LOG.e(TAG, "LoaderManager is abandoned!!");
            } else {
                /*
                Reinitialize the loader with id.
                Pass in the Bundle args to the loader and pass in the implementing interface (this)
                to let the loader know where to return the result when loading complete.
                 */
                loaderManager.restartLoader(CURSOR_LOADER_ID, null, this);
                LOG.e(TAG, "LoaderManager is restarting!!");
            }


        }


        View view = inflater.inflate(R.layout.fragment_msg_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.frag_recycler_list);
        // Set the adapter
        if (recyclerView instanceof RecyclerView) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            //set Recyler Adapter
            recyclerAdapter = new MsgsRecyclerViewAdapter(MsgsEditContent.ITEMS, mListener, this);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            LOG.e(TAG, "ERROR!! View is not instanceOf RecyclerView!!!");
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the interface fails to attach at all.
        if (context instanceof OnMsgListFragmentInteractionListener) {
            mListener = (OnMsgListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMsgListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to an activity it no longer belongs
        // to.
        mListener = null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        boolean isHandled = false;
        // Only the edit and search items report true; any other id returns false so the activity
        // or other fragments can handle it.
        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent editMsgListIntent = new Intent(getActivity(), MsgsEditListActivity.class);
                startActivity(editMsgListIntent);
                isHandled = true;
                break;
            case R.id.action_search:
                Toast.makeText(context, "Search not supported yet. stay tuned!!!", Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LOG.d(TAG, "onActivityCreated()");

    }

    /**
     * Marks the clicked message as read and opens its details.
     *
     * @param listView
     * @param view
     * @param position
     * @param id
     */

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        LOG.d(TAG, "onItemClick(); position = " + position + "; id=" + id);
        Intent intent = null;
        // For a cursor-backed AdapterView, the item at a position is the Cursor moved to that row,
        // so the column reads below return that row's values.
        Cursor cursor = ((Cursor) listView.getItemAtPosition(position));
        long _id = cursor.getLong(cursor.getColumnIndex("_id"));
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        String recordedTimeMillis = cursor.getString(cursor.getColumnIndex("recorded_time_millis"));
        String recordedUri = cursor.getString(cursor.getColumnIndex("recorded_uri"));

        LOG.d(TAG, "_id = " + _id
                + "; Phone Number = " + phoneNumber
                + "; RecordedTimeMillis=" + recordedTimeMillis
                + "; recordedURI = " + recordedUri);

        // Dims the row immediately as a read marker, before the database update below takes
        // effect.
        view.setAlpha(.5f);

        updateReadFlagIntoDatabase(_id, true);

        intent = new Intent(context, MsgDetailActivity.class);
        intent.putExtra("msgId", _id);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("recordedTimeMillis", recordedTimeMillis);
        intent.putExtra("recordedUri", recordedUri);

        context.startActivity(intent);

    }

    /**
     * read_flag is stored as the text "true" or "false", not as a boolean; onLoadFinished counts
     * any value other than "false" as read. The "_id=?" selection with the id as its only argument
     * limits the update to that single message.
     */
    private void updateReadFlagIntoDatabase(long _id, boolean setTo) {
        ContentValues updateValues = new ContentValues();
        if (!setTo) {
            updateValues.put("read_flag", "false");
        } else {
            updateValues.put("read_flag", "true");
        }

        LOG.d(TAG, "updating ReadFlag = " + setTo + "; into database");

        context.getContentResolver().update(MsgsContentProvider.CONTENT_URI, updateValues,
                "_id=?",
                new String[]{String.valueOf(_id)});

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMsgListFragmentInteractionListener {
        void onMsgListFragmentInteraction(MsgsEditContent.Msg mItem);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LOG.d(TAG, "onCreateLoader()");

        // Query all messages, newest first
        String projection[] = {
                "_id",
                "phone_number",
                "recorded_time_millis",
                "recorded_uri",
                "read_flag"
        };
        // A null selection returns every row. The column names here must match the getColumnIndex
        // lookups in onLoadFinished and onItemClick, since getColumnIndex returns -1 for a column
        // that is not in the projection.
        cursorLoader = new CursorLoader(context, MsgsContentProvider.CONTENT_URI, projection, null,
                null, "recorded_time_millis" + " DESC");
        return cursorLoader;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LOG.d(TAG, "onLoadFinished(): data = " + data);

        /*
        Add items into the message list
         */
        MsgsEditContent.clear();
        // The list was cleared before this check, so a null or empty result leaves it empty. With
        // three rows, moveToFirst lands on row 0, the loop runs for noOfRows 0, 1 and 2, and
        // moveToNext after each add yields three Msg items in newest-first order.
        if (data != null && loader != null && loader.getId() == CURSOR_LOADER_ID && data.moveToFirst()) {
            String phoneNumber, recordedUri, recordedTimeMillis, readFlag;
            Long id;
            int noOfRows = 0;
            LOG.d(TAG, "Database: Number of rows = " + data.getCount());
            for (; noOfRows < data.getCount(); noOfRows++) {
                // _id is read as a string and parsed, so a non-numeric value would throw
                // NumberFormatException.
                id = Long.parseLong(
                        data.getString(data.getColumnIndex("_id")));
                phoneNumber = data.getString(data.getColumnIndex("phone_number"));
                recordedTimeMillis = data.getString(data.getColumnIndex("recorded_time_millis"));
                recordedUri = data.getString(data.getColumnIndex("recorded_uri"));
                readFlag = data.getString(data.getColumnIndex("read_flag"));
                LOG.d(TAG, "dataParams(" + noOfRows + "): id = " + id
                        + "; phoneNo = " + phoneNumber
                        + "; TimeMillis = " + recordedTimeMillis
                        + "; uri = " + recordedUri
                        + "; readFlag = " + readFlag
                );

                // Each row becomes one Msg in cursor order; the display fields that need slow
                // lookups are filled in afterwards by UpdateMsgsFields.
                MsgsEditContent.addItem(new MsgsEditContent.Msg(
                        id,
                        phoneNumber,
                        phoneNumber,
                        recordedTimeMillis,
                        recordedUri,
                        recordedUri,
                        !(readFlag.equals("false"))//if readFlag = "false", register as not readFlag (false)
                ));
                data.moveToNext();
            }
        } else
            LOG.e(TAG, "ERROR: data = " + data + "; loader = " + loader + "; LoaderID = " + loader.getId());

        // Started after every load, including an empty one, so the refreshed rows gain names,
        // times and durations shortly after the list itself appears.
        new UpdateMsgsFields().execute();

        if (this.adapter != null)
            this.adapter.swapCursor(data);



    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LOG.d(TAG, "onLoaderReset()");
        // data set changed, so clear out adapter's reference
        if (this.adapter != null)
            this.adapter.swapCursor(null);


    }

    @Override
    public void onClickAtMsg(View view, int position, long id) {
        LOG.d(TAG, "onClickAtMsg: position = " + position + "; id = " + id);
        //message clicked, open its details
        MsgsEditContent.Msg item = MsgsEditContent.getMsgAtID(id);

        Intent intent = null;
        if (item != null) {
            updateReadFlagIntoDatabase(id, true);

            intent = new Intent(context, MsgDetailActivity.class);
            intent.putExtra("msgId", item.id);
            intent.putExtra("phoneNumber", item.phoneNo);
            // The raw millisecond string, as onItemClick sends it from the cursor; ReceivedTimeStamp
            // turns into display text once UpdateMsgsFields has run.
            intent.putExtra("recordedTimeMillis", item.recordedTimeMillis);
            intent.putExtra("recordedUri", item.audioURI);

            context.startActivity(intent);
        } else
            LOG.e(TAG, "ERROR: The ID is not found in Msg Database!!");

    }


    /**
     * doInBackground runs on a worker thread while onProgressUpdate and onPostExecute run on the
     * UI thread, so the adapter is only touched from the UI thread.
     */
    private class UpdateMsgsFields extends AsyncTask<Void, Long, Boolean> {
        // Copied on the UI thread when the task is made, so a reload that clears and refills
        // MsgsEditContent.ITEMS while this task runs leaves the task with its own messages.
        final List<MsgsEditContent.Msg> msgs = new ArrayList<MsgsEditContent.Msg>(MsgsEditContent.ITEMS);

        @Override
        protected Boolean doInBackground(Void... voids) {
            MsgsEditContent.Msg msg;
            String phoneNumber, timeMillis;
            String recordedUri;
            long currentTimeMillis;
            String audioLength;
            MediaPlayer mediaPlayer;


            // The loop covers the items present when the task was made.
            int totalMsgs = msgs.size();
            for (int i = 0; i < totalMsgs; i++) {

                msg = msgs.get(i);
                phoneNumber = msg.phoneNo;

                // Contacts are only searched for numbers that pass the validity check; any other
                // value is shown as it stands, and a null or empty result becomes "Unknown
                // Number".
                if (UtilsMiscellaneous.isValidPhoneNumber(phoneNumber)) {

                    new ContactsReadHandler(context);
                    retName = ContactsReadHandler.getContactName(phoneNumber);
                } else {
                    retName = phoneNumber;
                }
                LOG.e(TAG, "retName = " + retName + ";for PhoneNo=" + phoneNumber);
                if (retName == null || retName.length() == 0)
                    retName = "Unknown Number";
                msg.callerName = retName;

                // ReceivedTimeStamp is treated here as epoch milliseconds in string form and
                // replaced with relative text. For example, a message stamped 300000 ms before now
                // becomes a five-minute span, rounded to at least one second.
                timeMillis = msg.ReceivedTimeStamp;

                if (timeMillis != null) {
                    currentTimeMillis = System.currentTimeMillis();
                    //this converts the epoch milli-seconds to a string that can be used to display
                    CharSequence timeToBeDisplay = DateUtils.getRelativeTimeSpanString(
                            Long.parseLong(timeMillis),
                            currentTimeMillis,
                            DateUtils.SECOND_IN_MILLIS);
                    msg.ReceivedTimeStamp = timeToBeDisplay.toString();
                }

                recordedUri = msg.audioURI;
                audioLength = null;
                if (recordedUri != null) {
                    // MediaPlayer.create prepares the source so its duration can be read, and
                    // returns null if the source cannot be opened. The player is released straight
                    // away so no player stays open, and the duration stays null when there is no
                    // URI or no player.
                    mediaPlayer = MediaPlayer.create(context, Uri.parse(recordedUri));
                    if (mediaPlayer != null) {
                        audioLength = TimeUtility.milliToString(mediaPlayer.getDuration());
                        LOG.d(TAG, "setViewBinder(): recordedUri = " + recordedUri
                                + "; timeDuration = " + audioLength);
                        mediaPlayer.reset();
                        mediaPlayer.release();
                    }
                    else
                        LOG.e(TAG,"ERROR: mediaPlayer is not created!");
                } else {
                    LOG.e(TAG, "ERROR: recordedURI is NULL");
                }
                msg.audioDuration = audioLength;

                // Each publishProgress triggers onProgressUpdate on the UI thread, which redraws
                // the whole list, so rows fill in one message at a time.
                publishProgress(msg.id);


            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Long... id) {
            LOG.d(TAG, "onProgressUpdate()");
            recyclerAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            LOG.d(TAG, "onPostExecute()");
            // A final full refresh after the last message, which also covers an empty list for
            // which no progress was ever published.
            recyclerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

}
