/*
 * Shared base for list screens: it provides the record-list layout, a plain list with one row per
 * string and an empty view, and a helper that returns a result and finishes the screen.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ctc.csmsv2bluetooth.enterprise.R;

import java.io.Serializable;
import java.util.List;

/** 记录、轨迹、联系人、离线地图等列表页面共用 */
public abstract class ListScreenActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_record_list;
    }

    protected void showList(List<String> rows, AdapterView.OnItemClickListener listener) {
        ListView list = findViewById(R.id.list);
        // The empty view is shown in place of the list when rows is empty.
        list.setEmptyView(findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(listener);
    }

    /** 把选中项交回调用方并关闭页面 */
    protected void finishWith(int resultCode, String key, Serializable value) {
        // value is stored under key as a Serializable extra of the result intent.
        setResult(resultCode, new Intent().putExtra(key, value));
        finish();
    }
}
