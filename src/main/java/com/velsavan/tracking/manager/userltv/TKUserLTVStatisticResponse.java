/*
 * Fetches a per-user LTV statistic from a server, maps the JSON reply onto this class with Gson,
 * and can keep a JSON copy in a local file. loadUserLTVStatisticResponse runs the blocking
 * getUserLTVStatisticResponse inside a FutureTask on the TKManager executor, so callers read the
 * result through Future.get. The cache methods round-trip the object through toJson and fromJson
 * under one fixed file name. getDebugProperties turns the fields into debug list items, where the
 * LTV lists become buttons that open nested lists of records.
 */
package com.velsavan.tracking.manager.userltv;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DeviceTool;
import com.velsavan.core.util.FileUtil;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * User LTV statistic response from the server, parsed with Gson.
 */
public class TKUserLTVStatisticResponse {
    /**
     * Field names stay in snake_case because default Gson settings map JSON keys to fields by
     * exact name; renaming a field silently drops that key.
     */
    public String err_code;
    public String country;
    /**
     * Seconds since the epoch, since getDateByServerUnixTime multiplies it by 1000 to get
     * milliseconds.
     */
    public long server_unix_time;
    public List<TKUserLTVRecord> previous_oneday_ad_ltv;
    public List<TKUserLTVRecord> previous_oneday_ad_iap_ltv;
    /**
     * Returns null, not a failed future, if getting the executor or submitting throws. A null
     * reply from the server arrives as a null from Future.get, while a parse exception inside call
     * arrives as an ExecutionException.
     */
    public static Future<TKUserLTVStatisticResponse> loadUserLTVStatisticResponse(Context context, String url) {
        try {
            ExecutorService executor = TKManager.getInstance().getExecutorService();
            FutureTask<TKUserLTVStatisticResponse> future =
                    new FutureTask<>(new Callable<TKUserLTVStatisticResponse>() {
                        @Override
                        public TKUserLTVStatisticResponse call() throws Exception {

                            TKUserLTVStatisticResponse response = getUserLTVStatisticResponse(context, url);
                            return response;
                        }
                    });
            // The FutureTask itself is submitted, so the future returned below is the one the
            // executor actually runs.
            executor.submit(future);
            return future;
        } catch (Exception e) {
            LogTool.e("tortanix", e.getLocalizedMessage());
            return null;
        }
    }

    public static TKUserLTVStatisticResponse loadUserLTVStatisticResponseFromCache(Context context) {
        String jsonString = FileUtil.readObjectFromFile(
                context, getUserLTVStatisticCacheFileName(), getUserLTVStatisticCacheFileName(), String.class);
        // Null or empty file content means there is no cache and gives null. Content that is not a
        // JSON object makes JsonParser or getAsJsonObject throw, and nothing here catches it.
        if (jsonString != null && !jsonString.isEmpty()) {
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            return TKUserLTVStatisticResponse.fromJson(jsonObject);
        } else {
            return null;
        }
    }

    /**
     * The response must be non-null, since toJson is called on it before anything else.
     */
    public static boolean saveUserLTVStatisticResponseToCache(Context context, TKUserLTVStatisticResponse response) {
        return FileUtil.writeObjectToFile(response.toJson(), context,
                getUserLTVStatisticCacheFileName(), getUserLTVStatisticCacheFileName());
    }

    public static boolean clearCache(Context context) {
        return FileUtil.deleteFile(context, getUserLTVStatisticCacheFileName());
    }

    private static String getUserLTVStatisticCacheFileName() {
        return "UserLTVStatisticCacheFile.json";
    }


    public static TKUserLTVStatisticResponse getUserLTVStatisticResponse(Context context, String urlString) {
        JsonObject data = new JsonObject();
        data.addProperty("package_name", context.getPackageName());
        data.addProperty("platform", "android");
        data.addProperty("debug_country", DeviceTool.getCountryCode(context));
        data.addProperty("sdk_version", ZenApp.getSdkVersion());
        String resp = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, data.toString(), urlString);
        // A null or empty body is the only failure checked here; it is logged and returns null.
        if (resp == null || resp.isEmpty()) {
            LogTool.e("tortanix", "loadUserLTVStatisticResponse failed: " + urlString);
            return null;
        }
        // A reply that is not a JSON object throws here instead of returning null.
        JsonObject jsonResponse = JsonParser.parseString(resp).getAsJsonObject();
        return TKUserLTVStatisticResponse.fromJson(jsonResponse);
    }

    private static TKUserLTVStatisticResponse fromJson(JsonObject jsonObject) {
        return new Gson().fromJson(jsonObject, TKUserLTVStatisticResponse.class);
    }

    private String toJson() {
        return new Gson().toJson(this);
    }

    public Date getDateByServerUnixTime() {
        // Multiplying in long avoids int overflow. For example, server_unix_time 90 gives a Date
        // 90000 ms after the epoch, and a missing field stays 0, which gives the epoch itself.
        return new Date(server_unix_time * 1000);
    }

    public List<ListItem> getDebugProperties() {

        List<ListItem> list = new ArrayList<>();

        list.add(new BasicInfoItem("ErrorCode", err_code));
        list.add(new BasicInfoItem("Country", country));
        list.add(new BasicInfoItem("ServerUnixTime", getDateByServerUnixTime().toString()));
        // Lists missing from the JSON stay null after Gson parsing, so their cells are left out
        // instead of showing an empty list.
        if (previous_oneday_ad_ltv != null) {
            list.add(createDebugCellByRecords("previousOnedayAdLtv", previous_oneday_ad_ltv));
        }

        if (previous_oneday_ad_iap_ltv != null) {
            list.add(createDebugCellByRecords("previousOnedayAdIapLtv", previous_oneday_ad_iap_ltv));
        }

        return list;
    }

    private ListItem createDebugCellByRecords(String cellTitle, List<TKUserLTVRecord> records) {
        // The detail list is only built when the button is clicked, by reading the records list
        // that was captured when the cell was created.
        ButtonItem cellItem = new ButtonItem(cellTitle, "Detail", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<ListItem> infoItems = new ArrayList<>();
                for (TKUserLTVRecord record : records) {
                    // The format needs percent to be an integer type and revenue_threshold a
                    // floating type, or String.format throws on click. %f uses the device's
                    // default locale.
                    String recordInfo = String.format("percent %d, revneue_threshold: %f",
                            record.percent, record.revenue_threshold);
                    ButtonItem recordCell = new ButtonItem(recordInfo, "Detail", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ZenCommonListActivity.startCommonListActivity(record.getDebugProperties(), recordInfo, view.getContext());
                        }
                    });
                    infoItems.add(recordCell);
                }
                ZenCommonListActivity.startCommonListActivity(infoItems, cellTitle, view.getContext());
            }
        });

        return cellItem;
    }
}
