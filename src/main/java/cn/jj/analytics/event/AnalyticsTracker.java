/*
 * Public entry point of the analytics SDK: one shared tracker that turns app calls into queued
 * events. Each event method first forwards to MobclickAgent when the core reports that path
 * enabled. It then builds a JSON event from the shared SessionConfig, adds any fields, and hands
 * it to the AnalyticsMessages core with addEvent. Configuration setters pass straight through to
 * that core. getInstance must run first, because its constructor obtains the core and starts the
 * configuration request.
 */
package cn.jj.analytics.event;

import android.content.Context;
import android.text.TextUtils;

import cn.jj.analytics.core.AnalyticsMessages;
import cn.jj.analytics.core.SessionConfig;
import cn.jj.analytics.utils.JsonUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * SDK入口类
 * </p>
 * 
 */
public class AnalyticsTracker {

    /**
     * 单实例
     */
    private static AnalyticsTracker instance = null;

    /**
     * Context captured by the first getInstance call; every SessionConfig lookup uses it, even in
     * methods that receive their own context argument.
     */
    private final Context context;

    /**
     * Shared AnalyticsMessages core that holds the upload settings, the MobclickAgent switch and
     * the event queue; every event method ends in its addEvent.
     */
    private final AnalyticsMessages core;

    /**
     * 获取实例
     * 
     * @param context
     * @param appId
     *            应用ID
     * @param channel
     *            渠道号
     */
    public static AnalyticsTracker getInstance(Context context, int appId,
            String channel) {
        // Only the first call's arguments take effect. Later calls return the existing instance
        // and ignore context, appId and channel.
        if (null == instance) {
            instance = new AnalyticsTracker(context, appId, channel);
        }
        return instance;
    }

    /**
     * Package-private, so outside code goes through getInstance; it obtains the core for the given
     * app ID and channel before anything else can use it.
     */
    AnalyticsTracker(Context context, int appId, String channel) {
        this.context = context;
        core = AnalyticsMessages.getInstance(this.context, appId, channel);
        // 初始化时请求配置
        core.requestConfig();
    }

    /**
     * 启用友盟统计
     * 
     * @param appKey
     */
    public void enableUMeng(String appKey) {
        // The MobclickAgent calls in the methods below are gated on the core's isUMengEnabled, not
        // on this method directly.
        core.initUMeng(appKey);
    }

    /**
     * 设置发送间隔
     * 
     * @param interval
     *            发送间隔，单位分钟
     */
    public void setSendInterval(int interval) {
        core.setUploadInterval(interval);
    }

    /**
     * 设置是否仅在wifi状态下发送数据
     * 
     * @param value
     */
    public void setSendDataOnlyWifi(boolean value) {
        core.setSendDataOnlyWifi(value);
    }

    /**
     * 设置是否输出log
     * 
     * @param value
     */
    public void setLogEnabled(boolean value) {
        core.setLogEnabled(value);
    }

    /**
     * 替代友盟onResume方法
     * 
     * @param context
     */
    public void onResume(Context context) {
        // Only the MobclickAgent session is touched here; no event is queued on the core for
        // resume or pause.
        if (core.isUMengEnabled())
            MobclickAgent.onResume(context);
    }

    /**
     * 替代友盟onPause方法
     * 
     * @param context
     */
    public void onPause(Context context) {
        if (core.isUMengEnabled())
            MobclickAgent.onPause(context);
    }

    /**
     * 替代友盟onProfileSignIn方法
     * 
     * @param uid
     */
    public void onLogin(String uid) {
        if (core.isUMengEnabled())
            MobclickAgent.onProfileSignIn(uid);
        // The uid is stored before buildEvent runs, so any uid that SessionConfig puts into events
        // already reflects this login.
        SessionConfig.getInstance(context).setUid(uid);
        JSONObject content = SessionConfig.getInstance(context).buildEvent("login");
        core.addEvent(content);
    }

    /**
     * 替代友盟onProfileSignOff方法
     */
    public void onLogout() {
        if (core.isUMengEnabled())
            MobclickAgent.onProfileSignOff();
        // The uid is cleared with an empty string before the logout event is built, in the same
        // order as onLogin.
        SessionConfig.getInstance(context).setUid("");
        JSONObject content = SessionConfig.getInstance(context).buildEvent("logout");
        core.addEvent(content);
    }

