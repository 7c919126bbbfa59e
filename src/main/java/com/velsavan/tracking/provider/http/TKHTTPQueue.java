/*
 * Sends queued tracking packages to their target URLs as synchronous HTTP POSTs and reports each
 * attempt as a boolean. The class registers itself as the sender when it sets up the base batch
 * queue, so the queue calls back into sendPackage or sendPackages on this same object. Only an
 * HTTP 200 response counts as delivered; any other code or any exception yields false, while
 * packages with an invalid URL are dropped and reported as sent.
 */
package com.velsavan.tracking.provider.http;

import com.google.gson.JsonArray;
import com.velsavan.core.LogTool;
import com.velsavan.core.network.HTTPResult;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.tracking.serializable.TKBatchSendQueue;
import com.velsavan.tracking.serializable.TKPackage;
import com.velsavan.tracking.serializable.TKPackageSender;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TKHTTPQueue extends TKBatchSendQueue implements TKPackageSender {

    private static final String TAG = "tortanix";

    /**
     * Must run before the queue can send anything, since it registers this instance as the package
     * sender under the given queue tag.
     */
    public void initWithQueue(String queueTag) {
        super.initWithQueue(queueTag, this);
    }

    @Override
    public boolean sendPackage(TKPackage zenPackage) {
        try {
            // An invalid URL returns true, the same result as a delivered package, so the package
            // is skipped rather than reported as a failure.
            if (!zenPackage.isUrlValid()) {
                LogTool.d(TAG, "sendOnQueue, skip invalid url package.");
                return true;
            }

            String url = zenPackage.getUrl();
            LogTool.v(TAG, "sendOnQueue send pack from queue: %s to url: %s", getQueueName(), url);
            // Blocks the calling thread until the server answers; the package's own JSON string is
            // the whole request body.
            HTTPResult result = ZenHTTP.INSTANCE.postJsonToUrlWithHTTPResultSync(
                    null,
                    zenPackage.getJson(),
                    url,
                    false,
                    true
            );

            int httpResponseCode = result.getRespCode();
            if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                LogTool.d(TAG, "sendOnQueue get server resp: %s with code: %d", url, httpResponseCode);
                return true;
            } else {
                LogTool.e(TAG, "[%s]Failed to sendHTTPPackage with http response: %d", getQueueName(), httpResponseCode);
                return false;
            }
        } catch (Exception e) {
            LogTool.e(TAG, "[%s]Failed to sendHTTPPackage due to exception: %s", getQueueName(), e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public boolean sendPackages(List<TKPackage> zenPackages) {
        try {

            int size = zenPackages.size();
            // A single package goes through sendPackage, so it is posted as its own JSON rather
            // than wrapped in an array; an empty list falls through, leaves the map empty and
            // returns true.
            if (size == 1) {
                return sendPackage(zenPackages.get(0));
            }

            // Group packages by their target url so each url gets one batched request
            Map<String, List<TKPackage>> urlPackageMap = new HashMap<>();
            for (TKPackage pack : zenPackages) {
                if (!pack.isUrlValid()) {
                    LogTool.w(TAG, "skip package for invalid url");
                    continue;
                }

                if (!urlPackageMap.containsKey(pack.getUrl())) {
                    urlPackageMap.put(pack.getUrl(), new ArrayList<>());
                }
                List<TKPackage> dupUrlList = urlPackageMap.get(pack.getUrl());
                Objects.requireNonNull(dupUrlList).add(pack);
            }
            // Reached when every package had an invalid URL; nothing is posted and the batch
            // counts as sent.
            if (urlPackageMap.isEmpty()) {
                return true;
            }
            for (Map.Entry<String, List<TKPackage>> entry : urlPackageMap.entrySet()) {
                String url = entry.getKey();
                List<TKPackage> packages = entry.getValue();

                // Each group's body is a JSON array of its packages' objects, e.g. three packages
                // for one URL become a single POST of a three-element array.
                JsonArray array = new JsonArray();
                for (TKPackage pack : packages) {
                    array.add(pack.getJsonObject());
                }

                HTTPResult result = ZenHTTP.INSTANCE.postJsonToUrlWithHTTPResultSync(
                        null,
                        array.toString(),
                        url,
                        false,
                        true
                );

                int respCode = result.getRespCode();
                // Stops at the first URL that does not answer 200: groups posted earlier stay
                // posted, later groups are not tried, and the whole call returns false. HashMap
                // iteration order decides which groups come first.
                if (HttpURLConnection.HTTP_OK != respCode) {
                    LogTool.e(TAG, "sendPackages to url: %s with code: %d", url, respCode);
                    return false;
                } else {
                    LogTool.d(TAG, "sendPackages %d to url: %s", array.size(), url);
                }
            }
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "sendPackages %s failed with error: %s", getQueueName(), e.getLocalizedMessage());
            return false;
        }
    }
}
