/*
 * Checks number formats with regular expressions and looks up the contact name for a number in the
 * phone's contacts. Each getInstance call makes a new resolver that holds the application context.
 */
package com.ctc.apps.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;

public class ContactNameResolver {
    private final Context context;

    private ContactNameResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ContactNameResolver getInstance(Context context) {
        return new ContactNameResolver(context);
    }

    /** 11 位手机号 */
    public static boolean isMobileNumber(String number) {
        // matches needs the whole string to fit: a 1, then a digit from 3 to 9, then nine more
        // digits, 11 digits in all.
        return number != null && number.matches("1[3-9]\\d{9}");
    }

    /** 北斗卡号，最多 7 位数字 */
    public static boolean isBeidouNumber(String number) {
        return number != null && number.matches("\\d{1,7}");
    }

    /** 紧急联系人号码：手机号或北斗号 */
    public static boolean isPhoneNumber(String number) {
        return isMobileNumber(number) || isBeidouNumber(number);
    }

    /** 通讯录里该号码的联系人姓名；没有通讯录权限或查不到时返回号码本身 */
    public String getName(String address) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return address;
        }
        // PhoneLookup matches on the number, which is URL-encoded into the path. The first row's
        // name is used, and the number stays the result when the cursor is null or has no rows.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        Cursor c = context.getContentResolver().query(uri, new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
        String name = address;
        if (c != null) {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
            c.close();
        }
        return name;
    }
}
