/*
 * Static helpers that read device, network and manifest information and persist a few values in
 * the private "jjdata" preferences file. getDeviceId combines getPhoneId and getWifiMac into an
 * ID, or uses a random UUID when both are empty. It stores the result so that later calls return
 * the stored value instead of recomputing it. Permission-dependent reads go through hasPermission
 * first and return fallback values such as "", false or "NULL" when a permission is missing.
 * Manifest meta-data lookups share getMetaData and default to 0 or a caller-supplied URL.
 */
package cn.jj.analytics.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * 设备、网络相关工具类。
 * </p>
 *
 */
public class DeviceUtils {

	/**
	 * Last ID read or built by getDeviceId; it is reassigned on every call, so it is never
	 * consulted before the preference read.
	 */
	private static String cachedDeviceId;
    
    /**
     * 国内运营商简称集合
     */
    private static final Map<String, String> carrierNames = new HashMap<String, String>() {
    {
        // Keys are all five characters long and distinct, so at most one can prefix a given IMSI,
        // and HashMap iteration order cannot change getCarrierName's result.
        put("46000", "中国移动");
        put("46002", "中国移动");
        put("46007", "中国移动");
        put("46008", "中国移动");
        put("46001", "中国联通");
        put("46006", "中国联通");
        put("46009", "中国联通");
        put("46003", "中国电信");
        put("46005", "中国电信");
        put("46011", "中国电信");
    }
    };

