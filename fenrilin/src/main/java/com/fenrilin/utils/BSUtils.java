/*
 * Gathers static helpers for the sharing code: network checks, per-app SharedPreferences lookups,
 * toasts, URL encoding, multipart body building, share-URL assembly and a plain HTTP request.
 * buildUrl reads the share item and the Config singleton, URL-encodes each value through encodeUrl
 * and appends only the non-empty ones. generatePostBody returns a multipart byte array that can be
 * passed as openUrl's body, and openUrl reads the answer through readBytes. The only shared
 * mutable state is the public static showToasts flag, which gates the toast helper.
 */
package com.fenrilin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenrilin.api.tencent.connect.utils.Base64Encoder;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.exception.InvalidShareParamsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * 分享的工具类
 * 
 */
public final class BSUtils {
    /**
     * Log tag for the share URL that buildUrl prints.
     */
    private static final String TAG = "BSUtils";
    /** 是否显示提示信息 */
    public static boolean showToasts = true;

    /**
     * 判断当前网络是否连接
     * 
     * @param context
     *            Context
     * @return true 已经连接 false 没有连接
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo gives null when no network is active, so a null result counts as
        // not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 获取保存授权信息的SharePreference
     * 
     * @param context
     *            Context
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPreference(final Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // The file name is the package name with the suffix appended and no separator, e.g.
        // package com.demo gives the file com.demobshare_save; MODE_PRIVATE keeps it to this app.
        return context.getSharedPreferences(info.packageName + "bshare_save",
                Context.MODE_PRIVATE);
    }

    /**
     * Oauth1.0 获取保存授权信息的SharePreference
     * 
     * @param context
     *            Context
     * @return SharedPreferences
     */
    public static SharedPreferences getOauthSharedPreference(
            final Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // A file separate from the one in getSharedPreference, so OAuth 1.0 data never shares keys
        // with the other saved authorisation data.
        return context.getSharedPreferences(info.packageName
                + "bshare_oauth_info", Context.MODE_PRIVATE);
    }

    /**
     * 获取保存用户信息的SharePreference
     * 
     * @param context
     *            Context
     * @return SharedPreferences
     */
    public static SharedPreferences getUserInfoSharedPreference(
            final Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // A third separate file for user info, named the same way as the other two.
        return context.getSharedPreferences(info.packageName
                + "bshare_user_info", Context.MODE_PRIVATE);
    }

