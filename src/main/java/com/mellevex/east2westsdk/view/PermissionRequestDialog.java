/*
 * Shows a non-cancelable consent dialog that lists the permission groups an app requests and the
 * user has not yet agreed to. It also expands stored consents back into individual permissions.
 * The requested permissions are folded into group names such as STORAGE or CAMERA, then matched
 * against descriptions parsed from the permissions.json asset. Groups whose "permission_<group>"
 * preference is already set are dropped from the list. Pressing the positive button stores "agree"
 * for each chosen group, dismisses the dialog and runs the callable. GetVaildPermission later
 * reads those same preference keys to filter a permission list.
 */
package com.mellevex.east2westsdk.view;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellevex.east2westsdk.Const;
import com.mellevex.east2westsdk.Logger;
import com.mellevex.east2westsdk.SharedPreferencesUtil;
import com.mellevex.east2westsdk.Utils;
import com.mellevex.east2westsdk.Wrapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PermissionRequestDialog {
    /**
     * The group tables serve two purposes. They turn requested permissions into group names, and
     * they expand agreed groups back into permissions.
     */
    private static final String[] PHONE = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS};
    private static final String[] STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] LOCATION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] MICROPHONE = new String[]{Manifest.permission.RECORD_AUDIO,};
    private static final String[] CAMERA = new String[]{Manifest.permission.CAMERA,};
    private static final String[] CONTACTS = new String[]{
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS};
    private static final String[] SMS = new String[]{
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS};
    private static final String[] CALENDAR = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};
    private static final String[] SENSORS = new String[]{Manifest.permission.BODY_SENSORS};
    public OnClickBottomListener onClickBottomListener;
    /**
     * The permissions the caller asked for. getDangerousPermissions only tests membership against
     * this list.
     */
    List<String> mPermissions;
    private GridView rl_per_gridview;
    private ListView rl_per_listview;
    private PrivacyPermissionAdapter mAdapter;
    private Context mCtx;
    private TextView mTvHtmlView;
    private Button btn_positive;
    private CustomScaleDialog mDialog;
    private Callable callable;

    /**
     * context must be an Activity, because it is cast for resource lookups and the fragment
     * manager. The dialog takes 90% by 70% of a portrait screen and 40% by 90% of a landscape one.
     */
    public PermissionRequestDialog(Context context, String type, List<String> permissions, Callable callable) {
        this.mCtx = context;
        this.callable = callable;
        this.mPermissions = permissions;

        mDialog = CustomScaleDialog.newInstance(context, CustomScaleDialog.DIALOG_TYPE_NORMAL);
        mDialog.setContentView("east_privacy_permission_request_dialog", false);
        mDialog.setLayoutRatio(0.90f, 0.70f, 0.4f, 0.9f);
        // Views are wired only after the fragment inflates its layout, so initView runs from
        // onCreateView and never from this constructor.
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int screenOrientation) {
                initView(view, screenOrientation);
            }
        });
        // With cancel disabled, the positive button is the only path in this class that dismisses
        // the dialog and runs the callable.
        mDialog.setCancelable(false);
    }

    private void initView(View view, int screenOrientation) {
        btn_positive = view.findViewById(Utils.GetItemID((Activity) mCtx, "btn_positive", "id"));
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the adapter's current choices. mAdapter exists by the time of a click
                // because showPermission creates it right after this listener is attached, unless
                // it threw.
                List<PrivacyPermissionBean> data = mAdapter.getData();
                for (int i = 0; i < data.size(); i++) {
                    PrivacyPermissionBean tmp = data.get(i);
                    if (tmp.isChoose()) {
                        // The key is the group name set in getPermissionTypeList, so this writes
                        // keys like "permission_CAMERA". Those are the same keys
                        // GetVaildPermission and later getPermissionTypeList calls check.
                        SharedPreferencesUtil.putData("permission_" + tmp.getKey(), "agree");
                    }
                }
                mDialog.dismiss();
                if (PermissionRequestDialog.this.callable != null) {
                    callable.functionrun(null);
                }
            }
        });
        showPermission(view, screenOrientation);
    }

    private void showPermission(View view, int screenOrientation) {
        try {
            // The list is rebuilt from the asset and preferences here, separately from the copy
            // built in show().
            List<PrivacyPermissionBean> permissionDatas = getPermissionTypeList();

            Logger.LOGE("showPermission type number-" + permissionDatas.size());

            // Places items with the must flag ahead of the rest.
            Collections.sort(permissionDatas, new Comparator<PrivacyPermissionBean>() {
                @Override
                public int compare(PrivacyPermissionBean o1, PrivacyPermissionBean o2) {
                    return o1.isMust() ? -1 : 1;
                }
            });
            mAdapter = new PrivacyPermissionAdapter(mCtx, screenOrientation);
            // The adapter invokes this after a change in choices. The button is enabled only when
            // no must item is left unchosen, and its background switches between the blue and gray
            // drawables.
            mAdapter.setMustPermissionNoChooseListener(new Callable() {
                @Override
                public void functionrun(Object param) {
                    //必选未选择
                    List<PrivacyPermissionBean> data = mAdapter.getData();
                    // getPermissionTypeList clears every must flag, so with its data this loop
                    // always leaves isActive true.
                    boolean isActive = true;
                    for (int i = 0; i < data.size(); i++) {
                        PrivacyPermissionBean tmp = data.get(i);
                        if (tmp.isMust() && !tmp.isChoose()) {
                            isActive = false;
                        }
                    }
                    if (isActive) {
                        btn_positive.setEnabled(true);
                        btn_positive.setBackgroundResource(Utils.GetItemID((Activity) mCtx, "east_btn_bg_blue_shape", "drawable"));
                    } else {
                        btn_positive.setEnabled(false);
                        btn_positive.setBackgroundResource(Utils.GetItemID((Activity) mCtx, "east_btn_bg_gray_shape_c9c9c9", "drawable"));
                    }
                }
            });
            mAdapter.setData(permissionDatas);
            Logger.LOGE("showPermission screenOrientation-" + screenOrientation);
            rl_per_listview = view.findViewById(Utils.GetItemID((Activity) mCtx, "rl_per", "id"));
            // The list view is looked up by the "rl_per" id. The GridView field is never assigned
            // here.
            rl_per_listview.setAdapter(mAdapter);

            Logger.LOGE("showPermission rl_per_listview-" + rl_per_listview.getCount());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.LOGE("showPermission err-" + e);
        }
    }

    public PermissionRequestDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public void show() {
        // Checks up front whether anything still needs consent, so the dialog is added only when
        // at least one group is left.
        List<PrivacyPermissionBean> permissionDatas = getPermissionTypeList();
        if (permissionDatas.size() <= 0) {
            if (mDialog != null && mDialog.getDialog() != null && mDialog.getDialog().isShowing()) {
                mDialog.dismiss();
            }
            // Runs the callable directly, with no null check on this path, so a non-null callable
            // is required when nothing is pending.
            callable.functionrun(null);
        } else {
            FragmentTransaction ft = ((Activity) mCtx).getFragmentManager().beginTransaction();
            // Adds the fragment under a fixed tag, with commitAllowingStateLoss so it does not
            // throw after state save.
            ft.add(mDialog, "privacyTipDialog");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Returns the description beans for requested groups that have no stored consent, in the fixed
     * group order. Any exception, including a failed read or parse, yields an empty list.
     */
    private List<PrivacyPermissionBean> getPermissionTypeList() {
        List<PrivacyPermissionBean> permissionDatas;
        try {
            Map<String, PrivacyPermissionBean> privacyPermissionMap = getPrivacyPermissionMap(mCtx);
            // Example: requesting WRITE_EXTERNAL_STORAGE and CAMERA produces "STORAGE,CAMERA,".
            // split drops the trailing empty piece, which gives ["STORAGE","CAMERA"].
            String[] dangerousPermission = getDangerousPermissions().split(",");
            permissionDatas = new ArrayList<>();
            Logger.LOGE("showPermission-" + dangerousPermission.length);
            Logger.LOGE("showPermission-" + privacyPermissionMap.size());
            for (int i = 0; i < dangerousPermission.length; i++) {
                String key = dangerousPermission[i];
                if (privacyPermissionMap.containsKey(key)) {
                    PrivacyPermissionBean tmp = privacyPermissionMap.get(key);
                    // The bean stores its group name so the click handler can build the preference
                    // key from it.
                    tmp.setKey(key);
                    Utils.getCurrentChannel(Wrapper.getInstance().GetCurrentActivity());
                    // Both flags are reset for every bean, so every row starts unchosen and none
                    // is mandatory.
                    tmp.setMust(false);
                    tmp.setChoose(false);
                    String is_permission_agree = (String) SharedPreferencesUtil.getData("permission_" + key, "");
                    // Any non-empty stored value counts as consent, and that group is left out of
                    // the list.
                    if (is_permission_agree.isEmpty()) {
                        permissionDatas.add(tmp);
                    }
                }
            }
        } catch (Exception e) {
            Logger.LOGE("PermissionRequestDialog getPermissionTypeList err-" + e);
            permissionDatas = new ArrayList<>();
        }
        return permissionDatas;
    }

    private Map<String, PrivacyPermissionBean> getPrivacyPermissionMap(Context context) {
        // The asset is parsed as a JSON object whose keys are group names and whose values are
        // PrivacyPermissionBean objects.
        String json = PreadJsonFile("permissions.json", context);
        Gson gson = new Gson();
        Map<String, PrivacyPermissionBean> mPrivacyPermission = gson.fromJson(json, new TypeToken<Map<String, PrivacyPermissionBean>>() {
        }.getType());
        return mPrivacyPermission;
    }

    /**
     * Reads a whole asset as one string. On an IOException it returns whatever was read before the
     * failure.
     */
    public static String PreadJsonFile(String strFileName, Context context) {
        BufferedReader reader = null;
        StringBuilder resultBuilder = new StringBuilder();
        try {
            String line;
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(strFileName)));
            // Lines are joined without separators, which is harmless for JSON but drops line
            // breaks inside string values.
            while ((line = reader.readLine()) != null) {
                resultBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resultBuilder.toString();
    }

    /**
     * Builds a comma-terminated list of group names, each appearing at most once. A group is
     * included when any one of its permissions was requested, and the order is fixed: PHONE,
     * STORAGE, LOCATION, MICROPHONE, CAMERA, CONTACTS, SMS, CALENDAR and SENSORS.
     */
    private String getDangerousPermissions() {
        StringBuilder stringBuilder = new StringBuilder();
        int i;
        for (i = 0; i < PHONE.length; i++) {
            if (mPermissions.contains(PHONE[i])) {
                stringBuilder.append("PHONE");
                stringBuilder.append(",");
                // One match is enough to include the group, so the loop stops so the group name is
                // not appended twice.
                break;
            }
        }
        for (i = 0; i < STORAGE.length; i++) {
            if (mPermissions.contains(STORAGE[i])) {
                stringBuilder.append("STORAGE");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < LOCATION.length; i++) {
            if (mPermissions.contains(LOCATION[i])) {
                stringBuilder.append("LOCATION");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < MICROPHONE.length; i++) {
            if (mPermissions.contains(MICROPHONE[i])) {
                stringBuilder.append("MICROPHONE");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < CAMERA.length; i++) {
            if (mPermissions.contains(CAMERA[i])) {
                stringBuilder.append("CAMERA");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < CONTACTS.length; i++) {
            if (mPermissions.contains(CONTACTS[i])) {
                stringBuilder.append("CONTACTS");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < SMS.length; i++) {
            if (mPermissions.contains(SMS[i])) {
                stringBuilder.append("SMS");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < CALENDAR.length; i++) {
            if (mPermissions.contains(CALENDAR[i])) {
                stringBuilder.append("CALENDAR");
                stringBuilder.append(",");
                break;
            }
        }

        for (i = 0; i < SENSORS.length; i++) {
            if (mPermissions.contains(SENSORS[i])) {
                stringBuilder.append("SENSORS");
                stringBuilder.append(",");
                break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 获取有效用户权限
     */
    public static List<String> GetVaildPermission(List<String> mPermissions) {
        // Returns, in group order, each requested permission whose group has a non-empty
        // "permission_<group>" preference, followed by any requested Const.NecessaryPermission
        // entries not already present. Example: with input [CAMERA, READ_PHONE_STATE] and only
        // permission_CAMERA stored, the result starts with [CAMERA].
        List<String> validPermissions = new ArrayList<>();
        String is_phone_permission_agree = (String) SharedPreferencesUtil.getData("permission_PHONE", "");
        if (!is_phone_permission_agree.isEmpty()) {
            for (int i = 0; i < PHONE.length; i++) {
                if (mPermissions.contains(PHONE[i])) {
                    validPermissions.add(PHONE[i]);
                }
            }
        }
        String is_storage_permission_agree = (String) SharedPreferencesUtil.getData("permission_STORAGE", "");
        if (!is_storage_permission_agree.isEmpty()) {
            for (int i = 0; i < STORAGE.length; i++) {
                if (mPermissions.contains(STORAGE[i])) {
                    validPermissions.add(STORAGE[i]);
                }
            }
        }
        String is_location_permission_agree = (String) SharedPreferencesUtil.getData("permission_LOCATION", "");
        if (!is_location_permission_agree.isEmpty()) {
            for (int i = 0; i < LOCATION.length; i++) {
                if (mPermissions.contains(LOCATION[i])) {
                    validPermissions.add(LOCATION[i]);
                }
            }
        }
        String is_microphone_permission_agree = (String) SharedPreferencesUtil.getData("permission_MICROPHONE", "");
        if (!is_microphone_permission_agree.isEmpty()) {
            for (int i = 0; i < MICROPHONE.length; i++) {
                if (mPermissions.contains(MICROPHONE[i])) {
                    validPermissions.add(MICROPHONE[i]);
                }
            }
        }
        String is_camera_permission_agree = (String) SharedPreferencesUtil.getData("permission_CAMERA", "");
        if (!is_camera_permission_agree.isEmpty()) {
            for (int i = 0; i < CAMERA.length; i++) {
                if (mPermissions.contains(CAMERA[i])) {
                    validPermissions.add(CAMERA[i]);
                }
            }
        }
        String is_contacts_permission_agree = (String) SharedPreferencesUtil.getData("permission_CONTACTS", "");
        if (!is_contacts_permission_agree.isEmpty()) {
            for (int i = 0; i < CONTACTS.length; i++) {
                if (mPermissions.contains(CONTACTS[i])) {
                    validPermissions.add(CONTACTS[i]);
                }
            }
        }
        String is_sms_permission_agree = (String) SharedPreferencesUtil.getData("permission_SMS", "");
        if (!is_sms_permission_agree.isEmpty()) {
            for (int i = 0; i < SMS.length; i++) {
                if (mPermissions.contains(SMS[i])) {
                    validPermissions.add(SMS[i]);
                }
            }
        }
        String is_calendar_permission_agree = (String) SharedPreferencesUtil.getData("permission_CALENDAR", "");
        if (!is_calendar_permission_agree.isEmpty()) {
            for (int i = 0; i < CALENDAR.length; i++) {
                if (mPermissions.contains(CALENDAR[i])) {
                    validPermissions.add(CALENDAR[i]);
                }
            }
        }
        String is_sensors_permission_agree = (String) SharedPreferencesUtil.getData("permission_SENSORS", "");
        if (!is_sensors_permission_agree.isEmpty()) {
            for (int i = 0; i < SENSORS.length; i++) {
                if (mPermissions.contains(SENSORS[i])) {
                    validPermissions.add(SENSORS[i]);
                }
            }
        }

        // Necessary permissions are kept even without stored consent, but only if they were
        // requested, and they are not duplicated when a group already added them.
        for (int i = 0; i < Const.NecessaryPermission.length; i++) {
            if (mPermissions.contains(Const.NecessaryPermission[i])&&!validPermissions.contains(Const.NecessaryPermission[i])) {
                validPermissions.add(Const.NecessaryPermission[i]);
            }
        }

        return validPermissions;
    }

    public interface OnClickBottomListener {
        void onPositiveClick();
    }
}
