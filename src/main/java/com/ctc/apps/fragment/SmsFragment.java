/*
 * Shows the stored conversation list from ConversationDao with contact names filled in by
 * ContactNameResolver, offers SOS and safe-report buttons that open SosDialogActivity, and
 * supports deleting several conversations through a modal multi-select action mode. One ArrayList
 * instance is created in onCreate and then refilled in place, so the adapter always reads the
 * current data. A reload is started by the matching broadcast in onReceive, by contact changes
 * once READ_CONTACTS is granted, and by onResume when needsRefresh is set. During multi-select,
 * selectedPositions gathers the checked rows, and the delete dialog uses them to index into
 * conversations before the list is reloaded.
 */
package com.ctc.apps.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.data.Conversation;
import com.ctc.apps.db.ConversationDao;
import com.ctc.apps.util.ContactNameResolver;
import com.ctc.apps.util.DateUtils;
import com.ctc.apps.util.MessageFormatter;
import com.ctc.apps.util.PermissionHelper;
import com.ctc.apps.view.CountBadgeView;
import com.ctc.csmsv2bluetooth.ConversationDetailActivity;
import com.ctc.csmsv2bluetooth.SosDialogActivity;
import com.ctc.csmsv2bluetooth.enterprise.R;

import java.util.ArrayList;

public class SmsFragment extends BaseFragment implements View.OnClickListener, PermissionHelper.OnPermissionResultListener {
    /**
     * Public static flag that onResume reads; when it is true the list is reloaded once and the
     * flag is cleared.
     */
    public static boolean needsRefresh;
    private View rootView;
    private Button sosButton, safeButton;
    private ListView conversationList;
    /**
     * The same instance is kept for the fragment's life; reloads use clear and addAll so the
     * adapter and the click handlers keep pointing at live data.
     */
    private ArrayList<Conversation> conversations;
    private ConversationDao conversationDao;
    private ConversationAdapter adapter;
    /**
     * The Handler takes the looper of the thread that builds the fragment, and every contact
     * change reloads the whole list.
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            reloadConversations();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationDao = new ConversationDao(getActivity());
        // Loaded before the view exists, so the adapter built in onCreateView already has rows to
        // show.
        conversations = conversationDao.getConversations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sms, null);
        sosButton = (Button) rootView.findViewById(R.id.btn_sos);
        safeButton = (Button) rootView.findViewById(R.id.btn_safe);
        sosButton.setOnClickListener(this);
        safeButton.setOnClickListener(this);
        conversationList = (ListView) rootView.findViewById(R.id.listview);
        conversationList.setEmptyView(rootView.findViewById(R.id.empty_view));
        conversationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes conversations directly; this works because no header view
                // is added to the list.
                Conversation c = conversations.get(position);
                Intent intent = new Intent(getActivity(), ConversationDetailActivity.class);
                intent.putExtra("address", c.getAddress());
                intent.putExtra("name", c.getName());
                intent.putExtra("addressType", c.getAddressType());
                startActivityForResult(intent, 1);
            }
        });
        adapter = new ConversationAdapter();
        conversationList.setAdapter(adapter);
        // In modal multi-choice mode a long press starts an action mode, and multiChoiceListener
        // handles each check change.
        conversationList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        conversationList.setMultiChoiceModeListener(multiChoiceListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment passes itself as the listener, which is how onPermissionGranted and
        // onPermissionDenied below receive the outcome of request code 0.
        PermissionHelper.requestPermissions(this, 0, new String[]{"android.permission.READ_CONTACTS"});
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to PermissionHelper lets it route the answer back through this fragment's
        // listener methods.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            reloadConversations();
            needsRefresh = false;
        }
    }

    /**
     * Reloading replaces every row and also any names set earlier, so names are resolved again
     * after each load.
     */
    private void reloadConversations() {
        conversations.clear();
        conversations.addAll(conversationDao.getConversations());
        refreshContactNames();
    }

