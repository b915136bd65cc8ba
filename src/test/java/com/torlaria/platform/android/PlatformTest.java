/*
 * Robolectric tests drive MainActivity's SDK entry points against a PlatformServer on port 18081
 * and check the replies the activity sends to Unity through UnityPlayer.messages. Every test
 * starts from a new activity, a reset server, a logged-out user, an empty language and location,
 * the login types guest, google and facebook, and a successful init of product "smsy". The helper
 * ask clears the messages, makes one call and waits for the named reply. The helpers top, page and
 * kept read, in turn, the dialog on top, the page of the web dialog on top and a collection held
 * by the server.
 */
package com.torlaria.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.UnityConsole.await;
import static standin.UnityConsole.back;
import static standin.UnityConsole.click;
import static standin.UnityConsole.sent;
import static standin.UnityConsole.settle;
import static standin.UnityConsole.topDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.beldelin.smsy.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;
import standin.UnityConsole;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /**
     * Shared by all tests and started once; tests that stop it start a new one in a finally block
     * so the tests after them still find a server on the port.
     */
    private static PlatformServer server;
    private MainActivity main;

    @BeforeClass
    public static void up() throws Exception {
        server = PlatformServer.start(18081);
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Reset before the activity is built, so the new activity only meets this test's server
        // state.
        server.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this logout a session kept by an earlier test would let Login answer
        // LoginSuccess with no dialog, as the first test shows.
        TorlaRia.logout(main);
        main.setLang("");
        main.setkunlunLocation("");
        // The order given here is the order top() lists the buttons in, "Sign
        // in|Guest|Google|Facebook", so click(1) is Guest and click(3) is Facebook.
        main.SetLoginType("guest|google|facebook");
        assertEquals("0", init("smsy"));
        // settle runs after each step that opens or closes UI, before top(), page(), topDialog()
        // or sent() look at it.
        settle(3);
    }

    /**
     * Clears sdkinitFlag before calling initSDk, so one test can init several products in a row;
     * the reply is "0" for "smsy" and "102" for "nope".
     */
    private String init(String product) throws Exception {
        BeldelinProxy.getInstance().getMetaData().putString("Beldelin.productId", product);
        main.sdkinitFlag = false;
        return ask(main::initSDk, "initSdkCallback");
    }

    /**
     * The messages are cleared before the call, so await cannot return a reply left over from an
     * earlier call to the same method.
     */
    private static String ask(Runnable call, String method) throws Exception {
        UnityPlayer.messages.clear();
        call.run();
        return await(method);
    }

    /**
     * Opens the sign-in dialog and presses button number button, counted as top() lists them;
     * login(1) is a guest login, login(3) a Facebook login.
     */
    private JSONObject login(int button) throws Exception {
        main.Login();
        settle(3);
        return new JSONObject(ask(() -> click(button), "LoginSuccess"));
    }

    /** Title and visible button texts of the dialog on top, "|"-separated. */
    private static String top() {
        // Only the positive, negative and neutral buttons are read; null or hidden ones are left
        // out, so "Delete|Delete|Cancel" is a dialog titled Delete with two visible buttons.
        AlertDialog d = (AlertDialog) topDialog();
        StringBuilder s = new StringBuilder(shadowOf(d).getTitle());
        for (int w : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(w);
            if (b != null && b.getVisibility() == View.VISIBLE) s.append('|').append(b.getText());
        }
        return s.toString();
    }

    /** The page the web dialog on top loaded, as the platform server serves it. */
    private static String page() throws Exception {
        // The URL is fetched a second time through URL.openStream and the body is decoded as
        // UTF-8, so one string lets a test check the query (klsso=...) and the text.
        String url = UnityConsole.topWebUrl();
        return url + "\n" + new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    /** The stand-in server's collection once it holds n entries (push posts are not awaited by the app). */
    private static String kept(String field, int n) throws Exception {
        // Reads a private field of PlatformServer by reflection; it must hold a Map or a
        // Collection, since anything else fails the cast below.
        Field f = PlatformServer.class.getDeclaredField(field);
        f.setAccessible(true);
        String s = "";
        // Up to 100 reads with a 100 ms sleep after each one; once the size reaches n the text is
        // returned, and otherwise the last text read is returned so the failing assertion shows
        // it.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            synchronized (server) {
                Object v = f.get(server);
                s = v.toString();
                if ((v instanceof Map ? ((Map<?, ?>) v).size() : ((Collection<?>) v).size()) >= n) return s;
            }
        }
        return s;
    }

    @Test
    public void loginThenAutomaticLoginWithTheKeptSessionAndIndulgePolling() throws Exception {
        BeldelinConf.setParam("indulgeTime", 0);
        main.Login();
        settle(3);
        assertEquals("Sign in|Guest|Google|Facebook", top());
        JSONObject u = new JSONObject(ask(() -> click(1), "LoginSuccess"));
        String uid = u.getString("userid");
        assertTrue(u.getBoolean("isnew"));
        assertEquals("guest_" + uid, u.getString("username"));
        assertTrue(main.CheckUid(uid));
        assertFalse(main.CheckUid(uid + "0"));
        assertFalse(main.isBindAccount());
        assertEquals("", main.getGgUserName() + main.getFbUserName() + main.getOfficialName());
        String udid = main.GetOpenUDID();
        assertTrue(udid.length() > 0 && udid.equals(main.GetOpenUDID()));
        // Polls up to 100 times, 100 ms apart, until the value is no longer 0, then expects 120.
        for (int i = 0; i < 100 && main.GetindugleTime() == 0; i++) Thread.sleep(100);
        assertEquals(120, main.GetindugleTime());

        // With the kept session, Login answers without opening a dialog, with the same userid and
        // klsso and isnew false.
        JSONObject again = new JSONObject(ask(main::Login, "LoginSuccess"));
        assertNull(topDialog());
        assertEquals(uid, again.getString("userid"));
        assertEquals(u.getString("klsso"), again.getString("klsso"));
        assertFalse(again.getBoolean("isnew"));

        // Once the sessions expire the dialog comes back, and a new guest login gives back the
        // same userid, so the guest identity outlives its session.
        server.expireSessions();
        main.Login();
        settle(3);
        assertEquals("Sign in|Guest|Google|Facebook", top());
        assertEquals(uid, login(1).getString("userid"));
    }

    @Test
    public void loginCancelledAndServerUnreachable() throws Exception {
        main.Login();
        settle(3);
        // Pressing back on the sign-in dialog is a cancel, answered on LoginCancel.
        assertEquals("Login cancelled", ask(UnityConsole::back, "LoginCancel"));
        // From here on the server is down, so both the login and GetIpInfo answer with error texts
        // that start with "-1001|".
        server.stop();
        try {
            main.Login();
            settle(3);
            assertTrue(ask(() -> click(1), "LoginError").startsWith("-1001|"));
            assertFalse(TorlaRia.isLogin());
            assertTrue(ask(main::GetIpInfo, "getIpInfoErr").startsWith("-1001|"));
        } finally {
            server = PlatformServer.start(18081);
        }
    }

    @Test
    public void reloginLogsOutThenSignsInAnotherWayAndFacebookLogout() throws Exception {
        String guest = login(1).getString("userid");
        // Cleared before Relogin, so sent("LoginOut") can only see the logout that Relogin itself
        // makes.
        UnityPlayer.messages.clear();
        main.Relogin();
        settle(3);
        assertEquals("success", sent("LoginOut"));
        assertFalse(main.CheckUid(guest));
        String fb = new JSONObject(ask(() -> click(3), "LoginSuccess")).getString("userid");
        assertNotEquals(guest, fb);
        assertEquals("fb_" + fb, main.getFbUserName());
        // After the Facebook logout CheckUid no longer accepts the Facebook userid.
        assertEquals("facebook logout", ask(main::facebookLogout, "LoginOut"));
        assertFalse(main.CheckUid(fb));
    }

    @Test
    public void bindAccountThenBindToAnIdentityOwnedByAnotherAccount() throws Exception {
        String guest = login(1).getString("userid");
        main.bindAccount();
        settle(3);
        assertEquals("Bind account|Google|Facebook", top());
        // Button 1 is Google; binding answers "0" and gives the Google name "gg_" plus the guest
        // userid.
        assertEquals("0", ask(() -> click(1), "bindAccounOK"));
        assertTrue(main.isBindAccount());
        assertEquals("gg_" + guest, main.getGgUserName());

        main.Relogin();
        settle(3);
        String fb = new JSONObject(ask(() -> click(3), "LoginSuccess")).getString("userid");
        main.bindAccount();
        settle(3);
        // The Facebook account is only offered Google. That Google identity is already bound to
        // the guest, so the reply names the guest userid and the session moves to the guest.
        assertEquals("Bind account|Google", top());
        assertTrue(ask(() -> click(1), "NeedRestart").contains(guest));
        assertTrue(main.CheckUid(guest));
        assertFalse(main.CheckUid(fb));
    }

    @Test
    public void userCenterAndQuestionnairePages() throws Exception {
        main.ShowUserCenter();
        settle(3);
        // Before any login, the user center opens the sign-in dialog instead.
        assertEquals("Sign in|Guest|Google|Facebook", top());
        back();
        JSONObject u = login(1);
        String uid = u.getString("userid");
        main.ShowUserCenter();
        settle(3);
        String center = page();
        // The page text is the assertion message, so a failure prints the URL and body.
        assertTrue(center, center.contains("klsso=" + u.getString("klsso")) && center.contains("(id " + uid + ")"));
        back();
        settle(3);
        assertNull(topDialog());
        main.ShowQuestiongAire(7, uid);
        settle(3);
        assertTrue(page().contains("Questions for user " + uid));
        // Closing the questionnaire with back answers "0".
        assertEquals("0", ask(UnityConsole::back, "QuestionCallback"));
    }

    @Test
    public void destroyDialogCancelThenDelete() throws Exception {
        String uid = login(1).getString("userid");
        UnityPlayer.messages.clear();
        main.showDestroyDialog();
        settle(3);
        assertEquals("Delete|Delete|Cancel", top());
        // Button 2 is Cancel: no DelAccountOK is sent and the user keeps the session.
        click(2);
        settle(3);
        assertNull(sent("DelAccountOK"));
        assertTrue(main.CheckUid(uid));
        main.showDestroyDialog();
        settle(3);
        assertEquals("account deleted", ask(() -> click(1), "DelAccountOK"));
        assertFalse(main.CheckUid(uid));
        // After the deletion a guest login makes a new user with a different userid.
        JSONObject next = login(1);
        assertTrue(next.getBoolean("isnew"));
        assertNotEquals(uid, next.getString("userid"));
    }

    @Test
    public void submittedRoleShowsOnTheChosenServer() throws Exception {
        login(1);
        main.SetBeldelinServerId("2");
        // two calls from the game's thread before the UI thread runs either: each sends its own role
        Thread game = new Thread(() -> {
            main.SubmitData("{\"roleId\":\"r8\",\"roleName\":\"Ann\"}");
            main.SubmitData("{\"roleId\":\"r9\",\"roleName\":\"A&B=C é+%\",\"level\":\"3\"}");
        });
        game.start();
        game.join();
        String list = "";
        // Asks up to 50 times, until both roles appear in the list, because the roles can reach
        // the server after SubmitData has returned.
        for (int i = 0; i < 50 && !(list.contains("r8") && list.contains("r9")); i++) list = ask(main::GetServerList, "GetServerListOk");
        JSONArray servers = new JSONArray(list);
        assertEquals(3, servers.length());
        assertFalse(servers.getJSONObject(0).has("roleinfo"));
        JSONObject second = servers.getJSONObject(1);
        assertEquals("2", second.getString("Id"));
        assertEquals("Tide", second.getString("ServerName"));
        // roleinfo is JSON text inside a JSON field, so it is parsed a second time; the name with
        // &, =, é, + and % must come back unchanged.
        JSONArray roles = new JSONArray(second.getString("roleinfo"));
        assertEquals(2, roles.length());
        for (int i = 0; i < 2; i++) {
            JSONObject role = roles.getJSONObject(i);
            assertEquals(role.getString("roleId").equals("r8") ? "Ann" : "A&B=C é+%", role.getString("roleName"));
        }
        // The area chosen with SetBeldelinServerId comes back on the next login as last_gamearea.
        assertEquals("2", new JSONObject(ask(main::Login, "LoginSuccess")).getString("last_gamearea"));
    }

    @Test
    public void quitDialogCancelHidesBarsConfirmFinishes() throws Exception {
        main.Quit("Leave?", "No", "Yes");
        settle(3);
        // Quit's arguments are title, cancel and confirm, but the dialog shows confirm first:
        // button 1 is Yes, button 2 is No.
        assertEquals("Leave?|Yes|No", top());
        View decor = main.getWindow().getDecorView();
        // The flags are cleared first, so the check below proves that the cancel set them.
        decor.setSystemUiVisibility(0);
        click(2);
        settle(3);
        // 0x1006 is SYSTEM_UI_FLAG_IMMERSIVE_STICKY (0x1000) plus FULLSCREEN (0x4) plus
        // HIDE_NAVIGATION (0x2).
        assertEquals(0x1006, decor.getSystemUiVisibility() & 0x1006);
        assertFalse(main.isFinishing());
        main.Quit("Leave?", "No", "Yes");
        settle(3);
        click(1);
        settle(3);
        assertTrue(main.isFinishing());
    }

    @Test
    public void areasLocationLanguageIpAndDns() throws Exception {
        JSONArray areas = new JSONArray(main.GetProductAreaInfo());
        assertEquals(3, areas.length());
        assertEquals("asia", areas.getJSONObject(0).getString("area"));
        Locale device = main.getResources().getConfiguration().locale;
        // setUp set the location to "", and the getter then gives the device locale's country.
        assertEquals(device.getCountry(), main.getkunlunLocation());
        main.setLang("ko");
        main.Login();
        settle(3);
        // With lang "ko" only the title changes; the button texts stay the same.
        assertEquals("\uB85C\uADF8\uC778|Guest|Google|Facebook", top());
        back();
        main.setLang("");
        assertEquals("KR", new JSONObject(ask(main::GetIpInfo, "getIpInfoOk")).getString("country"));
        assertEquals(InetAddress.getByName("localhost").getHostAddress(), main.GetDnsIp("localhost"));
        // Names under .invalid never resolve, and GetDnsIp then gives "".
        assertEquals("", main.GetDnsIp("no-such-host.invalid"));
    }

    @Test
    public void pushTokenReportsAndMessages() throws Exception {
        String uid = login(1).getString("userid");
        String token = main.google_pushmsg_token();
        assertFalse(token.isEmpty());
        // The server keeps one token for each open UDID, so the map prints as {udid=token}.
        assertEquals("{" + main.GetOpenUDID() + "=" + token + "}", kept("pushTokens", 1));
        main.google_pushmsg_open("B7");
        main.google_pushmsg_close("B7");
        String reports = kept("reports", 2);
        // Each report carries the message id and the logged-in userid.
        assertTrue(reports, reports.contains("push opened B7 " + uid) && reports.contains("push closed B7 " + uid));
    }

    @Test
    public void achievementsAndLeaderboards() throws Exception {
        assertEquals("ach_first_win", ask(() -> main.unlockAchievements("ach_first_win"), "UnlockAchievementsOK"));
        UnityPlayer.messages.clear();
        main.unlockAchievements("no_such_achievement");
        settle(3);
        // An unknown achievement sends no UnlockAchievementsOK at all.
        assertNull(sent("UnlockAchievementsOK"));
        main.incrementAchievements("ach_level_100", 100);
        // The reply echoes the request id; 2000000000 is just below Integer.MAX_VALUE and is read
        // back below as a long.
        assertEquals("req1", ask(() -> main.submitScore("lb_power", 2000000000, "req1"), "getsubmitGoogleCallback"));
        main.showAchievements();
        settle(3);
        String list = shadowOf(main).getNextStartedActivity().getStringExtra("achievements");
        // Each entry has the form id=progress/total; incrementing by 100 completes ach_level_100.
        assertTrue(list, list.contains("ach_first_win=1/1") && list.contains("ach_level_100=100/100"));
        main.showLeaderboards("lb_power");
        settle(3);
        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals("lb_power", board.getStringExtra("leaderboardId"));
        assertEquals(2000000000L, board.getLongExtra("bestScore", 0));
    }

    @Test
    public void unknownAndLockedProducts() throws Exception {
        try {
            // An unknown product fails init with "102" and shows a toast.
            assertEquals("102", init("nope"));
            settle(3);
            assertEquals("\u521D\u59CB\u5316\u5931\u8D25", ShadowToast.getTextOfLatestToast());
            // A locked product inits with "0", yet ShowReLogin answers -1009 without a dialog,
            // there are no areas, and the questionnaire answers "-1".
            assertEquals("0", init("smsy-locked"));
            assertEquals("-1009|auto_conversion_time_limit is 10000,login page doesnt work.", ask(main::ShowReLogin, "LoginError"));
            assertNull(topDialog());
            assertEquals("[]", main.GetProductAreaInfo());
            // no questionnaire address configured for this product
            assertEquals("-1", ask(() -> main.ShowQuestiongAire(1, "u1"), "QuestionCallback"));
        } finally {
            // Runs even when an assertion fails, so the app is left set up for "smsy" again.
            init("smsy");
        }
    }
}
