/*
 * Drives MainActivity under Robolectric and checks what it hands on. Messages to the Unity player
 * are recorded in UnityPlayer.messages as rows of target object, method and payload, and SDK calls
 * show up as ShadowLog lines under tags such as AppsFlyer and ArkGamesSdk. setUp builds a fresh
 * activity for each test, settles its startup and then clears the log, so a test sees only its own
 * output. The helpers logs and all read that shared output, and logs also empties the log. The
 * UnityConsole helpers click, back, topDialog and topWebUrl work the dialogs and web pages the
 * activity opens.
 */
package com.beldelin.smsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.UnityConsole.back;
import static standin.UnityConsole.click;
import static standin.UnityConsole.sent;
import static standin.UnityConsole.settle;
import static standin.UnityConsole.topDialog;
import static standin.UnityConsole.topWebUrl;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.UnityConsole;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so the lifecycle test can step the same activity through pause, stop, restart, resume
     * and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // UnityPlayer.messages is static and outlives each test, so it is emptied before the
        // activity is built; startup messages stay in it afterwards, unlike the log.
        UnityPlayer.messages.clear();
        ShadowLog.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        settle(3);
        ShadowLog.clear();
    }

    /** What the stand-in of that tag was given since the last call, one line each. */
    private static String logs(String tag) {
        // Joins the messages of one tag with newlines, giving an empty string when the tag wrote
        // nothing; several tests compare against that empty string.
        String s = ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
        // Clears the whole log, not just this tag, so a later logs call for any tag sees only
        // lines written after this one.
        ShadowLog.clear();
        return s;
    }

    /** The messages sent to the method, in order. */
    private static List<String> all(String method) {
        List<String> found = new ArrayList<>();
        // Holds the list's lock while scanning, so an append from another thread cannot change the
        // list in the middle of the loop.
        synchronized (UnityPlayer.messages) {
            // m[1] is the method name and m[2] the payload; rows for other methods are skipped,
            // and no match gives an empty list.
            for (String[] m : UnityPlayer.messages) if (m[1].equals(method)) found.add(m[2]);
        }
        return found;
    }

    @Test
    public void startSendsConversionDataToTheConfiguredObjectAndReportsTheInstall() throws Exception {
        // every instance, not only the first in the process, reads its fields from the config
        UnityPlayer.messages.clear();
        // A second activity in the same process must also take its callback object name, Main,
        // from the config.
        assertEquals("Main", Robolectric.buildActivity(MainActivity.class).setup().get().callbackGoName);
        settle(3);
        assertEquals("Organic", new JSONObject(sent("OnAFConversionDataSuccess")).getString("af_status"));
        // The first row's m[0] is the target object, which must be the configured Main.
        assertEquals("Main", UnityPlayer.messages.get(0)[0]);
        // Reads the log without clearing it, so the AppsFlyer line is still there for the logs
        // call that follows.
        assertTrue(ShadowLog.getLogsForTag("GoogleConversionReporter").stream().anyMatch(l -> l.msg.contains("AW-smsy/smsyInstallLabel")));
        assertTrue(logs("AppsFlyer").contains("logEvent appstart"));
    }

    @Test
    public void eventDataByTypeAndOnlyWholeNumbers() throws Exception {
        main.eventData("LOGIN", "{\"roleId\":\"r1\",\"level\":\"3\",\"other\":\"x\"}");
        main.eventData("PURCHASE", "{\"price\":\"99\",\"goodsNum\":\"2\",\"currency\":\"USD\"}");
        main.eventData("CREATE_ROLE", "");
        main.eventData("ENTER_GAME", "{\"vipLevel\":\"1\"}");
        // 12.5 is not a whole number and "x" is not a number, so neither LEVEL_UP call is
        // reported; six calls give four lines.
        main.eventData("LEVEL_UP", "{\"level\":\"12.5\"}");
        main.eventData("LEVEL_UP", "{\"goodsNum\":\"x\"}");
        settle(3);
        String[] sentEvents = logs("ArkGamesSdk").split("\n");
        assertEquals(4, sentEvents.length);
        // LOGIN adds registerSuccess=true and passes only the fields it knows, so "other" is
        // dropped.
        assertTrue(sentEvents[0], sentEvents[0].startsWith("reportEvent LOGIN") && sentEvents[0].contains("registerSuccess=true")
                && sentEvents[0].contains("roleId=r1") && sentEvents[0].contains("level=3") && !sentEvents[0].contains("other"));
        assertTrue(sentEvents[1], sentEvents[1].contains("purchaseState=PAY_SUCCESS") && sentEvents[1].contains("price=99")
                && sentEvents[1].contains("goodsNum=2") && sentEvents[1].contains("currency=USD"));
        // CREATE_ROLE with empty data is still reported, but without the registerSuccess flag that
        // LOGIN gets.
        assertTrue(sentEvents[2].startsWith("reportEvent CREATE_ROLE") && !sentEvents[2].contains("registerSuccess"));
        // The ENTER_GAME type is reported under the name ENTERGAME.
        assertTrue(sentEvents[3].startsWith("reportEvent ENTERGAME") && sentEvents[3].contains("vipLevel=1"));
    }

    @Test
    public void monitorReportsNameTheirFields() {
        // Every report carries role_id and server_id from its first two arguments (5 and 2 here),
        // checked after the loop.
        main.reportMonitorNet("asia", 5L, 2, "n1", "c1");
        main.reportMonitorLeaveScene(5L, 2, "high", "s1", "Town", 3, "s2", "t9", 60, 58, 1, 300, 2, 40, 3, 57, 4, 310, 5, 41, 6);
        main.reportMonitorDownload(5L, 2, "s1", "Town", 4, 1000L, "pack", 1, 200L, 7L, 30L, 1, 2, 0, "ok");
        main.reportMonitorReconnect(5L, 2, "s1", 600L, "t9", 3L, 4L, 2, 1);
        String[] reports = logs("ArkGamesSdk").split("\n");
        assertEquals(4, reports.length);
        // A few fields per report, matched to argument positions, e.g. lastnetdelay_high_rate
        // takes the last argument, 6, and use_time the fourth reconnect argument, 600; the names
        // are spelled as the reports write them.
        String[][] expected = {
                {"monitor_net", "region_id=asia", "ping_net_list=n1", "ping_pknet_list=c1"},
                {"monitor_leavescene", "init_quality=high", "scene_name=Town", "fps_avg=58", "lastnetdelay_high_rate=6"},
                {"monitor_download", "resource_name=pack", "resource_size=200", "speed=30", "err_ext=ok"},
                {"monitor_reconnect", "use_time=600", "rerconn_online_sec=4", "rerconn_num=2", "status=1"}};
        for (int i = 0; i < 4; i++) {
            for (String field : expected[i]) assertTrue(reports[i], reports[i].contains(field));
            assertTrue(reports[i], reports[i].contains("role_id=5") && reports[i].contains("server_id=2"));
        }
    }

    @Test
    public void appsFlyerAndFirebaseEvents() {
        main.AppsflyerEventSetUserid("u1");
        main.AppsflyerEventSetCurrencyCode("USD");
        main.AppsflyerEvent("tutorial");
        main.AppsflyerEventData2("buy", "item", "sword");
        // Pairs are separated by |, and within a pair the key comes before the comma, so "n,5"
        // gives n=5.
        main.AppsFlyerEventData("level", "n,5|mode,");
        main.AppsFlyerEventDataJson("json", "{\"a\":1,\"b\":true}");
        // Malformed JSON logs no event at all.
        main.AppsFlyerEventDataJson("bad", "{not json");
        String af = logs("AppsFlyer");
        // The user id and currency set earlier are attached to the later tutorial event, which has
        // no values of its own (null).
        assertTrue(af, af.contains("logEvent tutorial null customerUserId=u1 currency=USD"));
        assertTrue(af, af.contains("logEvent buy {item=sword}"));
        assertTrue(af, af.contains("n=5") && af.contains("mode=,"));
        assertTrue(af, af.contains("a=1") && af.contains("b=true"));
        assertFalse(af, af.contains("logEvent bad"));
        String uid = main.GetAppSFlyerId();
        // The AppsFlyer id is non-empty and the same on repeated calls.
        assertFalse(uid.isEmpty());
        assertEquals(uid, main.GetAppSFlyerId());

        main.FirebaseSetUserid("u1");
        main.FirebaseEvent("open", "{\"n\":5}");
        main.FirebaseEvent("plain", "");
        String fb = logs("FirebaseAnalytics");
        // JSON data becomes Bundle entries; an empty string gives an empty Bundle rather than no
        // event.
        assertTrue(fb, fb.contains("setUserId u1") && fb.contains("logEvent open Bundle[{n=5}]") && fb.contains("logEvent plain Bundle[{}]"));

        // without an AppsFlyer key nothing goes to AppsFlyer
        main.m_AppsFlyer_key = "";
        main.AppsflyerEvent("tutorial");
        main.AppsflyerEventSetUserid("u2");
        // With no key the id getter returns an empty string instead of an id.
        assertEquals("", main.GetAppSFlyerId());
        assertEquals("", logs("AppsFlyer"));
    }

    @Test
    public void pushMessagesReachTheGame() {
        UnityConsole.push("title=Hi", "n=1");
        // Push fields become a JSON object of strings, so n=1 arrives as "1".
        assertEquals("{\"title\":\"Hi\",\"n\":\"1\"}", sent("google_pushmsg_recive"));
        // A push without batchId does not produce the _kl message.
        assertNull(sent("google_pushmsg_recive_kl"));
        UnityConsole.push("batchId=B1", "ext=e");
        // batchId is sent under the lowercase key batchid, and a missing appEvent is sent as an
        // empty string.
        assertEquals("{\"batchid\":\"B1\",\"ext\":\"e\",\"appEvent\":\"\"}", sent("google_pushmsg_recive_kl"));
        // Both pushes, with and without batchId, also reach the plain google_pushmsg_recive
        // method.
        assertEquals(2, all("google_pushmsg_recive").size());
    }

    @Test
    public void helpCenterShowsTheSubmittedRoleInTheLanguageSet() throws Exception {
        main.ShowHelpCenter();
        settle(3);
        // Before SubmitData the help center opens no dialog.
        assertNull(topDialog());
        main.SubmitData("{\"roleId\":\"r1\",\"roleName\":\"Bob\",\"roleLevel\":\"3\",\"zoneName\":\"z1\"}");
        main.setLang("fr");
        try {
            main.ShowHelpCenter();
            settle(3);
            String help = shadowOf((AlertDialog) topDialog()).getMessage().toString();
            // Fields missing from the submitted role, such as vipLevel, show as null.
            assertTrue(help, help.contains("lang: fr") && help.contains("roleId: r1") && help.contains("roleName: Bob")
                    && help.contains("zoneName: z1") && help.contains("vipLevel: null"));
        } finally {
            // Resets the language even if an assertion fails, so later tests do not run with fr.
            main.setLang("");
        }
    }

    @Test
    public void privacyAcceptDetailsAndBackAndWebPages() throws Exception {
        main.ShowEuPrivacy("Privacy", "We keep data", "Accept", "Details", "http://127.0.0.1:18081/privacy");
        settle(3);
        // The second button opens the details link in a web page.
        click(2);
        settle(3);
        assertEquals("http://127.0.0.1:18081/privacy", topWebUrl());
        // Back from the details page returns to the privacy dialog, which is still there for the
        // Accept click.
        back();
        settle(3);
        click(1);
        settle(3);
        assertEquals("true", sent("GetPrivacyAcceptOK"));
        assertNull(topDialog());
        main.ShowWeburl("http://127.0.0.1:18081/notice");
        settle(3);
        assertEquals("http://127.0.0.1:18081/notice", topWebUrl());
        back();
        settle(3);
        // Back from an ordinary web page closes it without finishing the activity.
        assertFalse(main.isFinishing());

        UnityPlayer.messages.clear();
        main.ShowEuPrivacy("Privacy", "We keep data", "Accept", "Details", "http://127.0.0.1:18081/privacy");
        settle(3);
        // Back on the privacy dialog itself finishes the activity, and acceptance is never sent.
        back();
        settle(3);
        assertTrue(main.isFinishing());
        assertNull(sent("GetPrivacyAcceptOK"));
    }

    @Test
    public void javaCrashOnItsOwnThreadAndSaveLogInDebugMode() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<String> crashes = new ArrayList<>();
        // Records thread name and message so the test can check the crash came from a separate
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (crashes) {
                crashes.add(t.getName() + ": " + e.getMessage());
            }
        });
        try {
            main.TestJavaCrash();
            // Waits up to 50 × 100 ms = 5 s for the crash.
            for (int i = 0; i < 50 && crashes.isEmpty(); i++) Thread.sleep(100);
            assertEquals(List.of("test_java_thread: test java exception"), crashes);
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        ShadowLog.clear();
        main.SaveLog();
        String log = logs("smsy");
        // With debugMode true, which the finally block below restores, SaveLog writes its path
        // details under the smsy tag.
        assertTrue(log, log.contains("SaveLog:") && log.contains("extpath: "));
        MainActivity.m_appconfig.putBoolean("Beldelin.debugMode", false);
        try {
            main.SaveLog();
            assertEquals("", logs("smsy"));
        } finally {
            MainActivity.m_appconfig.putBoolean("Beldelin.debugMode", true);
        }
    }

    @Test
    public void lifecycleAndInputReachThePlayerAndTheSdk() {
        ShadowLog.clear();
        // A full cycle first shows the player got both pause and resume; each step is then
        // repeated alone to match it to its SDK callback.
        controller.pause().stop().restart().resume();
        String unity = logs("Unity");
        ShadowLog.clear();
        assertTrue(unity, unity.contains("pause") && unity.contains("resume"));
        controller.pause();
        assertTrue(logs("ArkGamesSdk").contains("onActivityPause MainActivity"));
        controller.stop();
        assertTrue(logs("BeldelinProxyStubImpl").contains("onStop"));
        controller.restart();
        assertTrue(logs("BeldelinProxyStubImpl").contains("onRestart"));
        controller.resume();
        assertTrue(logs("ArkGamesSdk").contains("onActivityResume MainActivity"));

        // UI_HIDDEN reaches the player as nothing, while RUNNING_CRITICAL and onLowMemory each log
        // one lowMemory, giving two lines.
        main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals("", logs("Unity"));
        main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        main.onLowMemory();
        assertEquals("lowMemory\nlowMemory", logs("Unity"));

        // Volume keys are consumed (true) on both down and up, and both are forwarded to the
        // player.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        long now = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        String input = logs("Unity");
        assertTrue(input, input.contains("ACTION_DOWN, keyCode=24") && input.contains("ACTION_UP, keyCode=24")
                && input.contains("x[0]=10.0"));

        // Destroying the activity makes the player quit.
        controller.pause().stop().destroy();
        assertTrue(logs("Unity").contains("quit"));
    }

    @Test
    public void rewardedAdsLoadThenShowOnce() throws Exception {
        String id = "ca-app-pub-3940256099942544/5224354917";
        main.LoadAdmobAds(id);
        settle(3);
        // A successful load reports admob_loadReady followed by | and the ad id.
        assertEquals("admob_loadReady|" + id, sent("AdsCallback"));
        UnityPlayer.messages.clear();
        main.showAdmob(id);
        settle(3);
        // One show gives a reward and then a close, in that order.
        assertEquals(List.of("admob_reward|" + id, "admob_close|" + id), all("AdsCallback"));
        // A loaded ad shows once; a second show without a new load fails.
        main.showAdmob(id);
        settle(3);
        assertEquals("admob_showerr|" + id, sent("AdsCallback"));
        main.LoadAdmobAds("banner-7");
        settle(3);
        // A load error carries the id, then & and error details.
        assertTrue(sent("AdsCallback"), sent("AdsCallback").startsWith("admob_loaderr|banner-7&"));
        main.showAdmob("banner-7");
        settle(3);
        // Showing an id that never loaded fails the same way as a used ad.
        assertEquals("admob_showerr|banner-7", sent("AdsCallback"));
    }
}
