/*
 * Asks a backend function, on each call to check, what the app must do for this package and
 * version code, then shows the matching UI on the activity. The OkHttp reply is parsed on a
 * background thread. It is then handed to the main thread through runOnUiWhenReady, which waits
 * until the activity has a window. There the order is fixed: a block flag shows an uncancellable
 * black screen, an enabled card check routes through CardKeyAuth first, and only then does proceed
 * pick between an update dialog and a notice. fetchRaw shares buildRequest and returns the raw
 * reply for debugging, and check keeps the last raw body in lastRaw.
 */
package com.sytedex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 更新检测
 */
public class SanjinUpdateManager {

    private static final String TAG = "SanjinUpdate";

    // —— 更新接口（app_sanjin 函数）——
    private static final String API_URL =
            System.getProperty("sytedex.backend", "https://backend.miaoda.online") + "/projects/YOUR_PROJECT_ID/functions/v1/app_sanjin";

    /**
     * 3 s timeouts; when the check fails, check shows nothing and the app carries on.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build();

    // ===== 模板版本号：显示在更新框标题中 =====
    private static final String TPL_VERSION = "V7";

    // —— 调试：最近一次后端原始响应 ——
    private static volatile String lastRaw = "";
    /**
     * The field is volatile because check writes it on an OkHttp thread while readers may be on
     * any thread; it stays empty until a successful reply arrives.
     */
    public static String lastRaw() { return lastRaw; }

    /**
     * Exactly one of raw and err is non-null per call, and the call comes on an OkHttp background
     * thread.
     */
    public interface RawCallback { void onResult(String raw, String err); }

