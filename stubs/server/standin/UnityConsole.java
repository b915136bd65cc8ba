// Stands in for the Unity game: starts the stand-in servers, launches SoUpdateView under Robolectric,
// follows it into MainActivity, then makes one MainActivity call per line of standard input.
// Its static helpers (settle, click, back, push, sent) also drive the tests.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.beldelin.smsy.MainActivity;
import com.beldelin.smsy.MService;
import com.beldelin.soupdate.SoUpdateView;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class UnityConsole {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.out.println("console failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final Map<Dialog, Boolean> reported = new IdentityHashMap<>();
    private static int toasts;
    private static int logs;
    // The stand-in SDKs and player whose log lines the console prints: what they were given.
    private static final Set<String> SDK_TAGS = Set.of("Unity", "Ads", "AppsFlyer",
            "FirebaseAnalytics", "ArkGamesSdk", "GoogleConversionReporter", "HelpsCenter");
    private static boolean finishing;
    private static MainActivity main;

    private static void showInstalled(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                showInstalled(f);
            } else if (f.getPath().contains("sopatch")) {
                System.out.println("installed: " + f.getPath() + " (" + f.length() + " bytes)");
            }
        }
    }

    private static void command(List<String> words) throws Exception {
        String name = words.get(0);
        List<String> args = words.subList(1, words.size());
        switch (name) {
            case "wait":
                long ms = Long.parseLong(args.get(0));
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                return;
            case "click":
                click(Integer.parseInt(args.get(0)));
                return;
            case "back":
                back();
                return;
            case "push":
                push(args.toArray(new String[0]));
                return;
            default:
                call(name, args);
        }
    }

    private static void call(String name, List<String> args) {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
                continue;
            }
            try {
                Object[] values = new Object[args.size()];
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(types[i], args.get(i));
                }
                m.setAccessible(true);
                Object result = m.invoke(main, values);
                if (m.getReturnType() != void.class) {
                    System.out.println("= " + (result instanceof byte[] ? "byte[" + ((byte[]) result).length + "]" : result));
                }
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("! " + name + ": " + cause);
            }
            return;
        }
        System.out.println("! MainActivity has no method " + name + " taking " + args.size() + " argument(s)");
    }

    /** Presses button 1 (positive), 2 (negative) or 3 (neutral) of the dialog on top. */
    public static void click(int n) {
        Dialog top = topDialog();
        if (top instanceof AlertDialog) {
            int which = new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}[n - 1];
            View button = ((AlertDialog) top).getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                return;
            }
        }
        System.out.println("! no such button on the dialog on top");
    }

    /** The back key, down then up, on the dialog on top. */
    public static void back() {
        Dialog dialog = topDialog();
        if (dialog == null) {
            System.out.println("! no dialog");
            return;
        }
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (dialog.isShowing()) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    /** Delivers a push data message of key=value pairs to MService. */
    public static void push(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("smsy");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            builder.addData(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Robolectric.buildService(MService.class).create().get().onMessageReceived(builder.build());
    }

    /** The last message UnitySendMessage sent to the method, or null. */
    public static String sent(String method) {
        synchronized (UnityPlayer.messages) {
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                if (UnityPlayer.messages.get(i)[1].equals(method)) {
                    return UnityPlayer.messages.get(i)[2];
                }
            }
        }
        return null;
    }

    /** Settles until the method has been sent a message (at most about 10 s); returns it. */
    public static String await(String method) throws InterruptedException {
        for (int i = 0; i < 100 && sent(method) == null; i++) {
            settle(1);
            Thread.sleep(100);
        }
        return sent(method);
    }

    /** Settles until an activity start is recorded (at most about 10 s); returns its intent or null. */
    public static Intent awaitStarted() throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            settle(1);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(100);
        }
        return next;
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == String[].class) return text.split("\\|");
        if (type == int[].class) return Arrays.stream(text.split("\\|")).mapToInt(Integer::parseInt).toArray();
        if (type == KeyEvent.class) return new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(text));
        if (type == MotionEvent.class) {
            String[] xy = text.split(",");
            return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
        }
        return text;
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        boolean escaped = false;
        for (char c : line.toCharArray()) {
            if (escaped || c == '\\') {
                if (escaped) word.append(c);
                escaped = !escaped;
                any = true;
            } else if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }

    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The address the web view of the dialog on top loaded. */
    public static String topWebUrl() {
        ViewGroup content = topDialog().findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    // Runs the main looper until it has stayed empty for `quiet` rounds, printing what opened.
    public static void settle(int quiet) throws InterruptedException {
        int still = 0;
        for (int i = 0; i < 200 && still < quiet; i++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            report();
            still = busy ? 0 : still + 1;
            if (still < quiet) {
                Thread.sleep(50);
            }
        }
    }

    private static void report() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && reported.put(d, true) == null) {
                System.out.println("dialog: " + describe(d));
            }
        }
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<ShadowLog.LogItem> items = ShadowLog.getLogs();
        if (logs > items.size()) logs = 0;
        for (; logs < items.size(); logs++) {
            if (SDK_TAGS.contains(items.get(logs).tag)) {
                System.out.println("sdk: " + items.get(logs).tag + " " + items.get(logs).msg);
            }
        }
        Intent started;
        while (main != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("intent: " + describe(started));
        }
        if (main != null && main.isFinishing() && !finishing) {
            finishing = true;
            System.out.println("MainActivity finishing");
        }
    }

    private static String describe(Dialog d) {
        StringBuilder text = new StringBuilder(d.getClass().getSimpleName());
        if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            text.append(" title=\"").append(shadowOf(a).getTitle()).append("\" message=\"").append(shadowOf(a).getMessage()).append('"');
            String[] names = {"1", "2", "3"};
            int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                TextView b = a.getButton(which[i]);
                if (b != null && b.getVisibility() == View.VISIBLE) {
                    text.append(" [").append(names[i]).append(": ").append(b.getText()).append(']');
                }
            }
        }
        if (d.getWindow() != null) {
            webUrls(d.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void webUrls(View v, StringBuilder text) {
        if (v instanceof WebView) {
            text.append(" web=").append(shadowOf((WebView) v).getLastLoadedUrl());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                webUrls(((ViewGroup) v).getChildAt(i), text);
            }
        }
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "(none)";
        }
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null) text.append(intent.getAction()).append(' ');
        if (intent.getComponent() != null) text.append(intent.getComponent().getClassName()).append(' ');
        if (intent.getData() != null) text.append(intent.getData()).append(' ');
        if (intent.getType() != null) text.append(intent.getType()).append(' ');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(key).append('=').append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value).append(' ');
            }
        }
        return text.toString().trim();
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            File www = Files.createTempDirectory("update-www").toFile();
            long newer = Long.parseLong(String.valueOf(meta.get("smsy.sovercode"))) + 1;
            UpdateServer.publish(www, String.valueOf(meta.get("smsy.area_id")), UpdateServer.abi(), newer);
            UpdateServer update = UpdateServer.start(Uri.parse(meta.getString("smsy.config_url")).getPort(), www);
            PlatformServer platform = PlatformServer.start(Uri.parse(meta.getString("Beldelin.serverUrl")).getPort());
            try {
                System.out.println("launcher: SoUpdateView, update server publishes library version " + newer);
                SoUpdateView launcher = Robolectric.buildActivity(SoUpdateView.class).setup().get();
                Intent next = null;
                String progress = "";
                for (int i = 0; i < 600 && next == null; i++) {
                    settle(1);
                    TextView text = launcher.findViewById(com.beldelin.smsy.R.id.number_progress_bar_text);
                    if (text != null && !progress.equals(text.getText().toString())) {
                        progress = text.getText().toString();
                        System.out.println("progress: " + progress);
                    }
                    next = shadowOf(app).getNextStartedActivity();
                    Thread.sleep(50);
                }
                showInstalled(new File(app.getFilesDir(), ""));
                System.out.println("start: " + describe(next));
                if (next == null) {
                    throw new AssertionError("SoUpdateView started no activity");
                }
                ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
                main = controller.get();
                settle(6);
                BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l);
                } catch (Exception e) {
                    System.out.println("! input: " + e);
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            while (true) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line == null) {
                    settle(1);
                } else if (line.trim().equals("quit")) {
                    break;
                } else if (!line.trim().isEmpty()) {
                    command(split(line.trim()));
                    settle(6);
                }
            }
            controller.pause().stop().destroy();
            } finally {
                update.stop();
                platform.stop();
            }
        }
    }
}
