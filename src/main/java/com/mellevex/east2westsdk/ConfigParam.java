package com.mellevex.east2westsdk;

import android.content.Context;

import com.google.gson.Gson;
import com.mellevex.east2westsdk.view.PermissionRequestDialog;

/**
 * The SDK's config, read once from the asset e2wsdk_config.json. Online parameters
 * (Utils.getParamUrl) may replace its values by field name.
 */
public class ConfigParam {
    static final String CONFIG_FILE = "e2wsdk_config.json";
    static ConfigParam sInstance;

    public String SKU;
    public String Channel;
    public String ScreenOrient;
    public String ParamUrl;
    public String GovBizId;
    public String E2WSupplementUrl;
    public String E2WSupplementPirvateKey;
    public String E2WExchangeAppid;
    public String E2WExchangeToken;
    public String E2WExchangeUrl;

    public static synchronized ConfigParam getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Gson().fromJson(PermissionRequestDialog.PreadJsonFile(CONFIG_FILE, context), ConfigParam.class);
        }
        return sInstance;
    }
}
