/*
 * Holds process-wide SDK state in one lazily created instance: the application context, publish
 * area, game id, fallback URL, client-log proxy and diagnose config, plus a main-thread Handler
 * for UI work. init records the configuration that isOversea and updateDiagnoseConfig later read.
 * Domains are cached in a concurrent map keyed by host name, so a full URL and its bare host
 * resolve to the same DomainInfo object. Diagnose settings are stored or returned only when Utils
 * reports diagnose support.
 */
package com.netease.ntunisdk.evonet.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.evonet.Proxy;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.util.concurrent.ConcurrentHashMap;

public class SDKContext {

    /**
     * Bound to the main looper in the constructor, so anything passed to postUIRunnable runs on
     * the UI thread whichever thread posts it.
     */
    private Handler mHandler;

    private Context mContext;

    private int mPublishArea;

    private String jfGameId;

    private String fallbackUrl;

    /**
     * Starts true in the constructor and is replaced by Utils.hasUseUniSDK() only once init runs.
     */
    boolean hasUseUniSDK;

    private boolean isDebug;

    private Proxy<Void, String> mClientLogProxy;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile SDKContext instance;

    private DiagnoseConfig diagnoseConfig;

    private SDKContext() {
        hasUseUniSDK = true;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static SDKContext getInstance() {
        if (null == instance) {
            synchronized (SDKContext.class) {
                // The second check inside the lock makes two threads that both passed the first
                // check create only one instance.
                if (null == instance) {
                    instance = new SDKContext();
                }
            }
        }
        return instance;
    }

    /**
     * @param publishArea 0为国内，大于等于1为海外
     */
    public void init(Context ctx, String jfGameId, int publishArea, boolean debug) {
        this.jfGameId = jfGameId;
        this.hasUseUniSDK = Utils.hasUseUniSDK();
        Logger.setDebug(debug);
        // An Activity is replaced by its application context so this long-lived instance does not
        // hold on to the Activity.
        if (ctx instanceof Activity) {
            mContext = ctx.getApplicationContext();
        } else {
            mContext = ctx;
        }
        mPublishArea = publishArea;
    }

    public void setContext(Context ctx) {
        // Only fills an empty slot: a context already set by init or an earlier call is kept,
        // while init itself always overwrites.
        if (null != mContext) {
            return;
        }
        if (ctx instanceof Activity) {
            mContext = ctx.getApplicationContext();
        } else {
            mContext = ctx;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public int getPublishArea() {
        return mPublishArea;
    }

    public boolean isOversea() {
        // Area 0 is domestic; any value of 1 or more, for example 2, counts as overseas, and
        // negative values fall on the domestic side.
        return mPublishArea >= 1;
    }

    public String getJfGameId() {
        return jfGameId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void postUIRunnable(Runnable r) {
        mHandler.post(r);
    }

    public boolean hasUseUniSDK() {
        return hasUseUniSDK;
    }

    /**
     * Keyed by bare host name; values are shared by every caller that asks for the same host.
     */
    private final ConcurrentHashMap<String, DomainInfo> domainCache = new ConcurrentHashMap<>();

    public DomainInfo getOrCreateDomain(String domain) {
        // 如果传进来的是URL，得提取出域名
        if (domain.startsWith("https://") || domain.startsWith("http://")) {
            // A URL's scheme, port and path are dropped so that only the host is used as the cache
            // key.
            domain = Uri.parse(domain).getHost();
        }
        DomainInfo existing = domainCache.get(domain);
        if (existing != null) {
            return existing;
        }
        DomainInfo newInfo = new DomainInfo(domain);
        // putIfAbsent settles a race after the lock-free get: if another thread stored an entry in
        // between, its object is returned and newInfo is discarded.
        DomainInfo prev = domainCache.putIfAbsent(domain, newInfo);
        return prev != null ? prev : newInfo;
    }

    public DomainInfo getDomainInfo(String domain) {
        if (domain == null)
            return null;
        if (domain.startsWith("https://") || domain.startsWith("http://")) {
            domain = Uri.parse(domain).getHost();
        }
        return domainCache.get(domain);
    }

    /**
     * Unlike the two lookups above, the key is used exactly as given, with no URL-to-host
     * reduction.
     */
    public DomainInfo putDomainIfAbsent(String domain, DomainInfo info) {
        return domainCache.putIfAbsent(domain, info);
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String url) {
        fallbackUrl = url;
    }

    public Proxy<Void, String> getClientLogProxy() {
        return mClientLogProxy;
    }

    public void setClientLogProxy(Proxy<Void, String> proxy) {
        if (proxy == null)
            return;
        // A null proxy is ignored, so this setter cannot clear an existing proxy.
        mClientLogProxy = proxy;
    }

    public DiagnoseConfig getDiagnoseConfig() {
        if (!Utils.isSupportDiagnose()) {
            return null;
        }
        return diagnoseConfig;
    }

    public void setDiagnoseConfig(String json) {
        if (!Utils.isSupportDiagnose()) {
            return;
        }
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Replaces any earlier config outright; updateDiagnoseConfig then stamps area and project
        // onto it before passing it on.
        diagnoseConfig = DiagnoseConfig.fromJson(json);
        updateDiagnoseConfig();
    }

    /**
     * Creates a default config when none was parsed, overwrites area with the publish area as
     * decimal text (for example "1") and project with the game id, then hands it to
     * PharosDiagnose; before init these are "0" and null.
     */
    public void updateDiagnoseConfig() {
        if (!Utils.isSupportDiagnose()) {
            return;
        }
        if (diagnoseConfig == null) {
            diagnoseConfig = new DiagnoseConfig();
        }
        diagnoseConfig.setArea(String.valueOf(mPublishArea));
        diagnoseConfig.setProject(jfGameId);
        PharosDiagnose.updateConfig(diagnoseConfig);
    }
}