    /**
     * 显示提示toast信息
     * 
     * @param inText
     *            显示的信息
     * @param context
     *            Context
     */
    public static void showNotificationToast(final CharSequence inText,
            final Context context) {
        // showToasts is global: once any caller sets it false, every later call returns here
        // without showing anything, whatever the context.
        if (!showToasts) {
            return;
        }

        Toast.makeText(context, inText, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param value
     *            the string to encode; null or empty gives an empty string
     * @return the encoded string, or the input if UTF-8 is not supported
     */
    public static String encodeUrl(final String value) {
        // Null and an empty string both give an empty string, so callers such as buildUrl can test
        // the result with TextUtils.isEmpty to skip a parameter.
        if ((value == null) || value.equalsIgnoreCase("")) {
            return "";
        }

        String encoded = null;
        try {
            // URLEncoder uses form encoding, e.g. "a b&c" becomes "a+b%26c", with spaces as +
            // rather than %20.
            encoded = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            // The fallback returns the raw text rather than null, so this method never returns
            // null.
            return value;
        }

        return encoded;
    }

    /**
     * Matching ignores case, so "Twitter" or "MAILTO" gives true and any other name gives false;
     * platformName must not be null, since equalsIgnoreCase is called on it.
     */
    public static Boolean doesSupportImageSharing(final String platformName) {
        if (platformName.equalsIgnoreCase("facebook")
                || platformName.equalsIgnoreCase("twitter")
                || platformName.equalsIgnoreCase("mailto")
                || platformName.equalsIgnoreCase("tumblr")) {
            return true;
        }

        return false;
    }

    /**
     * 拼接生成 上传图片的数据流
     * 
     * @param params
     *            参数列表
     * @param boundary
     *            边界
     * @param multipartParam
     *            image 的标记
     * @param image
     *            the image, a Bitmap or a byte array
     * @return
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static byte[] generatePostBody(final Map<String, String> params,
            final String boundary, final String multipartParam,
            final Object image) throws UnsupportedEncodingException,
            IOException {
        // Each part opens with "--" plus the boundary. The closing form starts with CRLF so it
        // also ends the previous part's content, e.g. "\r\n--abc\r\n" for boundary "abc"; the
        // body ends with "\r\n--abc--\r\n".
        final String MP_BOUNDARY = "--" + boundary + "\r\n";
        final String END_MP_BOUNDARY = "\r\n--" + boundary + "\r\n";
        final String CHARSET = "UTF-8";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(MP_BOUNDARY.getBytes(CHARSET));

        // Each text field becomes one part: header, blank line, UTF-8 value, then END_MP_BOUNDARY,
        // which ends this part and opens the next. For example, field a=1 with boundary abc writes
        // the header naming a, a blank line, 1, then CRLF--abc CRLF. Values must be non-null,
        // because getBytes is called on each.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            String formField = "Content-Disposition: form-data; name=\""
                    + name + "\"\r\n\r\n";
            baos.write(formField.getBytes(CHARSET));
            baos.write(value.getBytes(CHARSET));
            baos.write(END_MP_BOUNDARY.getBytes(CHARSET));
        }

        // The image part header is written even when image is null or is neither a Bitmap nor a
        // byte array; in that case the part's content is empty.
        String imgFormField = "Content-Disposition: form-data; name=\""
                + multipartParam + "\"; filename=\"image.jpg\"\r\n";
        String contentType = "Content-Type: image/png\r\n\r\n";
        baos.write(imgFormField.getBytes(CHARSET));
        baos.write(contentType.getBytes(CHARSET));

        if (null != image) {
            if (image instanceof Bitmap) {
                ((Bitmap) image).compress(Bitmap.CompressFormat.PNG, 0, baos);
                baos.write(END_MP_BOUNDARY.getBytes(CHARSET));
            } else if (image instanceof byte[]) {
                // A byte array is copied in as it is, with no re-encoding, so it must already hold
                // the encoded image.
                baos.write((byte[]) image);
            }
        }

        // The closing delimiter's trailing -- marks that no parts follow.
        baos.write(("\r\n--" + boundary + "--\r\n").getBytes(CHARSET));

        return baos.toByteArray();
    }

    /**
     * 根据资源名称获取资源的id
     * 
     * @param context
     *            Context
     * @param res
     *            资源文件的type
     * @param resourseName
     *            资源的名称
     * @return
     */
    public static int getResourseIdByName(final Context context,
            final String res, final String resourseName) {
        // getIdentifier looks up a type such as "drawable" and a name such as "icon" in this app's
        // package, and returns 0 when no such resource exists.
        return context.getResources().getIdentifier(resourseName, res,
                context.getPackageName());
    }

    /**
     * 根据分享项及默认的配置项参数组建请求url
     * 
     * @param item
     *            分享项
     * @return 返回构造好的请求url
     * @throws InvalidShareParamsException
     */
    public static String buildUrl(final BSShareItem item)
            throws InvalidShareParamsException {
        // A null item or one that fails validate is rejected before any URL is built.
        if (item == null || !item.validate()) {
            throw new InvalidShareParamsException(
                    "share item is null or url/platform of the item is empty");
        }

        final String template = "http://api.share.example/share_r/^1.12?url=^2";
        // With back-click tracking on, the item's tracking URL for its platform id replaces the
        // plain URL.
        String url = Config.instance().isShouldTrackBackClick() ? item
                .getTrackUrl(item.getPlatform().getPlatformId()) : item.getUrl();
        String encodedUrl = encodeUrl(url);
        String encodedTitle = encodeUrl(item.getTitle());
        String encodedSummary = encodeUrl(item.getContent());
        String encodedPic = encodeUrl(item.getImageUrl());
        String encodedUUID = encodeUrl(Config.instance().getPublisherUUID());
        String appKey = getAppkeyByPlatformType(item.getPlatform());

        // expandTemplate fills the ^1 placeholder with the platform id and ^2 with the encoded
        // URL; the optional parameters are then appended after it.
        String output = TextUtils.expandTemplate(template,
                item.getPlatform().getPlatformId(), encodedUrl).toString();
        // Each optional parameter is added only when its encoded value is non-empty; because
        // encodeUrl turns null into an empty string, a missing title, summary, picture or
        // publisher UUID leaves no empty key in the query.
        if (!TextUtils.isEmpty(encodedTitle)) {
            output += "&title=" + encodedTitle;
        }
        if (!TextUtils.isEmpty(encodedSummary)) {
            output += "&summary=" + encodedSummary;
        }
        if (!TextUtils.isEmpty(encodedPic)) {
            output += "&pic=" + encodedPic;
        }
        if (!TextUtils.isEmpty(encodedUUID)) {
            output += "&publisherUuid=" + encodedUUID;
        }
        // The app key is appended as it is; getAppkeyByPlatformType gives null for platforms it
        // does not list, and isEmpty(null) is true, so those URLs get no appKey.
        if (!TextUtils.isEmpty(appKey)) {
            output += "&appKey=" + appKey;
        }

        Log.i(TAG, "url = " + output);
        return output;
    }

    /**
     * Maps five platforms to their Config getter; every other platform falls through to default
     * and gets null.
     */
    private static String getAppkeyByPlatformType(final PlatformType type) {
        String key = null;
        switch (type) {
        case SINAMINIBLOG:
            key = Config.instance().getSinaAppkey();
            break;
        case SOHUMINIBLOG:
            key = Config.instance().getSohuAppkey();
            break;
        case QQMB:
            key = Config.instance().getQQMBAppkey();
            break;
        case RENREN:
            key = Config.instance().getRenrenAppkey();
            break;
        case KAIXIN:
            key = Config.instance().getKaixinAppkey();
            break;

        default:
            break;
        }
        return key;
    }

    /**
     * 判断是否有网络连接.
     * 
     * @param context
     *            上下文
     * @return boolean 网络是否正常
     */
    public static boolean isOnline(final Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // A null service means there is no connectivity manager to ask, so the result is
            // offline.
            if (connManager == null) {
                return false;
            }

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // Both isConnected and the CONNECTED state must hold; otherwise the method falls
            // through to false.
            if ((networkInfo != null)
                    && networkInfo.isConnected()
                    && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
                return true;
            }
        } catch (Exception e) {
            // Any exception is logged, and the method then falls through to false.
            Log.e("NetUtil.isOnline", "Exception", e);
        }

        return false;
    }

    /**
     * Derives an id from the md5 of the wifi MAC address, Base64 encoded.
     */
    public static String getUUID(final Context context) {
        // Starts empty so that the NoSuchAlgorithmException branch always has a string to encode.
        String macWLAN = "";
        try {
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return "";
            }
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo == null) {
                return "";
            }
            // Without a wifi MAC there is nothing to hash, so the id is an empty string, as with a
            // missing manager or missing connection info.
            macWLAN = wifiInfo.getMacAddress();
            if (TextUtils.isEmpty(macWLAN)) {
                return "";
            }
            // The 16-byte md5 digest of the MAC text is Base64 encoded, so the same MAC always
            // yields the same id.
            MessageDigest md = MessageDigest.getInstance("md5");
            byte[] bs = md.digest(macWLAN.getBytes());
            return Base64Encoder.encode(bs);
        } catch (NoSuchAlgorithmException e) {
            // If md5 is unavailable, the raw MAC bytes are Base64 encoded instead of hashed.
            return Base64Encoder.encode(macWLAN.getBytes());
        } catch (Exception e) {
            // Any other failure gives an empty string, so callers get a string rather than an
            // exception.
            return "";
        }
    }

    /**
     * Sends one request and returns the answer's text, an error answer's too.
     * 
     * @param authorization
     *            the Authorization header, or null
     * @param body
     *            the body sent with contentType, or null for none
     */
    public static String openUrl(final String url, final String method,
            final String authorization, final String contentType,
            final byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url)
                .openConnection();
        try {
            // Both timeouts are 20000 ms: one for connecting, one for each wait for incoming data.
            conn.setRequestMethod(method);
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            // Content-Type is set only when there is a body; with a null body no output stream is
            // opened and contentType is ignored.
            if (body != null) {
                conn.setRequestProperty("Content-Type", contentType);
                conn.setDoOutput(true);
                // The body is written and the stream closed before getResponseCode reads the
                // reply.
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // Status codes of 400 and up are read from the error stream, so the caller gets the
            // server's error text instead of an IOException from getInputStream; getErrorStream
            // can be null, which gives an empty string.
            InputStream in = conn.getResponseCode() < 400 ? conn
                    .getInputStream() : conn.getErrorStream();
            // The bytes are decoded as UTF-8 whatever charset the server names.
            return in == null ? "" : new String(readBytes(in), "UTF-8");
        } finally {
            // disconnect runs on success and on failure alike.
            conn.disconnect();
        }
    }

    /**
     * Reads in 4096-byte chunks until end of stream, e.g. 10000 bytes can arrive as 4096, 4096 and
     * 1808, then closes the given stream, so the caller must not reuse it.
     */
    public static byte[] readBytes(final InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // A read can return fewer bytes than the buffer holds, so only the first n bytes are
        // copied each time.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
