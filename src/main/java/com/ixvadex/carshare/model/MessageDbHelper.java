/*
 * Opens the local message.db. A static initializer registers DBMessage with cupboard, so
 * createTables builds its table. onCreate creates the registered tables. onUpgrade drops every
 * registered table and recreates it, which discards all cached messages.
 */
package com.ixvadex.carshare.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class MessageDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "message.db";
    /**
     * Raising this number makes existing installs run onUpgrade, which wipes the stored messages.
     */
    private static final int DATABASE_VERSION = 2;

    static {
        cupboard().register(DBMessage.class);
    }

    public MessageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        cupboard().withDatabase(db).createTables();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // drop all old tables and recreate them
        for (Class<?> clazz : cupboard().getRegisteredEntities()) {
            String tableName = cupboard().getEntityConverter(clazz).getTable();
            db.execSQL(String.format("drop table %s", tableName));
        }
        cupboard().withDatabase(db).createTables();
    }

    public static class DBMessage {
        /**
         * A Long _id is cupboard's primary-key field; it is left null for new rows, so put inserts
         * them.
         */
        public Long _id;
        public String objectId;
        public String text;
        public String conversationId;
        public int userId;
        public String userName;
        public String imageUrl;
        public Date createdAt;
    }
}
