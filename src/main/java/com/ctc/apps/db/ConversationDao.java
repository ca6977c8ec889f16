/*
 * Stores messages, location records and tracks in one SQLite database through a private helper
 * that creates all three tables the first time the file is opened. A conversation is identified by
 * the pair of address and address type, which the shared WHERE clause and args() always bind in
 * that order. Cursor-based reads copy the rows into model objects and close the cursor before
 * returning. Tracks keep all their points in one text column, which saveTrack encodes and
 * queryTracks decodes.
 */
package com.ctc.apps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ctc.apps.data.Conversation;
import com.ctc.apps.model.GeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/** Messages, location records and tracks, all in the one database csms.db. */
public class ConversationDao {
    /**
     * Both placeholders are bound as address, then address type. The same address under another
     * type counts as a separate conversation.
     */
    private static final String WHERE_CONVERSATION = "address=? AND address_type=?";
    private final SQLiteDatabase db;

    public ConversationDao(Context context) {
        // Opening the database writable here runs Helper.onCreate when the database file does not
        // exist yet.
        db = new Helper(context).getWritableDatabase();
    }

    /** One per conversation (address and address type) with its newest message, newest first. */
    public ArrayList<Conversation> getConversations() {
        // With MAX(), SQLite takes the other bare columns from the row holding the maximum.
        return readMessages(db.rawQuery("SELECT address, address_type, body, MAX(time) AS time, type"
                + " FROM messages GROUP BY address, address_type ORDER BY time DESC", null));
    }

    /** All messages of one conversation, oldest first. */
    public ArrayList<Conversation> getMessages(String address, int addressType) {
        // Sorting by time and then by row id keeps messages with equal timestamps in insertion
        // order.
        return readMessages(db.query("messages", null, WHERE_CONVERSATION, args(address, addressType),
                null, null, "time, _id"));
    }

    public int getUnreadCount(String address, int addressType) {
        // Counts only rows with read=0. insertMessage leaves read at its default of 0, and
        // markRead sets it to 1.
        return (int) DatabaseUtils.queryNumEntries(db, "messages", WHERE_CONVERSATION + " AND read=0",
                args(address, addressType));
    }

    /** type: 1 received, 2 sent, 3 draft; stored unread. */
    public void insertMessage(String address, int addressType, String body, long time, int type) {
        // The read column is not set, so the table default makes every inserted message unread,
        // sent and draft ones included.
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("address_type", addressType);
        values.put("body", body);
        values.put("time", time);
        values.put("type", type);
        db.insert("messages", null, values);
    }

    public void markRead(String address, int addressType) {
        // Sets read=1 on every message of the conversation at once, which brings getUnreadCount
        // back to 0.
        ContentValues values = new ContentValues();
        values.put("read", 1);
        db.update("messages", values, WHERE_CONVERSATION, args(address, addressType));
    }

    public void deleteConversation(String address, int addressType) {
        db.delete("messages", WHERE_CONVERSATION, args(address, addressType));
    }

