/*
 * Gates use of the app behind a card key that a cloud function checks and binds to a device id,
 * and keeps the result in SharedPreferences. verify posts the device id and key, and on success
 * stores the returned expiry string together with the key. isAuthorized and verify's own network
 * fallback then judge access only from that stored expiry, read through checkLocalCache and
 * parseTime. promptAndVerify wraps verify in a dialog, runs it off the main thread and calls the
 * caller's Runnable on the main thread once the key is accepted.
 */
package com.sytedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 卡密认证
 * 依赖：OkHttp
 */
public class CardKeyAuth {

    private static final String TAG = "CardKeyAuth";

    // —— 卡密云验证接口（card_verify）——
    private static final String CARD_URL =
            System.getProperty("sytedex.backend", "https://backend.miaoda.online") + "/projects/YOUR_PROJECT_ID/functions/v1/card_verify";

    /**
     * One preferences file holds both keys, so a successful verify writes the expiry and the key
     * together.
     */
    private static final String PREF = "card_auth";
    /**
     * Stored exactly as the server sent it, possibly empty, and parsed again on every cache check.
     */
    private static final String KEY_EXPIRE = "expire_at";
    /**
     * Kept only so the prompt can prefill the last accepted key.
     */
    private static final String KEY_CODE = "key_code";

    /**
     * Short 5 s timeouts, so a hung network ends in an exception and the cache fallback instead of
     * a long block.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    // ===== 核心：云端验证卡密（同时绑定设备）=====
    // 返回 true = 已授权；验证通过后缓存到期时间与卡密，之后 isAuthorized 用缓存即可
    public static boolean verify(Context ctx, String deviceId, String keyCode) {
        // Blocking network call, so it must not run on the main thread; promptAndVerify starts it
        // from a worker thread.
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            body.put("key_code", keyCode);
            Request req = new Request.Builder().url(CARD_URL)
                    .post(RequestBody.create(body.toString(),
                            MediaType.parse("application/json; charset=utf-8"))).build();
            try (Response resp = client.newCall(req).execute()) {
                // A non-2xx reply or a missing body counts as rejection outright; only thrown
                // exceptions reach the cache fallback below.
                if (!resp.isSuccessful() || resp.body() == null) return false;
                JSONObject j = new JSONObject(resp.body().string());
                // A missing or non-boolean "valid" reads as false.
                boolean valid = j.optBoolean("valid", false);
                if (valid) {
                    // An empty or unparseable expiry is still stored, and later cache checks will
                    // then report not authorized.
                    String exp = j.optString("expire_at", "");
                    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                            .putString(KEY_EXPIRE, exp)
                            .putString(KEY_CODE, keyCode).apply();
                }
                return valid;
            }
        } catch (Exception e) {
            // Covers timeouts, I/O errors and malformed JSON alike; all of them end in the cached
            // verdict instead of a hard failure.
            Log.w(TAG, "verify failed, fallback to cache: " + e);
        }
        // 网络失败降级：读本地缓存
        return checkLocalCache(ctx);
    }

    // ===== 快速判断：本地是否已授权且未过期 =====
    public static boolean isAuthorized(Context ctx, String deviceId) {
        // No network call here; the answer depends only on what the last successful verify stored.
        return checkLocalCache(ctx);
    }

    private static boolean checkLocalCache(Context ctx) {
        try {
            String exp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(KEY_EXPIRE, "");
            // No stored expiry (never verified) means not authorized.
            if (exp == null || exp.isEmpty()) return false;
            long t = parseTime(exp);
            // parseTime returns 0 on any failure, so an unreadable expiry also denies access.
            if (t <= 0) return false;
            return System.currentTimeMillis() < t;
        } catch (Throwable t) {
            return false;
        }
    }

    // ===== UX：首次使用弹卡密输入框 → 验证通过 → 回调 =====
    public static void promptAndVerify(final Activity act, final String deviceId, final String packageName,
                                       final Runnable onAuthorized) {
        if (act == null) return;
        final EditText input = new EditText(act);
        input.setHint("请输入卡密");
        input.setSingleLine(true);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // 已有缓存卡密就回填
        String saved = act.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_CODE, "");
        if (saved != null && !saved.isEmpty()) input.setText(saved);

        final AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle("卡密激活")
                .setMessage("首次使用需输入卡密激活（绑定当前设备）")
                .setView(input)
                .setCancelable(true)
                .setPositiveButton("激活", null)
                .setNegativeButton("取消", null)
                .create();

        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog has been shown, which is why
                // this is done inside the show listener.
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    final String code = input.getText() == null ? "" : input.getText().toString().trim();
                    if (TextUtils.isEmpty(code)) { toast(act, "请输入卡密"); return; }
                    // Disabling the button stops repeated taps from starting several verify
                    // threads at once.
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setText("验证中…");
                    new Thread(() -> {
                        final boolean ok = verify(act, deviceId, code);
                        // verify has finished on the worker thread; the dialog and the callback
                        // are touched only after posting back to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (ok) {
                                dlg.dismiss();
                                toast(act, "激活成功");
                                if (onAuthorized != null) onAuthorized.run();
                            } else {
                                // Skips the button reset when the activity is closing, while the
                                // toast is still attempted.
                                if (!act.isFinishing()) {
                                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setText("重试");
                                }
                                toast(act, "卡密无效 / 已过期 / 已被占用");
                            }
                        });
                    }).start();
                });
            }
        });
        dlg.show();
    }

    // —— 工具 ——
    private static void toast(final Activity a, final String m) {
        // Posting through runOnUiThread lets this be called from any thread; any exception is
        // swallowed so a toast can never break the flow.
        try { a.runOnUiThread(new Runnable() { @Override public void run() { Toast.makeText(a, m, Toast.LENGTH_SHORT).show(); }}); }
        catch (Throwable ignore) {}
    }
    private static long parseTime(String raw) {
        try {
            // Turns the space separator into 'T' and cuts the string to 19 characters, so a value
            // shaped like "yyyy-MM-dd HH:mm:ss.SSS+08:00" loses its fraction and zone and is read
            // as UTC.
            String s = raw.trim().replace(' ', 'T');
            if (s.indexOf('T') < 0) return 0;
            if (s.length() > 19) s = s.substring(0, 19);
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) { return 0; }
    }

    public interface OnAuthorized { void onAuthorized(); }
}
