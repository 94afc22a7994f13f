/*
 * Reads and writes rows of the contacts_log table through the connection that the inherited
 * DbManager opens. getNoOfTimes looks up a count for a contact, flag and host, and insertCallLog
 * adds a row stamped with the wall-clock time.
 */
package com.selsafen.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public final class CallLogHelper extends DbManager {
    final String tag = "CallLogHelper";

    public String query;
    Context context = null;

    public CallLogHelper(Context context) {
        super(context);

        this.context = context;

    }

    public final int getNoOfTimes(String contactId, String flag, String loggedHost) {
        int noOfTimes = -1;

        query = "select * from contacts_log where contact_id=? and flag=? and loggedHost=?";

        this.openWritable();
        Cursor cursor = this.database.rawQuery(query, new String[]{String.valueOf(contactId), String.valueOf(flag), String.valueOf(loggedHost)});
        // Each matching row overwrites the result, so the last row wins; with no match the result
        // stays -1, and a row whose read throws keeps the earlier value.
        if (cursor.moveToFirst()) {
            do {
                try {
                    noOfTimes = cursor.getInt(cursor
                            .getColumnIndex("noOfTimes"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return noOfTimes;
    }

    public final void insertCallLog(String contactId, String flag, String noOfTimes, String contactName, String loggedHost, String totalMin) {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", contactId);
        cv.put("flag", flag);
        cv.put("noOfTimes", noOfTimes);
        cv.put("contactName", contactName);
        cv.put("time", System.currentTimeMillis());
        cv.put("loggedHost", loggedHost);
        cv.put("totalMin", totalMin);

        // openWritable sets the database field and returns this, so it has to run before the
        // insert; the helper is closed right after the insert.
        this.openWritable().database.insert("contacts_log", null, cv);
        this.helper.close();
    }

}
