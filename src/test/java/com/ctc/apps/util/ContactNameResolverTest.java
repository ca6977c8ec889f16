/*
 * Tests phone-number classification, contact-name lookup through a fake contacts provider, and
 * degree-minute-second text. setUpContacts is public and static so that screen tests in other
 * classes can install the same two contacts and the contacts permission.
 */
package com.ctc.apps.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract;

import com.ctc.csmsv2bluetooth.SendMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ContactNameResolverTest {
    /** 通讯录：一个手机号、一个座机号 */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Queries that are not lookups return both rows. A phone_lookup query keeps a row only if
         * its number, reduced to digits, ends with the looked-up segment, so "13800138000" matches
         * "+86 138-0013-8000" through "8613800138000".
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"display_name", "data1"});
            for (String[] r : new String[][] {{"张三", "+86 138-0013-8000"}, {"李四", "010-1234567"}})
                if (!u.getPath().startsWith("/phone_lookup") || r[1].replaceAll("\\D", "").endsWith(u.getLastPathSegment())) c.addRow(r);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    public static void setUpContacts() {
        // Registers the provider under the contacts authority and grants READ_CONTACTS;
        // namesFromContacts checks the resolver both before and after this call.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Eleven digits starting 138 pass as mobile, while 128 and a ten-digit number fail. Six-digit
     * 412345 counts as a Beidou number but eight digits do not, and isPhoneNumber accepts both
     * kinds but rejects a trailing letter.
     */
    @Test public void numberChecks() {
        assertTrue(ContactNameResolver.isMobileNumber("13800138000"));
        assertFalse(ContactNameResolver.isMobileNumber("12800138000"));
        assertFalse(ContactNameResolver.isMobileNumber("1380013800"));
        assertTrue(ContactNameResolver.isBeidouNumber("412345"));
        assertFalse(ContactNameResolver.isBeidouNumber("41234567"));
        assertTrue(ContactNameResolver.isPhoneNumber("13800138000") && ContactNameResolver.isPhoneNumber("412345"));
        assertFalse(ContactNameResolver.isPhoneNumber("0101234567a"));
        assertTrue(SendMsgActivity.isInvalidNumber("") && SendMsgActivity.isInvalidNumber("000"));
        assertFalse(SendMsgActivity.isInvalidNumber("412345"));
    }

    @Test public void namesFromContacts() {
        ContactNameResolver r = ContactNameResolver.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("13800138000", r.getName("13800138000")); // 无权限时显示号码
        setUpContacts();
        // The instance obtained before setup still finds the contact afterwards, and a number with
        // no match comes back unchanged.
        assertEquals("张三", r.getName("13800138000"));
        assertEquals("13900000000", r.getName("13900000000"));
    }

    @Test public void dmsText() {
        // 0.397128° × 60 = 23.82768′, giving 23 minutes; 0.82768 × 60 = 49.66″ to two places.
        assertEquals("116°23'49.66\"", CoordinateFormatter.toDms(116.397128));
        assertEquals("39°55'00.00\"", CoordinateFormatter.toDms(39.9166666667));
        // The minus sign is kept even though the whole degrees are 0, and 0.5° becomes 30′.
        assertEquals("-0°30'00.00\"", CoordinateFormatter.toDms(-0.5));
    }
}
