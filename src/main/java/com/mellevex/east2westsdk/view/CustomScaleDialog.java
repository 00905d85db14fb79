/*
 * Sizes and shows a frameless DialogFragment whose content layout is looked up by name and whose
 * window size is a fraction of the current screen, chosen per orientation. The caller configures
 * it first with setContentView, setLayoutRatio and setOnCreateViewListener. The fragment lifecycle
 * then runs onCreateView, which computes mWidth, mHeight and mScreenOrientation in SetWidthHeight,
 * inflates the layout and hands it to the listener. onStart applies those sizes to the window, and
 * onConfigurationChanged recomputes and reapplies them. dismiss, display, hide and show(Activity)
 * handle removal and visibility even after state has been saved.
 */
package com.mellevex.east2westsdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.mellevex.east2westsdk.Logger;
import com.mellevex.east2westsdk.Utils;

public class CustomScaleDialog extends DialogFragment {
    public static final int DIALOG_TYPE_WITH_LOGO = 0;
    public static final int DIALOG_TYPE_NORMAL = 1;
    public int mScreenOrientation;
    private String mContentViewName;
    private boolean isAutoAdaptLayout = false;
    protected String mDialogName = "";
    /**
     * Each ratio is a fraction of the screen side: at or below 0 gives WRAP_CONTENT, above 1
     * (width) or at least 1 (height) gives MATCH_PARENT, and anything else scales the pixel size.
     */
    private float mLandscapeHeightRatio = 0.7f;
    private float mLandscapeWidthRatio = 0.7f;
    private float mPortraitHeightRatio = 0.0f;
    private float mPortraitWidthRatio = 0.9f;
    /**
     * Width-to-height aspect. It is used only when it is positive and exactly one side resolved to
     * WRAP_CONTENT.
     */
    private float mRatio = 0.0f;
    /**
     * Holds either a pixel size or a WindowManager.LayoutParams constant. It is written only by
     * SetWidthHeight and read by onStart and onConfigurationChanged.
     */
    private int mWidth;
    private int mHeight;
    private IOnCreateViewListener mOnCreateViewListener;

