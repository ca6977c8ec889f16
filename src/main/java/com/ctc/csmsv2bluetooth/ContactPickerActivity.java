/*
 * Lists the phone's contact numbers sorted by name and returns the tapped one as a one-element
 * ContactItem list. The contacts permission is checked first; if it has to be requested, loading
 * waits for the result, and a denial closes the screen. Numbers are normalized before they are
 * filtered and shown.
 */
package com.ctc.csmsv2bluetooth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.ctc.apps.contact.ContactItem;
import com.ctc.apps.util.ContactNameResolver;

import java.util.ArrayList;

/**
 * 选择一个联系人（action com.ctc.csmsv2bluetooth.intent.action.singlepick）。
 * extra "contacts_type" 为 2 时只列手机号；点击返回结果码 2，extra "picked_contacts"。
 */
public class ContactPickerActivity extends ListScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // The result arrives in onRequestPermissionsResult below, which calls the base class
            // first so that its queue advances.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as denied and closes
        // the picker.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            finish();
        }
    }

    private void loadContacts() {
        boolean mobileOnly = getIntent().getIntExtra("contacts_type", 0) == 2;
        final ArrayList<ContactItem> contacts = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        Cursor c = getContentResolver().query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                // 去掉空格、横线和 +86 前缀，号码框最多 11 位
                String number = c.getString(1).replaceAll("\\D", "").replaceFirst("^86(?=1\\d{10}$)", "");
                if (!mobileOnly || ContactNameResolver.isMobileNumber(number)) {
                    contacts.add(new ContactItem(number, c.getString(0)));
                    rows.add(c.getString(0) + "\n" + number);
                }
            }
            c.close();
        }
        // contacts and rows are filled in the same order, so the clicked position indexes the
        // matching ContactItem.
        showList(rows, (parent, view, position, id) -> {
            ArrayList<ContactItem> picked = new ArrayList<>();
            picked.add(contacts.get(position));
            finishWith(2, "picked_contacts", picked);
        });
    }
}
