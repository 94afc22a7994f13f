/*
 * Reads every dialed-number row from the call-log database once, in onCreate, into entries, and
 * shows them in a one-line list; a tap finishes the activity with that entry's number as its
 * result. Each row shows the entry's toString, so the name above the number.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selsafen.calllog.CallLogHelper;
import com.selsafen.ui2.model.CallLogEntry;

import java.util.ArrayList;

/**
 * The numbers dialed, newest first; picking one returns it to the dialer in the extra "result".
 */
public class ListCallLogs extends ListActivity {

	ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallLogHelper callLogDb = new CallLogHelper(this);
		// Newest first; _id DESC breaks ties between rows with the same time, so the later insert
		// comes first.
		Cursor cursor = callLogDb.openWritable().rawQuery("select * from contacts_log ORDER BY time DESC, _id DESC");
		while (cursor.moveToNext()) {
			CallLogEntry entry = new CallLogEntry();
			entry.number = cursor.getString(cursor.getColumnIndex("contact_id"));
			entry.name = cursor.getString(cursor.getColumnIndex("contactName"));
			entry.time = cursor.getLong(cursor.getColumnIndex("time"));
			entries.add(entry);
		}
		cursor.close();
		// The database is closed once the rows are copied; after this, onListItemClick reads only
		// entries, by list position.
		callLogDb.database.close();
		setListAdapter(new ArrayAdapter<CallLogEntry>(this, android.R.layout.simple_list_item_1, entries));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("result", entries.get(position).number));
		finish();
	}
}
