/*
 * Collects the SDK's helpers: resource lookup by name, the device id, the permission request flow,
 * a form POST over HttpURLConnection, RSA signing, MD5, and the online parameter fetch.
 * getParamUrl builds on httpPost and writes the answer into the shared ConfigParam instance, so
 * later readers such as getCurrentChannel see the online values. requestPermissions drives the
 * Wrapper's action queue when there is nothing to ask.
 */
package com.mellevex.east2westsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;
import java.util.Map;

public class Utils {
    /**
     * Android passes this code back to onRequestPermissionsResult, which is how the answer is
     * matched to this request.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Used for both the connect and the read timeout, so each phase of a request may wait up to
     * five seconds.
     */
    private static final int TIMEOUT_MS = 5000;

    /** The id of the resource of that name and type in the app's package, 0 when there is none. */
    public static int GetItemID(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public static String getCurrentChannel(Activity activity) {
        return ConfigParam.getInstance(activity).Channel;
    }

    public static String getDeviceId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Enter asks Android for the permissions; Reject tells the player what is still missing and
     * opens the app's settings page (onResume checks again). Nothing to ask lets the queue go on.
     */
    public static void requestPermissions(final Activity activity, String[] permissions, Const.PermissionRequestState state) {
        // With an empty list no request is made; the Wrapper's next queued action is run directly
        // instead.
        if (permissions.length == 0) {
            Wrapper.getInstance().excuteNextAction();
        } else if (state == Const.PermissionRequestState.Enter) {
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
        } else {
            StringBuilder missing = new StringBuilder("游戏需要以下权限才能运行，请在设置中开启：");
            for (String permission : permissions) {
                // Only the part after the last dot is shown, so
                // "android.permission.READ_PHONE_STATE" becomes "READ_PHONE_STATE"; a name without
                // a dot shows whole, because lastIndexOf gives -1.
                missing.append("\n").append(permission.substring(permission.lastIndexOf('.') + 1));
            }
            // Not cancelable, so back and outside taps cannot close it; the settings button is the
            // only way out.
            new AlertDialog.Builder(activity).setTitle("权限不足").setMessage(missing).setCancelable(false)
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                            activity.startActivity(intent);
                        }
                    }).show();
        }
    }

    /** Posts the values as a form; the answer's body, or null when the request fails. */
    public static String httpPost(String url, ContentValues values) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Keys and values are URL-encoded and joined with &, so sku "a b" is sent as
                // "sku=a+b".
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200 returns null, the same as an exception, so callers only
            // need a null check.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.LOGE("httpPost " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream, collecting the whole body
            // before decoding it as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.LOGE("httpPost " + url + " failed-" + e);
            return null;
        } finally {
            // Runs on every path, success, non-200 and exception alike, so each connection is
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** SHA256withRSA signature of data with a base64 PKCS#8 key, in base64; null when it fails. */
    public static String rsaSign(String data, String privateKey) {
        try {
            // The key is decoded from base64 with DEFAULT, which accepts line breaks. The
            // signature is encoded with NO_WRAP, so it comes out on one line.
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(spec));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.LOGE("rsaSign failed-" + e);
            return null;
        }
    }

    /** MD5 of text in lower-case hex. */
    public static String encryptionMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so byte -1 prints as "ff" and 10 as
                // "0a", always two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Every Java platform must provide MD5, so this only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Asks the parameter server for the SKU's parameters; each value it answers replaces the config
     * value of that name. With no answer the shipped config stays.
     */
    public static void getParamUrl(Activity activity, Handler handler, String sku, Callback.CallbackListener callback) {
        ConfigParam config = ConfigParam.getInstance(activity);
        ContentValues content = new ContentValues();
        content.put("sku", sku);
        // Blocks the calling thread for the whole round trip, up to the connect and read timeouts.
        String answer = httpPost(config.ParamUrl, content);
        if (answer == null) {
            Logger.LOGE("getParamUrl: no answer, the shipped config stays");
            return;
        }
        try {
            JSONObject json = new JSONObject(answer);
            // The answer must look like {"code":0,"params":{"Channel":"x"}}; that example sets
            // config.Channel to "x". Any other code leaves the config unchanged.
            if (json.getInt("code") != 0) {
                Logger.LOGE("getParamUrl: " + json.optString("msg") + ", the shipped config stays");
                return;
            }
            JSONObject params = json.getJSONObject("params");
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String name = it.next();
                // getField finds only public fields of ConfigParam. An unknown name throws, and
                // the catch ends the loop, leaving the names already set in place.
                ConfigParam.class.getField(name).set(config, params.getString(name));
                Logger.LOGD("getParamUrl: " + name + " set online");
            }
        } catch (Exception e) {
            Logger.LOGE("getParamUrl: bad answer-" + e + ", the shipped config stays");
        }
    }
}
