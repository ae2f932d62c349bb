package com.sytedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The library's calls, as a host Activity makes them. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    // One backend for the run; the library reads its address when its classes load.
    private static final MockWebServer server = new MockWebServer();
    private static volatile MockResponse reply;
    static {
        try { server.start(InetAddress.getByName("127.0.0.1"), 0); }
        catch (IOException e) { throw new ExceptionInInitializerError(e); }
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return reply; }
        });
        System.setProperty("sytedex.backend", "http://127.0.0.1:" + server.getPort());
    }

    private Activity act;

    @Before public void setUp() throws Exception {
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) { /* drop an earlier test's requests */ }
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void answer(String json) { reply = new MockResponse().setBody(json); }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private AlertDialog checkAndAwaitDialog(String json) throws InterruptedException {
        answer(json);
        SanjinUpdateManager.check(act, "dev-1", "com.host.app", 7);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) { return shadowOf(d).getTitle().toString(); }
    private static String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    private static boolean holdsText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (holdsText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    // —— update check ——

    @Test public void checkPostsHostValuesAndShowsUpdateDialog() throws Exception {
        AlertDialog d = checkAndAwaitDialog("{\"latestVersionCode\":8,\"downloadUrl\":\"https://dl/app.apk\",\"updateLog\":\"修复问题\"}");
        JSONObject sent = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("dev-1", sent.getString("device_id"));
        assertEquals("com.host.app", sent.getString("package_name"));
        assertEquals(7, sent.getInt("version_code"));
        assertEquals("发现新版本 V7", title(d));
        assertEquals("修复问题", message(d));
        assertEquals("立即更新", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("暂不更新", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(d).isCancelable());
    }

    @Test public void forcedUpdateOpensUrlAndFinishesActivity() throws Exception {
        AlertDialog d = checkAndAwaitDialog("{\"needUpdate\":true,\"isForce\":true,\"downloadUrl\":\"https://dl/app.apk\"}");
        assertEquals("【强制更新】请立即升级 V7", title(d));
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://dl/app.apk", started.getDataString());
        assertTrue(act.isFinishing());
    }

    @Test public void updateWithoutUrlOrLogSaysSoAndIsNotForced() throws Exception {
        AlertDialog d = checkAndAwaitDialog("{\"needUpdate\":true,\"isForce\":true,\"updateLog\":\"\"}");
        assertEquals("发现新版本 V7", title(d));
        assertTrue(message(d).startsWith("发现新版本，建议更新后使用\n\n"));
        assertTrue(message(d).contains("后台未填写下载地址"));
        assertEquals("我知道了", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(d).isCancelable());
    }

    @Test public void noticeShownWhenUpdatePopupIsSwitchedOff() throws Exception {
        AlertDialog d = checkAndAwaitDialog("{\"latestVersionCode\":9,\"isUpdatePopupEnabled\":false,"
                + "\"isNoticeEnabled\":true,\"noticeTitle\":\"\",\"noticeContent\":\"今晚维护\"}");
        assertEquals("公告", title(d));
        assertEquals("今晚维护", message(d));
        assertEquals("我知道了", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void nothingShownWithoutUpdateOnHttpErrorOrWhenUnreachable() throws Exception {
        MockResponse[] replies = {
                new MockResponse().setBody("{\"latestVersionCode\":7,\"isNoticeEnabled\":false}"),
                new MockResponse().setResponseCode(500).setBody("{\"needUpdate\":true}"),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)};
        for (MockResponse r : replies) {
            reply = r;
            SanjinUpdateManager.check(act, "dev-1", "com.host.app", 7);
            server.takeRequest(5, TimeUnit.SECONDS);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test public void blockedAppGetsBlackScreenThatBackCannotLeave() throws Exception {
        answer("{\"isBlocked\":true,\"needUpdate\":true,\"isNoticeEnabled\":true,\"noticeContent\":\"x\"}");
        SanjinUpdateManager.check(act, "dev-1", "com.host.app", 7);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(holdsText(d.getWindow().getDecorView(), "服务已停止使用"));
        assertFalse(shadowOf(d).isCancelable());
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(d.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void cardEnabledAppAsksForKeyAndRefusalKeepsUpdateHidden() throws Exception {
        AlertDialog d = checkAndAwaitDialog("{\"isCardEnabled\":true,\"latestVersionCode\":8}");
        assertEquals("卡密激活", title(d));
        ((EditText) shadowOf(d).getView()).setText("KEY-1");
        Button activate = d.getButton(AlertDialog.BUTTON_POSITIVE);
        answer("{\"valid\":false}");
        activate.performClick();
        assertEquals("验证中…", activate.getText().toString());
        assertFalse(activate.isEnabled());
        await(() -> "重试".contentEquals(activate.getText()));
        assertTrue(activate.isEnabled());
        assertEquals("卡密无效 / 已过期 / 已被占用", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // —— raw body for debugging ——

    @Test public void fetchRawHandsBodyOrErrorAndLastRawKeepsCheckBody() throws Exception {
        AtomicReference<String[]> got = new AtomicReference<>();
        answer("{\"latestVersionCode\":3}");
        SanjinUpdateManager.fetchRaw("dev-1", "com.host.app", 7, (raw, err) -> got.set(new String[]{raw, err}));
        await(() -> got.get() != null);
        assertEquals("{\"latestVersionCode\":3}", got.get()[0]);
        assertNull(got.get()[1]);

        got.set(null);
        reply = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        SanjinUpdateManager.fetchRaw("dev-1", "com.host.app", 7, (raw, err) -> got.set(new String[]{raw, err}));
        await(() -> got.get() != null);
        assertNull(got.get()[0]);
        assertTrue(got.get()[1] != null && !got.get()[1].isEmpty());

        answer("{\"latestVersionCode\":4}");
        SanjinUpdateManager.check(act, "dev-1", "com.host.app", 7);
        await(() -> "{\"latestVersionCode\":4}".equals(SanjinUpdateManager.lastRaw()));
    }

    // —— card-key verification and activation state ——

    private SharedPreferences cache() { return act.getSharedPreferences("card_auth", Context.MODE_PRIVATE); }

    @Test public void verifyRefusalCachesNothingAndFailureFallsBackToCache() throws Exception {
        answer("{\"valid\":false,\"expire_at\":\"2999-01-01 00:00:00\"}");
        assertFalse(CardKeyAuth.verify(act, "dev-1", "KEY-1"));
        JSONObject sent = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("dev-1", sent.getString("device_id"));
        assertEquals("KEY-1", sent.getString("key_code"));
        assertTrue(cache().getAll().isEmpty());

        cache().edit().putString("expire_at", "2020-01-01 00:00:00").putString("key_code", "OLD").commit();
        reply = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        assertFalse(CardKeyAuth.verify(act, "dev-1", "KEY-2"));
        assertEquals("OLD", cache().getString("key_code", ""));
    }

    @Test public void notAuthorizedWithoutCacheOrWithExpiredOrMalformedExpiry() {
        assertFalse(CardKeyAuth.isAuthorized(act, "dev-1"));
        for (String exp : new String[]{"2020-01-01 00:00:00", "2020-01-01T00:00:00Z", "soon"}) {
            cache().edit().putString("expire_at", exp).commit();
            assertFalse(exp, CardKeyAuth.isAuthorized(act, "dev-1"));
        }
    }

    // —— card-key dialog ——

    @Test public void cardDialogPrefillsSavedKeyAndRejectsEmptyKey() {
        cache().edit().putString("key_code", "SAVED-KEY").commit();
        AtomicBoolean authorized = new AtomicBoolean();
        CardKeyAuth.promptAndVerify(act, "dev-1", "com.host.app", () -> authorized.set(true));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("卡密激活", title(d));
        EditText input = (EditText) shadowOf(d).getView();
        assertEquals("SAVED-KEY", input.getText().toString());
        input.setText("  ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(authorized.get());
    }
}
