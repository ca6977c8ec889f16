/*
 * Reads the address, address type and name from the intent, loads that conversation's messages
 * through ConversationDao and shows each one as a list row. Afterwards it marks the conversation
 * read and sets the static needsRefresh flag on SmsFragment.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ctc.apps.data.Conversation;
import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.fragment.SmsFragment;
import com.ctc.apps.util.DateUtils;
import com.ctc.csmsv2bluetooth.enterprise.R;

import java.util.ArrayList;

/** One conversation's messages, oldest first. Opening it marks them read. */
public class ConversationDetailActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_conversation_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String address = getIntent().getStringExtra("address");
        // addressType defaults to 0 when the intent does not carry it; the address and the type
        // together select the conversation.
        int addressType = getIntent().getIntExtra("addressType", 0);
        setTitle(getIntent().getStringExtra("name"));
        ConversationDao dao = new ConversationDao(this);
        ArrayList<String> rows = new ArrayList<>();
        for (Conversation m : dao.getMessages(address, addressType)) {
            // Messages of type 2 get the sent label before the time; each row shows the time, a
            // line break and then the body.
            rows.add((m.getType() == 2 ? getString(R.string.message_sent) : "")
                    + DateUtils.formatTime(m.getTime()) + "\n" + m.getBody());
        }
        ((ListView) findViewById(R.id.listview)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        dao.markRead(address, addressType);
        SmsFragment.needsRefresh = true;
    }
}