    /**
     * 检查更新：黑屏、卡密、更新、公告依次判定。
     */
    public static void check(final Activity activity, String deviceId, String pkg, int vc) {
        if (activity == null) return;
        Log.i(TAG, "check: pkg=" + pkg + " vc=" + vc);
        // Asynchronous: check returns at once and every dialog appears later, if at all.
        client.newCall(buildRequest(deviceId, pkg, vc)).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.w(TAG, "check failed (silent pass): " + e);
            }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                // This path must close the response itself; on the success path string() reads the
                // body and closes it.
                if (!resp.isSuccessful() || resp.body() == null) { Log.w(TAG, "http not ok: " + resp.code()); resp.close(); return; }
                String body = resp.body().string();
                lastRaw = body;
                Log.i(TAG, "resp: " + body);
                try {
                    JSONObject j = new JSONObject(body);
                    boolean blocked = j.optBoolean("isBlocked", false);
                    final int latest = j.optInt("latestVersionCode", 0);
                    // isUpdatePopupEnabled：更新弹框总开关（默认 true）。
                    boolean updatePopupEnabled = j.optBoolean("isUpdatePopupEnabled", true);
                    // A dialog appears when the flag is set or the server version is higher, but
                    // only while the popup switch is on; e.g. vc=5, latest=6 and
                    // isUpdatePopupEnabled=false gives no update dialog.
                    final boolean needUpdate = (j.optBoolean("needUpdate", false) || latest > vc) && updatePopupEnabled;
                    // blocked also sets force, but a blocked reply shows the blackout and returns
                    // before any update dialog.
                    final boolean force = j.optBoolean("isForce", false) || blocked;
                    final String downloadUrl = j.optString("downloadUrl", "");
                    final String updateLog = j.optString("updateLog", "");
                    final boolean hasNotice = j.optBoolean("isNoticeEnabled", false);
                    final String noticeTitle = j.optString("noticeTitle", "");
                    final String noticeContent = j.optString("noticeContent", "");
                    final boolean isCardEnabled = j.optBoolean("isCardEnabled", false);
                    Log.i(TAG, "needUpdate=" + needUpdate + " force=" + force + " url=[" + downloadUrl + "] latest=" + latest + " blocked=" + blocked + " card=" + isCardEnabled);
                    // The network callback is off the main thread and the activity may still be
                    // starting, so the UI decision waits until the activity has a window.
                    runOnUiWhenReady(activity, new Runnable() { @Override public void run() {
                        // Blocking has priority over the card check, updates and notices.
                        if (blocked) { showBlackout(activity); return; }
                        if (isCardEnabled && !com.sytedex.CardKeyAuth.isAuthorized(activity, pkg)) {
                            // proceed is deferred until a key is accepted; if the user cancels the
                            // prompt, no update or notice dialog appears during this check.
                            com.sytedex.CardKeyAuth.promptAndVerify(activity, deviceId, pkg, new Runnable() { @Override public void run() {
                                proceed(activity, needUpdate, force, downloadUrl, updateLog, hasNotice, noticeTitle, noticeContent);
                            }});
                            return;
                        }
                        proceed(activity, needUpdate, force, downloadUrl, updateLog, hasNotice, noticeTitle, noticeContent);
                    }});
                } catch (Exception e) { Log.w(TAG, "parse error: " + e); }
            }
        });
    }

    /** 卡密激活（或未启用）后接续的分流：有更新弹更新框 / 无更新弹公告框 */
    private static void proceed(Activity activity, boolean needUpdate, boolean force, String downloadUrl,
                                String updateLog, boolean hasNotice, String noticeTitle, String noticeContent) {
        // An update dialog takes precedence, and a notice is shown only when no update is due.
        if (needUpdate) showUpdateDialog(activity, force, downloadUrl, updateLog);
        else if (hasNotice) showNoticeDialog(activity, noticeTitle, noticeContent);
    }

    /** 拉原始响应（调试用） */
    public static void fetchRaw(String deviceId, String pkg, int vc, final RawCallback cb) {
        client.newCall(buildRequest(deviceId, pkg, vc)).enqueue(new Callback() {
            // String.valueOf keeps err non-null even when the exception has no message.
            @Override public void onFailure(Call call, IOException e) { cb.onResult(null, String.valueOf(e.getMessage())); }
            @Override public void onResponse(Call call, Response resp) throws IOException {
                // The HTTP status is not checked, so an error page body is passed on as raw.
                String body = resp.body() == null ? null : resp.body().string();
                if (body == null) { cb.onResult(null, "空响应"); return; }
                Log.i(TAG, "manual resp: " + body);
                cb.onResult(body, null);
            }
        });
    }

    /** 统一请求构造：device_id + package_name + version_code */
    private static Request buildRequest(String deviceId, String pkg, int vc) {
        JSONObject body = new JSONObject();
        // A JSON failure is swallowed and the request is still sent with whatever fields were
        // added.
        try {
            body.put("device_id", deviceId);
            body.put("package_name", pkg);
            body.put("version_code", vc);
        } catch (Exception ignore) {}
        RequestBody rb = RequestBody.create(body.toString(), MediaType.parse("application/json; charset=utf-8"));
        return new Request.Builder().url(API_URL).post(rb).build();
    }

    private static void runOnUiWhenReady(final Activity activity, final Runnable action) {
        final Handler h = new Handler(Looper.getMainLooper());
        // Tries once, then up to 15 more times 200 ms apart (about 3 s in all); if the activity
        // never becomes ready, the action is dropped silently.
        h.post(new Runnable() {
            int tries = 0;
            @Override public void run() {
                boolean ready = false;
                try { ready = !activity.isFinishing() && activity.getWindow() != null && activity.getWindow().getDecorView() != null; }
                catch (Throwable ignore) {}
                if (ready) action.run();
                else if (tries++ < 15) h.postDelayed(this, 200);
            }
        });
    }

    /** 黑屏后台：自定义全黑屏，不可取消，唯一文字「服务已停止使用」 */
    private static void showBlackout(final Activity activity) {
        try {
            // Uncancellable from every route: no cancel, no outside touch, and Back and Search are
            // consumed in the key listener below.
            AlertDialog dlg = new AlertDialog.Builder(activity).setCancelable(false).create();
            dlg.setCanceledOnTouchOutside(false);
            FrameLayout root = new FrameLayout(activity);
            root.setBackgroundColor(Color.BLACK);
            TextView tv = new TextView(activity);
            tv.setText("服务已停止使用");
            tv.setTextColor(Color.parseColor("#2A2A2A"));
            tv.setTextSize(14);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            root.addView(tv, lp);
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 拦截返回/搜索键，保持不可取消
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
            // show() comes first so the dialog window exists, then setContentView replaces the
            // default dialog layout with the full black view.
            dlg.show();
            dlg.setContentView(root);
            Window w = dlg.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                w.setGravity(Gravity.FILL);
                // Removing the dim and filling the screen leaves nothing of the activity visible
                // behind the dialog.
                w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
            Log.i(TAG, "blackout shown (isBlocked)");
        } catch (Throwable t) { Log.w(TAG, "blackout failed: " + t); }
    }

    private static void showUpdateDialog(final Activity activity, final boolean force, final String downloadUrl, String updateLog) {
        boolean hasUrl = downloadUrl != null && downloadUrl.length() > 0;
        // A forced update is enforced only when there is a URL to open; without one, even a forced
        // update stays dismissible.
        boolean finish = force && hasUrl;
        if (updateLog.isEmpty()) updateLog = "发现新版本，建议更新后使用";
        // With no URL, the positive button only closes the dialog and the message tells the user
        // that no direct upgrade is possible.
        String message = hasUrl ? updateLog : updateLog + "\n\n（后台未填写下载地址，暂时无法直接升级，请联系管理员）";
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle((finish ? "【强制更新】请立即升级 " : "发现新版本 ") + TPL_VERSION);
        b.setMessage(message);
        b.setPositiveButton(hasUrl ? "立即更新" : "我知道了", (dialog, which) -> {
            if (hasUrl) {
                // Launch failures, such as no app able to handle the URL, are ignored, and a
                // forced update still finishes the activity.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))); } catch (Throwable t) {}
                if (finish) activity.finish();
            }
        });
        // The "later" option exists only for non-forced updates.
        if (!finish) b.setNegativeButton("暂不更新", null);
        final AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(false);
        if (finish) dlg.setCancelable(false);
        dlg.show();

        // 强制居中 + 宽度 86%
        Window w = dlg.getWindow();
        if (w != null) {
            w.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = w.getAttributes();
            // 86% of the screen width, truncated; e.g. 1080 px gives 928 px.
            lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.86f);
            w.setAttributes(lp);
            // 正文字号 16sp，行距同步
            TextView msg = dlg.findViewById(android.R.id.message);
            // The message view is looked up after show(), when the dialog's views exist.
            if (msg != null) { msg.setTextSize(16); msg.setLineSpacing(6, 1.0f); }
        }
    }

    private static void showNoticeDialog(final Activity activity, String title, String content) {
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(title.isEmpty() ? "公告" : title)
                .setMessage(content)
                .setPositiveButton("我知道了", null)
                .create();
        dlg.show();
        Window w = dlg.getWindow();
        if (w != null) w.setGravity(Gravity.CENTER);
    }
}
