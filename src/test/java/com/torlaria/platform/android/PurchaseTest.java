package com.torlaria.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.beldelin.smsy.MainActivity;
import com.torlaria.platform.android.google.GooglePlaySdk;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;
import standin.UnityConsole;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static PlatformServer server;
    private MainActivity main;
    /**
     * Built again in setUp for each test's application.
     */
    private BeldelinOrderListUtil orders;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start(18081);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Uses the application context because the activity is only built further down.
        TorlaRia.logout(RuntimeEnvironment.getApplication());
        server.reset();
        UnityPlayer.messages.clear();
        // each test's app has its own files dir
        field(BeldelinOrderListUtil.class, "orderList").set(BeldelinOrderListUtil.getInstance(null), null);
        orders = BeldelinOrderListUtil.getInstance(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.initSDk();
        assertEquals("0", UnityConsole.await("initSdkCallback"));
    }

    @After
    public void tearDown() {
        // Takes a paid flag that a test armed with payNextFlow but did not use, just as
        // launchBillingFlow does, so it cannot reach the next test.
        StandInStore.takePaidFlow();
    }

    /**
     * Button 1 of the sign-in dialog is Guest.
     */
    private void login() throws Exception {
        main.Login();
        UnityConsole.settle(2);
        UnityConsole.click(1);
        assertNotNull(UnityConsole.await("LoginSuccess"));
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The number of in-app purchases StandInStore still holds as owned, the same list that
     * queryPurchasesAsync answers with; 0 means the purchase was consumed.
     */
    private static int owned() throws Exception {
        Method m = StandInStore.class.getDeclaredMethod("owned", String.class);
        m.setAccessible(true);
        return ((List<?>) m.invoke(null, "inapp")).size();
    }

    private static long paycallbacks() {
        // Each message is an array whose element 1 is the Unity method name; every paycallback is
        // counted, not just the last.
        return UnityPlayer.messages.stream().filter(m -> m[1].equals("paycallback")).count();
    }

    @Test
    public void payLoggedInCancelsByDefaultAndCreditsAPaidPurchase() throws Exception {
        login();
        main.doPay("gem_60", "gem_60", "inapp", 99, "cp1", 1);
        // Without payNextFlow the flow is a user cancel: -1005, and no paycallback even after
        // settling.
        assertTrue(UnityConsole.await("DoPayComplete").startsWith("-1005|"));
        UnityConsole.settle(3);
        assertNull(UnityConsole.sent("paycallback"));
        UnityPlayer.messages.clear();
        StandInStore.payNextFlow();
        main.doPay("gem_330", "gem_330", "inapp", 499, "cp2", 1);
        assertEquals("0|success", UnityConsole.await("DoPayComplete"));
        JSONObject data = new JSONObject(UnityConsole.await("paycallback"));
        assertEquals("330", data.getString("pay_coins"));
        assertEquals("cp2", data.getString("cp_order"));
        UnityConsole.settle(5);
        // Once things settle the purchase has been consumed and the order file is empty.
        assertEquals(0, owned());
        assertEquals("", orders.getOrderListId("", ""));
    }

    @Test
    public void payNotLoggedInIsRefusedWithAToast() throws Exception {
        main.doPay("gem_60", "gem_60", "inapp", 99, "cp1", 1);
        assertTrue(UnityConsole.await("DoPayComplete").startsWith("-1004|"));
        UnityConsole.settle(1);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("checkUid"));
    }

    @Test
    public void goodsTheServerOrTheStoreDoesNotSellAreRefused() throws Exception {
        login();
        main.doPay("x", "gem_1", "inapp", 99, "cp", 1);
        // gem_1 is refused with "88888" and the reason; month_card is refused with -1007.
        assertEquals("88888|goods not on sale: gem_1", UnityConsole.await("DoPayComplete"));
        UnityPlayer.messages.clear();
        main.doPay("x", "month_card", "inapp", 99, "cp", 1);
        assertTrue(UnityConsole.await("DoPayComplete").startsWith("-1007|"));
    }

    @Test
    public void aCheckThatFailsIsReplayedAndTheUnconsumedPurchaseCheckedAgain() throws Exception {
        login();
        StandInStore.payNextFlow();
        main.doPay("gem_980", "gem_980", "inapp", 1499, "cp3", 1);
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // A static map, hence get(null); the order appears in it when the server creates the
        // order.
        Map<?, ?> created = (Map<?, ?>) field(PlatformServer.class, "orders").get(null);
        // one task at a time until the server holds the order: the billing flow is still three tasks away
        for (int i = 0; i < 500 && created.isEmpty(); i++) if (ui.isIdle()) Thread.sleep(10); else ui.runOneTask();
        // The looper of the order list's handler drives the replays, so moving its clock forward
        // triggers them.
        ShadowLooper replay = shadowOf(((Handler) field(BeldelinOrderListUtil.class, "mHandler").get(orders)).getLooper());
        // Stopped after the order exists but before the check, so the check of the paid purchase
        // fails.
        server.stop();
        try {
            UnityConsole.settle(10);
            // The game still hears success, while the order stays in the file for a replay.
            assertEquals("0|success", UnityConsole.sent("DoPayComplete"));
            String order = orders.getOrderListId("", "");
            assertFalse(order.isEmpty());
            // 15 seconds of replays with the server down leave the same order and send no
            // paycallback.
            replay.idleFor(Duration.ofSeconds(15));
            assertEquals(order, orders.getOrderListId("", ""));
            assertEquals(0, paycallbacks());
        } finally {
            server = PlatformServer.start(18081);
        }
        // With the server back the replay succeeds: the file empties and paycallback reports 980
        // coins, yet the purchase is still owned.
        replay.idleFor(Duration.ofSeconds(30));
        assertEquals("", orders.getOrderListId("", ""));
        assertEquals("980", new JSONObject(UnityConsole.sent("paycallback")).getString("pay_coins"));
        assertEquals(1, owned());
        // Changing the server id leads to a check of the owned purchase again; it is consumed
        // without a second paycallback.
        main.SetBeldelinServerId("1");
        UnityConsole.settle(10);
        assertEquals(0, owned());
        assertEquals(1, paycallbacks());
    }

    @Test
    public void googleProductInfoAnswersTheListedProductsOnly() throws Exception {
        // Ids are separated by "|"; only gem_330 is known, so the list has one entry.
        main.GetGoogleProductInfo("gem_330|nope");
        JSONArray list = new JSONArray(UnityConsole.await("GoolgeProductCallback"));
        assertEquals(1, list.length());
        JSONObject gem = list.getJSONObject(0);
        // price_amount is in micros, 1,000,000 per unit, so 4990000 is 4.99 USD.
        assertEquals("gem_330 USD 4990000 true", gem.getString("sku") + " " + gem.getString("currency_code") + " "
                + gem.getLong("price_amount") + " " + gem.getString("price").contains("4.99"));
        main.GetGoogleProductInfo("nope");
        // When no id is known the reply is GoolgeProductFail with "0".
        assertEquals("0", UnityConsole.await("GoolgeProductFail"));
    }

    @Test
    public void obfuscatedProfileIdSplitsIntoOrderAndPartnerOrder() throws Exception {
        Method m = GooglePlaySdk.class.getDeclaredMethod("getObfuscatedProfileId", Purchase.class);
        m.setAccessible(true);
        // The profile id is split at "@kun@lun@" into order and partner order, with empty strings
        // for a null purchase, a missing profile id or an empty side; joined with ","
        // "A1@kun@lun@P9" becomes "A1,P9" and "@kun@lun@" becomes ",".
        String[][] cases = {{null, ","}, {"{}", ","}, {"{'obfuscatedAccountId':'u'}", ","}, {"{'obfuscatedProfileId':'@kun@lun@'}", ","},
                {"{'obfuscatedProfileId':'A1@kun@lun@'}", "A1,"}, {"{'obfuscatedProfileId':'A1@kun@lun@P9'}", "A1,P9"}};
        for (String[] c : cases) {
            Purchase p = c[0] == null ? null : new Purchase(c[0], "");
            assertEquals(c[0], c[1], String.join(",", (String[]) m.invoke(GooglePlaySdk.getInstance(), p)));
        }
    }

    /**
     * Builds the bundle platFormPurchase reads (the keys are spelled "signture" there) and returns
     * only the code before the first ":".
     */
    private String check(String order, String json, String signature) {
        Bundle b = new Bundle();
        b.putString("channel", "googleplay");
        b.putString("order_id", order);
        b.putString("goods_id", "gem_60___" + order);
        b.putString("signture_data", json);
        b.putString("signture", signature);
        return orders.platFormPurchase(b).split(":")[0];
    }

    /**
     * HMAC-SHA256 of the JSON, Base64-encoded; "bad" below is a signature that does not match.
     */
    private static String sign(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("smsy-standin-play-signing-key".getBytes(), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes()));
    }

    @Test
    public void platFormPurchaseKeepsTheOrderFileUntilAFinalAnswer() throws Exception {
        assertEquals("-1:Parameters is null.", orders.platFormPurchase(null));
        // A null bundle gives -1 and a bundle without a channel gives -2, both before any login.
        assertEquals("-2:Channel is null.", orders.platFormPurchase(new Bundle()));
        login();
        String json = "{\"productId\":\"gem_60\",\"obfuscatedAccountId\":\"other\"}";
        assertEquals("302", check("K", json, "bad"));
        assertEquals("400", check("U", json, sign(json)));
        // Only K is left: the order refused with 302 is kept, and the one answered with 400 is
        // not.
        assertEquals("K", orders.getOrderListId("", ""));
        Field urls = field(BeldelinConf.class, "urls");
        Object kept = urls.get(BeldelinConf.getConf());
        // The urls are replaced with an empty object and put back before the assertion, so a
        // failure does not leave the configuration empty for later tests.
        urls.set(BeldelinConf.getConf(), new JSONObject());
        Bundle b = new Bundle();
        b.putString("channel", "googleplay");
        String noUrl = orders.platFormPurchase(b);
        urls.set(BeldelinConf.getConf(), kept);
        assertEquals("-4:Url is empty.", noUrl);
    }
}
