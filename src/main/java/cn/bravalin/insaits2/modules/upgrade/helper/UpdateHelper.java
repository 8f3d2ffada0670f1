package cn.bravalin.insaits2.modules.upgrade.helper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.upgrade.db.VersionDbHelper;
import cn.bravalin.insaits2.modules.upgrade.entity.VersionModel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The firmware versions the server allows for each hardware version: the newest ("max") and the
 * oldest still accepted ("min"). Each new helper asks the server for the list and stores it in the
 * version table, where the getters read it.
 */
public class UpdateHelper {
    public static final String TYPE_MAX = "max";
    public static final String TYPE_MIN = "min";

    protected VersionDbHelper mVersionDbHelper;

    /**
     * The answer arrives through the handler; the getters only see what has been stored in the
     * table so far.
     */
    public UpdateHelper() {
        mVersionDbHelper = new VersionDbHelper(BaseApp.getInstance());
        HttpApiClient.getNotAccessToken(BaseApp.getInstance(), "version", null, new ApiResponseHandler() {
            @Override
            public void onResponse(boolean success, JsonObject response, ErrorCode errCode) {
                super.onResponse(success, response, errCode);
                // A failed request, or an answer without "versions", leaves the table as it was.
                if (success && response.has("versions")) {
                    for (JsonElement version : response.getAsJsonArray("versions")) {
                        // Each element is mapped onto VersionModel by field name and inserted as
                        // it comes.
                        mVersionDbHelper.insert(new Gson().fromJson(version, VersionModel.class));
                    }
                }
            }
        });
    }

    public VersionModel getMaxVersion(String hardwareVersion) {
        return mVersionDbHelper.queryModelByType(TYPE_MAX, hardwareVersion);
    }

    public VersionModel getMinVersion(String hardwareVersion) {
        return mVersionDbHelper.queryModelByType(TYPE_MIN, hardwareVersion);
    }

    /**
     * "1.4.2" gives 1.0402: each dotted part counts a hundredth of the one before, so versions
     * compare as numbers. Reading stops at the first part that is not a number; none gives 0.
     */
    public static double resolveVersionStr(String version) {
        double value = 0;
        double scale = 1;
        if (version != null) {
            for (String part : version.trim().split("\\.")) {
                try {
                    // Each part is trimmed, so "1. 4" reads as 1.04. A part of 100 or more spills
                    // into the one before: "1.100" gives 1 + 100 × 0.01 = 2.0, the same as "2".
                    value += Integer.parseInt(part.trim()) * scale;
                } catch (NumberFormatException e) {
                    break;
                }
                // The scale drops only after a part that parsed; "1.x.5" stops at x and gives 1.
                scale /= 100;
            }
        }
        return value;
    }
}
