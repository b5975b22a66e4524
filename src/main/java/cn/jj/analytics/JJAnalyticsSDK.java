package cn.jj.analytics;

import android.content.Context;

import cn.jj.analytics.event.AnalyticsTracker;

import java.util.Map;

/**
 * 统计SDK
 */
public class JJAnalyticsSDK {

	/**
	 * 单例
	 */
	private static AnalyticsTracker instance = null;

	/**
	 * 最初调用的的初始化接口
	 * 
	 * @param context 当前的上下文
	 * @param appid 应用ID（AppID）
	 * @param channel 应用所使用的渠道号 （Channel) 
	 */
	public static void init(Context context, int appid, String channel) {

		// Only the first call creates the tracker; later calls with another appid or channel are
		// ignored.
		if (instance == null) {
			instance = AnalyticsTracker.getInstance(context, appid, channel);
		}

		return;
	}

	/**
	 * 初始化友盟统计SDK
	 * 
	 * @param appKey 友盟统计的AppKey
	 */
	public static void enableUMeng(String appKey) {
		// Every method from here on dereferences instance, so calling any of them before init
		// throws a NullPointerException.
		instance.enableUMeng(appKey);
	}

	/**
	 * 设置数据上报的间隔时间
	 * 
	 * @param interval 数据上报的间隔时间，单位为分钟，值不能小于10（默认值）
	 */
	public static void setSendDataInterval(int interval) {
		instance.setSendInterval(interval);
	}

	/**
	 * 上报数据时，限制网络为wifi网络
	 * 
	 * @param wifi true：限制在wifi下才上传数据，false：所有网络下都上传数据
	 */
	public static void setSendDataOnlyWifi(boolean wifi) {
		instance.setSendDataOnlyWifi(wifi);
	}

	/**
	 * 设置是否打印日志
	 * 
	 * @param enable true：输出log，false：不输出log
	 */
	public static void setLogEnabled(boolean enable) {
		instance.setLogEnabled(enable);
	}

	/**
	 * 统计SDK数据采集
	 * 
	 * @param context 当前的上下文
	 */
	public static void onResume(Context context) {
		instance.onResume(context);
	}

	/**
	 * 统计SDK数据采集
	 * 
	 * @param context 当前的上下文
	 */
	public static void onPause(Context context) {
		instance.onPause(context);
	}

	/**
	 * 登录事件
	 * 
	 * @param openid 用户登录帐号
	 */
	public static void userLogin(String openid) {
		instance.onLogin(openid);
	}

	/**
	 * 注销事件
	 */
	public static void userLogout() {
		instance.onLogout();
	}

	/**
	 * 进入登录页面事件
	 */
	public static void enterLoginPage() {
		instance.onEnterLoginPage();
	}

	/**
	 * 进入游戏页面事件
	 * 
	 * @param gameid 进入的游戏ID
	 */
	public static void enterGamePage(int gameid) {
		instance.onEnterGamePage(gameid);
	}

	/**
	 * 版本更新开始事件
	 */
	public static void onUpgradeStart() {
		instance.onUpgrade();
	}

	/**
	 * 版本更新完成事件
	 */
	public static void onUpgradeEnd(int retcode, int dllsize) {
		instance.onUpgradeResult(retcode, dllsize);
	}

	/**
	 * 自定义事件
	 * 
	 * @param context 当前的上下文
	 * @param eventId 事件类型
	 */
	public static void event(Context context, String eventId) {
		instance.onEvent(context, eventId);
	}

	/**
	 * 自定义事件
	 * 
	 * @param context 当前的上下文
	 * @param key 事件类型
	 */
	public static void event(Context context, String key, String value) {
		instance.onEventWithValue(context, key, value);
	}

	/**
	 * 自定义事件
	 * 
	 * @param context 当前的上下文
	 * @param key 事件类型
	 * @param params 参数（键值对）
	 */
	public static void event(Context context, String key, Map<String, String> params) {
		instance.onEventWithParams(context, key, params);
	}
}
