/*
 * Wraps a SQLite file named calllogs.db at schema version 6. The inner OpenHelper creates five
 * tables and, on an upgrade, drops and rebuilds them, so stored rows are lost. Callers must call
 * openWritable before deleteRows or rawQuery, because database stays null until then.
 */
package com.selsafen.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager {
    public final OpenHelper helper;
    public SQLiteDatabase database;
    private final Context context;

    public DbManager(Context context) {
        this.context = context;
        this.helper = new OpenHelper(context);
    }

    final class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, "calllogs.db", null, 6);

        }

        @Override
        public final void onCreate(SQLiteDatabase db) {

            db.execSQL("create table contacts_log (_id integer primary key autoincrement,"
                            + "contact_id text, flag integer, noOfTimes integer, contactName text, time long, loggedHost text, totalMin text);"
            );
            db.execSQL("create table phone_book (_id integer primary key autoincrement,"
                            + "fname text, phno integer, status text);"
            );
            db.execSQL("create table im_messages (_id integer primary key autoincrement,"
                            + "from_no text, to_no text, type text, msg text, status text);"
            );
            db.execSQL("create table sms_history(_id integer primary key autoincrement, from_no text, to_no text, " +
                    "msg text, delivery_status, time long)");
            db.execSQL("create table opcode(_id integer primary key autoincrement, opcode text,userName text, serverSent text, time long)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped whatever the old version was, so an upgrade keeps no data; IF
            // EXISTS lets this run even when a table was never created.
            db.execSQL("DROP TABLE IF EXISTS contacts_log");
            db.execSQL("DROP TABLE IF EXISTS phone_book");
            db.execSQL("DROP TABLE IF EXISTS im_messages");
            db.execSQL("DROP TABLE IF EXISTS sms_history");
            db.execSQL("DROP TABLE IF EXISTS opcode");

            onCreate(db);
        }
    }

    public final int deleteRows(String table, String where) {
        // No bind arguments are passed, so the where clause must be complete text; a null where
        // deletes every row, and the number of deleted rows is returned.
        return this.database.delete(table, where, null);
    }

    public final Cursor rawQuery(String query) {
        return this.database.rawQuery(query, null);
    }

    /**
     * Returns this so that calls can chain, as in openWritable().database.
     */
    public final DbManager openWritable() {
        this.database = this.helper.getWritableDatabase();

        return this;
    }
}
