package com.quarifen.voicemailme.MsgsEdit;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages that the list screens show, shared by MsgListFragment, which fills it from the
 * database, and MsgsEditListActivity, which marks and removes them.
 */
public class MsgsEditContent {

    public static final List<Msg> ITEMS = new ArrayList<Msg>();

    public static void clear() {
        ITEMS.clear();
    }

    public static void addItem(Msg item) {
        ITEMS.add(item);
    }

    /**
     * Returns the message whose database _id is id, or null when the list holds none.
     */
    public static Msg getMsgAtID(long id) {
        for (Msg msg : ITEMS) {
            if (msg.id == id) {
                return msg;
            }
        }
        return null;
    }

    /**
     * One stored message. callerName, ReceivedTimeStamp and audioDuration start as the raw values
     * and are replaced with display text by MsgListFragment; recordedTimeMillis keeps the raw time.
     */
    public static class Msg {
        public final long id;
        public String callerName;
        public final String phoneNo;
        public String ReceivedTimeStamp;
        public final String recordedTimeMillis;
        public final String audioURI;
        public String audioDuration;
        public boolean readFlag;
        private boolean checked = false;

        public Msg(long id, String callerName, String phoneNo, String ReceivedTimeStamp,
                   String audioURI, String audioDuration, boolean readFlag) {
            this.id = id;
            this.callerName = callerName;
            this.phoneNo = phoneNo;
            this.ReceivedTimeStamp = ReceivedTimeStamp;
            this.recordedTimeMillis = ReceivedTimeStamp;
            this.audioURI = audioURI;
            this.audioDuration = audioDuration;
            this.readFlag = readFlag;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }
    }
}
