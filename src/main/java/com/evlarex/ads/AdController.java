package com.evlarex.ads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.base.json.JsonUtils;
import com.base.util.AdDatabase;
import com.base.util.AdUtils;
import com.base.util.HttpClient;
import com.base.prefs.PreferenceStore;
import com.base.service.TaskExecutor;
import com.adkit.data.FileCache;
import com.adkit.data.TaskHandler;
import com.core.message.MessageBus;
import com.evlarex.ActionMonitor;
import com.evlarex.IAd;
import com.evlarex.IAdAudience;
import com.evlarex.IAdService;
import com.evlarex.IBannerAd;
import com.evlarex.ICallback;
import com.evlarex.IConfigService;
import com.evlarex.IDeviceService;
import com.evlarex.IInterstitialAd;
import com.evlarex.INativeAd;
import com.evlarex.IProxyService;
import com.evlarex.common.events.EventData;
import com.evlarex.nativead.NativeAdList;
import com.evlarex.widget.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller of the ad service. It connects to the remote ad server, hands out banner, interstitial and native
 * ads per placement and sends the recorded ad events to the server.
 */
public class AdController implements IAdService {
    enum ConnectionState {
        CONNECTING,
        CONNECTED,
        ERROR,
        NONE,
    };

    public interface Callback {
        void onResult(int errorCode, JSONObject result);
    };

    private String adKey;
    private String serverUrl;
    
    // remote service state
    String urlTemplate;
    volatile ConnectionState state = ConnectionState.NONE; // by default, the service is not connected.
    boolean recordEnabled = true;
    private boolean splashEnabled;
    private boolean hasTasksPermission;

    TaskHandler handler;
    public MessageBus messenger;
    public FileCache imageCache;
    TaskExecutor executor;
    public Context context;
    public Launcher launcher;
    IDeviceService deviceService;
    private AudienceManager audience;
    private IProxyService proxy;
    PreferenceStore prefs;
    private AdDatabase database;
    AdDatabase.DataTable table; // collected data waiting to be sent to the server
    public Map<String, IAd> ads = new HashMap<String, IAd>();
    String activeInterstitial = null;

    EventTracker eventTracker;
    