    public CustomScaleDialog() {
        Logger.LOGD("CustomScaleDialog");
        // A bare instance gets theme 0. newInstance replaces this with a named style resource.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    public static CustomScaleDialog newInstance(Context ctx, int dialogType) {
        CustomScaleDialog dialog = new CustomScaleDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, Utils.GetItemID((Activity) ctx, "LtCommonDialog", "style"));
        if (dialogType == DIALOG_TYPE_WITH_LOGO) {
            // A height of -1 maps to WRAP_CONTENT, so only the width follows the screen (0.85 in
            // portrait, 0.8 or 0.5 in landscape). mRatio stays 0, so the height is never derived
            // from the width.
            dialog.setLayoutRatio(0.85f, -1f, 0.8f, -1f);
        } else {
            dialog.setLayoutRatio(0.85f, -1f, 0.5f, -1f);
        }
        return dialog;
    }

    /**
     * Copies this dialog's four ratios and aspect onto the given dialog. It does not copy the
     * content view, listener or name.
     */
    public void cloneDialog(CustomScaleDialog dialog){
        if(dialog != null){
            dialog.setLayoutRatio(mPortraitWidthRatio,mPortraitHeightRatio,mLandscapeWidthRatio,mLandscapeHeightRatio,mRatio);
        }
    }

    @Override
    public void dismiss() {
        if (isAdded()) {
            // From API 24 the fragment is removed with an immediate commit, so it is already gone
            // when dismiss returns. Older versions use the asynchronous dismissAllowingStateLoss.
            // Neither path throws after onSaveInstanceState.
            if (Build.VERSION.SDK_INT >= 24) {
                FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                fragTransaction.remove(this);
                fragTransaction.commitNowAllowingStateLoss();
            } else {
                dismissAllowingStateLoss();
            }
        }
    }

    public void display(){
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.show();
        }
    }

    public void hide() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.hide();
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = null;
        if (mContentViewName != null) {
            // Sizes are computed before inflation so that mScreenOrientation is current when it is
            // passed to the listener below.
            SetWidthHeight();
            Activity activity = getActivity();
            Logger.LOGD("mContentViewName-" + mContentViewName);
            Logger.LOGD("mContentViewName this-" + this);
            int resId = Utils.GetItemID(activity, mContentViewName, "layout");
            Logger.LOGD("mContentViewName-" + resId);
            contentView  = View.inflate(activity, resId, null);
            if (mOnCreateViewListener != null) {
                mOnCreateViewListener.setViewAction(contentView, mScreenOrientation);
            }
        }
        // When no content view name was set, no view is created and the listener is never called.
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.LOGD("mContentViewName-" + mContentViewName);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Uses the sizes computed in onCreateView. Applying them here, after the dialog window
            // exists, sets the final window size.
            dialog.getWindow().setLayout(mWidth, mHeight);
        }
    }

    public void setContentView(String name, boolean autoAdaptLayout) {
        isAutoAdaptLayout = autoAdaptLayout;
        mContentViewName = name;
    }

    public void setDialogName(String name) {
        mDialogName = name;
    }

    public void setLayoutRatio(float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {
        mPortraitWidthRatio = portraitWidth;
        mPortraitHeightRatio = portraitHeight;
        mLandscapeWidthRatio = landscapeWidth;
        mLandscapeHeightRatio = landscapeHeight;
    }

    public void setLayoutRatio(float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight,
                               float ratio) {
        mPortraitWidthRatio = portraitWidth;
        mPortraitHeightRatio = portraitHeight;
        mLandscapeWidthRatio = landscapeWidth;
        mLandscapeHeightRatio = landscapeHeight;
        mRatio = ratio;
    }

    public void setOnCreateViewListener(IOnCreateViewListener listener) {
        mOnCreateViewListener = listener;
    }

    public void show(Activity activity) {
        try {
            FragmentManager fm = activity.getFragmentManager();
            // An already-added fragment is only made visible again. Otherwise any stale instance
            // is removed before it is added under the mDialogName tag, and both commits tolerate
            // saved state.
            if (this.isAdded()) {
                fm.beginTransaction().show(this).commitAllowingStateLoss();
            } else {
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
                fm.beginTransaction().add(this, mDialogName).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-measures on rotation, so the layout switches between the portrait and landscape
        // ratios. mScreenOrientation changes too, but the view is not re-inflated here.
        SetWidthHeight();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(mWidth, mHeight);
        }
    }

    /**
     * Example with a 1080x2400 portrait screen and portrait ratios 0.90 and 0.70: width is 972 and
     * height is 1680. On a 2400x1080 landscape screen with landscape ratios 0.4 and 0.9, width is
     * 960 and height is 972.
     */
    void SetWidthHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        // A square display counts as portrait. Landscape stores 0 in mScreenOrientation, while
        // portrait stores Configuration.ORIENTATION_PORTRAIT.
        if (dm.widthPixels > dm.heightPixels) {

            // landscape
            mScreenOrientation = 0;
            if (mLandscapeWidthRatio <= 0f) {
                mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (mLandscapeWidthRatio > 1f) {
                mWidth = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                mWidth = (int) (dm.widthPixels * mLandscapeWidthRatio);
            }
            if (mLandscapeHeightRatio <= 0f) {
                mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (mLandscapeHeightRatio >= 1f) {
                mHeight = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                mHeight = (int) (dm.heightPixels * mLandscapeHeightRatio);
            }
        } else {

            mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
            if (mPortraitWidthRatio <= 0f) {
                mWidth = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (mPortraitWidthRatio > 1f) {
                mWidth = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                mWidth = (int) (dm.widthPixels * mPortraitWidthRatio);
            }
            if (mPortraitHeightRatio <= 0f) {
                mHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            } else if (mPortraitHeightRatio >= 1f) {
                mHeight = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                mHeight = (int) (dm.heightPixels * mPortraitHeightRatio);
            }
        }
        // Example: width 972, height WRAP_CONTENT and mRatio 1.5 gives a height of (int)(972 /
        // 1.5) = 648. If both sides are pixels, or both are constants, nothing changes.
        if (mRatio > 0) {
            if (mWidth > 0 && mHeight == WindowManager.LayoutParams.WRAP_CONTENT) {
                mHeight = (int) (mWidth / mRatio);
            } else if (mHeight > 0 && mWidth == WindowManager.LayoutParams.WRAP_CONTENT) {
                mWidth = (int) (mHeight * mRatio);
            }
        }
    }

    public interface IOnCreateViewListener {
        void setViewAction(View view, int screenOrientation);
    }
}