	/**
	 * 判断应用是否申请过某个权限
	 * 
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(Context context, String permission) {
		// Before Android 6.0, permissions are granted at install time, so hasPerm stays true
		// without a runtime check; from 6.0 on, checkSelfPermission decides. Any exception is
		// logged and reported as not granted.
		try {
			boolean hasPerm = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				hasPerm = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			}
			if (!hasPerm) {
				Log.i("JA.JJDataUtils", "You can fix this by adding "
						+ "the following to your AndroidManifest.xml file:\n"
						+ "<uses-permission android:name=\"" + permission
						+ "\" />");
			}
			return hasPerm;
		} catch (Exception e) {
			Log.i("JA.JJDataUtils", e.toString());
		}
		return false;
	}

    /**
     * 根据IMSI，获取国内运营商简称
     * @param imsi
     * @return "中国电信"
     */
    public static String getCarrierName(String imsi) {
        // Null and empty IMSIs, and any IMSI matching no prefix, map to "其他"; for example, an IMSI
        // starting with 46001 returns "中国联通".
        if (TextUtils.isEmpty(imsi)) {
            return "其他";
        }
        for (Map.Entry<String, String> entry : carrierNames.entrySet()) {
            if (imsi.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "其他";
    }

	/**
	 * 获取设备ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// The stored ID wins: once one is saved in preferences, every later call returns it
		// unchanged, even if the phone ID or MAC has changed since.
		cachedDeviceId = getStoredDeviceId(context);
		if (!TextUtils.isEmpty(cachedDeviceId)) {
			return cachedDeviceId;
		}
		String deviceId = "";
		String idString = getPhoneId(context);
		String wifiMacString = getWifiMac(context);
		// A random UUID prefixed with "JA_AND_SDK" is used only when both sources are empty; such
		// an ID cannot be rebuilt, so it survives only through the stored preference.
		if (TextUtils.isEmpty(idString) && TextUtils.isEmpty(wifiMacString)) {
			deviceId += "JA_AND_SDK";
			deviceId += UUID.randomUUID().toString();
			cachedDeviceId = deviceId;
		} else {
			// Otherwise "JA_AND" is followed by the hash of the phone ID and the hash of the
			// upper-cased MAC. getWifiMac never returns null, so toUpperCase has a string to work
			// on, though that string may be empty or the fixed placeholder.
			deviceId += "JA_AND";
			deviceId += HashUtils.hash(idString);
			deviceId += HashUtils.hash(wifiMacString.toUpperCase(Locale
					.getDefault()));
			cachedDeviceId = deviceId;
		}
		// commit writes synchronously; if the write fails, the next call rebuilds the ID, which
		// means a new UUID in the random case.
		storeDeviceId(context, cachedDeviceId);
		return cachedDeviceId;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("jjdata", Context.MODE_PRIVATE);
	}

	/**
	 * 获取存储的设备ID
	 * 
	 * @param context
	 * @return
	 */
	private static String getStoredDeviceId(Context context) {
		return getPrefs(context).getString("jjdata.device.id", null);
	}
	
	/***
	 * 本地存储设备ID
	 * 
	 * @param context
	 * @param deviceId
	 */
	private static boolean storeDeviceId(Context context, String deviceId) {
		// Empty IDs are never written; the method returns false without touching preferences.
		if (TextUtils.isEmpty(deviceId)) {
			return false;
		}
		return getPrefs(context).edit().putString("jjdata.device.id", deviceId).commit();
	}

    /**
     * 返回是否在第一天中
     *
     * @param context
     * @return
     */
    public static boolean isFirstDay(Context context) {
        // Defaults to true until markNotFirstDay writes false; nothing in these helpers sets it
        // back.
        return getPrefs(context).getBoolean("jjdata.first.day", true);
    }

    /**
     * 标记不是第一天
     *
     * @param context
     * @return
     */
    public static boolean markNotFirstDay(Context context) {
        return getPrefs(context).edit().putBoolean("jjdata.first.day", false).commit();
    }

	/***
	 * 获取网络状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Without ACCESS_NETWORK_STATE, the network is reported unavailable rather than queried.
		if (!DeviceUtils.hasPermission(context,
				Manifest.permission.ACCESS_NETWORK_STATE))
			return false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/***
	 * 获取Phone ID，系统默认获取IMEI
	 * 
	 * @param context
	 * @return
	 */
	public static String getPhoneId(Context context) {
		// Any exception, such as a missing phone-state grant, leaves the result as ""; otherwise
		// getDeviceId's value is returned as is, and the platform can report that as null.
		String idString = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				idString = tm.getDeviceId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idString;
	}

	/***
	 * 获取WIFI MAC
	 * 
	 * @return
	 */
	private static String getWifiMacFromInterface() {
		try {
			// Only the interface named wlan0 is read. If there is no wlan0 or any failure occurs,
			// the result is null, while a wlan0 without a hardware address yields "".
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (intf.getName().equalsIgnoreCase("wlan0")) {
					byte[] mac = intf.getHardwareAddress();
					if (mac == null)
						return "";
					StringBuilder buf = new StringBuilder();
					// %02X formats each byte as two uppercase hex digits and treats negative bytes
					// as unsigned, then the trailing colon is removed; six bytes give 17
					// characters, made of 12 digits and 5 colons.
					for (byte b : mac)
						buf.append(String.format("%02X:", b));
					if (buf.length() > 0)
						buf.deleteCharAt(buf.length() - 1);
					return buf.toString();
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/***
	 * 获取WIFI MAC
	 * 
	 * @param context
	 * @return
	 */
	public static String getWifiMac(Context context) {
		try {
			// A missing ACCESS_WIFI_STATE grant, null connection info, a null address or any
			// exception each return "".
			if (!DeviceUtils.hasPermission(context,
					Manifest.permission.ACCESS_WIFI_STATE))
				return "";
			Context appContext = context.getApplicationContext();
			WifiManager wifiManager = (WifiManager) appContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wifiManager.getConnectionInfo();
			// When the platform reports its fixed placeholder MAC instead of the real one, the
			// address is read from the wlan0 interface; if that gives null, the placeholder itself
			// is returned.
			if (wi != null && "02:00:00:00:00:00".equals(wi.getMacAddress())) {
				try {
					String mac = getWifiMacFromInterface();
					if (mac == null)
						return "02:00:00:00:00:00";
					else
						return mac;
				} catch (Exception e) {
					return "02:00:00:00:00:00";
				}
			} else if (wi != null && wi.getMacAddress() != null) {
				return wi.getMacAddress();
			} else {
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	/***
	 * 获取Application MetaData
	 * 
	 * @param context
	 * @return
	 */
	private static Bundle getMetaData(Context context) {
		// Returns null when context is null or the package cannot be found; the getters below map
		// that to their defaults.
		Bundle meta = null;
		if (null != context) {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				meta = info.metaData;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return meta;
	}

	/***
	 * 获取渠道号
	 * 
	 * @param context
	 * @return
	 */
	public static int getPromoteId(Context context) {
		Bundle meta = getMetaData(context);
		if (null == meta) {
			return 0;
		}
		// An absent or non-integer entry gives 0, the same as a missing bundle.
		return meta.getInt("cn.jj.sdk.promoteid", 0);
	}

	/***
	 * 获取包ID
	 * 
	 * @param context
	 * @return
	 */
	public static int getPackageId(Context context) {
		Bundle meta = getMetaData(context);
		if (null == meta) {
			return 0;
		}
		return meta.getInt("cn.jj.sdk.packageid", 0);
	}
	
	/***
	 * 获取统计服务器地址
	 * @param context
	 * @param defaultUrl meta-data中未配置时使用的地址
	 * @return
	 */
	public static String getCollectorUrl(Context context, String defaultUrl) {
		Bundle meta = getMetaData(context);
		if (null == meta) {
			return defaultUrl;
		}
		// The default also applies when the bundle exists but lacks the collector key.
		return meta.getString("cn.jj.sdk.collector", defaultUrl);
	}
	
	/***
	 * 获取数据存储路径
	 * @param context
	 * @return
	 */
	public static String getDataDirPath(Context context) {
		// Creates the jj_analytics_data subfolder of the app data directory on first use; returns
		// "" when the folder is missing and cannot be created.
		String dataDirPath = context.getApplicationInfo().dataDir;
		dataDirPath += "/jj_analytics_data";
		if (!FileUtils.exists(dataDirPath) 
				&& !FileUtils.createDir(dataDirPath)) {
			dataDirPath = "";
		}
		return dataDirPath;
	}

	/**
	 * 获取网络状态
	 *
	 * @param context
	 * @return
	 */
	public static String getNetworkType(Context context) {
		// The literal string "NULL", not null, is returned whenever the type cannot be determined.
		String strNetworkType = "NULL";
		if (!DeviceUtils.hasPermission(context,
				Manifest.permission.ACCESS_NETWORK_STATE))
			return strNetworkType;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			// Wi-Fi takes priority: a connection that is established or still connecting counts,
			// before any mobile type is checked.
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				return "WIFI";
			}
		}

		// From Android 11 the mobile network type needs READ_PHONE_STATE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !DeviceUtils.hasPermission(context,
				Manifest.permission.READ_PHONE_STATE))
			return strNetworkType;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the mobile radio type to a generation. For example, NETWORK_TYPE_HSPAP gives "3G"
        // and LTE gives "4G", while types outside these lists fall to the default and return
        // "NULL".
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                break;
        }

		return strNetworkType;
	}
}