    /**
     * Create a controller of the ad service
     * @param context - the context
     */
    public AdController(
            Context context,
            IConfigService cfg,
            PreferenceStore prefs,
            TaskHandler handler,
            TaskExecutor executor,
            FileCache imageCache,
            IDeviceService deviceService,
            MessageBus messenger,
            EventData events,
            IProxyService proxy) {
        // Handler construction fails on a thread without a Looper; the failure is only logged.
        try {
            new Handler();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        this.context = context.getApplicationContext();
        this.launcher = new Launcher(this.context);
        this.messenger = messenger;
        this.proxy = proxy;
        this.deviceService = deviceService;
        this.executor = executor;
        this.handler = handler;
        this.imageCache = imageCache;
        this.prefs = prefs;
        this.audience = new AudienceManager(context);

        this.database = AdDatabase.open(context, "reach.database.ad");
        this.table = this.database.getTable("data");
        this.adKey = cfg.get("reach.ads.key", "");
        this.serverUrl = cfg.get("reach.ads.server.uri", "https://api.ads.example");
        this.splashEnabled = cfg.get("reach.ads.splash", false);
        this.hasTasksPermission = AdUtils.hasPermission(context, "android.permission.GET_TASKS");

        Logger.info("* Splash TP : " + hasTasksPermission);
        Logger.info("* Splash V : " + Build.VERSION.SDK_INT + ",18"); 

        this.eventTracker = new EventTracker(context, database, this, events, executor);

        // schedule the action monitor alarm
        ActionMonitor.resetAlarm(context);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    final String getSessionId() {
        return prefs.getString("sid", null);
    }

    final JSONObject withCookie(JSONObject data) {
        try {
            data.put("cookie", prefs.getString("cookie", ""));
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return data;
    }

    final void saveCookie(JSONObject data) {
        prefs.put("cookie", JsonUtils.getString(data, "cookie", null));
    }

    final String buildUrl(String func) {
        return serverUrl + "/api/ads/" + func;
    }
    
    public final String resolveUrl(String fileUrl, boolean proxyEnabled) {
        String url;
        if (fileUrl == null) {
            return null;
        } else if (fileUrl.startsWith("http://") || fileUrl.startsWith("https://")) {
            url = fileUrl;
        } else if (this.urlTemplate == null) {
            url = null;
        } else {
            url = this.urlTemplate.replace(FILE_ID_PLACEHOLDER, fileUrl);
        }
        if (proxyEnabled && proxy != null) {
            url = proxy.getProxyUrl(url);
        }
        if (proxyEnabled) Logger.debug(fileUrl + " -> " + url);
        return url;
    }

    private final static String FILE_ID_PLACEHOLDER = "{id}"; 

    public final JSONObject getDeviceInfo() {
        IDeviceService svc = this.deviceService;
        JSONObject data = svc.getDeviceInfoAsJson();
        try {
            data.put("sp", splashEnabled);
            data.put("caps", "link,app,video,online");
            data.put("key", adKey);
            // Signature is a digest of "key@appId/channel#version".
            data.put("secret", AdUtils.digest(adKey + "@" + svc.getAppID() + "/" + svc.getAppChannel() + "#" + svc.getAppVersion()));
            data.put("user", audience.getUser());
        } catch (JSONException ex) {
            Logger.error(ex);
        }
        return data;
    }

    private boolean isConnected() {
        return (state == ConnectionState.CONNECTED);
    }

    /**
     * Blocks the calling thread, polling with sleeps of 1 s, 2 s, 3 s and so on until connected or
     * about 180 000 ms have passed; the timeout argument is not read. Call it from a worker
     * thread, never from the main thread. An interrupt ends the wait early and stays set.
     */
    final boolean waitForConnection(final long timeout) {
        long begin = System.currentTimeMillis(); 
        // wait with a growing interval for at most 3 minutes, starting a connect attempt whenever not connected.
        long interval = 1000;
        while (!isConnected() && System.currentTimeMillis() - begin < 180000L) {
            try { Thread.sleep(interval); interval += 1000; } catch (InterruptedException ex) { Thread.currentThread().interrupt(); break; }
            // While an attempt is CONNECTING the loop only sleeps, so at most one connect task is
            // queued at a time; after ERROR or NONE the next pass starts a new attempt.
            synchronized (this) {
                if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) continue;

                // connection state machine...
                state = ConnectionState.CONNECTING;
            }
            final AdController self = this;
            executor.execute(new Runnable() {
                public void run() {
                    JSONObject data = self.withCookie(new JSONObject());
                    try {
                        JSONArray apps = self.deviceService.getAppListAsJson();
                        String ac = AdUtils.digest(apps.toString());
                        data.put("ac", ac);
                        data.put("device", self.getDeviceInfo());
                        Logger.info("Ads Connect");

                        String sid = self.getSessionId();
                        Logger.debug("Previous session id : " + sid);

                        HttpClient.HttpResponse res = HttpClient.post(self.buildUrl("connect" + ((sid == null) ? "" : "?_s=" + sid)), null, data);
                        Logger.info("Ads Connect Result : " + res.getBody());

                        if (res.getCode() == 200) {
                            JSONObject result = JsonUtils.parse(res.getBody());
                            // The digest of the installed app list is compared with the one the
                            // server holds; only on a mismatch is the full list queued under the
                            // fixed key "apps", so a newer list replaces an unsent older one.
                            if (!ac.equals(JsonUtils.getString(result, "ac", null))) {
                                // the server has another app list: queue the current one
                                if (ac != null && apps != null) {
                                    try {
                                        JSONObject appsData = new JSONObject();
                                        appsData.put("type", "apps");
                                        appsData.put("ac", ac);
                                        appsData.put("apps", apps);
                                        self.table.put("apps", appsData);
                                        // Does nothing yet because state is not CONNECTED; the
                                        // record is sent by the sendCollectedData call after
                                        // connecting.
                                        self.sendCollectedData();
                                    } catch (Exception ex) {
                                        Logger.error(ex);
                                    }
                                }
                            }

                            Logger.debug("Session " + sid + " -> " + result.getString("sid"));

                            // getString throws if "sid" or "file_url" is missing, which leaves
                            // state as ERROR through the catch below, so a reply without them
                            // never counts as connected.
                            self.prefs.put("sid", result.getString("sid"));
                            
                            self.recordEnabled = result.optBoolean("rec", true);
                            
                            self.urlTemplate = result.getString("file_url");
                            // CONNECTED is set only after urlTemplate is stored, so resolveUrl can
                            // use the template once isConnected is true.
                            self.state = ConnectionState.CONNECTED;
                            self.saveCookie(result);

                            self.sendCollectedData();
                        } else {
                            self.state = ConnectionState.ERROR;
                        }
                    } catch (Exception ex) {
                        self.state = ConnectionState.ERROR;
                        Logger.error(ex);
                    }
                }
            });
        }
        return isConnected();
    }

    /**
     * Each non-blank URL gets its own task that retries up to 10 times, sleeping 3 s, 6 s, up to
     * 30 s before each try, and stops at the first HTTP 200; that is up to 165 s of waiting per
     * URL.
     */
    private void requestTrackingUrls(String[] urls) {
        if (urls == null) return;
        for (int i = 0; i < urls.length; i++) {
            final String url = urls[i];
            if (url == null || url.trim().length() <= 0) continue;
            executor.execute(new Runnable() {
                public void run() {
                    for (int j = 1; j <= 10; j++) {
                        try {
                            Thread.sleep(j * 3000);
                            HttpClient.HttpResponse res = HttpClient.get(url, null);
                            String body = res.getBody();
                            if (body != null && body.length() > 100) {
                                body = body.substring(0, 100);
                            }
                            Logger.debug("Request Track URL (" + j + "):" + url + "(" + res.getCode() + ") :" + body);
                            if (res.getCode() == 200) break;
                        } catch (Exception ex) { 
                            Logger.error(ex);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Tracking URLs fire for every event even without a campaign ID; only the server record needs
     * cmp_id. Event codes: 1 impression, 2 click, 1000 start, 1025, 1050 and 1075 the quartiles,
     * 1100 complete.
     */
    public final void recordEvent(String placement, NativeAdItem data, int event) {
        // Track URLs
        if (event == 1) {
            requestTrackingUrls(data.getTrackers("impression"));
        } else if (event == 2) {
            requestTrackingUrls(data.getTrackers("click"));
        } else if (event == 1000) {
            requestTrackingUrls(data.getTrackers("start"));
        } else if (event == 1025) {
            requestTrackingUrls(data.getTrackers("firstQuartile"));
        } else if (event == 1050) {
            requestTrackingUrls(data.getTrackers("midpoint"));
        } else if (event == 1075) {
            requestTrackingUrls(data.getTrackers("thirdQuartile"));
        } else if (event == 1100) {
            requestTrackingUrls(data.getTrackers("complete"));
        }
        if (!data.has("cmp_id")) {
            Logger.debug("No campaign ID for the event " + event);
            return;
        }
        
        try {
            JSONObject d = new JSONObject();
            d.put("type", "events");
            d.put("event", event);
            d.put("plm", placement);
            d.put("ctv_id", data.getValue("ctv_id"));
            d.put("cmp_id", data.getValue("cmp_id"));
            d.put("grp_id", data.getValue("grp_id"));
            // A null key makes the table assign an id; the record stays stored until the server
            // acknowledges it.
            String id = table.put(null, d);
            Logger.info("Record " + id + ":" + d);
            sendCollectedData();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Skips when not connected; queued rows stay in the table and are sent after the next
     * successful connect.
     */
    public final void sendCollectedData() {
        if (!isConnected()) return;
        executor.execute(new Runnable() {
            public void run() {
                // Locking the table stops two send tasks from posting the same rows twice.
                synchronized (table) {
                    try {
                        if (table.size() > 0) {
                            List<AdDatabase.DataRecord> records = table.query(null, false, 0);
                            JSONObject data = withCookie(new JSONObject());
                            for (int i = 0; i < records.size(); i++) {
                                AdDatabase.DataRecord r = records.get(i);
                                JSONObject rd = r.getData();
                                String type = rd.getString("type");
                                JSONArray array;
                                // Rows are grouped by their "type" into arrays, e.g.
                                // {"events":[...], "apps":[...], "cookie":...}.
                                if (data.isNull(type)) {
                                    array = new JSONArray();
                                    data.put(type, array);
                                } else {
                                    array = data.getJSONArray(type);
                                }
                                array.put(rd);
                            }
                            Logger.info("Send collected data");
                            HttpClient.HttpResponse res = HttpClient.post(buildUrl(
                                    "track?_s=" + getSessionId()), null, data);
                            Logger.info("Data Collect Response (" + res.getCode() + "): " + res.getBody());

                            JSONObject result = JsonUtils.parse(res.getBody());
                            if (result == null) {
                                Logger.warning("Data collect (" + res.getCode() + ") : " + res.getBody());
                            } else if (result.has("error")) {
                                Logger.warning("Data collect (" + res.getCode() + ") : " + JsonUtils.getString(result, "error/reason", ""));
                                Integer errorCode = JsonUtils.getInteger(result, "error/code", Integer.valueOf(-1000));
                                // -101 makes the client reconnect; the rows are kept and sent
                                // again after reconnecting.
                                if (errorCode != null && errorCode.intValue() == -101) {
                                    // error -101: connect again
                                    resetConnection();
                                }
                            } else if ("ok".equals(result.get("status"))) {
                                saveCookie(result);
                                Logger.info("Clear collected data");
                                for (int i = 0; i < records.size(); i++) {
                                    AdDatabase.DataRecord r = records.get(i);
                                    table.put(r.getId(), null);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(ex);
                    }
                }
            }
        });
    }

    /**
     * Fetches ads on a worker thread; the callback gets the result's "ads" array, or null when the
     * fetch failed.
     */
    public final void requestAds(final ICallback cb, String placement, String type, int width, int height, int count, String[] filters) {
        executor.execute(new FetchRunnable(this, new Callback() {
            public void onResult(int errorCode, JSONObject result) {
                cb.call(errorCode == 0 ? result.optJSONArray("ads") : null);
            }
        }, placement, type, width, height, count, filters));
    }

    /**
     * Runs waitForConnection, so it can block the calling thread for up to about 3 minutes.
     */
    final void resetConnection() {
        state = ConnectionState.NONE;
        waitForConnection(180000L);
    }

    public final void setActiveInterstitial(String adName) {
        // A second interstitial cannot replace an active one; passing null always clears it.
        if (adName != null && activeInterstitial != null) {
            Logger.warning("Only one active interstitial ad could be active!");
            return;
        }
        Logger.info("Set active interstitial : " + this.activeInterstitial + " -> " + adName);
        activeInterstitial = adName;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBannerAd getBannerAd(String placement) {
        // Default banner size is 320x50.
        return getBannerAd(placement, 320, 50, null);
    }

    @Override
    public IBannerAd getBannerAd(String placement, int width, int height, String[] relatedFilters) {
        if (placement == null) return null;
        // One ad object per placement; later calls reuse the first instance and ignore new sizes
        // or filters. A placement already held by another ad kind makes the cast throw
        // ClassCastException.
        if (!ads.containsKey(placement)) {
            ads.put(placement,
                    new BannerAd(this, messenger, imageCache, handler, placement, width, height, relatedFilters));
        }
        return (IBannerAd) ads.get(placement);
    }

    @Override
    public IInterstitialAd getInterstitialAd(String placement) {
        // Default full and inner sizes are both 300x250.
        return getInterstitialAd(placement, 300, 250, 300, 250, null);
    }

    @Override
    public IInterstitialAd getInterstitialAd(String placement, int fWidth, int fHeight, int iWidth, int iHeight, String[] relatedFilters) {
        if (placement == null) return null;
        if (!ads.containsKey(placement)) {
            ads.put(placement,
                    new InterstitialAd(this, messenger, imageCache, handler, placement, fWidth, fHeight, iWidth, iHeight, relatedFilters));
        }
        return (IInterstitialAd) ads.get(placement);
    }

    @Override
    public INativeAd getNativeAd(String placement, int width, int height, int count, String[] relatedFilters) {
        if (placement == null) return null;
        if (!ads.containsKey(placement)) {
            ads.put(placement,
                    new NativeAdList(this, messenger, imageCache, handler, placement, width, height, count, relatedFilters));
        }
        return (INativeAd) ads.get(placement);
    }

    @Override
    public IAdAudience getAudience() {
        return this.audience;
    }
}