    /**
     * 进入登录页
     */
    public void onEnterLoginPage() {
        if (core.isUMengEnabled())
            MobclickAgent.onEvent(context, "enter_login_page");
        JSONObject content = SessionConfig.getInstance(context).buildEvent("enter_login_page");
        core.addEvent(content);
    }

    /**
     * 进入游戏主页
     * 
     * @param loadTime
     */
    public void onEnterGamePage(int loadTime) {
        // MobclickAgent takes string-valued maps, so load_time is sent there as text but as an int
        // in the queued JSON event; for example, 1500 becomes "1500" and 1500.
        if (core.isUMengEnabled()) {
            Map<String, String> value = new HashMap<String, String>();
            value.put("load_time", String.valueOf(loadTime));
            MobclickAgent.onEvent(context, "enter_game_page", value);
        }
        JSONObject content = SessionConfig.getInstance(context).buildEvent("enter_game_page");
        // A failed put is only printed; the event is still queued, without the field.
        try {
            content.put("load_time", loadTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        core.addEvent(content);
    }

    /**
     * 发送升级事件，状态与耗时均为0
     */
    public void onUpgrade() {
        // Sends the same upgrade event ID and fields as onUpgradeResult(0, 0), so the two calls
        // produce identical events.
        if (core.isUMengEnabled()) {
            Map<String, String> value = new HashMap<String, String>();
            value.put("status", String.valueOf(0));
            value.put("cost_time", String.valueOf(0));
            MobclickAgent.onEvent(context, "upgrade", value);
        }
        JSONObject content = SessionConfig.getInstance(context).buildEvent("upgrade");
        try {
            content.put("status", 0);
            content.put("cost_time", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        core.addEvent(content);
    }

    /**
     * 升级结果
     * 
     * @param status
     *            升级状态
     * @param costTime
     *            升级耗时
     */
    public void onUpgradeResult(int status, int costTime) {
        if (core.isUMengEnabled()) {
            Map<String, String> value = new HashMap<String, String>();
            value.put("status", String.valueOf(status));
            value.put("cost_time", String.valueOf(costTime));
            MobclickAgent.onEvent(context, "upgrade", value);
        }
        JSONObject content = SessionConfig.getInstance(context).buildEvent("upgrade");
        try {
            content.put("status", status);
            content.put("cost_time", costTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        core.addEvent(content);
    }

    /**
     * 替代友盟onEvent方法，发送自定义事件
     * 
     * @param context
     * @param eventId
     */
    public void onEvent(Context context, String eventId) {
        // The caller's context goes to MobclickAgent, while the queued event is built from the
        // tracker's stored context.
        if (core.isUMengEnabled())
            MobclickAgent.onEvent(context, eventId);
        JSONObject content = SessionConfig.getInstance(this.context).buildEvent(eventId);
        core.addEvent(content);
    }

    /**
     * 替代友盟onEvent方法，发送自定义事件
     * 
     * @param context
     * @param eventId
     * @param value
     */
    public void onEventWithValue(Context context, String eventId, String value) {
        // Null or empty values fall back to the plain onEvent, so no empty event_value field is
        // ever added.
        if (TextUtils.isEmpty(value)) {
            onEvent(context, eventId);
            return;
        }
        if (core.isUMengEnabled())
            MobclickAgent.onEvent(context, eventId, value);
        JSONObject content = SessionConfig.getInstance(this.context).buildEvent(eventId);
        try {
            content.put("event_value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        core.addEvent(content);
    }

    /**
     * 替代友盟onEvent方法
     * 
     * @param context
     * @param eventId
     * @param params
     */
    public void onEventWithParams(Context context, String eventId,
            Map<String, String> params) {
        // An empty map is routed to onEvent; params must be non-null, since isEmpty is called on
        // it directly.
        if (params.isEmpty()) {
            onEvent(context, eventId);
            return;
        }
        if (core.isUMengEnabled())
            MobclickAgent.onEvent(context, eventId, params);
        JSONObject content = SessionConfig.getInstance(this.context).buildEvent(eventId);
        // mapToJson cannot return null here because the map is known to be non-empty at this
        // point.
        JSONObject param = JsonUtils.mapToJson(params);
        // Each parameter is copied into the event with put, so a parameter whose key matches a
        // field buildEvent already set replaces that field.
        JsonUtils.copyAll(param, content);
        core.addEvent(content);
    }

}
