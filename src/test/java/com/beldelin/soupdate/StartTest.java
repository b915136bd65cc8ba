package com.beldelin.soupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.beldelin.smsy.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UnityConsole;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWithNothingNewerGoesStraightToTheUnityPlayer() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        UpdateServer.publish(www, "asia", UpdateServer.abi(), 100);
        UpdateServer server = UpdateServer.start(18080, www);
        try {
            Robolectric.buildActivity(SoUpdateView.class).setup();
            Intent next = UnityConsole.awaitStarted();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            UnityConsole.settle(3);
            ViewGroup content = main.findViewById(android.R.id.content);
            assertTrue(content.getChildAt(0) instanceof UnityPlayer);
            assertEquals("admob_initok|", UnityConsole.sent("AdsCallback"));
            assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "sopatch/config.txt").exists());
        } finally {
            server.stop();
        }
    }
}
