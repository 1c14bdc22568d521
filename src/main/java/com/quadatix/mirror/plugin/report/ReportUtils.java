/*
 * Builds device and account reports from the mirror configuration of VirtualOperatorNative, sends
 * them to two endpoints, and sets up UmengUtil with a package name and channel id. reportActive
 * joins fields with "||" and appends getApkInfos as the last field. It then gzips, URL-encodes,
 * XORs and Base64-encodes the text through encryptString, wraps it in JSON and POSTs it.
 * handleActiveApp instead posts the output of getParams through CipherUtil. Errors are caught and
 * printed, and server replies are only logged.
 */
package com.quadatix.mirror.plugin.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.other3rd.module.umeng.util.UmengUtil;
import com.quadatix.mirror.plugin.PluginProcess;
import com.quadatix.mirror.plugin.VirtualOperatorNative;
import com.quadatix.mirror.plugin.common.CipherUtil;
import com.quadatix.mirror.plugin.common.CommonData;
import com.quadatix.mirror.plugin.common.Logger;
import com.quadatix.virutal.api.virtual.MirrorInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {
    /**格式化时间*/
    public static String formatTime(long time) {
        // Stays null if formatting throws, so callers can receive null instead of a time string.
        String format = null;
        try {
            Date d = new Date(time);
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
            // Fixed zone eight hours ahead of UTC whatever the device zone; milliseconds follow a
            // colon, as in "12:30:05:042".
            sf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            format = sf.format(d);
        } catch (Exception e) {
        }
        return format;
    }

    public static void reportActive(Context ctx) {
        String url = CommonData.busRuleUrl + "?ver=2";
        MirrorInfo mirror = VirtualOperatorNative.INSTANCE.getConfig();
        String androidId = mirror.getAccountId();
        String version = mirror.getHostVersionName();
        int versionCode = mirror.getVersionCode();
        // Positional record in which empty fields remain as consecutive "||" separators, so adding
        // or dropping one separator shifts every later field; one field joins two values with "*"
        // and another joins the main and sub channel ids with ",".
        String result = "19||105||" + androidId + "||" + formatTime(System.currentTimeMillis()) + "||"
                + Build.VERSION.RELEASE + "||" + Build.VERSION.INCREMENTAL + "||"
                + com.android.a.a.a.a_2.a(ctx) + "||||200||" + versionCode + "||" + version
                + "||1||-1||||" + (mirror.isVip() ? 1 : 0) + "||||0||" + mirror.getAbTestGroup() + "||"
                + Build.CPU_ABI + "||"
                + com.android.a.a.c.a_2.b(ctx) + "*" + com.android.a.a.c.a_2.a(ctx) + "||"
                + mirror.servicePackageName + "||||"
                + mirror.mainChannelId + "," + mirror.subChannelId + "||||"
                + Locale.getDefault().getCountry().toLowerCase()
                + "||||||||||||||||||||||||||" + getApkInfos();
        Log.d("Utils", "Origin Data::::::" + result);
        try {
            // Each step consumes the previous output: gzipToString gives one char per compressed
            // byte, URLEncoder escapes each char above 127 as two UTF-8 bytes, and encryptString
            // XORs and Base64-encodes the result. If a step throws, result keeps the last
            // completed stage, and that stage is what gets posted.
            result = gzipToString(result.getBytes());
            result = URLEncoder.encode(result, "UTF-8");
            result = encryptString(result, "REPLACE_WITH_REPORT_KEY");
            JSONObject body = new JSONObject();
            try {
                body.put("data", result);
                body.put("e", 3);
                body.put("productId", 5000);
            } catch (JSONException e) {
                Log.e("Utils", "onPost: " + e);
                e.printStackTrace();
            }
            result = body.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("Utils", "processed data::::::" + result);

        try {
            URL realUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            if (result != null) {
                DataOutputStream dos = new DataOutputStream(
                        conn.getOutputStream());
                dos.writeBytes(result);
                dos.flush();
                dos.close();
            }
            // getResponseCode sends the request and waits up to the 30-second timeouts; a status
            // other than 200 is only logged.
            int status = conn.getResponseCode();
            Log.d("Utils", "reportActive: getResponseCode=" + status);
            if (status == 200) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    String jsonString = "";
                    StringBuilder sBuilder = new StringBuilder();
                    while ((jsonString = reader.readLine()) != null) {
                        sBuilder.append(jsonString);
                    }
                    Log.d("Utils", "onPost   jsonString:" + sBuilder + ", url = " + conn.getURL());
                    // The trimmed reply is logged and not otherwise used.
                    String resultCode = sBuilder.toString().trim();
                    Log.d("Utils", "onPost: result_code = " + resultCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Comma-joined fields: account id, service package, version code, main and sub channel ids, AB
     * test group, rid, version code again, then Base64 of a JSON object of extra ids. If anything
     * throws, the partial string built so far is returned.
     */
    public static String getApkInfos() {
        StringBuilder sb = new StringBuilder();
        try {
            MirrorInfo mirror = VirtualOperatorNative.INSTANCE.getConfig();
            sb.append(mirror.getAccountId());
            sb.append(",");
            sb.append(mirror.servicePackageName);
            sb.append(",");
            sb.append(mirror.getVersionCode());
            sb.append(",");
            sb.append(mirror.mainChannelId);
            sb.append(",");
            sb.append(mirror.subChannelId);
            sb.append(",");
            sb.append(mirror.getAbTestGroup());
            sb.append(",");
            String rid = mirror.getUserRid();
            // A null or empty rid becomes "0" in both the comma list and the JSON.
            if (TextUtils.isEmpty(rid)) {
                rid = "0";
            }
            Log.d("Utils", "getApkInfos: rid=" + rid);
            sb.append(rid);
            sb.append(",");
            sb.append(mirror.getVersionCode());
            sb.append(",");
            //上报的扩展字段
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("rid", rid);
                object.put("apiLevel", mirror.getOsApiLevel());
                object.put("uqid", mirror.getUqId());
                object.put("cqid", mirror.getCqId());
                object.put("huaweiTrackId", mirror.getHuaweiTrackId());
                object.put("oaid", mirror.getAppOaid());
                object.put("fromMirror", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String extraCommonInfo = object.toString();
            Log.d("Utils", "getApkInfos: extraCommonInfo=" + extraCommonInfo);
            // NO_WRAP keeps the Base64 on one line, so it remains a single field.
            String extraCommonBase64 = Base64.encodeToString(extraCommonInfo.getBytes(), Base64.NO_WRAP);
            sb.append(extraCommonBase64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void handleActiveApp() {
        String content = getParams();
        String thirdReportDoUrl = CommonData.thirdReportDoUrl;
        Logger.log("Utils", "handleActiveApp: content = " + content + ", " + thirdReportDoUrl);

        // The server reply is logged and not otherwise used.
        String result = CipherUtil.post(CommonData.thirdReportDoUrl, content);
        Log.d("Utils", "handleActiveApp: result = " + result);
    }

    /**
     * Returns the gzip bytes as an ISO-8859-1 string, which maps each byte 0 to 255 to the char
     * with the same code. The string therefore has exactly one char per byte, and encoding it with
     * that charset yields the same bytes.
     */
    public static String gzipToString(byte[] bytes) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = null;
            try {
                gzip = new GZIPOutputStream(bos);
                gzip.write(bytes);
                gzip.flush();
            } catch (Exception e) {
                // The finally block closes the stream, which writes the gzip trailer into bos
                // before bos is read on the return line.
                throw e;
            } finally {
                if (gzip != null) {
                    try {
                        gzip.close();
                    } catch (Exception e) {

                    }
                }
            }
            return bos.toString("ISO-8859-1");
        } catch (Throwable t) {
            // Any throwable, including a checked IOException, leaves unwrapped through
            // sneakyThrow, even though this method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }


    /**
     * XORs the whole array with each key byte in turn, so every byte ends up XORed with the XOR of
     * all key bytes; for example, key bytes 0x0F and 0x33 act as a single mask 0x3C. An empty key
     * returns the input array itself.
     */
    public static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = a;
        for (int i = 0; i < key.length; i++) {
            out = xorBytes(out, key[i]);
        }
        return out;
    }

    public static byte[] xorBytes(byte[] a, byte b) {
        try {
            // A null array makes a.length throw; the exception is caught and null is returned.
            byte[] tmp = new byte[a.length];
            for (int i = 0; i < a.length; i++) {
                tmp[i] = (byte) (a[i] ^ b);
            }
            return tmp;
        } catch (Exception e) {
        }
        return null;
    }

    public static String encryptBase64(byte[] content, String key) {
        try {
            byte[] data = xorWithKey(content, key.getBytes("utf-8"));
            // Base64.DEFAULT breaks lines every 76 chars and adds a trailing newline, so the
            // encoded text carries newlines.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    public static String encryptString(String content, String key) {
        try {
            return encryptBase64(content.getBytes("utf-8"), key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds JSON from mirror and Build fields plus the current timestamp, with os "0", apiVer 1
     * and fromMirror 1. If a put throws, the later keys are missing but the partial object is
     * still used. The method returns com.android.e.a.a_2.a applied to that JSON, and the plain
     * JSON is only logged.
     */
    public static String getParams() {
        //组装参数
        JSONObject object = new JSONObject();
        try {
            MirrorInfo mirror = VirtualOperatorNative.INSTANCE.getConfig();
            object.put("androidId", mirror.getAccountId());
            object.put("os", "0");
            object.put("timestamp", System.currentTimeMillis());
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("apiLevel", Build.VERSION.SDK_INT);
            object.put("release", Build.VERSION.RELEASE);
            object.put("mainChId", mirror.mainChannelId);
            object.put("subChId", mirror.subChannelId);
            object.put("oaid", mirror.getAppOaid());
            object.put("pkg", mirror.servicePackageName);
            object.put("apiVer", 1);
            //标记为镜像端上报
            object.put("fromMirror", 1);
            String rid = mirror.getUserRid();
            if (TextUtils.isEmpty(rid)) {
                rid = "0";
            }
            object.put("rid", rid);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = object.toString();
        String content = com.android.e.a.a_2.a(object.toString());
        Logger.log("Utils", "getParams: " + json + ", " + content);
        return content;
    }

    public static void preInitUmeng(Context ctx) {
        UmengUtil.preInit(ctx,
                VirtualOperatorNative.INSTANCE.getConfig().servicePackageName,
                getChannelId(ctx));
        String process = PluginProcess.getProcessName();
        Log.d("Utils", "preInit: processName = " + process);
    }

    public static void initUmeng(Context ctx) {
        Log.d("Utils", "initCheck: ");
        UmengUtil.init(ctx, VirtualOperatorNative.INSTANCE.getConfig().servicePackageName,
                getChannelId(ctx), null);
    }

    /**
     * In the VM process, a package p gives "p-vm"; elsewhere, main channel 12 and sub channel 3
     * give "12-3".
     */
    public static String getChannelId(Context context) {
        if (PluginProcess.isVmProcess()) {
            return context.getPackageName() + "-vm";
        } else {
            MirrorInfo mirror = VirtualOperatorNative.INSTANCE.getConfig();
            Log.d("Utils", "getChannelId: mirror=" + mirror);
            return mirror.mainChannelId + "-" + mirror.subChannelId;
        }
    }

    /** 不声明地重新抛出受检异常 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so thrown is rethrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(t)" and end that
        // path, although the method never returns.
        throw (T) thrown;
    }
}
