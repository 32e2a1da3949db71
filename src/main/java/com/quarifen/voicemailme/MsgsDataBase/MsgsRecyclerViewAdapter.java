/*
 * Shows a list of Msg items as RecyclerView rows, each with caller name, received timestamp, phone
 * number and audio duration, coloured by read state. The adapter keeps the caller's list, so
 * changes the caller makes appear after the usual notify calls. A row click first reports position
 * and id to the adapter listener, then passes the Msg to the fragment listener. Both listeners may
 * be null. selectAll marks every Msg checked in that same list.
 */
package com.quarifen.voicemailme.MsgsDataBase;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarifen.voicemailme.MsgListFragment;
import com.quarifen.voicemailme.MsgsEdit.MsgsEditContent;
import com.quarifen.voicemailme.R;

import java.util.List;

public class MsgsRecyclerViewAdapter extends RecyclerView.Adapter<MsgsRecyclerViewAdapter.ViewHolder> {
    public static final String TAG = "MsgsRecyclerViewAdapter";
    /**
     * The caller's list reference, read on every bind and count.
     */
    private final List<MsgsEditContent.Msg> msgsValues;
    private final MsgListFragment.OnMsgListFragmentInteractionListener mListener;
    private MsgsRecyclerViewAdapterListener msgsRecyclerViewAdapterListener;

    public MsgsRecyclerViewAdapter(List<MsgsEditContent.Msg> items,
                                   MsgListFragment.OnMsgListFragmentInteractionListener listener,
                                   MsgsRecyclerViewAdapterListener msgsRecyclerViewAdapterListener) {
        msgsValues = items;
        mListener = listener;
        this.msgsRecyclerViewAdapterListener = msgsRecyclerViewAdapterListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_msg_row, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The position at bind time; the id passed with it is read from holder.mItem when the
        // click happens.
        final int pos = position;
        // Kept on the holder so a click reports the item bound to this recycled view.
        holder.mItem = msgsValues.get(position);
        holder.tvMsgReceiverName.setText(msgsValues.get(position).callerName);
        holder.tvDateTime.setText(msgsValues.get(position).ReceivedTimeStamp);
        holder.tvLocation.setText(msgsValues.get(position).phoneNo);
        holder.tvAudioLength.setText(msgsValues.get(position).audioDuration);

        // Read rows are drawn grey (128,128,128) and unread rows blue (0,0,255); both branches set
        // a colour because a recycled holder keeps the previous row's colour.
        if (msgsValues.get(position).readFlag) {
            holder.tvMsgReceiverName.setTextColor(Color.rgb(128,128,128));
            holder.tvDateTime.setTextColor(Color.rgb(128, 128, 128));
        } else {
            holder.tvMsgReceiverName.setTextColor(Color.rgb(0, 0, 255));
            holder.tvDateTime.setTextColor(Color.rgb(0, 0, 255));
        }
        // Each bind installs a new listener, which replaces the one left by the row the view
        // showed before.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != msgsRecyclerViewAdapterListener) {
                    // Notify the adapter listener that an item has been selected.
                    msgsRecyclerViewAdapterListener.onClickAtMsg(v, pos, holder.mItem.id);
                }

                if (null != mListener) {
                    // Notify the fragment interaction listener that an item has been selected.
                    mListener.onMsgListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return msgsValues.size();
    }

    public MsgsEditContent.Msg getMsgAt(int position) {
        // Follows List.get, so an out-of-range position throws.
        return msgsValues.get(position);
    }

    public void selectAll() {
        for (int i = 0; i < getItemCount(); i++) {
            // Only the Msg objects change; no notify call is made here, so rows already on screen
            // are not redrawn by this method.
            msgsValues.get(i).setChecked(true);
        }
    }

    public interface MsgsRecyclerViewAdapterListener {
        /**
         * pos is the adapter position when the row was bound, and id is the Msg id.
         */
        void onClickAtMsg(View v, int pos, long id);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public MsgsEditContent.Msg mItem;
        boolean checked = false;
        TextView tvMsgReceiverName;
        TextView tvDateTime;
        TextView tvLocation;
        TextView tvAudioLength;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Views are looked up once per holder, so binding only sets text and colour.
            tvMsgReceiverName = (TextView) view.findViewById(R.id.tvMsgReceiverName);
            tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
            tvLocation = (TextView) view.findViewById(R.id.tvLocation);
            tvAudioLength = (TextView) view.findViewById(R.id.tvAudioLength);
        }

        @Override
        public String toString() {
            // Adds the receiver-name text to the default string, for logging.
            return super.toString() + " '" + tvMsgReceiverName.getText() + "'";
        }
    }

}
