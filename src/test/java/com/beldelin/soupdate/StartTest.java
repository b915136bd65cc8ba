/*
 * Runs the launcher SoUpdateView against a local UpdateServer on port 18080, and checks which
 * library patch ends up under the app's files/sopatch directory and that MainActivity is started
 * exactly once. up and down start and stop the server once per class, and wipe empties
 * UnityPlayer.messages, the app config and the served directory before each test. run builds
 * SoUpdateView, waits for the MainActivity intent, then settles and checks that nothing else was
 * started and the view is finishing. The last tests call the parsers ResConfigInfo and
 * FileListInfo and the DownloadManager cancel path directly.
 */
package com.beldelin.soupdate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.beldelin.help.LogHelper;
import com.beldelin.smsy.MainActivity;
import com.beldelin.smsy.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.UnityConsole;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Temporary root that UpdateServer serves; each test publishes into it after wipe has emptied
     * it.
     */
    static File www;
    static UpdateServer server;
    /**
     * Kept after run so a test can inspect the finished view, e.g. its progress bar.
     */
    SoUpdateView view;

    @BeforeClass
    public static void up() throws Exception {
        www = Files.createTempDirectory("www").toFile();
        server = UpdateServer.start(18080, www);
    }

    @AfterClass
    public static void down() {
        server.stop();
    }

    @Before
    public void wipe() throws Exception {
        UnityPlayer.messages.clear();
        MainActivity.m_appconfig.clear();
        try (Stream<Path> s = Files.walk(www.toPath())) {
            // Reverse order deletes children before their directories; the root itself is kept for
            // the server.
            s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(www.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    // Runs SoUpdateView until it opens MainActivity, then checks nothing else is opened.
    Intent run() throws Exception {
        return run(null);
    }

    Intent run(Intent launch) throws Exception {
        // launch may be null, in which case the activity gets a default intent.
        view = Robolectric.buildActivity(SoUpdateView.class, launch).setup().get();
        Intent next = UnityConsole.awaitStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UnityConsole.settle(20);
        // After settling 20 times, no second activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(view.isFinishing());
        return next;
    }

    static File patch(String name) {
        // patch("") names the sopatch directory itself, used to check that nothing was installed.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sopatch/" + name);
    }

    @Test
    public void startWithNothingNewerGoesStraightToTheUnityPlayerWithTheLaunchLinkAndPushExtras() throws Exception {
        UpdateServer.publish(www, "asia", UpdateServer.abi(), 100);
        // a notification's tap: the launcher is opened with the push fields and a link
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("smsy://open/item/7")).putExtra("batchId", "B1").putExtra("appEvent", "gift");
        // The intent run returns is used to start MainActivity, so the launch link and push extras
        // must have been passed through.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, run(launch)).setup().get();
        UnityConsole.settle(3);
        ViewGroup content = main.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertEquals("admob_initok|", UnityConsole.sent("AdsCallback"));
        assertEquals(0, patch("").list().length);
        // Launch extras become push info with batchId under the key batchid and a missing ext as
        // "".
        assertEquals("{\"batchid\":\"B1\",\"ext\":\"\",\"appEvent\":\"gift\"}", main.google_pushmsg_getnfo());
        assertEquals("smsy://open/item/7", main.GetDeepLinkUrl());
    }

    @Test
    public void newerLibraryIsInstalledAndGivenToThePatch() throws Exception {
        UpdateServer.publish(www, "asia", UpdateServer.abi(), 101);
        Intent next = run();
        // A finished download leaves the progress bar at 100.
        assertEquals(100, ((ProgressBar) view.findViewById(R.id.number_progress_bar)).getProgress());
        // The compressed library is installed under the plain name libil2cpp.so, its content equal
        // to the published file, next to patch.dat.
        assertEquals(Set.of("patch.dat", "libil2cpp.so"), Set.of(patch("101").list()));
        assertArrayEquals(UpdateServer.content("patch.dat", 101), Files.readAllBytes(patch("101/patch.dat").toPath()));
        assertArrayEquals(UpdateServer.content("libil2cpp.so", 101), Files.readAllBytes(patch("101/libil2cpp.so").toPath()));
        // config.txt records the installed version as ver=101.
        assertEquals("ver=101", Files.readString(patch("config.txt").toPath()));
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertTrue(ShadowLog.getLogsForTag(LogHelper.LogTag).stream().anyMatch(l -> l.msg.startsWith("appdir is")));
    }

    @Test
    public void failedUpdateOpensTheGameOnceAndInstallsNothing() throws Exception {
        // no config.txt; a wrong length in the file list; a listed file missing
        for (int i = 0; i < 3; i++) {
            wipe();
            if (i > 0) {
                UpdateServer.publish(www, "asia", UpdateServer.abi(), 101);
                Path list = www.toPath().resolve("share_assets/android/filelist.txt.101.VERSION");
                if (i == 1) {
                    // $19 is group 1 followed by a literal 9, so a length such as 42 becomes 942,
                    // which no longer matches the file.
                    Files.writeString(list, Files.readString(list).replaceAll("(gz,\\w+,)", "$19"));
                } else {
                    for (File f : new File(www, "share_assets/android/sopatch").listFiles()) {
                        // Removes the patch_ files, so a file named in the list is missing on the
                        // server.
                        if (f.getName().startsWith("patch_")) f.delete();
                    }
                }
            }
            run();
            assertEquals(0, patch("").list().length);
        }
        // an installed config.txt that can't be read
        Files.writeString(patch("config.txt").toPath(), "ver=");
        // An unreadable ver= still ends in a single start of the game.
        run();
    }

    @Test
    public void cancelEndsTheDownloadOnceAndFetchesNoMoreFiles() throws Exception {
        UpdateServer.publish(www, "asia", UpdateServer.abi(), 101);
        FileListInfo files = new FileListInfo();
        assertTrue(files.Init(Files.readString(www.toPath().resolve("share_assets/android/filelist.txt.101.VERSION"))));
        File dir = Files.createTempDirectory("dl").toFile();
        ArrayList<DownloadItem> items = new ArrayList<>();
        // Each item takes a file-list entry, the server base URL, a target directory and the local
        // name.
        items.add(new DownloadItem(files.getItem("patch_t101.dat"), "http://127.0.0.1:18080", dir.getPath(), "patch.dat"));
        items.add(new DownloadItem(files.getItem("lib_" + UpdateServer.abi() + "_libil2cpp_t101.so.gz"), "http://127.0.0.1:18080", dir.getPath(), "so.gz"));
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        DownloadManager download = new DownloadManager();
        download.listener = new DownloadListener() {
            public void OnStart() { events.add("start"); }
            public void OnLoading(long total, long loaded, String file) { }
            public void OnDone() { events.add("done"); }
            public void OnErr(Exception e) { events.add("err"); }
            public void OnCancel() { events.add("cancel"); }
        };
        // Cancel is called before StartDownload; the expected events are then start and cancel
        // only, with no done or err.
        download.Cancel();
        download.StartDownload(items);
        // Waits up to 100 × 50 ms = 5 s for cancel, then 500 ms more so a late event would show in
        // the list.
        for (int i = 0; i < 100 && !events.contains("cancel"); i++) Thread.sleep(50);
        Thread.sleep(500);
        assertEquals(List.of("start", "cancel"), events);
        assertFalse(new File(dir, "so.gz").exists());
    }

    @Test
    public void configAndFileListRules() {
        // asia-so:t101 maps a region to a tag, [version]so_t101:101 gives that tag's version, and
        // flist=55 the file list version.
        String cfg = "# comment\neurope-so:t7\nasia-so:t101\n[version]so_t7:7\n[version]so_t101:101\n[version]share_assets/android:flist=55\n";
        ResConfigInfo asia = new ResConfigInfo(), eu = new ResConfigInfo();
        assertTrue(asia.Init("asia", cfg));
        assertEquals("t101 101 55", asia.So_tag + " " + asia.So_ver + " " + asia.filelist_version);
        assertTrue(eu.Init("europe", cfg));
        assertEquals("t7 7", eu.So_tag + " " + eu.So_ver);
        // Each fails: no entry for the region, a missing or empty version, a missing or empty
        // flist, or empty text.
        for (String bad : new String[]{cfg.replace("asia", "us"), cfg.replace(":101", ""), cfg.replace(":101", ":"),
                cfg.replace("flist=55", ""), cfg.replace("flist=55", "flist="), ""}) {
            assertFalse(bad, new ResConfigInfo().Init("asia", bad));
        }
        FileListInfo files = new FileListInfo();
        // Only non-comment lines under sopatch/ with three fields are indexed; a.dat is commented,
        // c.dat lacks a length and d.dat lies elsewhere.
        assertTrue(files.Init("# sopatch/a.dat,m1,1\nsopatch/b.gz,m2,42\nsopatch/c.dat,m3\nx/d.dat,m4,4\n"));
        // Items are looked up by file name without the sopatch/ prefix.
        FileItemInfo b = files.getItem("b.gz");
        assertEquals("sopatch/b.gz m2 42", b.file_path + " " + b.file_ver + " " + b.file_len);
        for (String n : new String[]{"a.dat", "c.dat", "d.dat"}) {
            assertNull(n, files.getItem(n));
        }
        // A non-numeric length, or empty text, fails the whole list.
        assertFalse(files.Init("sopatch/b.gz,m2,big"));
        assertFalse(files.Init(""));
    }
}
