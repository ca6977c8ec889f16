/*
 * A location record list fixed to location type 1.
 */
package com.ctc.csmsv2bluetooth;

public class HistoryCallLocationRecordActivity extends LocationRecordListActivity {
    @Override
    protected int getLocationType() {
        return 1;
    }
}
