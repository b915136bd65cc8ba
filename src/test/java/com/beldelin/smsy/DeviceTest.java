/*
 * Robolectric tests of MainActivity's bridge methods: device, memory, disk, locale and network
 * info, CPU name lookup order, deep links, asset reads, dialogs, permissions, settings pages, file
 * and store intents, sharing and restart. Results that MainActivity sends through UnitySendMessage
 * are read from the static UnityPlayer.messages list, which setUp clears and which each test reads
 * after driving a method. Tests that change the static MainActivity.m_appconfig restore it
 * afterwards, because it is shared with every other test.
 */
package com.beldelin.smsy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.UnityConsole.*;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.beldelin.soupdate.SoUpdateView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Permission grants and package manager changes go on this application, so every activity
     * built from it sees them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        // The list is static, so it is cleared for each test to hold only that test's messages.
        UnityPlayer.messages.clear();
        // setup() takes the activity through create, start and resume before each test.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The next intent MainActivity started, as "action data type". */
    private String started() {
        // getNextStartedActivity consumes the intent it returns; a missing data or type prints as
        // "null".
        Intent i = shadowOf(main).getNextStartedActivity();
        return i.getAction() + " " + i.getData() + " " + i.getType();
    }

    /** What UnitySendMessage was given, one "object method message" a line. */
    private static String messages() {
        // Each recorded call's parts are joined with spaces, and the calls are joined with
        // newlines.
        return UnityPlayer.messages.stream().map(m -> String.join(" ", m)).collect(Collectors.joining("\n"));
    }

    /**
     * The fr-rCA qualifier sets the device locale, which is why the country and language expected
     * below are "CA fr".
     */
    @Test
    @Config(qualifiers = "fr-rCA")
    public void deviceAndAppInfo() throws Exception {
        // A fresh activity is built after the battery broadcast is sticky, and the reported
        // current is BATTERY_PROPERTY_CURRENT_NOW unchanged (-350000).
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("voltage", 4100).putExtra("temperature", 312).putExtra("status", 2));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((BatteryManager) main.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -350000);
        JSONObject battery = new JSONObject(main.GetBatterInfo());
        assertEquals("-350000 4100 312 2", battery.getLong("current") + " " + battery.getInt("voltage") + " "
                + battery.getInt("temperature") + " " + battery.getInt("status"));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // The values are reported in MiB, rounded down: (3221225472 + 1048575) / 1048576 gives
        // 3072, 8 << 30 gives 8192 and 200 << 20 gives 200.
        mi.availMem = 3221225472L + 1048575;
        mi.totalMem = 8L << 30;
        mi.threshold = 200L << 20;
        mi.lowMemory = true;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        JSONObject mem = new JSONObject(main.GetMemoryInfo());
        assertEquals("3072 8192 200 true", mem.getLong("availMem") + " " + mem.getLong("totalMem") + " "
                + mem.getLong("threshold") + " " + mem.getBoolean("lowMemory"));

        JSONObject info = new JSONObject(main.GetDevicesInfo());
        // The device info JSON has exactly one key per m_appconfig entry.
        assertEquals(MainActivity.m_appconfig.size(), info.length());
        assertEquals("com.beldelin.smsy Main", info.getString("packagename") + " " + info.getString("smsy.maingamename"));
        assertTrue(info.getBoolean("unityplayer.SkipPermissionsDialog"));
        // A key that is not configured reads as "".
        assertEquals("Main|", main.getConfigValue("smsy.maingamename") + "|" + main.getConfigValue("no.such.key"));

        // Of 1000 blocks, 300 free and 250 available; the expected size uses the 250 available
        // blocks, not the free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
        assertEquals(250L * ShadowStatFs.BLOCK_SIZE, main.GetFreeDiskSpace());

        assertEquals("CA fr", main.getnativelocation() + " " + main.getnativeSystemLan());
    }

    @Test
    public void cpuNamePrecedence() {
        // The keys in priority order: each one is found only when all the keys before it are
        // empty.
        String[] keys = {"cpu_name", "ro.config.cpu_info_display", "ro.soc.model", "ro.board.platform", "ro.product.vendor.device"};
        Bundle config = MainActivity.m_appconfig;
        // A copy of the static config, restored in the finally block so other tests see it
        // unchanged.
        Bundle saved = new Bundle(config);
        try {
            for (String key : keys) {
                config.putString(key, "v-" + key);
            }
            // Each pass expects the current key's value, then blanks it so the next key should
            // win; an empty value therefore counts as absent.
            for (String key : keys) {
                assertEquals("v-" + key, main.GetCpuName());
                config.putString(key, "");
            }
            // With every key blank the CPU name is "".
            assertEquals("", main.GetCpuName());
        } finally {
            for (String key : keys) {
                // Removes the test value, then puts back only keys that existed before.
                config.remove(key);
                if (saved.containsKey(key)) config.putString(key, saved.getString(key));
            }
        }
    }

    @Test
    public void netTypeMapping() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the first is Wi-Fi, the others mobile with these subtypes
        int[] subtypes = {0, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_LTE};
        // Expected names in order: Wi-Fi, then CDMA, EVDO_0, EDGE, UMTS and LTE; LTE falls into
        // "none".
        String[] expected = {"wifi", "sTwoG", "sThreeG", "TwoG", "lThreeG", "none"};
        for (int i = 0; i < subtypes.length; i++) {
            int type = i == 0 ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, subtypes[i], true, NetworkInfo.State.CONNECTED));
            assertEquals(expected[i], main.GetNetType());
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network also reports "none".
        assertEquals("none", main.GetNetType());
    }

    @Test
    public void deepLinkFromADynamicLinkOrNone() throws Exception {
        // a link in the start intent's data: StartTest
        assertEquals("", main.GetDeepLinkUrl());
        // The expected link is the URL-decoded value of the link query parameter.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://smsy.page.link/?link=https%3A%2F%2Fgame.example%2Fitem%2F7"));
        // A new activity started with the VIEW intent, since the deep link is read from the start
        // intent.
        main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        settle(3);
        assertEquals("https://game.example/item/7", main.GetDeepLinkUrl());
    }

    @Test
    public void assets() throws Exception {
        // Robolectric 4.18.1 reads no assets folder from test_config.properties: src/test/assets goes in as a zip.
        Path probe = Path.of("src/test/assets/probe.txt");
        // Written with noCompression, so the file's bytes sit in the zip as they are and the
        // offset check below can compare them directly.
        Path zip = Files.createTempDirectory("assets").resolve("assets.zip");
        try (FileSystem fs = FileSystems.newFileSystem(zip, Map.of("create", "true", "noCompression", "true"))) {
            Files.copy(probe, Files.createDirectories(fs.getPath("assets")).resolve("probe.txt"));
        }
        // AssetManager's addAssetPath, reached by reflection, makes the zip's assets folder
        // readable through main.getAssets().
        ReflectionHelpers.callInstanceMethod(main.getAssets(), "addAssetPath", ClassParameter.from(String.class, zip.toString()));
        assertArrayEquals(Files.readAllBytes(probe), main.getBytes("probe.txt"));
        assertTrue(main.IsAssertExit("probe.txt"));
        // stored uncompressed: the offset is where its bytes start in the package
        int offset = Integer.parseInt(main.GetFileOffset("probe.txt"));
        byte[] bytes = Files.readAllBytes(probe);
        // Slices the zip at the reported offset to show the offset points at the file's bytes.
        assertArrayEquals(bytes, Arrays.copyOfRange(Files.readAllBytes(zip), offset, offset + bytes.length));
        // A missing asset gives null bytes, false and an empty offset.
        assertNull(main.getBytes("missing.txt"));
        assertFalse(main.IsAssertExit("missing.txt"));
        assertEquals("", main.GetFileOffset("missing.txt"));
    }

    @Test
    public void sevenArgumentDialogReportsEachButtonWithItsContext() throws Exception {
        // Buttons 1 to 3 each answer "upd|" plus the button number; the last ShowDialog argument
        // is the tag, and "true" as the first makes the dialog cancelable.
        for (int button = 1; button <= 3; button++) {
            main.ShowDialog("true", "Update", "New version", "OK", "Later", "Never", "upd");
            settle(3);
            AlertDialog dlg = (AlertDialog) topDialog();
            assertTrue(shadowOf(dlg).isCancelable());
            click(button);
            assertEquals("upd|" + button, sent("OnDialogResult"));
            assertFalse(dlg.isShowing());
        }
        // "false" makes it non-cancelable, and the empty third label leaves the neutral button
        // hidden while the negative one stays visible.
        main.ShowDialog("false", "Quit", "Really?", "Yes", "No", "", "quit");
        settle(3);
        AlertDialog dlg = (AlertDialog) topDialog();
        assertFalse(shadowOf(dlg).isCancelable());
        assertNotEquals(View.VISIBLE, dlg.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.VISIBLE, dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void fourArgumentDialogAlertAndHideBar() throws Exception {
        // The four-argument dialog answers object "Main", method OnDialogResult, with "0" for the
        // first button and "1" for the second.
        String[] answers = {"0", "1"};
        for (int button = 1; button <= 2; button++) {
            UnityPlayer.messages.clear();
            main.ShowDialog("Title", "Content", "OK", "Cancel");
            settle(3);
            click(button);
            settle(3);
            assertEquals("Main OnDialogResult " + answers[button - 1], messages());
            assertNull(topDialog());
        }
        // An empty cancel label hides the negative button; the dialog is dismissed by hand so it
        // is not found as the top dialog later.
        main.ShowDialog("", "Content", "OK", "");
        settle(3);
        AlertDialog dlg = (AlertDialog) topDialog();
        assertNotEquals(View.VISIBLE, dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dlg.dismiss();

        main.showAlert("Maintenance");
        settle(3);
        dlg = (AlertDialog) topDialog();
        assertEquals("Maintenance", shadowOf(dlg).getMessage().toString());
        assertFalse(shadowOf(dlg).isCancelable());

        View decor = main.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        main.HideBarCall();
        settle(3);
        // Masking keeps only these three flag bits, so other system UI flags do not affect the
        // check.
        assertEquals(0x1006, decor.getSystemUiVisibility() & 0x1006);
    }

    @Test
    public void permissionsAndTheirAnswers() throws Exception {
        assertFalse(main.havePremisionRight(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(main.havePremisionRight(Manifest.permission.CAMERA));

        // The "|"-separated permissions become one request carrying code 42.
        main.requestRight("android.permission.CAMERA|android.permission.READ_CONTACTS", 42);
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        assertEquals("42 [android.permission.CAMERA, android.permission.READ_CONTACTS]",
                req.requestCode + " " + Arrays.toString(req.requestedPermissions));
        UnityPlayer.messages.clear();
        // Each permission's result comes back as its own message, "code|permission|result", in
        // request order: CAMERA granted (0), READ_CONTACTS denied (-1).
        main.onRequestPermissionsResult(42, req.requestedPermissions, new int[]{0, -1});
        assertEquals("Main onRequestPermissionsResult 42|android.permission.CAMERA|0\n"
                + "Main onRequestPermissionsResult 42|android.permission.READ_CONTACTS|-1", messages());

        assertFalse(main.PermissionNeedRationale(Manifest.permission.READ_CONTACTS));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        assertTrue(main.PermissionNeedRationale(Manifest.permission.READ_CONTACTS));

        assertFalse(main.hadVoiceRight());
        // Without the audio permission, a RECORD_AUDIO request goes out with code 10001.
        main.requestVoiceRight2("need", "", "again", "a", "b", "back");
        req = shadowOf(main).getLastRequestedPermission();
        assertEquals("10001 [" + Manifest.permission.RECORD_AUDIO + "]", req.requestCode + " " + Arrays.toString(req.requestedPermissions));
        // A fresh activity has no recorded request, so the assertNull below shows that no request
        // is made once RECORD_AUDIO is granted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(main.hadVoiceRight());
        main.requestVoiceRight2("need", "denied", "again", "a", "b", "back");
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void notificationStateAndSettingsPages() {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(main.IsNotificationOpen());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(main.IsNotificationOpen());

        main.GotoSet();
        // The app details page is addressed by a package: URI and carries no type.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.beldelin.smsy null", started());
        main.goToSetting();
        Intent notif = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        // The notification settings page names the app through EXTRA_APP_PACKAGE.
        assertEquals("com.beldelin.smsy", notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void apkUrlAndStoreIntents() throws Exception {
        File apk = new File(main.getFilesDir(), "smsy.apk");
        Files.write(apk.toPath(), new byte[]{4, 5, 6});
        // The APK is handed over as a FileProvider content URI with a read grant, and its bytes
        // can be read back through the resolver.
        main.OpenApkFile(apk.getPath());
        Intent view = shadowOf(main).getNextStartedActivity();
        Uri data = view.getData();
        assertEquals(Intent.ACTION_VIEW + " content com.beldelin.smsy.fileprovider application/vnd.android.package-archive",
                view.getAction() + " " + data.getScheme() + " " + data.getAuthority() + " " + view.getType());
        assertArrayEquals(new byte[]{4, 5, 6}, main.getContentResolver().openInputStream(data).readAllBytes());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String url = "https://game.example/smsy.apk";
        // With no store app installed, the URL opens in a plain VIEW intent.
        main.DownLoadApp(url);
        assertEquals(Intent.ACTION_VIEW + " " + url + " null", started());
        main.StartUrlByActive("https://game.example/news");
        assertEquals(Intent.ACTION_VIEW + " https://game.example/news null", started());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
        main.DownLoadApp(url);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"),
                market.getComponent());
        assertEquals("market://details?id=com.beldelin.smsy", market.getDataString());
    }

    @Test
    public void shareTextThenImage() throws Exception {
        // An empty image path gives a text/plain send inside a chooser titled by the first
        // argument.
        main.shareMsg("Share", "Subject", "Body", "");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain Subject Body", send.getAction() + " " + send.getType() + " "
                + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        File img = new File(main.getFilesDir(), "shot.jpg");
        Files.write(img.toPath(), new byte[]{1, 2, 3});
        // With an image path the send becomes image/jpg and carries the file as a FileProvider
        // stream.
        main.shareMsg("Share", "Subject", "Body", img.getPath());
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content com.beldelin.smsy.fileprovider", stream.getScheme() + " " + stream.getAuthority());
        assertArrayEquals(new byte[]{1, 2, 3}, main.getContentResolver().openInputStream(stream).readAllBytes());
    }

    @Test
    public void doRestartSchedulesTheLauncherAndFinishes() {
        // The restart alarm must be an RTC alarm 500 to 5000 ms ahead, target SoUpdateView, and
        // come with the activity finishing and the process killed.
        long now = System.currentTimeMillis();
        main.doRestart();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 500 && alarm.triggerAtTime < now + 5000);
        assertEquals(SoUpdateView.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