    /** The newest count records of the type (all when count <= 0), oldest first. */
    public ArrayList<LocationRecord> queryLocations(int type, int count) {
        // The query takes the newest rows first by row id, so the LIMIT keeps the latest ones; a
        // null limit returns all rows. Example: ids 1 to 5 with count 3 give 5, 4, 3, which the
        // reverse below turns into 3, 4, 5.
        Cursor c = db.query("locations", null, "type=?", new String[]{String.valueOf(type)}, null, null,
                "_id DESC", count > 0 ? String.valueOf(count) : null);
        ArrayList<LocationRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            // The record's type comes from the argument rather than from the row; the filter makes
            // the two equal.
            list.add(new LocationRecord(c.getString(c.getColumnIndexOrThrow("number")),
                    c.getString(c.getColumnIndexOrThrow("name")), type,
                    c.getString(c.getColumnIndexOrThrow("time")),
                    c.getDouble(c.getColumnIndexOrThrow("longitude")),
                    c.getDouble(c.getColumnIndexOrThrow("latitude")),
                    c.getString(c.getColumnIndexOrThrow("remark")),
                    c.getString(c.getColumnIndexOrThrow("create_time"))));
        }
        c.close();
        Collections.reverse(list);
        return list;
    }

    public void insertLocation(LocationRecord r) {
        ContentValues v = new ContentValues();
        v.put("number", r.number);
        v.put("name", r.name);
        v.put("type", r.type);
        v.put("time", r.time);
        v.put("longitude", r.longitude);
        v.put("latitude", r.latitude);
        v.put("remark", r.remark);
        v.put("create_time", r.createTime);
        db.insert("locations", null, v);
    }

    /** Points are stored as "longitude,latitude" pairs joined by ';'. */
    public ArrayList<TrackRecord> queryTracks() {
        Cursor c = db.query("tracks", null, null, null, null, null, "_id");
        ArrayList<TrackRecord> list = new ArrayList<>();
        while (c.moveToNext()) {
            TrackRecord t = new TrackRecord();
            t.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            t.name = c.getString(c.getColumnIndexOrThrow("name"));
            t.time = c.getString(c.getColumnIndexOrThrow("time"));
            // Example: "116.3,39.9;116.4,40.0" splits into two pairs, and each pair becomes a
            // GeoPoint whose constructor takes longitude first.
            for (String p : c.getString(c.getColumnIndexOrThrow("points")).split(";")) {
                String[] lngLat = p.split(",");
                t.points.add(new GeoPoint(Double.parseDouble(lngLat[0]), Double.parseDouble(lngLat[1])));
            }
            list.add(t);
        }
        c.close();
        return list;
    }

    /** Inserts the track the first time, which gives it its id, and later updates its points. */
    public void saveTrack(TrackRecord t) {
        StringBuilder points = new StringBuilder();
        for (GeoPoint p : t.points) {
            // The separator goes only before the second and later points. Two points give
            // "116.3,39.9;116.4,40.0".
            points.append(points.length() > 0 ? ";" : "").append(p.longitude).append(',').append(p.latitude);
        }
        ContentValues v = new ContentValues();
        v.put("name", t.name);
        v.put("time", t.time);
        v.put("points", points.toString());
        // An id of 0 marks a track that is not stored yet. The row id from insert is written back,
        // so the next call updates that row instead of adding another.
        if (t.id == 0) {
            t.id = db.insert("tracks", null, v);
        } else {
            db.update("tracks", v, "_id=?", new String[]{String.valueOf(t.id)});
        }
    }

    private static String[] args(String address, int addressType) {
        // The order matches the two placeholders of the conversation WHERE clause.
        return new String[]{address, String.valueOf(addressType)};
    }

    private static ArrayList<Conversation> readMessages(Cursor c) {
        ArrayList<Conversation> list = new ArrayList<>();
        while (c.moveToNext()) {
            // Columns are looked up by name, so any query passed in must expose address,
            // address_type, body, time and type. This is why getConversations aliases MAX(time) as
            // time.
            list.add(new Conversation(c.getString(c.getColumnIndexOrThrow("address")),
                    c.getInt(c.getColumnIndexOrThrow("address_type")),
                    c.getString(c.getColumnIndexOrThrow("body")),
                    c.getLong(c.getColumnIndexOrThrow("time")),
                    c.getInt(c.getColumnIndexOrThrow("type"))));
        }
        c.close();
        return list;
    }

    /** A location record. type: 1 call history, 2 received report, 3 mark, 4 SOS. */
    public static class LocationRecord implements Serializable {
        public String number, name, time, remark, createTime;
        public int type;
        public double longitude, latitude;

        public LocationRecord(String number, String name, int type, String time, double longitude,
                double latitude, String remark, String createTime) {
            this.number = number;
            this.name = name;
            this.type = type;
            this.time = time;
            this.longitude = longitude;
            this.latitude = latitude;
            this.remark = remark;
            this.createTime = createTime;
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Database file name and schema version 1. onUpgrade runs only if this version is
            // raised above the stored one.
            super(context, "csms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // messages.type: 1 received, 2 sent, 3 draft; time in ms; read 0 or 1.
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, address TEXT, address_type INTEGER,"
                    + " body TEXT, time INTEGER, type INTEGER, read INTEGER DEFAULT 0)");
            // The time and create_time columns are text; longitude and latitude are real numbers.
            db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
                    + " time TEXT, longitude REAL, latitude REAL, remark TEXT, create_time TEXT)");
            // Each track is one row, and its points column holds the string built by saveTrack.
            db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY, name TEXT, time TEXT, points TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