    /**
     * Each address is looked up in the resolver; the notifyDataSetChanged at the end is how both
     * the reload path and the permission path redraw the list.
     */
    private void refreshContactNames() {
        for (Conversation conversation : conversations) {
            conversation.setName(ContactNameResolver.getInstance(getContext()).getName(conversation.getAddress()));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Both actions lead to the same full reload in onReceive.
        IntentFilter filter = new IntentFilter("com.ctc.csmsv2bluetooth.intent.action.receive_sms");
        // Both actions trigger the same full reload in onReceive.
        filter.addAction("android.intent.action.csms.refresh_list");
        return filter;
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        reloadConversations();
    }

    @Override
    public void onClick(View v) {
        // A tap on btn_sos sends type 1 with the SOS title; any other view sends type 0 with the
        // safe-report title.
        int sosType = 0;
        String title;
        if (v.getId() == R.id.btn_sos) {
            sosType = 1;
            title = getString(R.string.sos_alert);
        } else {
            title = getString(R.string.safe_report);
        }
        SosDialogActivity.start(getActivity(), title, sosType);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The observer is registered only while the fragment is attached; passing true means
        // changes to any URI under ContactsContract.Data also fire it.
        if (getActivity() != null) {
            getActivity().getContentResolver().registerContentObserver(
                    ContactsContract.Data.CONTENT_URI, true, contactObserver);
        }
        refreshContactNames();
    }

    @Override
    public void onDestroy() {
        getActivity().getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        Toast.makeText(getActivity(), "没有通讯录权限不能显示联系人姓名！", Toast.LENGTH_SHORT).show();
    }

    // ************************* 会话列表多选  *********************************

    public boolean multiSelectMode = false;
    /**
     * Kept so that the dialog buttons, which run outside the listener, can finish the action mode.
     */
    public android.view.ActionMode actionMode = null;
    /**
     * Holds list positions in the order they were checked, one entry per checked row.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        TextView countView = null;

        @Override
        public void onDestroyActionMode(android.view.ActionMode mode) {
            // Clearing here also covers a mode closed by the back button, so no stale positions
            // carry over to the next selection.
            selectedPositions.clear();
            multiSelectMode = false;
        }

        @Override
        public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
            multiSelectMode = true;
            actionMode = mode;
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The inflated custom view supplies countView, which shows how many rows are checked.
            View v = inflater.inflate(R.layout.mulit_choice_tip, null);
            mode.setCustomView(v);
            countView = (TextView) v.findViewById(R.id.action_mode_count);
            // 删除
            menu.add(Menu.NONE, 0, 0, "删除");
            // 全选
            MenuItem item = menu.add(Menu.NONE, 1, 1, "全选");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
            if (item.getItemId() == 0) {
                showDeleteConfirmDialog();
            } else if (item.getItemId() == 1) {
                // Each setItemChecked call in modal mode fires onItemCheckedStateChanged, so
                // selectedPositions and the count are filled row by row.
                for (int i = 0; i < conversations.size(); i++) {
                    conversationList.setItemChecked(i, true);
                }
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(android.view.ActionMode mode,
                int position, long id, boolean checked) {
            if (checked) {
                // The contains check stops a row that is checked again, for example by select-all,
                // from being added twice.
                if (!selectedPositions.contains(position)) {
                    selectedPositions.add(position);
                }
            }else{
                // The cast makes this remove(Object), which drops the value and not an index; for
                // [5, 3], unchecking row 3 leaves [5].
                selectedPositions.remove((Integer)position);
            }
            countView.setText(String.valueOf(selectedPositions.size()));
        }

    };

    private void showDeleteConfirmDialog() {
        // 对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.attention));
        // The message shows the current number of selected rows.
        builder.setMessage(selectedPositions.size() + "条会话将被删除");
        builder.setPositiveButton(getActivity().getString(R.string.confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 执行删除
                for(int i = 0; i < selectedPositions.size(); i++) {
                    // The positions still match conversations here, because the list is only
                    // reloaded after the loop; each delete is keyed by address plus address type.
                    int position = selectedPositions.get(i);
                    Conversation c = conversations.get(position);
                    conversationDao.deleteConversation(c.getAddress(), c.getAddressType());
                }
                reloadConversations();
                // Finishing the mode calls onDestroyActionMode, which clears selectedPositions and
                // multiSelectMode.
                actionMode.finish();
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedPositions.clear();
                actionMode.finish();
            }
        });
        builder.show();
    }

    // ***************************************************************

    class ConversationAdapter extends BaseAdapter {
        /**
         * A single holder field shared by all rows; getView reassigns it on every call before
         * using it.
         */
        ViewHolder holder;

        @Override
        public int getCount() {
            // Returns 0 rows while conversations is still null.
            return conversations == null ? 0 : conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.inbox_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                holder.timeView = (TextView) convertView
                        .findViewById(R.id.receive_time);
                holder.contentView = (TextView) convertView.findViewById(R.id.msg);
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.iv_msg_type);
                // The badge is attached to the message-body TextView and is shown or hidden below
                // for each bind.
                holder.countBadge = new CountBadgeView(getActivity(), holder.contentView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Conversation conversation = conversations.get(position);
            holder.titleView.setText(conversation.getName());
            holder.timeView.setText(DateUtils.formatTime(conversation.getTime()));
            // 类型3为草稿
            if (conversation.getType() == 3) {
                holder.contentView.setText(Html.fromHtml("<font color='#CD0000'>[草稿]</font>" + conversation.getBody()));
            } else {
                String body = conversation.getBody();
                holder.contentView.setText(MessageFormatter.format(body));
            }
            int resId;
            // Address types 2, 6, 10 and 99 each have their own avatar; any other value uses the
            // default icon.
            switch (conversation.getAddressType()) {
                case 2:
                    resId = R.drawable.icon_avatar_cell;
                    break;
                case 6:
                    resId = R.drawable.icon_avatar_web;
                    break;
                case 10:
                    resId = R.drawable.icon_avatar_wechat;
                    break;
                case 99:
                    resId = R.drawable.icon_avatar_hq;
                    break;
                default:
                    resId = R.drawable.icon_avatar_beidou;
                    break;
            }
            holder.iconView.setImageResource(resId);

            // The unread count is read from the DAO each time a row is bound, including rows that
            // are recycled.
            int countNewMsg = conversationDao.getUnreadCount(conversation.getAddress(), conversation.getAddressType());
            // The count is also kept in the row's tag under key_new_message_count, apart from the
            // holder tag.
            convertView.setTag(R.id.key_new_message_count, countNewMsg);
            if (countNewMsg != 0) {
                holder.countBadge.setText(String.valueOf(countNewMsg));
                holder.countBadge.show();
            } else {
                holder.countBadge.hide();
            }
            return convertView;
        }

        class ViewHolder {
            TextView titleView, timeView, contentView;
            ImageView iconView;
            CountBadgeView countBadge;
        }
    }
}
