/*
 * Serializable holder that pairs a contact's phone number with its display name.
 */
package com.ctc.apps.contact;

import java.io.Serializable;

public class ContactItem implements Serializable {
    public String number, name;

    public ContactItem(String number, String name) {
        this.number = number;
        this.name = name;
    }
}
