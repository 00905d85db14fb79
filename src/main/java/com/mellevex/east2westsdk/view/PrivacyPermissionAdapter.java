/*
 * Binds each permission bean to a row inflated from the "east_privacy_permission_item" layout.
 * Layouts and ids are looked up by name at run time through Utils.GetItemID. Ticking a box writes
 * the bean's choose flag and then calls the must-permission listener with that bean. The adapter
 * holds the list it was given and reads it directly, so the caller and the adapter share it.
 */
package com.mellevex.east2westsdk.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mellevex.east2westsdk.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A row a permission group: a check box, the group's name and why the game asks. A tick sets the
 * bean's choose and tells the listener.
 */
public class PrivacyPermissionAdapter extends BaseAdapter {
    private final Context mCtx;
    private List<PrivacyPermissionBean> mData = new ArrayList<>();
    private Callable mMustPermissionNoChooseListener;

    public PrivacyPermissionAdapter(Context context, int screenOrientation) {
        mCtx = context;
    }

    public List<PrivacyPermissionBean> getData() {
        return mData;
    }

    public void setData(List<PrivacyPermissionBean> data) {
        // The given list itself is kept, not copied, and the view is told to redraw.
        mData = data;
        notifyDataSetChanged();
    }

    public void setMustPermissionNoChooseListener(Callable listener) {
        mMustPermissionNoChooseListener = listener;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) mCtx;
        View row = convertView != null ? convertView
                : View.inflate(mCtx, Utils.GetItemID(activity, "east_privacy_permission_item", "layout"), null);
        final PrivacyPermissionBean bean = mData.get(position);
        ((TextView) row.findViewById(Utils.GetItemID(activity, "tv_permission_name", "id"))).setText(bean.getName());
        ((TextView) row.findViewById(Utils.GetItemID(activity, "tv_permission_reason", "id"))).setText(bean.getReason());
        CheckBox checkBox = row.findViewById(Utils.GetItemID(activity, "cb_permission", "id"));
        // Clearing the listener before setChecked keeps a recycled row's old listener from firing
        // and overwriting the previous bean's choice.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(bean.isChoose());
        // A new listener is attached on each bind, so it always writes to the bean now shown in
        // this row.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                bean.setChoose(isChecked);
                if (mMustPermissionNoChooseListener != null) {
                    // Called on every change, ticked or unticked, whatever the bean's must flag;
                    // the listener reads the bean to decide.
                    mMustPermissionNoChooseListener.functionrun(bean);
                }
            }
        });
        return row;
    }
}
