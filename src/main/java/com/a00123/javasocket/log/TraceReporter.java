/*
 * Builds device trace records as JSON and either uploads them over a one-shot TCP connection or
 * stores one in a file on external storage. reportTrace and uploadCachedTrace do their work on
 * ThreadPool, while saveTraceLocally runs on the caller's thread. Uploads go through uploadTrace,
 * which can also read the stored trace, sends one or two length-prefixed packets once connected,
 * deletes the file and closes the client after a delay; if the connect fails, it writes the new
 * trace to the file for a later upload.
 */
package com.a00123.javasocket.log;

import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.a00123.javasocket.GYSocket;
import com.a00123.javasocket.SDKConfig;
import com.a00123.javasocket.callback.ConnectListener;
import com.a00123.javasocket.file.FileUtils;
import com.a00123.javasocket.protocol.PacketCodec;
import com.a00123.javasocket.util.CommonUtils;
import com.a00123.javasocket.util.ThreadPool;
import com.a00123.javasocket.client.tcp.ConciseTcpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志上报工具
 */

class TraceReporter {

    private static final String REPORT_HOST = "report.example";

    private static final int REPORT_PORT = 39073;

    /**
     * Every method reads and writes this one path, and the content is parsed back as a single JSON
     * object.
     */
    private static final String TRACE_FILE_PATH = Environment.getExternalStorageDirectory() + "/SDK/files/TraceRout.txt";

    /**
     * Sends only the stored trace, with cached false so uploadTrace does not read the file again;
     * an empty or unparsable file sends nothing.
     */
    public static void uploadCachedTrace() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String content = FileUtils.readString(TRACE_FILE_PATH);
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                try {
                    uploadTrace(new JSONObject(content), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public static void reportTrace(final String message, final String errCode) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject trace = new JSONObject();
                try {
                    // The Android ID goes into imei_mac and, passed through md5Half, into the flag
                    // field.
                    String id = Settings.Secure.getString(GYSocket.getContext().getContentResolver(),

                            Settings.Secure.ANDROID_ID);
                    trace.put("version", "Android 3.3.4");
                    trace.put("phone", Build.MODEL);
                    trace.put("imei_mac", id);
                    trace.put("time", CommonUtils.getTimeString());
                    trace.put("sdk_key", SDKConfig.AppID);
                    trace.put("msg", message);
                    trace.put("flag", CommonUtils.md5Half(id));
                    trace.put("err_code", errCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                uploadTrace(trace, true);
            }
        });
    }

    /**
     * Builds the same record as reportTrace, but on the caller's thread, then writes it to the
     * trace file and logs it.
     */
    public static void saveTraceLocally(final String message, final String errCode) {
        JSONObject trace = new JSONObject();
        try {
            String id = Settings.Secure.getString(GYSocket.getContext().getContentResolver(),

                    Settings.Secure.ANDROID_ID);
            trace.put("version", "Android 3.3.4");
            trace.put("phone", Build.MODEL);
            trace.put("imei_mac", id);
            trace.put("time", CommonUtils.getTimeString());
            trace.put("sdk_key", SDKConfig.AppID);
            trace.put("msg", message);
            trace.put("flag", CommonUtils.md5Half(id));
            trace.put("err_code", errCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeString(TRACE_FILE_PATH, trace.toString());
        SocketLog.info("[Socket]保存失败日志," + trace.toString());
    }


    // cached为true时同时上传本地文件中缓存的日志
    private static void uploadTrace(final JSONObject trace, boolean cached) {
        // When cached is true, the stored trace is read before connecting so it can go out in the
        // same session; if it fails to parse, it stays null and only the new trace is sent.
        JSONObject storedTrace = null;
        if (cached) {
            String content = FileUtils.readString(TRACE_FILE_PATH);
            if (!TextUtils.isEmpty(content)) {
                try {
                    storedTrace = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        final ConciseTcpClient client = new ConciseTcpClient(REPORT_HOST, REPORT_PORT);
        // Copied into a final local so the anonymous listener can capture it.
        final JSONObject cachedTrace = storedTrace;
        client.setCallBack(new ConnectListener() {
            @Override
            public void onConnected(String host) {
                client.send(PacketCodec.wrapWithLength(trace.toString().getBytes()));
                if(cachedTrace != null){
                    client.send(PacketCodec.wrapWithLength(cachedTrace.toString().getBytes()));
                    SocketLog.info("[Socket]上传缓存日志成功,数据="+cachedTrace.toString());
                }
                SocketLog.info("[Socket]上传日志成功,数据="+trace.toString());
                // The file is deleted after the sends are issued, whether or not a stored trace
                // was present.
                FileUtils.deleteFile(TRACE_FILE_PATH);
                // The client is closed 500 ms later on the pool's scheduler rather than inside
                // this callback.
                ThreadPool.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        client.close();
                    }
                }, 500);
            }

            @Override
            public void onConnectFailed(String host, Exception e) {
                SocketLog.info("[Socket]上传日志失败"+trace.toString());
                // Only the new trace is written back; any cachedTrace read for this upload is not.
                FileUtils.writeString(TRACE_FILE_PATH, trace.toString());
            }
        });
        client.connect();
    }
}
