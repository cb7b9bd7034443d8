package com.evlarex.ads;

import java.util.HashMap;

import com.base.json.JsonUtils;
import com.base.util.AdUtils;
import com.base.util.HttpClient;
import com.evlarex.widget.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Internal task for fetching data
 */
final class FetchRunnable implements Runnable {
    private AdController controller;
    private final String placement;
    private final String type;
    private final int width;
    private final int height;
    private final String[] relatedFilters;
    private final int count;
    private final AdController.Callback callback;
    
    FetchRunnable(AdController controller, AdController.Callback callback, String placement, String type, int width, int height, int count, String[] relatedFilters) {
        this.controller = controller;
        this.callback = callback;
        this.placement = placement;
        this.type = type;
        this.width = width;
        this.height = height;
        this.count = count;
        this.relatedFilters = relatedFilters;
    }
    
    /**
     * Runs on a worker thread because waitForConnection blocks. The callback gets -1 when not
     * connected, -2 when the body is not JSON, the server's error code, 0 with the result, or
     * -1000 after an exception.
     * It is called once: an exception after one of these calls back no more.
     */
    @Override
    public final void run() {
        boolean answered = false;
        try {
            if (!controller.waitForConnection(180000L)) { // 3 minutes
                answered = true;
                callback.onResult(-1, null);
                return;
            }
            JSONObject data = controller.withCookie(new JSONObject());
            
            // Send the screen density and size to the Ad Server.
            float density = AdUtils.getDensity(controller.context);
            data.put("plm", placement);
            data.put("t", type);
            data.put("iw", width);
            data.put("ih", height);
            data.put("sd", density);
            // Screen size is sent in density-independent units; for example 1080 px at density 3.0
            // gives 360.
            data.put("sw", Math.round(AdUtils.getScreenWidth(controller.context) / density));
            data.put("sh", Math.round(AdUtils.getScreenHeight(controller.context) / density));
            data.put("cnt", count);
            if (relatedFilters != null && relatedFilters.length > 0) {
                JSONArray jsonFilters = new JSONArray();
                for (int i = 0; i < relatedFilters.length; i++) {
                    jsonFilters.put(relatedFilters[i]);
                }
                data.put("rfs", jsonFilters);
            }
            HttpClient.HttpResponse response = HttpClient.post(
                    controller.buildUrl("fetch?_s=" + controller.getSessionId()), null, data);
            Logger.info("Fetch Response (" + response.getCode() + "): " + response.getBody());

            JSONObject result = JsonUtils.parse(response.getBody());
            if (result == null) {
                answered = true;
                callback.onResult(-2, null);
                return;
            } else if (result.has("error")) {
                Logger.warning(JsonUtils.getString(result, "error/reason", ""));
                Integer errorCode = JsonUtils.getInteger(result, "error/code", Integer.valueOf(-1000));
                if (errorCode != null && errorCode.intValue() == -101) {
                    // error -101: connect again
                    controller.resetConnection();
                }
                // Errors without a code arrive as -1000.
                answered = true;
                callback.onResult(errorCode, null);
                return;
            }
            controller.saveCookie(result);
            // The success callback runs before the fetch.ok ping; a failure after it calls back no more.
            answered = true;
            callback.onResult(0, result);

            if (controller.recordEnabled) {
                HttpClient.get(
                        controller.buildUrl("record/fetch.ok?_s=" + controller.getSessionId()), null);
            }
        } catch (Exception ex) {
            HashMap<String, String> metrics = new HashMap<String, String>();
            metrics.put("error", ex.toString());
            if (controller.recordEnabled) {
                HttpClient.get(
                        controller.buildUrl("record/fetch.error?_s=" + controller.getSessionId()), metrics);
            }
            Logger.error(ex);
            if (!answered)
                callback.onResult(-1000, null);
        }
    }
}
