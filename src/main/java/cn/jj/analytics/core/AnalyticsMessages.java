/*
 * Runs analytics work on one low-priority background thread, saves events to files named by
 * session, and uploads those files. Callers post messages, such as requesting the config or adding
 * an event. The worker fetches a config that supplies a session id and an upload URL. It then
 * queues files left from earlier sessions for upload, appends each event to the current session's
 * file, and every uploadInterval minutes posts every file in the data directory, deleting each one
 * the server answers with HTTP 200. Every handler case runs on that single thread, so file writes
 * and sends happen one at a time. Session state lives in the SessionConfig shared per application
 * context, and an empty or refused config quits the worker, after which every posted message is
 * dropped.
 */
package cn.jj.analytics.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jj.analytics.utils.FileUtils;
import cn.jj.analytics.utils.HttpUtils;
import cn.jj.analytics.utils.DeviceUtils;
import cn.jj.analytics.utils.JsonUtils;

import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsMessages {

	private final Context appContext;
	private final MessageWorker worker;
	private boolean onlyWifi;
	private int uploadInterval;
	private boolean umengEnabled;
	/**
	 * One instance per application context, so calls made with different Activity contexts of the
	 * same app share one worker and one set of files.
	 */
	private static final Map<Context, AnalyticsMessages> instances = new HashMap<Context, AnalyticsMessages>();
	/**
	 * Static and reset by each constructor. It counts empty config responses, which allows three
	 * retries (four attempts in total) before the worker quits.
	 */
	private static int configFailCount;
	/**
	 * Suffix of the file currently written for the session: 0 means the plain "<sessionId>" file,
	 * and n means "<sessionId>-n". Static and reset by each constructor.
	 */
	private static int fileIndex;

	/**
	 * Message codes dispatched by WorkerHandler. postDelayed deduplicates messages by these codes
	 * alone.
	 */
	private static final int MSG_REQUEST_CONFIG = 3;
	private static final int MSG_UPDATE_CONFIG = 4;
	private static final int MSG_SEND_EVENT = 5;
	private static final int MSG_UPLOAD_LAST_DATA = 6;
	private static final int MSG_DELAY_UPLOAD = 7;

	/**
	 * Synchronizing on the map stops two threads from creating two instances for the same app.
	 * appid and channel are used only on the first call; later calls return the existing instance
	 * unchanged.
	 */
	public static AnalyticsMessages getInstance(Context context, int appid, String channel) {

		synchronized (instances) {

			Context appContext = context.getApplicationContext();
			AnalyticsMessages ret;

			if (!instances.containsKey(appContext)) {
				ret = new AnalyticsMessages(appContext, appid, channel);
				instances.put(appContext, ret);
			} else {
				ret = instances.get(appContext);
			}
			return ret;
		}
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param appid
	 * @param channel
	 */
	AnalyticsMessages(Context context, int appid, String channel) {
		appContext = context;
		onlyWifi = false;
		configFailCount = 0;
		fileIndex = 0;
		// Minutes between periodic uploads; the default equals the minimum that setUploadInterval
		// accepts.
		uploadInterval = 10;
		// The worker starts its HandlerThread at once, so messages can be posted as soon as the
		// constructor returns.
		worker = new MessageWorker();

		// 输出日志到logcat
		SessionConfig.getOrCreateInstance(appContext, appid, channel);
		// The logger reads this config's logging flag, so the config must exist before anything is
		// logged. Logging stays off until setLogEnabled(true).
		AnalyticsLogger.setConfig(SessionConfig.getInstance(appContext));

		umengEnabled = false;

	}

	/**
	 * Only the enabled flag is checked here. The event is written later on the worker thread,
	 * where it is dropped if no session id is known by then.
	 */
	public void addEvent(JSONObject event) {

		// 如果被禁用，直接丢弃
		if (!SessionConfig.getInstance(appContext).isEnabled()) {
			return;
		}

		// 把事件消息加入到队列中
		Message msg = Message.obtain();
		msg.what = MSG_SEND_EVENT;
		msg.obj = event;
		worker.post(msg);
	}

	/**
	 * 发送获取配置的消息
	 */
	public void requestConfig() {

		Message msg = Message.obtain();
		msg.what = MSG_REQUEST_CONFIG;
		worker.post(msg);
	}

	/**
	 * 构造config URL
	 * 
	 * @return
	 */
	String getConfigUrl() {

		String baseURL = "https://collector.example/v1/open/";
		// 应用可用meta-data cn.jj.sdk.collector指定其他服务器
		baseURL = DeviceUtils.getCollectorUrl(appContext, baseURL);
		baseURL += "controller";

		String params = getCommonParams();
		return baseURL + "?" + params;
	}

	/**
	 * 添加公共参数
	 * 
	 * @param baseURL
	 * @return
	 */
	String buildUrl(String baseURL) {

		String params = getCommonParams();
		return baseURL + "?" + params;
	}

	String getCommonParams() {

		// Example: appId 1001 yields "AppName=Open&OSType=android&AppVer=1&AppId=1001". The same
		// string is appended to both the config URL and the upload URL.
		String ret = "AppName=Open&OSType=android&AppVer=1&AppId=";
		ret += String.valueOf(SessionConfig.getInstance(appContext).getAppId());
		return ret;
	}

	/**
	 * 向服务器请求配置信息
	 */
	private void fetchConfig() {

		// Runs on the worker thread, so the blocking GET does not hold up the caller.
		String strurl = getConfigUrl();

		// response
		String resp = "";
		if (strurl.startsWith("http://")) {
			resp = HttpUtils.sendGet(strurl);
		} else {
			resp = HttpUtils.sendGetViaHttps(strurl);
		}

		// 解析返回数据
		if (TextUtils.isEmpty(resp)) {

			AnalyticsLogger.logError("JA.AnalyticsMessages", "getConfig: failed resp is empty");

			// 允许访问失败3次
			if (configFailCount < 3) {
				configFailCount++;
				requestConfig();
			} else {

				// 注销handler,停止工作
				worker.quit();
			}

			return;
		}

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "getConfig: resp: " + resp);

		// Upload is on only when bUpload reads as the string "true". A missing key defaults to ""
		// and also stops the worker.
		boolean enabled = JsonUtils.getStringFromJson(resp, "bUpload", "").equals("true");
		if (!enabled) {

			// 注销handler,停止工作
			worker.quit();
			return;
		}

		String sessionID = JsonUtils.getStringFromJson(resp, "sessionID", "");
		String uploadURL = JsonUtils.getStringFromJson(resp, "uploadURL", "");
		String clientIP = JsonUtils.getStringFromJson(resp, "clientIP", "");

		// 保存数据
		SessionConfig.getInstance(appContext).setSessionId(sessionID);
		SessionConfig.getInstance(appContext).setEnabled(enabled);
		SessionConfig.getInstance(appContext).setUploadUrl(uploadURL);
		SessionConfig.getInstance(appContext).setClientIp(clientIP);

		// Handled after this method returns: uploadLastFiles lists the files in the data directory
		// and queues each one for upload.
		Message msg = Message.obtain();
		msg.what = MSG_UPDATE_CONFIG;
		worker.post(msg);

		// 第一次启动,添加APP激活事件
		if (DeviceUtils.isFirstDay(appContext)) {
			DeviceUtils.markNotFirstDay(appContext);

			addActivationEvent();
		}

		// 启动定时发送数据到服务器
		Message msg2 = Message.obtain();
		msg2.what = MSG_DELAY_UPLOAD;
		// Example: the default 10 minutes becomes 10 * 60 * 1000 = 600000 ms. postDelayed ignores
		// this message if an upload is already pending.
		worker.postDelayed(msg2, uploadInterval * 60 * 1000);

		return;
	}

	/**
	 * 上传上次的数据
	 */
	private void uploadLastFiles() {

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "uploadLastFiles: enter");

		// 发送文件
		String dataPath = DeviceUtils.getDataDirPath(appContext);
		List<String> fileList = FileUtils.listFiles(dataPath);
		for (int i = 0; i < fileList.size(); i++) {

			String file = dataPath + File.separator + fileList.get(i);

			// 忽略当前正在使用的session文件
			String curSessionID = SessionConfig.getInstance(appContext).getSessionId();
			// The match is a substring test on the full path, so the current session's rollover
			// files, such as "<sessionId>-1", are skipped too.
			if (!TextUtils.isEmpty(curSessionID) && file.indexOf(curSessionID) != -1) {
				AnalyticsLogger.logDebug("JA.AnalyticsMessages",
						"uploadLastFiles: file: " + file + ", curSessionID: " + curSessionID + ", file is not lastFiles and skip!");
				continue;
			}

			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "uploadLastFiles: file: " + file);

			// 压入队列等待处理
			Message msg = Message.obtain();
			msg.what = MSG_UPLOAD_LAST_DATA;
			JSONObject obj = null;
			try {
				obj = new JSONObject();
				obj.put("file", file);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			msg.obj = obj;

			// Each file becomes its own message, so files are sent one at a time and interleave
			// with any events posted in the meantime.
			worker.post(msg);
		}

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "uploadLastFiles: end");
		return;
	}

	private void addActivationEvent() {

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addActivationEvent: enter");

		Message msg = Message.obtain();
		msg.what = MSG_SEND_EVENT;
		msg.obj = SessionConfig.getInstance(appContext).buildEvent("activation");
		worker.post(msg);

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addActivationEvent: end");
	}

	private void addDataToFile(JSONObject data) {

		// 保存session id
		try {
			// getString throws when session_id is missing; the exception is caught below and the
			// event is left unchanged. Only an empty value is replaced with the current session
			// id.
			String sessionID = data.getString("session_id");
			if (TextUtils.isEmpty(sessionID)) {

				AnalyticsLogger.logError("JA.AnalyticsMessages", "addDataToFile: old session_id is empty!");

				// 用当前的sessionID填充参数session_id
				String realSessionID = SessionConfig.getInstance(appContext).getSessionId();
				if (!TextUtils.isEmpty(realSessionID)) {

					data.remove("session_id");
					data.put("session_id", realSessionID);
					AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addDataToFile: use real session_id" + realSessionID);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String content = data.toString();
		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addDataToFile: start content: " + content);

		// 获取APP配置相关数据
		String path = DeviceUtils.getDataDirPath(appContext);
		if (TextUtils.isEmpty(path)) {
			AnalyticsLogger.logError("JA.AnalyticsMessages", "addDataToFile: failed, path is empty");
			return;
		}

		// Events go into the current session's file whatever session_id they carry. With no
		// session id, the event is dropped.
		String sessionID = SessionConfig.getInstance(appContext).getSessionId();
		if (TextUtils.isEmpty(sessionID)) {

			AnalyticsLogger.logError("JA.AnalyticsMessages", "addDataToFile: failed, sessionID is empty");
			return;
		}

		boolean isEmpty = false;
		String file = path + File.separator + sessionID;
		String base = file;
		long fileSize = 0;

		// 已切换过文件时使用带序号的文件名
		if (fileIndex > 0) {
			file = base + "-" + String.valueOf(fileIndex);
		}

		if (!FileUtils.fileExists(file)) {

			isEmpty = true;
			FileUtils.createFile(file);
		} else {

			// The size is read only for an existing file; a newly created file keeps fileSize 0
			// and gets the header.
			fileSize = FileUtils.getFileSize(file);
			if (fileSize == 0) {
				isEmpty = true;
			}
		}

		// 文件超过8M就重新换一个文件
		if (fileSize > 8388608L) {

			fileIndex++;
			file = base + "-" + String.valueOf(fileIndex);

			isEmpty = true;
			FileUtils.createFile(file);

			Log.i("JA.AnalyticsMessages", "addDataToFile: reach file size limit and new file: " + file);
		}

		String strData = "";
		// File layout: a device header, then for each event the splitter followed by the event
		// JSON. Only a new or empty file gets the header, which is built from a "global" event
		// combined with the cached device info through JsonUtils.copyAll.
		if (isEmpty) {

			// 新文件，添加设备数据头在前面
			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addDataToFile: current file is empty and write device info");
			JSONObject event = SessionConfig.getInstance(appContext).buildEvent("global");
			JSONObject deviceInfo = JsonUtils.mapToJson(SessionConfig.getInstance(appContext).getDeviceInfo());
			JsonUtils.copyAll(event, deviceInfo);

			strData += deviceInfo.toString();
			strData += "__cn_jj_sdk_analytics_splitter__";
			strData += content;
		} else {

			// 旧文件，保存事件
			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addDataToFile: current file is not empty");
			strData += "__cn_jj_sdk_analytics_splitter__";
			strData += content;
		}

		// If the append fails, the event is lost; nothing retries it.
		if (!FileUtils.appendToFile(file, strData, true)) {

			AnalyticsLogger.logError("JA.AnalyticsMessages", "addDataToFile: write file failed");
			return;
		}

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "addDataToFile: end and success");
	}

	/**
	 * 将数据发送到服务器
	 * 
	 * @param file
	 */
	private void sendDataFile(String file) {

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "sendData2Srv: start file: " + file);

		// 判断网络有效性
		if (!DeviceUtils.isNetworkAvailable(appContext)) {
			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "sendData2Srv: failed because network is not available");
			return;
		}

		// 判断是否启用仅WIFI模式
		// 只有数据wifi模式开启且不是WIFI网络下结束发送
		if (onlyWifi && !DeviceUtils.getNetworkType(appContext).equals("WIFI")) {
			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "sendData2Srv: failed because network type is not wifi");
			return;
		}

		// 发送数据
		if (TextUtils.isEmpty(file)) {
			return;
		}

		// 读取数据
		String data = FileUtils.readFile(file);
		if (TextUtils.isEmpty(data)) {
			return;
		}

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "sendData2Srv: start file: " + file + ", content: " + data);

		// 执行数据发送
		String url = SessionConfig.getInstance(appContext).getUploadUrl();
		// The upload URL comes from the config response. buildUrl appends the same common query
		// string used for the config request.
		url = buildUrl(url);
		int ret = HttpUtils.sendPost(url, data);

		// 发送成功，删除文件
		if (ret == HttpURLConnection.HTTP_OK) {

			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "sendData2Srv: sendPost success");

			if (!FileUtils.deleteFile(file)) {
				AnalyticsLogger.logError("JA.AnalyticsMessages", "sendData2Srv: delete file failed, file: " + file);
			} else {

				Log.i("JA.AnalyticsMessages", "sendData2Srv: delete file success");
			}

		} else {

			AnalyticsLogger.logError("JA.AnalyticsMessages", "sendData2Srv: sendPost failed ret = " + String.valueOf(ret));
		}

		return;
	}

	/**
	 * 检测文件是否需要发送到服务器, 发送所有文件到服务器
	 */
	private void checkSendDataInterval() {

		AnalyticsLogger.logInfo("JA.AnalyticsMessages", "checkSendDataInterval: enter");

		String dirPath = DeviceUtils.getDataDirPath(appContext);
		// With no data directory path, the method returns before rescheduling, so no further
		// periodic upload is queued.
		if (TextUtils.isEmpty(dirPath)) {
			return;
		}

		// 遍历数据目录中所有文件
		List<String> fileList = FileUtils.listFiles(dirPath);
		// Every file in the directory is sent, including the current session's file. After that
		// file is uploaded and deleted, the next event recreates it with a fresh device header.
		for (int i = 0; i < fileList.size(); i++) {

			String file = dirPath + File.separator + fileList.get(i);
			AnalyticsLogger.logInfo("JA.AnalyticsMessages", "checkSendDataInterval: file: " + file);

			sendDataFile(file);
		}

		// 启动定时发送数据到服务器
		Message msg = Message.obtain();
		msg.what = MSG_DELAY_UPLOAD;
		worker.postDelayed(msg, uploadInterval * 60 * 1000);

		AnalyticsLogger.logInfo("JA.AnalyticsMessages", "checkSendDataInterval: end");
		return;
	}

	/**
	 * 初始化友盟统计SDK
	 * 
	 * @param appid
	 *            应用在友盟注册的appid
	 */
	public void initUMeng(String appid) {

		// A null or empty key does nothing and leaves umengEnabled unchanged. The channel passed
		// to UMConfigure comes from the shared SessionConfig.
		if (!TextUtils.isEmpty(appid)) {
			Log.i("JA.AnalyticsMessages", "enableUMeng");
			try {
				UMConfigure.init(appContext, appid, SessionConfig.getInstance(appContext).getAppChannel(), 1, "");
				umengEnabled = true;
			} catch (Exception e) {
				e.printStackTrace();
				umengEnabled = false;
				Log.i("JA.AnalyticsMessages", "disableUMeng");
			}
		}
	}

	/**
	 * 设置上报数据的间隔时间
	 * 
	 * @param time
	 */
	public void setUploadInterval(int time) {

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "setUploadInterval: interval: " + String.valueOf(time));
		// Values below 10 minutes are ignored. A new value takes effect at the next scheduling,
		// because a delayed upload that is already pending keeps its old delay.
		if (time < 10) {
			return;
		}

		uploadInterval = time;
	}

	/**
	 * 设置是否仅在WIFI环境下才发送数据
	 * 
	 * @param enable
	 */
	public void setSendDataOnlyWifi(boolean enable) {

		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "setSendDataOnlyWifi: onlyWifi: " + String.valueOf(enable));
		// Checked in sendDataFile before each upload attempt.
		onlyWifi = enable;
	}

	/**
	 * 设置log的开关,默认关闭
	 * 
	 * @param value
	 */
	public void setLogEnabled(boolean value) {

		// Logged before the flag changes, so this line appears only if logging was already on.
		AnalyticsLogger.logDebug("JA.AnalyticsMessages", "setLogEnabled: value: " + String.valueOf(value));
		SessionConfig.getInstance(appContext).setLoggingEnabled(value);
	}

	/**
	 * 友盟统计sdk已经启用
	 * 
	 * @return
	 */
	public boolean isUMengEnabled() {
		return umengEnabled;
	}

	/**
	 * 消息工作者
	 */
	private class MessageWorker {

		// handler工作者,所有的Message都会通过这个handler传递
		private Handler handler;

		// 锁
		private final Object lock = new Object();

		public MessageWorker() {

			// One dedicated thread per instance, running at Thread.MIN_PRIORITY; every message for
			// this instance is handled on it in order.
			HandlerThread thread = new HandlerThread("cn.jj.analytics.core.AnalyticsMessages.Worker", Thread.MIN_PRIORITY);
			thread.start();
			handler = new WorkerHandler(thread.getLooper());
		}

		/**
		 * 添加Message
		 * 
		 * @param msg
		 */
		public void post(Message msg) {

			// The lock orders post against quit, so no message is sent to a handler that is being
			// cleared.
			synchronized (lock) {

				// handler is null only after quit() has run.
				if (handler == null) {
					Log.i("JA.AnalyticsMessages", "Dead worker dropping a message: " + msg.what);
					return;
				}

				handler.sendMessage(msg);
			}
		}

		/**
		 * 延迟发送
		 * 
		 * @param msg
		 * @param delay
		 */
		public void postDelayed(Message msg, long delay) {

			synchronized (lock) {

				if (handler == null) {
					Log.i("JA.AnalyticsMessages", "Dead worker dropping a message: " + msg.what);
					return;
				}

				// 队列中没有相同的消息时才发送
				if (!handler.hasMessages(msg.what)) {
					handler.sendMessageDelayed(msg, delay);
				}
			}
		}

		/**
		 * 注销handler
		 */
		public void quit() {

			AnalyticsLogger.logDebug("JA.AnalyticsMessages", "quit: handler thread");

			synchronized (lock) {

				// Quitting the looper discards any messages still queued. Setting handler to null
				// under the lock makes later post and postDelayed calls drop their messages.
				handler.getLooper().quit();
				handler = null;
			}
		}

		/**
		 * Worker处理者，真正消息处理的地方
		 */
		private class WorkerHandler extends Handler {

			public WorkerHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {

					case MSG_REQUEST_CONFIG:
						fetchConfig();
						break;

					case MSG_UPDATE_CONFIG:
						uploadLastFiles();
						break;

					case MSG_SEND_EVENT:
						// The cast relies on every poster of MSG_SEND_EVENT putting a JSONObject
						// in msg.obj.
						JSONObject data = (JSONObject) msg.obj;
						addDataToFile(data);
						break;

					case MSG_UPLOAD_LAST_DATA:
						JSONObject fileInfo = (JSONObject) msg.obj;
						String file = "";
						try {
							// If the lookup fails, file stays "" and sendDataFile returns at its
							// empty-path check, after its network checks.
							file = (String) fileInfo.get("file");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendDataFile(file);
						break;

					case MSG_DELAY_UPLOAD:
						checkSendDataInterval();
						break;

					default:
						Log.e("JA.AnalyticsMessages", "handleMessage: invalid message: " + String.valueOf(msg.what));
						break;
					}
				} catch (RuntimeException e) {
					Log.i("JA.AnalyticsMessages", "Worker threw an unhandled exception", e);
				}
			}
		}
	}
}
