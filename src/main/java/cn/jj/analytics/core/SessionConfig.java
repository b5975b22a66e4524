/*
 * Holds per-application settings and session state (app id, channel, enabled and logging flags,
 * session id, upload URL, user id, client IP) in one instance per application context.
 * getOrCreateInstance creates that instance and getInstance looks it up. The device-information
 * map is built on first request and cached. buildEvent creates event objects stamped with the
 * current session id, user id and time in seconds.
 */
package cn.jj.analytics.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import cn.jj.analytics.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK的配置
 */
public class SessionConfig {


	// 启动context
	private final Context context;

    // 应用id
    private int appId;

	// 渠道
	private String appChannel;

	// 是否启用log,默认关闭
	private boolean loggingEnabled;

    // 是否启用SDK
	private boolean enabled;

	// 服务器分配的sessionId
	private String sessionId;

	// 上传数据到服务器的url
	private String uploadUrl;

	// app当前登陆的用户
	private String uid;

	// 客户端ip
	private String clientIp;

	// 设备信息缓存，只需要获取一次
	private Map<String, String> deviceInfoCache;

	/**
	 * SessionConfig实例集合
	 */
    private static final Map<Context, SessionConfig> instances = new HashMap<Context, SessionConfig>();


    /**
	 * 构造函数
	 * 
	 * @param context
	 * @param appId 应用id
	 * @param channel 渠道
	 */
	SessionConfig(Context context, int appId, String channel) {
		this.context = context;
		// Starts enabled, with an empty session id and upload URL, so events are accepted before
		// any config response arrives.
		this.enabled = true;
		this.sessionId = "";
		this.uploadUrl = "";
		this.clientIp = "";
		this.appChannel = channel;
		this.uid = "";
		this.appId = appId;
		this.deviceInfoCache = null;
		this.loggingEnabled = false;
	}

	/**
	 * 获取回话配置信息
	 * 
	 * @param context
	 * @return
	 */
	public static SessionConfig getInstance(Context context) {

		final Context appContext;

		// Returns null for a null context, or when getOrCreateInstance has not yet run for this
		// app.
		if (null == context) {
			return null;
		}

		synchronized (instances) {
			// Keyed by the application context, so every component of the app resolves to the same
			// instance.
			appContext = context.getApplicationContext();
			return instances.get(appContext);
		}
	}
	
	public static SessionConfig getOrCreateInstance(Context context, int appid, String channel) {

		final Context appContext;

		if (null == context) {
			return null;
		}

		synchronized (instances) {

			appContext = context.getApplicationContext();
			SessionConfig ret = instances.get(appContext);
			// appid and channel are ignored when an instance already exists.
			if (null == ret) {
				ret = new SessionConfig(appContext, appid, channel);
				instances.put(appContext, ret);
			}

			return ret;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getAppId() { return appId; }

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * 缓存客户端Ip
	 * 
	 * @param clientIp
	 */
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	/**
	 * 返回自己的设备信息
	 * 
	 * @return
	 */
	public Map<String, String> getDeviceInfo() {

		// 返回缓存结果
		if (deviceInfoCache != null && !deviceInfoCache.isEmpty()) {
			return deviceInfoCache;
		}

		final Map<String, String> deviceInfo = new HashMap<String, String>();
		deviceInfo.put("app_id", String.valueOf(appId));
		deviceInfo.put("app_channel", appChannel == null ? "" : appChannel);
		deviceInfo.put("sdk_version", "1.1.0");
		deviceInfo.put("os_name", "Android");
		deviceInfo.put("os_version", Build.VERSION.RELEASE == null ? "UNKNOWN"
				: Build.VERSION.RELEASE);
		deviceInfo.put("manufacturer", Build.MANUFACTURER == null ? "UNKNOWN"
				: Build.MANUFACTURER);

		if (TextUtils.isEmpty(Build.MODEL)) {
			deviceInfo.put("model", "UNKNOWN");
		} else {
			deviceInfo.put("model", Build.MODEL.trim());
		}

		try {
			final PackageManager manager = context.getPackageManager();
			final PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			// If the package lookup throws, app_version is left out of the map.
			deviceInfo.put("app_version", info.versionName);
		} catch (final Exception e) {
			Log.i("JA.JJDataAPI",
					"Exception getting app version name", e);
		}

		final DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		deviceInfo.put("screen_height",
				String.valueOf(displayMetrics.heightPixels));
		deviceInfo.put("screen_width",
				String.valueOf(displayMetrics.widthPixels));
		try {
			// 获取包含系统栏在内的真实屏幕高度
			final WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			// On API 17 and later, screen_height is replaced by the display's real height, which
			// includes the system bars; screen_width keeps the DisplayMetrics value.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				final Point size = new Point();
				if (windowManager != null) {
					windowManager.getDefaultDisplay().getRealSize(size);
					deviceInfo.put("screen_height", String.valueOf(size.y));
				}
			}
		} catch (final Exception e) {
			// On any failure, the DisplayMetrics height is restored.
			deviceInfo.put("screen_height",
					String.valueOf(displayMetrics.heightPixels));
		}

		// 电话设备支持
		if (DeviceUtils.hasPermission(context,
				Manifest.permission.READ_PHONE_STATE)) {
			try {
				final TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					final String carrier = telephonyManager.getSubscriberId();
					if (!TextUtils.isEmpty(carrier)) {
						deviceInfo
								.put("carrier", DeviceUtils.getCarrierName(carrier));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		String deviceId = DeviceUtils.getDeviceId(context);
		if (!TextUtils.isEmpty(deviceId)) {
			deviceInfo.put("device_id", deviceId);
		}
        
        deviceInfo.put("imei", DeviceUtils.getPhoneId(context));
        deviceInfo.put("mac_addr", DeviceUtils.getWifiMac(context));
        deviceInfo.put("package_id", String.valueOf(DeviceUtils.getPackageId(context)));
        deviceInfo.put("promote_id", String.valueOf(DeviceUtils.getPromoteId(context)));
        deviceInfo.put("network", DeviceUtils.getNetworkType(context));
        deviceInfo.put("ip", clientIp);

		// Stored as an unmodifiable map, so callers cannot change the shared cache.
		deviceInfoCache = Collections.unmodifiableMap(deviceInfo);
		return deviceInfoCache;
	}

	/**
	 * 设置输出log开关
	 * 
	 * @param enable
	 */
	public void setLoggingEnabled(boolean enable) {
		loggingEnabled = enable;
	}

	/**
	 * 是否启用log输出
	 * 
	 * @return
	 */
	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
	public String getAppChannel() {
		return this.appChannel;
	}
	
	public JSONObject buildEvent(String eventId) {
		
		JSONObject event = new JSONObject();
		
		try {
			
			// sessionId is read when the event is built. An event built before the config response
			// carries "" and gets the real id filled in when it is written to a file.
			event.put("session_id", sessionId);
			event.put("uid", uid);
			// Seconds since the epoch, cast to int. Example: 1500000000999 ms gives 1500000000.
			event.put("ts", (int)(System.currentTimeMillis() / 1000));
			event.put("operation", eventId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return event;
	}
	
}
