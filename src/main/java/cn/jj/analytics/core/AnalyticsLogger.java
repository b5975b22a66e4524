/*
 * Writes log lines through android.util.Log. Info and debug output depend on the logging flag of
 * the SessionConfig passed to setConfig; error output does not.
 */
package cn.jj.analytics.core;

import android.util.Log;

/**
 * log模块
 */
public class AnalyticsLogger {

	private static SessionConfig sConfig;

	public static void setConfig(SessionConfig config) {
		sConfig = config;
	}

	/**
	 * 输出信息log
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void logInfo(String tag, String msg) {
		try {
			// If setConfig has not been called yet, the null access throws and is caught below, so
			// the message is not logged.
			if (sConfig.isLoggingEnabled()) {
				Log.i(tag, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 输出debug的log
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void logDebug(String tag, String msg) {
		try {
			if (sConfig.isLoggingEnabled()) {
				Log.i(tag, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 输出出错的log
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void logError(String tag, String msg) {
		try {
			Log.e(tag, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
