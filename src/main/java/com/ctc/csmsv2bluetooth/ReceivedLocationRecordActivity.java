/*
 * Lists received location records of the type given in the "locationType" extra, 2 by default,
 * titled as SOS records for 4 and as received records otherwise.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;

import com.ctc.csmsv2bluetooth.enterprise.R;

/** extra "locationType"：2 位置报告，4 SOS */
public class ReceivedLocationRecordActivity extends LocationRecordListActivity {
    @Override
    protected int getLocationType() {
        return getIntent().getIntExtra("locationType", 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already loaded the list, using the same extra.
        setTitle(getLocationType() == 4 ? R.string.title_sos_records : R.string.title_received_records);
    }
}
