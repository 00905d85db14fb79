/*
 * Base wrapper that runs a game's SDK work as a queue of ActionState steps. setAction runs a step
 * at once when nothing is pending, or else queues it; excuteAction dispatches on mAction; each
 * step ends by calling excuteNextAction to start the next step, or clearNextAction to fail every
 * queued step. Initialise queues the startup chain (privacy consent, permission prompt, permission
 * check, InitSDK) and starts the splash-image chain and parameter fetch through mHandler. Login,
 * name check and purchase are queued the same way; the AntiAddictionKit callback and pay-limit
 * check gate purchases, and subclasses supply loginAction, logoutAction and purchaseAction.
 * Unsettled payment request ids live in a persisted static map that is queried against a signed
 * HTTP endpoint, and the class also reports online and offline status, redeems codes and shows
 * exit and general dialogs.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.antiaddiction.sdk.AntiAddictionKit;
import com.mellevex.east2westsdk.view.Callable;
import com.mellevex.east2westsdk.view.PermissionRequestDialog;
import com.mellevex.east2westsdk.view.PrivacyPolicyTipDialog;
import com.mellevex.statistics.WrapperStatistics;

import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Several hooks (setScreentOrient, loginAction, logoutAction, purchaseAction, onRestart and the
 * other lifecycle methods) only log or do nearly nothing here. Channel behaviour comes from
 * overriding them. An overridden step must finish by calling excuteNextAction or clearNextAction,
 * or the queue stays on that step.
 */
public class BaseWrapper {

    /**
     * Alphabet used by generate; each output character is picked from it at random.
     */
    private static final String DIGITS = "0123456789";
    /**
     * Preference key that holds the persisted map of unsettled request ids to goods ids. It is
     * read in Initialise and rewritten whole by addRequestId and removeRequestId.
     */
    protected static final String UNCHECKPAYREQUESTID = "UN_CHECK_PAY_REQUEST_IDS";
    protected Activity mActivity = null;
    protected Callback.CallbackListener mCallback;
    protected ConfigProducts mProduct = null;
    /**
     * Set to true only by the splash chain in mHandler, when the next numbered splash asset can't
     * be opened. That happens after the last image has been shown, or at once if there is none.
     */
    protected boolean mIsSplash = false;
    protected Const.GameUser mUser;

    /**
     * The base class never assigns this after its initialiser. login and purchase read it to
     * decide whether a Login step is needed, and a checkNameAuthen step fails the whole queue
     * while it is still eNotLogin.
     */
    protected LoginState mLoginState = LoginState.eNotLogin;
    /**
     * Becomes true only in nameAuthenticationAction. While it is false, login and purchase queue a
     * checkNameAuthen step. It also picks the ct value that authOnline and authOffline send.
     */
    protected boolean isNameAuthentication = false;
    /**
     * Not read or written anywhere in this class.
     */
    protected String[] mRequestPermissions;
    public Activity GetCurrentActivity() {
        return mActivity;
    }
    /**
     * Age band from 0 to 4, set by SetUserType, or set to 4 by nameAuthenticationAction. It is
     * passed to AntiAddictionKit.login. With a value of 4, a Purchase step skips the pay-limit
     * check.
     */
    private int userType = 0;
    /**
     * Delay in milliseconds before LoginedAuthor reports success. Zero reports at once, on the
     * calling thread.
     */
    public int nextLoginDelayTime = 0;
    //是否为第一次启动游戏
    private boolean isFirstStart = true;
    //游戏是否在游戏状态中或被中断（后台）
    private boolean isGaming = true;

    /**
     * 实名认证信息中的PI，值为"null"时上传空字符串
     */
    protected String mPi="";
    //恢复游戏状态后，判定是否需要尝试查询掉单的计时器
    protected Timer resumeCheckTimer=null;
    //查询掉单限制标志
    protected boolean mIsSupplement=false;

    public BaseWrapper(){
        mIsSplash=false;
    }
    public Callback.CallbackListener GetCallback() {
        return mCallback;
    }
    protected String mSku;
    /**
     * Stores the SKU and posts message 1. The Handler then starts a worker thread that calls
     * Utils.getParamUrl with this SKU, so the network fetch stays off the Handler's thread.
     */
    protected void setSku(String sku)
    {
        mSku = sku;
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = sku;
        mHandler.sendMessage(msg);
    }
    protected String mUUid;
    public void SetUID(String value){
        mUUid=value;
    }
    public String GetUID(){return mUUid;}
    /**
     * Empty hook. Initialise calls it with the orientation read from ConfigParam.
     */
    protected void setScreentOrient(Const.ScreentOrient screentOrient)
    {

    }

    public ConfigProducts getProduct() {
        return mProduct;
    }

    public boolean IsTencentChannel(){
        return false;
    }
    /**
     * Entry point; call it before any other method. It stores the activity and callback, starts
     * the splash chain (message 2 with count 0), loads the unsettled-order map, fetches parameters
     * for the SKU, and reads the supplement URL. It then queues the four startup steps.
     */
    public void Initialise(Activity activity, Callback.CallbackListener callback) {
        mActivity = activity;
        mCallback = callback;
        isGaming=true;

        Logger.LOGD("[basewrapper]init-");
        mProduct = new ConfigProducts(activity);
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        msg.obj = activity;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
        // The store is opened with its file name before the static getHashMapData and
        // putHashMapData calls, which take no context of their own.
        SharedPreferencesUtil.getInstance(activity,"pay_request_ids");
        CheckPayRequestIdmap= SharedPreferencesUtil.getHashMapData(UNCHECKPAYREQUESTID, String.class);
        setSku(ConfigParam.getInstance(activity).SKU);
        String strScreenOrient = ConfigParam.getInstance(activity).ScreenOrient;
        Const.ScreentOrient screenOrient = Const.ScreentOrient.HORIZONTA;
        // Only the exact, case-sensitive text VERTICAL selects portrait. Any other value, such as
        // "vertical" or an empty string, falls back to HORIZONTA.
        if (strScreenOrient.compareTo("VERTICAL") == 0) {
            screenOrient = Const.ScreentOrient.VERTICAL;
        }
        setScreentOrient(screenOrient);
        mE2WSupplementUrl = ConfigParam.getInstance(mActivity).E2WSupplementUrl;


        //设置初始化的具体动作，按顺序加入动作队列
        setAction(ActionState.PricacyPllicy,null);
        // The PricacyPllicy step above ran immediately, because nothing was pending. These three
        // are queued behind it and run in this order as each step calls excuteNextAction. The true
        // passed to CheckPermission makes the first check use the Enter request state.
        setAction(ActionState.PermissionRequest,null);
        setAction(ActionState.CheckPermission,true);
        setAction(ActionState.Init,null);

    }

