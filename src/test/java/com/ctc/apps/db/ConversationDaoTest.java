/*
 * Robolectric tests of ConversationDao on the app's real database. msg inserts message rows with
 * plain SQL, and the tests read them back through the DAO to check grouping into conversations,
 * unread counts, read marking and location queries. A conversation is keyed by address together
 * with address type.
 */
package com.ctc.apps.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.ctc.apps.data.Conversation;
import com.ctc.apps.db.ConversationDao.LocationRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationDaoTest {
    ConversationDao dao = new ConversationDao(RuntimeEnvironment.getApplication());

    /** Stores a message (type 1 received, 2 sent, 3 draft; read 0 or 1) in the app's database. */
    public static void msg(String address, int addressType, String body, long time, int type, int read) {
        Application app = RuntimeEnvironment.getApplication();
        // Created only for its side effect; the open below uses flags 0, read-write without
        // create, so the database file must already exist.
        new ConversationDao(app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("csms.db").getPath(), null, 0);
        db.execSQL("INSERT INTO messages(address,address_type,body,time,type,read) VALUES(?,?,?,?,?,?)",
                new Object[]{address, addressType, body, time, type, read});
        db.close();
    }

    static String rows(Iterable<Conversation> list) {
        String s = "";
        // Each conversation becomes address, type, body and time plus a space, e.g. "12new3000 ".
        for (Conversation c : list) s += c.getAddress() + c.getAddressType() + c.getBody() + c.getTime() + " ";
        return s;
    }

    @Test
    public void oneRowPerConversationWithNewestMessageAndDelete() {
        msg("1", 2, "old", 1000, 1, 0);
        msg("1", 2, "new", 3000, 1, 0);
        msg("1", 6, "web", 2000, 1, 0);
        msg("2", 2, "b", 500, 2, 1);
        // Address "1" with types 2 and 6 gives two conversations, each showing its newest message,
        // newest conversation first: 3000, 2000, 500.
        assertEquals("12new3000 16web2000 22b500 ", rows(dao.getConversations()));
        // Only the pair ("1", 2) goes; the same address with type 6 stays.
        dao.deleteConversation("1", 2);
        assertEquals("16web2000 22b500 ", rows(dao.getConversations()));
    }

    @Test
    public void unreadCountsAndMarkRead() {
        msg("1", 2, "b", 2, 1, 0);
        msg("1", 2, "a", 1, 1, 0);
        msg("1", 2, "c", 3, 2, 1);
        msg("1", 6, "d", 4, 1, 0);
        // Two unread received messages; the sent one is read and the type-6 one belongs to another
        // conversation.
        assertEquals(2, dao.getUnreadCount("1", 2));
        dao.markRead("1", 2);
        assertEquals(0, dao.getUnreadCount("1", 2));
        assertEquals(1, dao.getUnreadCount("1", 6));
        // Messages come back oldest first by time, not by insertion order.
        assertEquals("12a1 12b2 12c3 ", rows(dao.getMessages("1", 2)));
    }

    @Test
    public void queryLocationsNewestCountOldestFirst() {
        dao.insertLocation(new LocationRecord("m", "", 3, "t", 9, 9, "", "c"));
        for (int i = 1; i <= 4; i++) dao.insertLocation(new LocationRecord("n" + i, "", 2, "t", i, i, "", "c"));
        String s = "";
        // A count of 2 keeps the two newest type-2 records, n3 and n4, listed oldest first; the
        // type-3 record is excluded.
        for (LocationRecord r : dao.queryLocations(2, 2)) s += r.number + r.longitude;
        assertEquals("n33.0n44.0", s);
        // A count of 0 returns all four.
        assertEquals(4, dao.queryLocations(2, 0).size());
    }
}
