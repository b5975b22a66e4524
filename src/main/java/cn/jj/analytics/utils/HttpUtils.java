/*
 * Blocking HTTP helpers: two GET variants that return the response body as a UTF-8 string, and a
 * POST that sends a JSON string and returns the status code. Each opens its own connection with a
 * 3-second connect timeout and a 5-second read timeout, reads the body through readStream, and
 * disconnects in finally. IOExceptions are printed and turned into fallback results rather than
 * thrown: "" for GET, and the last known status or 0 for POST.
 */
package cn.jj.analytics.utils;

import android.text.TextUtils;

import cn.jj.analytics.core.AnalyticsLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * <p>
 * 提供网络访问功能，包括发送get/post请求。
 * </p>
 */
public class HttpUtils {

    /**
     * 发送GET请求
     * 
     * @param url
     *            请求地址
     * @return 服务端返回的内容
     */
    public static String sendGet(String url) {
        // The URL is logged before the empty check, so an empty request still leaves a log line.
        AnalyticsLogger.logInfo("JA.HttpUtils", "sendGet: " + url);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        try {
            URL mUrl = new URL(url);
            httpUrlConnection = (HttpURLConnection) mUrl.openConnection();
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setRequestMethod("GET");
            // The status is read first. For error statuses, getInputStream then throws, which
            // lands in the catch and yields "". A body that does arrive is returned even when the
            // code is not 200; the non-200 code is only logged.
            int responsedCode = httpUrlConnection.getResponseCode();
            inputStream = httpUrlConnection.getInputStream();
            byte[] buf = readStream(inputStream);
            // Closed and nulled inside the try, so finally does not close it a second time.
            inputStream.close();
            inputStream = null;
            String result = new String(buf, "UTF-8");
            if (responsedCode != HttpURLConnection.HTTP_OK) {
                AnalyticsLogger.logDebug("JA.HttpUtils", "sendGet: failed, responsedCode = " + String.valueOf(responsedCode));
            }
            return result;
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    AnalyticsLogger.logDebug("JA.HttpUtils", "sendGet: close inputStream error:" + ex.getMessage());
                }
            }
            if (null != httpUrlConnection) {
                httpUrlConnection.disconnect();
            }
        }
        return "";
    }
    
    /**
     * 通过https协议，发送GET请求
     * 
     * @param url
     *            请求地址
     * @return 服务端返回的内容
     */
    public static String sendGetViaHttps(String url) {
        AnalyticsLogger.logInfo("JA.HttpUtils", "sendGetViaHttps: " + url);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        HttpsURLConnection httpsUrlConnection = null;
        InputStream inputStream = null;
        try {
            URL mUrl = new URL(url);
            // Requires an https URL, because the connection is cast to HttpsURLConnection.
            httpsUrlConnection = (HttpsURLConnection) mUrl.openConnection();
            httpsUrlConnection.setConnectTimeout(3000);
            httpsUrlConnection.setReadTimeout(5000);
            httpsUrlConnection.setRequestMethod("GET");
            int responsedCode = httpsUrlConnection.getResponseCode();
            inputStream = httpsUrlConnection.getInputStream();
            byte[] buf = readStream(inputStream);
            inputStream.close();
            inputStream = null;
            String result = new String(buf, "UTF-8");
            // Unlike sendGet, any status other than 200 returns "" and discards the body.
            if (responsedCode != HttpURLConnection.HTTP_OK) {
                AnalyticsLogger.logDebug("JA.HttpUtils", "sendGetViaHttps: failed, responsedCode = " + String.valueOf(responsedCode));
                return "";
            }
            return result;
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    AnalyticsLogger.logDebug("JA.HttpUtils", "sendGetViaHttps: close inputStream error:" + ex.getMessage());
                }
            }
            if (null != httpsUrlConnection) {
                httpsUrlConnection.disconnect();
            }
        }
        return "";
    }

    /**
     * 发送POST请求
     * 
     * @param url
     *            请求地址
     * @param data
     *            请求数据
     * @return 服务端返回码
     */
    public static int sendPost(String url, String data) {
        AnalyticsLogger.logInfo("JA.HttpUtils", "sendPost: " + url);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(data)) {
            // An empty url or data returns 301 without touching the network.
            return 301;
        }
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        BufferedOutputStream bufOutStream = null;
        InputStream inputStream = null;
        // Stays 0 when an IOException occurs before the server's status is read, so 0 means no
        // status was received.
        int responsedCode = 0;
        try {
            URL mUrl = new URL(url);
            httpUrlConnection = (HttpURLConnection) mUrl.openConnection();
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setFixedLengthStreamingMode(data.getBytes().length);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Content-Type", "application/json");
            httpUrlConnection.setRequestProperty("Charset", "UTF-8");
            outputStream = httpUrlConnection.getOutputStream();
            bufOutStream = new BufferedOutputStream(outputStream);
            bufOutStream.write(data.getBytes("UTF-8"));
            bufOutStream.flush();
            // The body stream is closed before getResponseCode, which completes the request and
            // reads the status line.
            bufOutStream.close();
            bufOutStream = null;
            outputStream.close();
            outputStream = null;
            responsedCode = httpUrlConnection.getResponseCode();
            try {
                // A FileNotFoundException from getInputStream, raised for error statuses, switches
                // to the error stream. Any other IOException from here on still returns the status
                // already stored in responsedCode.
                inputStream = httpUrlConnection.getInputStream();
            } catch (FileNotFoundException e) {
                inputStream = httpUrlConnection.getErrorStream();
            }
            // An error status without a body has no error stream, and reads as an empty body.
            byte[] buf = new byte[0];
            if (inputStream != null) {
                buf = readStream(inputStream);
                inputStream.close();
                inputStream = null;
            }
            String result = new String(buf, "UTF-8");
            if (responsedCode == HttpURLConnection.HTTP_OK) {
                AnalyticsLogger.logDebug("JA.HttpUtils", "sendPost: success, response: " + result);
            } else {
                AnalyticsLogger.logError("JA.HttpUtils", "sendPost: failed, responseCode: " + String.valueOf(responsedCode));
            }
            return responsedCode;
        } catch (IOException exception) {
            exception.printStackTrace();
        } finally {
            if (null != httpUrlConnection) {
                httpUrlConnection.disconnect();
            }
        }
        return responsedCode;
    }

    /**
     * 读取服务端返回的content
     * 
     * @param inputStream
     *            返回的Stream
     * @return 读取到的内容byte[]
     * @throws IOException
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        // Reads in 8 KB chunks until end of stream and returns everything read. It does not close
        // the stream; its callers do that.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len = 0;
        while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
            bout.write(buf, 0, len);
        }
        bout.flush();
        return bout.toByteArray();
    }
}
