/*
 * Lists the mark records, which are stored as location type 3.
 */
package com.ctc.csmsv2bluetooth;

public class MarkRecordActivity extends LocationRecordListActivity {
    @Override
    protected int getLocationType() {
        return 3;
    }
}
