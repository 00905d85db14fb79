/*
 * Wraps a non-cancelable CustomScaleDialog showing the "east_privacy_policy_dialog" layout. The
 * buttons are wired when the dialog reports its view is created. Each button first dismisses the
 * dialog and then hands its answer to the callable.
 */
package com.mellevex.east2westsdk.view;

import android.app.Activity;
import android.view.View;

import com.mellevex.east2westsdk.Utils;

/**
 * The privacy policy with agree and disagree; hands Boolean.TRUE or Boolean.FALSE to the callable.
 * Only the buttons close it.
 */
public class PrivacyPolicyTipDialog {
    private final Activity mActivity;
    private final Callable mCallable;
    private final CustomScaleDialog mDialog;

    public PrivacyPolicyTipDialog(final Activity activity, Callable callable) {
        mActivity = activity;
        mCallable = callable;
        mDialog = CustomScaleDialog.newInstance(activity, CustomScaleDialog.DIALOG_TYPE_NORMAL);
        mDialog.setContentView("east_privacy_policy_dialog", false);
        mDialog.setDialogName("PrivacyPolicyTipDialog");
        mDialog.setCancelable(false);
        mDialog.setOnCreateViewListener(new CustomScaleDialog.IOnCreateViewListener() {
            @Override
            public void setViewAction(View view, int screenOrientation) {
                // The buttons are found only once the view exists, inside this listener, not in
                // the constructor.
                view.findViewById(Utils.GetItemID(activity, "btn_agree", "id")).setOnClickListener(answer(Boolean.TRUE));
                view.findViewById(Utils.GetItemID(activity, "btn_disagree", "id")).setOnClickListener(answer(Boolean.FALSE));
            }
        });
    }

    private View.OnClickListener answer(final Boolean agree) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callable runs, so whatever the callable opens
                // next appears on a screen without this dialog.
                mDialog.dismiss();
                mCallable.functionrun(agree);
            }
        };
    }

    public void show() {
        mDialog.show(mActivity);
    }
}