    /**
     * Handles the Init step. It starts statistics, styles and configures the anti-addiction
     * dialogs from Const flags, registers the result callback, initialises AntiAddictionKit, and
     * then advances the queue.
     */
    protected void InitSDK(){
        Logger.LOGD(GetStoreName()+"[InitSDK]");
        //WrapperStatistics初始化
        WrapperStatistics.Instance(mActivity);
        //防沉迷弹窗样式配置
        AntiAddictionKit.getCommonConfig()
                .dialogBackground(Const.AntiDialogBackgroud) //设置防沉迷弹窗的背景
                .dialogTitleTextColor(Const.AntiDialogTitleTextColor) //设置防沉迷弹窗标题字体颜色
                .dialogContentTextColor(Const.AntiDialogContentTextColor) //设置防沉迷弹窗内容字体颜色
                .dialogButtonBackground(Const.AntiDialogButtonBackgroud) //设置防沉迷弹窗按钮背景
                .dialogButtonTextColor(Const.AntiDialogButtonTextColor) //设置防沉迷弹窗按钮字体颜色
        ;
        //防沉迷配置，根据对应的配置开启防沉迷的弹窗提示
        AntiAddictionKit.getFunctionConfig()
                .useSdkRealName(Const.AntiIsRealName) //是否使用 SDK 实名弹窗提示
                .useSdkOnlineTimeLimit(Const.AntiIsOnlineTime) //是否使用 SDK 游戏时长弹窗提示
                .useSdkPaymentLimit(Const.AntiIsPaymentLimit) //是否使用 SDK 充值限制弹窗提示
                .showSwitchAccountButton(Const.AntiIsAccountButton);//是否使用界面中的切换账号按钮
        // Result codes move the action queue along. 1000 logs the user in again with the current
        // mUUid and userType. 1020 continues the pending purchase. 1025 fails it and clears the
        // queue. 1060 queues a name check. Every other code is only logged.
        protectCallBack = new AntiAddictionKit.AntiAddictionCallback(){
            @Override
            public void onAntiAddictionResult(int resultCode, String msg) {
                switch (resultCode) {
                    case 1000://注销
                        Logger.LOGD("logout success", true);
                        AntiAddictionKit.login(mUUid,userType);
                        break;
                    case 1010://未使用
                        Logger.LOGD("[no use]realName success", true);
                        break;
                    case 1015://未使用
                        Logger.LOGD("[no use]realName fail", true);
                        break;
                    case 1020://充值无限制回调
                        // tmpPurchaseItem was stored by the Purchase branch of excuteAction just
                        // before checkPayLimit was called, so this resumes that same step.
                        purchaseAction(tmpPurchaseItem);
                        Logger.LOGD(" pay no limit", true);
                        break;
                    case 1025://充值限制回调
                        Logger.LOGD("pay limit", true);
                        // Reports the order built by newPurchaseItem. clearNextAction then cancels
                        // the resume timer and fails every step still queued behind the purchase.
                        mCallback.onPurchaseFailedCallBack(mPurchaseItem);
                        clearNextAction();
                        break;
                    case 1030:
                        Logger.LOGD("[no use]time limit --[current userType]"+userType, true);
                        break;
                    case 1500://账号类型转换
                        Logger.LOGD("[no uses]USER TYPE CHANGE", true);
                        break;
                    case 2000://防沉迷弹窗显示
                        Logger.LOGD("[no use]config:AAK WINDOW SHOW", true);
                        break;
                    case 2500://防沉迷弹窗消失
                        Logger.LOGD("[no use]config:AAK WINDOW DISMISS", true);
                        break;
                    case 1060://实名界面显示回调
                        Logger.LOGD("[no use]open realName", true);
                        // setAction ignores a state that is already queued, so repeated 1060
                        // results add at most one pending checkNameAuthen.
                        setAction(ActionState.checkNameAuthen,null);
                        break;
                    case 1080://无发言限制回调
                        Logger.LOGD("[no use]chat no limit", true);
                        break;
                    case 1090://有发言限制回调
                        Logger.LOGD("[no use]chat limit", true);
                        break;
                    default:
                        break;
                }
            }
        };


        // Once the kit is initialised, excuteNextAction leaves the Init step and starts whatever
        // is queued next, such as a Login queued early by the game.
        AntiAddictionKit.init(mActivity,protectCallBack);
        excuteNextAction();
    }
    /**
     * Collects every manifest permission that is not yet granted and filters the list through
     * PermissionRequestDialog.GetVaildPermission. It then asks Utils.requestPermissions for the
     * rest, using state Enter on the first pass and Reject when onResume runs the check again. On
     * success it does not advance the queue itself; onRequestPermissionsResult advances it once
     * every returned permission is granted.
     */
    protected void CheckPermission(boolean startCheck) {
        Logger.LOGD(GetStoreName()+"[CheckPermission]"+startCheck);
        try {
            String permissions[] = mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> permissionRequest=new LinkedList<>();
            for (int i = 0; i < permissions.length; i++) {
                int checkSelfPermission = ContextCompat.checkSelfPermission(mActivity, permissions[i]);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.add(permissions[i]);
                    Logger.LOGD("[basewrapper]CheckPermission-" + permissions[i]);
                }
            }
            permissionRequest = PermissionRequestDialog.GetVaildPermission(permissionRequest);
            Logger.LOGD("[basewrapper]GetVaildPermission-" + permissionRequest.size());
            Utils.requestPermissions(mActivity,permissionRequest.toArray(new String[permissionRequest.size()]), startCheck? Const.PermissionRequestState.Enter: Const.PermissionRequestState.Reject);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package info can't be read, the step is skipped so the startup chain keeps
            // going to Init.
            excuteNextAction();
        }
    }

    /**
     * Shows the privacy dialog only while the stored flag is empty. Agreeing stores "agree" and
     * advances, so later launches go straight to excuteNextAction. A false or null result finishes
     * the activity and kills the process, so the game can't continue without consent.
     */
    protected void PricacyPllicy(){
        String isAgree=(String)SharedPreferencesUtil.getData("PricacyPllicy_key","");
        if(isAgree.isEmpty()){
            PrivacyPolicyTipDialog policyDialog=new PrivacyPolicyTipDialog(mActivity, new Callable() {
                @Override
                public void functionrun(Object param) {
                    // The dialog hands back an Object. A null is treated the same as a refusal.
                    Boolean isSucess=(Boolean)param;
                    if(isSucess!=null&&isSucess){
                        SharedPreferencesUtil.putData("PricacyPllicy_key","agree");
                        excuteNextAction();
                    }
                    else{
                        mActivity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });
            policyDialog.show();
        }
        else{
            excuteNextAction();
        }
    }


    /**
     * Shows a one-time dialog listing the permissions not yet granted. The callback ignores its
     * argument: any result stores "Permission_agree" and advances the queue. The actual system
     * request happens in the CheckPermission step that follows.
     */
    protected void PermissionRequest(){
        String isAgree=(String)SharedPreferencesUtil.getData("Permission_agree","");
        Logger.LOGD("[baseWrapper]PermissionRequest "+isAgree);
        if(isAgree.isEmpty()){
        try {
            String permissions[] = mActivity.getPackageManager()
                    .getPackageInfo(mActivity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> permissionRequest=new LinkedList<>();
            for (int i = 0; i < permissions.length; i++) {
                int checkSelfPermission = ContextCompat.checkSelfPermission(mActivity, permissions[i]);
                if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    permissionRequest.add(permissions[i]);
                    Logger.LOGD("[basewrapper]CheckPermission-" + permissions[i]);
                }
            }
                // The "1" is passed through as given. The list may be empty if everything is
                // already granted.
                PermissionRequestDialog permissionDialog = new PermissionRequestDialog(mActivity, "1", permissionRequest, new Callable() {
                    @Override
                    public void functionrun(Object param) {

                        SharedPreferencesUtil.putData("Permission_agree", "agree");
                        excuteNextAction();

                    }
                });
                permissionDialog.show();

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // As in CheckPermission, a missing package skips the step instead of leaving the
                // queue waiting.
                excuteNextAction();
            }
        }
        else{
            excuteNextAction();
        }
    }



    /**
     * 可选回调
     * 游戏在重新回到第一状态可选择调用此接口
     */
    public void onRestart() {
        Logger.LOGI(GetStoreName()+ "[onRestart]");
    }
    /**
     * 建议调用。
     * 在目标主线程调用onPause接口，停止补单计时器。
     * 游戏标记为待机状态
     */
    public void onPause() {
        // Clearing isFirstStart means the next onResume counts as a return from the background.
        // Cancelling the timer stops a pending supplement query while the game is paused.
        Logger.LOGI(GetStoreName()+ "[onPause]");
        isGaming=false;
        isFirstStart=false;
        WrapperStatistics.getInstance().onPause();
        if(resumeCheckTimer!=null){
            resumeCheckTimer.cancel();
        }
    }
    /**
     * 建议调用。
     * 在目标主线程调用onResume接口。
     *游戏标记为游戏状态
     *如果正在支付，则在5秒后判定是否进行补单
     */
    public void onResume() {
        isGaming=true;
        Logger.LOGI(GetStoreName()+ "[onResume]");
        // The very first onResume after launch is skipped, so nothing here runs during startup.
        if(!isFirstStart) {
            // If the permission step is still current on return, for example after the user
            // visited system settings, the check runs again with startCheck false, which uses the
            // Reject request state.
            if(mAction==ActionState.CheckPermission){
                CheckPermission(false);
            }
          // While a purchase is still in progress on return, a Timer thread waits 5 * 1000 ms. If
          // the step is still Purchase and the game has not been paused again, it asks the server
          // whether mPurchaseItem was paid. onPause, purchaseAction and closeCheckpurchaseTimer
          // cancel this timer.
          if(mAction==ActionState.Purchase){
              resumeCheckTimer = new Timer();
              resumeCheckTimer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                      if (mAction==ActionState.Purchase&&isGaming) {
                          supplementPurchase(mPurchaseItem);
                      }
                      // Clearing the field after the run lets later cancel calls see that no timer
                      // is pending.
                      resumeCheckTimer=null;
                  }
              }, 5 * 1000);
          }
            //暂停时长
            WrapperStatistics.getInstance().onResume();
            AntiAddictionKit.onResume();
        }
    }
     /**
     * 可选回调
     * 游戏离开完全不见了。该回调时，请立即存储游戏，准备退出
     */
    public void onStop() {
        Logger.LOGI(GetStoreName()+ "[onStop]");
        AntiAddictionKit.onStop();
    }

    public void onDestroy() {
        Logger.LOGI(GetStoreName()+ "[onDestroy]");
    }

    /**
     * @return WrapperName
     */
    public String GetStoreName() {
        // Uses the runtime class, so log prefixes name the concrete subclass rather than
        // BaseWrapper.
        return getClass().getSimpleName();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Logger.LOGI(GetStoreName()+ "[onConfigurationChanged]");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.LOGI(GetStoreName()+ "[onActivityResult]");
    }

    /**
     *
     * @param intent
     * 传递给Activity的新intent
     */
    public void onNewIntent(Intent intent) {
        Logger.LOGI(GetStoreName()+ "[onNewIntent]");
    }

    /**
     * Permissions the user denied are requested again with the Reject state. When none are denied,
     * the queue advances. The arrays are read by the same index. An empty result, which gives a
     * list size of 0, is treated as all granted and advances.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.LOGI(GetStoreName()+ "[onRequestPermissionsResult]");
        List<String> requestPermission=new LinkedList<>();
         for(int i=0;i<permissions.length;i++){
             if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                 requestPermission.add(permissions[i]);
                 Logger.LOGD("RequestPermissionsResult-reject-"+permissions[i]);
             }
         }
         if(requestPermission.size()>0){
             Utils.requestPermissions(mActivity,requestPermission.toArray(new String[requestPermission.size()]), Const.PermissionRequestState.Reject);
         }
         else {
             excuteNextAction();
         }
    }
    /**
     * 可选调用.
     * 激活校验序列号
     */
    public final void CheckLience() {
        // Queued like any other step. The base checkLienceAction reports success at once and
        // advances.
        setAction(ActionState.CheckLience,null);
    }

    /**
     * Default licence check with nothing to verify. A null callback is skipped, but the queue
     * still advances.
     */
    protected void checkLienceAction(){
        Logger.LOGD(GetStoreName()+ "[CheckLience]");
        if (mCallback != null) {
            mCallback.onLicenseSuccess();
        }
        excuteNextAction();
    }
    /**
     * 登陆，默认使用LOGIN_HUAWEI_OPTIONAL登录类型
     */
    public final void Login() {
        // Uses the default LoginType from Const.
        login(Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
    }

    /**
     * 登陆.
     * 已登录时直接回调登陆成功，否则加入登陆动作
     */
    public final void login(Const.LoginType loginType) {
        // With an existing session, or the eNotAccount state, no Login step is queued. Success is
        // reported directly, and LoginedAuthor then calls excuteNextAction.
        if (mLoginState == LoginState.eLogined) {
            LoginedAuthor();
        }
        else if(mLoginState==LoginState.eNotAccount){
            LoginedAuthor();
        }
        else {
            // Login is queued before checkNameAuthen, so the name check runs only after the login
            // step advances. If mLoginState is still eNotLogin by then, the check clears the
            // queue.
            setAction(ActionState.Login,loginType);
            if(!isNameAuthentication) {
                setAction(ActionState.checkNameAuthen,null);
            }
        }
    }
    /**
     * 回调登陆成功，nextLoginDelayTime不为0时延时回调
     */
    private void LoginedAuthor() {
        // The delayed path posts to mHandler, so the callback and the queue advance run on the
        // thread that owns that Handler, nextLoginDelayTime milliseconds later.
        if (nextLoginDelayTime == 0) {
            mCallback.onLoginSuccessCallBack(mUser);
            excuteNextAction();
        } else {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mCallback.onLoginSuccessCallBack(mUser);
                    excuteNextAction();
                }
            }, nextLoginDelayTime);
        }
    }
    /**
     * 调用注销账号接口
     */
    public final void logout() {
        setAction(ActionState.Logout,null);
    }

    /**
     * Only logs here. An overriding login has to update mLoginState and call excuteNextAction or
     * clearNextAction, since nothing else ends the Login step.
     */
    protected void loginAction(Const.LoginType type){
        Logger.LOGI(GetStoreName()+ "[loginAction]"+type);

    }
    protected void logoutAction(){
        Logger.LOGI(GetStoreName()+ "[logoutAction]");
    }

    /**
     * 实名认证
     */

    protected void nameAuthenticationAction(){
        // Default name check for channels without their own. It marks the user as authenticated
        // with userType 4, the band SetUserType gives ages 18 and up. Advancing from the
        // checkNameAuthen step then calls AntiAddictionKit.login with that type.
        Logger.LOGE(GetStoreName()+ "[nameAuthenticationAction] if channel has name function,please not call ",true);
        isNameAuthentication = true;
        userType=4;
        excuteNextAction();
    }

    //防沉迷上线接口
    protected void authOnline(){

        // Runs on a new thread because Utils.httpPost is blocking. The form sends bt "1" for going
        // online, and the reply is logged by parseStr with Online set to 1.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ContentValues cv = new ContentValues();
                cv.put("fun", "update");
                cv.put("bizId", ConfigParam.getInstance(mActivity).GovBizId);
                cv.put("si", Utils.getDeviceId(mActivity));
                cv.put("bt", "1");//bt为1代表上线调用接口
                // ct is 0 only for an authenticated user whose mPi is not the literal text "null",
                // and 2 otherwise. With the default mPi of "" and a completed name check, the form
                // sends ct 0 and an empty pi.
                if(isNameAuthentication&&!mPi.equals("null")){
                    cv.put("ct",0);
                }
                else{
                    cv.put("ct",2);
                }
                cv.put("di", Utils.getDeviceId(mActivity));
                // The literal text "null" is sent as an empty pi. Any other value, including "",
                // is sent as it is.
                if (mPi.equals("null")) {
                    Logger.LOGD("pi为null，已使用空字符串代替");
                    cv.put("pi", "");
                } else {
                    cv.put("pi", mPi);
                }
                Logger.LOGD("上线接口："+cv.toString());
                String jsonStr = Utils.httpPost("https://auth.gamesdk.example:9090/wlc/addiction.php", cv);
                parseStr(jsonStr,1);
            }
        }).start();
    }

    //防沉迷下线接口
    protected void authOffline(){
        // Same form as authOnline, except bt is "0" and the reply is parsed with Online set to 0.
        new Thread(new Runnable() {
            @Override
            public void run() {

                ContentValues cv = new ContentValues();
                cv.put("fun", "update");
                cv.put("bizId", ConfigParam.getInstance(mActivity).GovBizId);
                cv.put("si", Utils.getDeviceId(mActivity));
                cv.put("bt","0");//bt为0代表下线调用该接口
                if(isNameAuthentication&&!mPi.equals("null")){
                    cv.put("ct",0);
                }
                else{
                    cv.put("ct",2);
                }
                cv.put("di", Utils.getDeviceId(mActivity));
                if (mPi.equals("null")) {
                    Logger.LOGD("pi为null，已使用空字符串代替");
                    cv.put("pi", "");
                } else {
                    cv.put("pi", mPi);
                }
                Logger.LOGD("下线接口："+cv.toString());
                String jsonStr = Utils.httpPost("https://auth.gamesdk.example:9090/wlc/addiction.php", cv);
                parseStr(jsonStr,0);
            }
        }).start();
    }
    /**
     * json数据解析操作
     *
     * @param str
     * @param Online 1为在线调用解析，0为下线调用解析
     */
    protected void parseStr(String str, int Online) {
        // Only the code "11300" counts as success. A reply with no code or msg key throws
        // JSONException, and the catch also takes NullPointerException, so every failure here is
        // only logged.
        Logger.LOGD(Online + " + " + "数据上传接口返回结果=" + str);
        try {
            JSONObject json = new JSONObject(str);
            if (json.getString("code").equals("11300")) {
                // The conditional wraps the whole concatenation in its second branch. The server
                // msg is therefore appended only when Online is 0; when Online is 1 only the first
                // text is logged.
                Logger.LOGD(Online == 1 ? "上线" :
                                "下线 + "
                                + ParseUnicodeToCh(json.getString("msg")),
                        true);
            } else {
                Logger.LOGD(Online
                                + " + " + "国家防沉迷系统上下线"
                                + "数据上传失败" + "code:"
                                + json.getString("code")
                                + "msg"
                                + ParseUnicodeToCh(json.getString("msg")),
                        true);
            }
        } catch (JSONException | NullPointerException e) {
            Logger.LOGD(Online
                            + " + rep error + " + "国家防沉迷系统上下线"
                            + "数据解析失败"
                            + e.toString(), true);
        }
    }

    public String ParseUnicodeToCh(String message) {
        String resultString = message;
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(message);
        while (matcher.find()) {
            char ch = (char) Integer.parseInt(matcher.group(2), 16);
            resultString = resultString.replace(matcher.group(1), ch+"");
        }
        return resultString;
    }
    /**
     * Can be called from any thread, because the toast is posted through runOnUiThread.
     */
    public void Message(final String news) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mActivity, news, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * An id that ConfigProducts doesn't know fails at once, with a GameItem whose only field set
     * is index. Nothing is queued in that case.
     */
    public final void purchase(String purchaseItem) {
        ConfigProducts.Item item = mProduct.getItem(purchaseItem);
        if (item == null) {
            Logger.LOGE("item error[item is null]"+purchaseItem);
            Const.GameItem productItem = new Const.GameItem();
            productItem.index = purchaseItem;
            mCallback.onPurchaseFailedCallBack(productItem);
            return;
        } else {
             purchase(item);
        }
    }
    /**
     * The price and name are written into the item returned by getItem before it is queued. An
     * unknown id falls back to purchase(String), which reports the failure.
     */
    public final void purchase(String purchaseId,String price,String priceName) {
        ConfigProducts.Item item = mProduct.getItem(purchaseId);
        if (item == null) {
            purchase(purchaseId);
            return;
        }
        item.sProductPrice=price;
        item.sProductName=priceName;
         purchase(item);
    }

    /**
     * Queues up to three steps in order: Login if not logged in, checkNameAuthen if not
     * authenticated, then Purchase. Because setAction skips a state already waiting in the queue,
     * a second purchase while one Purchase is still queued is dropped. The check is against the
     * queue only, not the running step.
     */
    public final void purchase(ConfigProducts.Item item) {
        if(mLoginState==LoginState.eNotLogin){
            setAction(ActionState.Login, Const.LoginType.LOGIN_HUAWEI_OPTIONAL);
        }
        if(!isNameAuthentication){
            setAction(ActionState.checkNameAuthen,null);
        }
        setAction(ActionState.Purchase,item);
    }

    /**
     * Base purchase only cancels the resume timer. The paying subclass must end the step with
     * excuteNextAction or clearNextAction.
     */
    protected void purchaseAction(ConfigProducts.Item item){
        if(resumeCheckTimer!=null){
            resumeCheckTimer.cancel();
        }
    }
    /**
     * Static map from request id to goods id for orders not yet settled. It is shared by every
     * instance and loaded in Initialise; before that it is null. Each change rewrites the whole
     * map to preferences.
     */
    protected static Map<String,String> CheckPayRequestIdmap = null;
    protected void addRequestId(String requestid,String goodsid){
        CheckPayRequestIdmap.put(requestid,goodsid);
        SharedPreferencesUtil.putHashMapData(UNCHECKPAYREQUESTID,CheckPayRequestIdmap);
    }
    protected void removeRequestId(String requestid){
        CheckPayRequestIdmap.remove(requestid);
        SharedPreferencesUtil.putHashMapData(UNCHECKPAYREQUESTID,CheckPayRequestIdmap);
    }
    //补单地址
    protected String mE2WSupplementUrl;
    /**
     * Asks the server about every stored request id on one worker thread. If the wrapper isn't
     * initialised, it queues Init and a SupplementPurchase step instead. While mIsSupplement is
     * true it only shows a toast. Callbacks are posted to the UI thread.
     */
    public void supplementPurchase(){
        if(mCallback!=null&&mActivity!=null) {
            if(!mIsSupplement) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.LOGE("start supplement!");
                        Map<String, String> checkpaymapCopy=new HashMap<>();
                        // The loop walks a copy, so it can remove entries with it.remove while
                        // removeRequestId changes the original map from the UI thread.
                        checkpaymapCopy.putAll(CheckPayRequestIdmap);
                        for (Iterator<Map.Entry<String, String>> it = checkpaymapCopy.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, String> entry = it.next();
                            final String reqId=entry.getKey();
                            Logger.LOGI("requid:" + reqId,true);
                            ContentValues content = new ContentValues();

                            String channel = Utils.getCurrentChannel(mActivity);
                            // rand is a SecureRandom int and may be negative. The signed text is
                            // "requestId=" + id + "&" + rand, so for id R1 and rand 42 it signs
                            // requestId=R1&42. The same rand and id are also sent as plain fields.
                            Random random = new SecureRandom();
                            String rand = random.nextInt() + "";
                            content.put("userID", mUUid);
                            content.put("requestId", reqId);
                            content.put("channel", channel);
                            content.put("rand", rand);
                            String data = "requestId=" + reqId + "&" + rand;
                            String url = mE2WSupplementUrl;
                            String privateKey = ConfigParam.getInstance(mActivity).E2WSupplementPirvateKey;
                            String sign = Utils.rsaSign(data, privateKey);
                            content.put("sign", sign);
                            content.put("appid", ConfigParam.getInstance(mActivity).SKU);
                            final String req = Utils.httpPost(url, content);
                            Logger.LOGD("req-" + req);

                            final String goodsid=entry.getValue();
                            // With no reply, this id is left in the persisted map and asked about
                            // again on the next run.
                            if (req == null || req.isEmpty()) {
                                continue;
                            }
                            JSONTokener jsonTokener = new JSONTokener(req);
                            try {
                                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                                if (jsonObject != null) {
                                    int code = jsonObject.getInt("code");
                                    // Only code 0 calls removeRequestId, which drops the id from
                                    // the persisted map. Code 1 and other codes report failure but
                                    // leave the stored id in place.
                                    if (code == 0) {
                                        // This removes the entry from the local copy only.
                                        it.remove();
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {

                                                Const.GameItem item=new Const.GameItem();
                                                item.index=goodsid;
                                                item.cpOrderID=reqId;
                                                mCallback.onSupplementPurchaseSuccessCallBack(item);
                                                removeRequestId(reqId);
                                            }
                                        });
                                        continue;
                                    } else if (code == 1) {
                                        final String msg = jsonObject.getString("msg");
                                        Logger.LOGI(code + "[" + msg + "]");
                                        it.remove();
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {

                                                Const.GameItem item=new Const.GameItem();
                                                item.index=goodsid;
                                                item.cpOrderID=reqId;
                                                mCallback.onSupplementPurchaseFailedCallBack(item, code + "", msg);
                                            }
                                        });
                                        continue;
                                    } else {
                                        final String msg = jsonObject.getString("msg");
                                        Logger.LOGD(code + "[" + msg + "]");
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {

                                                Const.GameItem item=new Const.GameItem();
                                                item.index=goodsid;
                                                item.cpOrderID=reqId;
                                                mCallback.onSupplementPurchaseFailedCallBack(item, code + "", msg);
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.LOGE(e.toString(), true);
                            }
                        }
                    }
                }).start();
            }else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity,"查询中，请稍候...", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            // Queues Init followed by a SupplementPurchase step, which the queue runs after Init
            // advances.
            Logger.LOGE("init fail. please check if not Initialise.", true);
            setAction(ActionState.Init,null);
            setAction(ActionState.SupplementPurchase,null);
        }
    }

    /**
     * 检测当前支付订单的掉单接口。
     */
    protected void supplementPurchase(final Const.GameItem purchaseitem){
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues content = new ContentValues();

                String channel = Utils.getCurrentChannel(mActivity);
                Random random = new SecureRandom();
                String rand = random.nextInt() + "";
                content.put("userID", mUUid);
                content.put("requestId", purchaseitem.cpOrderID);
                content.put("channel", channel);
                content.put("rand", rand);
                String data = "requestId=" + purchaseitem.cpOrderID + "&" + rand;
                String url = mE2WSupplementUrl;
                String privateKey = ConfigParam.getInstance(mActivity).E2WSupplementPirvateKey;
                String sign = Utils.rsaSign(data, privateKey);
                content.put("sign", sign);
                content.put("appid", ConfigParam.getInstance(mActivity).SKU);
                final String req = Utils.httpPost(url, content);
                Logger.LOGD("req-" + req);

                if (req == null || req.isEmpty()) {
                    return;
                }
                JSONTokener jsonTokener = new JSONTokener(req);
                try {
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    if (jsonObject != null) {
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mCallback.onPurchaseSuccessCallBack(purchaseitem);
                                    removeRequestId(purchaseitem.cpOrderID);
                                    excuteNextAction();
                                }
                            });

                        } else {
                            // Unlike the success branch, the failure callback and clearNextAction
                            // run on this worker thread.
                            mCallback.onPurchaseFailedCallBack(purchaseitem);
                            clearNextAction();

                        }
                    }
                } catch (Exception e) {
                    // A reply that isn't a JSON object, or has no int code, also fails the
                    // purchase and clears the queue.
                    Logger.LOGE("purchase supplement err-"+e.toString(), true);
                    mCallback.onPurchaseFailedCallBack(purchaseitem);
                    clearNextAction();
                }
                }
        }).start();
    }

    /**
     * 兑换功能.
     */
    public void RedeemCode(String strCDK)
    {
        // Delivers one callback per item rather than a merged list.
        RedeemCode(strCDK, false);
    }

    /**
     * 兑换功能.
     * @param callbackAll
     *			true:系列码返回多个道具时，合并所有道具为一个道具返回获取兑换的道具列表
     *			false:系列码返回多个道具时，每次调用返回一个道具
     *
     */
    public void RedeemCode(String strCDK, boolean callbackAll)
    {
        ConfigParam config = ConfigParam.getInstance(mActivity);
        RedeemCode(strCDK, callbackAll, config.E2WExchangeAppid, config.E2WExchangeToken, config.E2WExchangeUrl);
    }

    /**
     * Posts the code synchronously on the calling thread. The sign is Utils.encryptionMD5 of
     * accesstoken followed by the code, for example token T and code ABC give the MD5 of TABC. The
     * dialog path in mHandler calls this from a new thread.
     */
    protected void RedeemCode(String strCDK, boolean callbackAll, String appid, String accesstoken, String exchangeUrl)
    {
        String prKey = accesstoken + strCDK;
        String sign = Utils.encryptionMD5(prKey);
        ContentValues content = new ContentValues();
        content.put("appid", appid);
        content.put("sign", sign);
        content.put("cdkey", strCDK);
        content.put("channel", Utils.getCurrentChannel(mActivity));
        Logger.LOGD("RedeemCode-"+strCDK+" sign-"+sign);
        String reply = Utils.httpPost(exchangeUrl, content);
        // A null reply reports -1002. A parse error reports -1001. A code other than "0" passes
        // the server's code and msg to onExchangeFailedCallBack.
        if (reply != null) {
            JSONTokener jsonParser = new JSONTokener(reply);
            try {
                JSONObject result = (JSONObject) jsonParser.nextValue();
                String errorcodeString = result.getString("code");
                if (errorcodeString.equalsIgnoreCase("0")) {
                    JSONArray jArray = result.getJSONArray("msg");
                    int nNum =  jArray.length();
                    // With callbackAll true and two or more entries, the whole msg array is sent
                    // as one JSON string. A single entry still goes through the loop below.
                    if ( nNum > 1 && callbackAll)
                    {
                        // 系列码返回多个道具时，合并所有道具为一个道具返回获取兑换的道具列表
                        mCallback.onExchangeSuccessCallBack(jArray.toString());
                        return;
                    }
                    // Each entry is a JSON object that maps item keys to counts. An entry of
                    // {"gold":"10"} gives onExchangeSuccessCallBack("gold", "10"), one call per
                    // key.
                    for(int i = 0; i < nNum ;i++)
                    {
                        String strkey = jArray.getString(i);

                        JSONObject jsonObject = new JSONObject(strkey);
                        Iterator<String> iterator = jsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String num = jsonObject.getString(key);
                            Integer.parseInt(num);
                            mCallback.onExchangeSuccessCallBack(key, num);
                        }

                    }
                } else {
                    String errorMsg = result.getString("msg");
                    mCallback.onExchangeFailedCallBack(errorcodeString, errorMsg);
                    Logger.LOGI("exchange errcode-"+errorcodeString+errorMsg);
                }
            } catch (JSONException e) {
                Logger.LOGI("exchange err-"+e);
                mCallback.onExchangeFailedCallBack("-1001", "json err");
            }
        } else {
            mCallback.onExchangeFailedCallBack("-1002", "network err");
        }
    }
    /**
     * Reads the exchange URL from config and goes through redeem(String) and exchange, which shows
     * the code-entry dialog.
     */
    public void redeem() {
        if (mCallback != null &&mActivity!=null) {
            String exchangeUrl=ConfigParam.getInstance(mActivity).E2WExchangeUrl;
            redeem(exchangeUrl);
        } else {
            Logger.LOGE("init fail. please check if not Initialise.",true);
        }
    }

    public void redeem(String exchangeUrl) {
        if (mCallback != null && mActivity != null) {
            String appid=ConfigParam.getInstance(mActivity).E2WExchangeAppid;
            String accesstoken=ConfigParam.getInstance(mActivity).E2WExchangeToken;
            exchange(appid, accesstoken, exchangeUrl);
        } else {
            Logger.LOGE("init fail. please check if not Initialise.",true);
        }
    }

    /**
     * Posts message 3 with the exchange parameters and the current callback. mHandler then shows
     * the code-entry dialog on the UI thread.
     */
    public void exchange(String appid, String accesstoken, String exchangeUrl) {
        if (mCallback != null && mActivity != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = 3;
            Const.ExchangeParam ep = new Const.ExchangeParam();
            ep.appid = appid;
            ep.accesstoken = accesstoken;
            ep.exchangeUrl = exchangeUrl;
            ep.callback = mCallback;
            msg.obj = ep;
            mHandler.sendMessage(msg);
        } else {
            Logger.LOGE("init fail. please check if not Initialise.",true);
        }
    }

    /**
     * Posts the confirm dialog to the decor view so it is built on the UI thread. Confirming
     * finishes the activity and kills the process; cancelling only dismisses the dialog.
     */
    public void exitGame() {
        if (mCallback != null && mActivity != null) {
            mActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("确认退出吗?");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

        } else {
            Logger.LOGE("init fail. please check if not Initialise.",true);
        }
    }

    /**
     * A null list does nothing. The dialog is built on mActivity, so Initialise must have run.
     * Confirming finishes every listed activity in turn and then kills the process.
     */
    public void exitGame(final ArrayList<Activity> activityList) {
        if (activityList != null) {
            mActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("确认退出吗?");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for(int i=0; i<activityList.size();i++){
                                activityList.get(i).finish();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            });

        }
    }

    /**
     * Order number made of the formatted time, then a random number from 0 to 9999 with no
     * padding, then the fixed text "10000". If the time text is T and the random draw is 37, the
     * result is T3710000.
     */
    protected String getOutTradeNoIn() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);
        Random r = new Random();
        key = key + r.nextInt(10000) + "10000";
        return key;
    }

    /**
     * 由商品生成新订单
     */
    protected Const.GameItem newPurchaseItem(ConfigProducts.Item item) {
        Const.GameItem purchaseItem = new Const.GameItem();
        purchaseItem.cpOrderID = getOutTradeNoIn();
        purchaseItem.index = item.sProductIndex;
        purchaseItem.name = item.sProductName;
        purchaseItem.price = Float.parseFloat(item.sProductPrice);
        return purchaseItem;
    }

    /**
     * Maps age to a band: 0 gives 0, below 8 gives 1, 8 to 15 gives 2, 16 or 17 gives 3, and 18
     * and up gives 4. For example, 12 gives 2, and a negative age falls into band 1.
     */
    protected void SetUserType(int userAge){
        if(userAge==0){
            userType=0;
        }
        else if(userAge<8){
            userType=1;
        }
        else if(userAge>=8&&userAge<16){
            userType=2;
        }
        else if(userAge==16||userAge==17){
            userType=3;
        }
        else{
            userType=4;
        }
    }
    protected int GetUserType(){return userType;}

    /**
     * Kept so the callback object set up in InitSDK stays referenced.
     */
    private AntiAddictionKit.AntiAddictionCallback protectCallBack;
    /**
     * The product of the Purchase step waiting for the pay-limit result. Callback code 1020 passes
     * it on to purchaseAction.
     */
    private ConfigProducts.Item tmpPurchaseItem;

    protected enum LoginState {
        eNotLogin,
        eLogined,
        eNotAccount,
    }
    /**
     * Set only when the pay-limit check runs, that is for userType other than 4. It is read by the
     * resume timer and by callback code 1025.
     */
    protected Const.GameItem mPurchaseItem;
    /**
     * The running step, or empty when idle. Non-empty values are assigned by excuteAction or
     * setCurrentstate. setAction and excuteNextAction read it to decide whether to run now or
     * queue.
     */
    private ActionState mAction = ActionState.empty;
    /**
     * Bound to the looper of the thread that constructs this object. Message 1 fetches parameters,
     * 2 shows the next splash image, and 3 shows the redeem dialog.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    final String sku = (String) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.getParamUrl(mActivity, mHandler, sku, mCallback);
                        }
                    }).start();
                    break;
                // Splash chain: count 0 opens e2wsdk_splash.png and count n opens
                // e2wsdk_splashn.png. Each image is shown full screen for about 3 seconds, and
                // then message 2 is sent again with count + 1. With assets for counts 0 and 1,
                // both are shown and the missing count 2 asset ends the chain, setting mIsSplash.
                case 2:
                    final Activity activity = (Activity) msg.obj;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    String name = "e2wsdk_splash.png";
                    final int count = msg.arg1;
                    if (count > 0) {
                        name = "e2wsdk_splash" + count + ".png";
                    }

                    InputStream in = null;
                    try {
                        in = activity.getResources().getAssets().open(name);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // in stays null when the asset can't be opened, which ends the chain.
                    if(in!=null) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        try {
                            in.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        activity.getWindow().getDecorView().post(new Runnable() {
                            @Override
                            public void run() {

                                final ImageView iv = new ImageView(activity);
                                iv.setImageBitmap(bitmap);

                                // addContentView lays the image over the game's existing content
                                // instead of replacing it.
                                activity.addContentView(iv, params);
                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                Logger.LOGD("Image ：01----------");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The 3 second wait runs on its own thread so the UI
                                            // thread is not blocked.
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Removal is posted 300 ms later, while the next message
                                        // is posted at once. The next image is therefore added
                                        // before the current one is removed, so there is no gap
                                        // between them.
                                        activity.getWindow().getDecorView().postDelayed(new Runnable() {
                                            public void run() {
                                                ViewGroup vg = (ViewGroup) iv.getParent();
                                                vg.removeView(iv);
                                            }
                                        }, 300);
                                        activity.getWindow().getDecorView().post(new Runnable() {
                                            public void run() {
                                                Message message = mHandler.obtainMessage();
                                                message.what = 2;
                                                message.obj = activity;
                                                message.arg1 = count + 1;
                                                mHandler.sendMessage(message);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        });
                    }
                    else{
                        Logger.LOGD("Image is null");
                        mIsSplash=true;
                    }
                    Logger.LOGD("mIsSplash: " + mIsSplash);
                    break;
                // Shows the code-entry dialog. Both buttons hand their work to new threads,
                // because RedeemCode makes a blocking HTTP call.
                case 3:
                    final Const.ExchangeParam ep = (Const.ExchangeParam) msg.obj;

                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            final EditText codeInput = new EditText(mActivity);
                            // Caps the input at 10 characters.
                            codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle("请输入兑换码:").setView(codeInput).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            ep.callback.onExchangeCancelCallBack();
                                        }
                                    }).start();
                                }
                            });
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            RedeemCode(codeInput.getText().toString(), false, ep.appid, ep.accesstoken, ep.exchangeUrl);
                                        }
                                    }).start();
                                }
                            });
                            // The dialog can't be dismissed with Back or an outside tap, so the
                            // user must pick one of the two buttons.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    protected ActionState getCurrentstate(){
        return mAction;
    }
    protected void setCurrentstate(ActionState actionState){
        mAction=actionState;
    }
    /**
     * An empty state is ignored. When idle with nothing queued, the step runs immediately and
     * synchronously. Otherwise the step is dropped if the same state is already queued, then added
     * to the end of the queue, and the queue is started if mAction is idle.
     */
    protected void setAction(ActionState nextAction,Object data){
        Logger.LOGD("setAction-"+nextAction+"-current action-"+getCurrentstate()+"--"+Log.getStackTraceString(new Throwable()));
        if(nextAction==ActionState.empty){
            return;
        }


        if(mAction!=ActionState.empty||mActionQueue.size()!=0){
            // 队列中已有同类动作时不重复加入
            for(ActionItem targetaction:mActionQueue){
                if(targetaction.mState==nextAction){
                    return;
                }
            }
            mActionQueue.offer(new ActionItem(nextAction,data));
            if(mAction==ActionState.empty){
                excuteNextAction();
            }
        }
        else{
            excuteAction(new ActionItem(nextAction, data));
        }
    }
    /**
     * Ends the current step and starts the next queued one synchronously, or marks the wrapper
     * idle when the queue is empty. Leaving checkNameAuthen logs the user into AntiAddictionKit,
     * and leaving Purchase cancels the resume timer.
     */
    protected void excuteNextAction(){
        Logger.LOGD("excuteNextAction-"+mAction+"--"+Log.getStackTraceString(new Throwable()));
        if(mAction==ActionState.checkNameAuthen){
            AntiAddictionKit.login(mUUid, userType);
        }
        if(mAction==ActionState.Purchase){
            closeCheckpurchaseTimer();
        }
        if(mActionQueue.size()>0){
            excuteAction(mActionQueue.poll());
        }
        else {
            mAction=ActionState.empty;
        }
    }

    /**
     * Fails the current step and every queued one. Leaving checkNameAuthen logs out of
     * AntiAddictionKit. Queued CheckLience, Login and Purchase steps get their failure callbacks,
     * while queued SupplementPurchase steps are run instead. Other states are dropped silently.
     */
    protected void clearNextAction(){
        Logger.LOGD("clearNextAction-"+mAction+"--"+Log.getStackTraceString(new Throwable()));
        if(mAction==ActionState.checkNameAuthen){
            AntiAddictionKit.logout();
        }
        if(mAction==ActionState.Purchase){
            closeCheckpurchaseTimer();
        }
        mAction=ActionState.empty;
        for(ActionItem targetaction:mActionQueue){
            Logger.LOGD("clearAction-"+targetaction.mState);
            switch (targetaction.mState){
                case CheckLience:
                    mCallback.onLicenseFailed();
                    break;
                case Login:
                    mCallback.onLoginFailedCallBack();
                    break;
                case Purchase:
                    final ConfigProducts.Item purchaseitem=(ConfigProducts.Item)targetaction.mParamdata;
                    Const.GameItem reitem = new Const.GameItem();
                    // A queued Purchase holds the ConfigProducts.Item, so the failure callback
                    // receives a GameItem with only index set.
                    reitem.index = purchaseitem.sProductIndex;
                    mCallback.onPurchaseFailedCallBack(reitem);
                    break;
                case SupplementPurchase:
                    supplementPurchase();
                    break;
            }
        }
        // A new empty queue replaces the old one, so nothing of the failed chain runs later.
        mActionQueue=new LinkedList<>();
    }
    protected void closeCheckpurchaseTimer(){
        if(resumeCheckTimer!=null){
            resumeCheckTimer.cancel();
        }
    }

    /**
     * If the item's state equals the running step, nothing runs and mAction is left as it is.
     * Otherwise mAction is set first, so code the action calls can see its own step.
     */
    private void excuteAction(ActionItem nextAction){
        if(mAction!=nextAction.mState){
            mAction=nextAction.mState;
            switch (mAction){
                case CheckLience:
                    checkLienceAction();
                    break;
                case Login:
                    Const.LoginType loginType=(Const.LoginType)nextAction.mParamdata;
                    loginAction(loginType);
                    break;
                case Purchase:
                    // Adults (band 4) go straight to purchaseAction. Everyone else gets an order
                    // built by newPurchaseItem and a pay-limit check in whole cents. A price of
                    // 6.0 is checked as 600 and 0.99 as 99, and the kit callback then continues or
                    // fails the step.
                    if(userType==4){
                        ConfigProducts.Item item = (ConfigProducts.Item)nextAction.mParamdata;
                        purchaseAction(item);
                    }
                    else {
                        tmpPurchaseItem = (ConfigProducts.Item) nextAction.mParamdata;
                        mPurchaseItem = newPurchaseItem(tmpPurchaseItem);
                        AntiAddictionKit.checkPayLimit(Math.round(mPurchaseItem.price * 100));
                    }
                    break;
                case SupplementPurchase:
                    supplementPurchase();
                    break;
                case empty:
                    break;
                case PricacyPllicy:
                    PricacyPllicy();
                    break;
                case PermissionRequest:
                    PermissionRequest();
                    break;
                case CheckPermission:
                    CheckPermission((boolean)nextAction.mParamdata);
                    break;
                case Init:
                    InitSDK();
                    break;
                case Logout:
                    logoutAction();
                    break;
                case checkNameAuthen:
                    // Without a login the chain can't continue. Setting mAction to empty first
                    // makes clearNextAction skip the AntiAddictionKit logout before it fails the
                    // queued steps, such as a Purchase waiting behind this check.
                    if (mLoginState==LoginState.eNotLogin) {
                        mAction=ActionState.empty;
                        clearNextAction();
                    }
                    else {
                        nameAuthenticationAction();
                    }
                    break;
                // States without a case, such as Exchange, advance straight to the next step.
                default:
                    excuteNextAction();
                    break;
            }
        }
    }

    protected enum ActionState{
        empty,
        PricacyPllicy,
        PermissionRequest,
        CheckPermission,
        Init,
        CheckLience,
        Login,
        Logout,
        Purchase,
        Exchange,
        SupplementPurchase,
        checkNameAuthen
    }

    /**
     * One queued step with its argument. The argument is a LoginType for Login, a
     * ConfigProducts.Item for Purchase, a Boolean for CheckPermission, and null for the other
     * states.
     */
    private class ActionItem{
        public ActionState mState;
        public Object      mParamdata;
        public ActionItem(ActionState state,Object paramData){
            mState=state;
            mParamdata=paramData;
        }
    }
    /**
     * First-in, first-out queue of steps waiting behind mAction. clearNextAction replaces it.
     */
    private Queue<ActionItem> mActionQueue=new LinkedList<>();

    /**
     * Finishes the activity when there is one, and always kills the process.
     */
    protected void KillGameRightNow() {
        if (mActivity != null) {
            mActivity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Empty in this class.
     */
    public void FuncNo1() {
    }
    public void FuncNo2() {
    }
    public void FuncNo3() {
    }
    public void FuncNo4() {
    }

    /**
     * Builds the alert on the UI thread, using the Material alert theme from API 21 and the device
     * default dark theme before that. A button whose text equals "nil" is left out. A button whose
     * text contains 退出 ignores the listener passed in: it kills the game only when isExiting is
     * true, and otherwise just dismisses.
     */
    public void AndroidActionPopup(final String title, final String message,final String positiveText,final String neutralText,final String negativeText,
                                   final DialogInterface.OnClickListener positiveListener,
                                   final DialogInterface.OnClickListener neutralListener,
                                   final DialogInterface.OnClickListener negativeListener)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int themeVersion = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeVersion = android.R.style.Theme_Material_Dialog_Alert;
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(mActivity, themeVersion).create();
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);

                if(!positiveText.equals("nil"))
                {
                    if(positiveText.contains("退出")) {
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(isExiting){
                                    KillGameRightNow();
                                }
                                alertDialog.dismiss();
                            }
                        });
                    }
                    else{
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,positiveText,positiveListener);
                    }
                }
                if(!neutralText.equals("nil")) {
                    if(neutralText.contains("退出")) {
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(isExiting){
                                    KillGameRightNow();
                                }
                                alertDialog.dismiss();
                            }
                        });
                    }
                    else{
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,neutralText,neutralListener);
                    }
                }
                if(!negativeText.equals("nil")) {
                    if(negativeText.contains("退出")) {
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(isExiting){
                                    KillGameRightNow();
                                }
                                alertDialog.dismiss();
                            }
                        });
                    }
                    else{
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,negativeText,negativeListener);
                    }
                }
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                // With both flags off, only a button closes the dialog.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Read only by the exit buttons in AndroidActionPopup. This class never sets it to true.
     */
    protected boolean isExiting=false;
    /**
     * The order number is the formatted time, then appid, channel, the last five characters of
     * userId and three random digits. userId abc1234567 gives 34567, and 42 is padded to 00042.
     * The padding replaces every space, so a userId of a b gives 00a0b.
     */
    public static synchronized String getUNOrderNum(String userId, String appid, String channel) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmssSSS", Locale.getDefault());
        Date date = new Date();
        String localDate = format.format(date);
        String randomNumeric = generate(3);  // 生成3位随机数
        int subStrLength = 5;
        int length = userId.length();
        String subStr = "";
        if (length >= subStrLength) {
            subStr = userId.substring(length - subStrLength, length);
        } else {
            // 不足5位时左侧补0
            subStr = String.format("%" + subStrLength + "s", userId).replace(' ', '0');
        }
        String orderNum = localDate + appid + channel + subStr + randomNumeric;
        return orderNum;
    }

    /**
     * Returns length random digits, keeping leading zeros. For example, 3 can give 007, and 0
     * gives an empty string.
     */
    public static String generate(int length) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int index = r.nextInt(DIGITS.length());
            char digit = DIGITS.charAt(index);
            sb.append(digit);
        }
        return sb.toString();
    }
}
