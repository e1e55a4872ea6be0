package example;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.WordBackend;
import com.syvinix.webplugins.EkwWebBaseAct;
import com.syvinix.webplugins.jsbridge.EkwJsBridge;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric and plays the Dart side. It opens the launcher activity
 * (TestActivity), sends the calls given in -Dcalls ("channel method {json}", several joined by ";")
 * over the engine's messenger, prints each reply and each call the native side makes back, follows the
 * activities the app starts and, with -Dpng=DIR, saves each opened screen as a PNG.
 * -Dwait=MS waits that long after each call for background work (default 3000).
 * "page type {json}" plays the web page's part: it hands (type, json) to the open web page's interface
 * (EkwJsBridge) and prints the callbacks native sends the page. "click text" presses the shown button
 * (or clickable view) with that text in the front window, a dialog or popup before the screen; with
 * -Dpng a shown dialog or popup is saved too. The phone grants each permission the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final List<Activity> opened = new ArrayList<>();
    /** The windows already shown, and the permission requests already answered. */
    private final Set<View> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private String pageCallback;

    @Test
    public void start() throws Exception {
        // The backend stand-in, holding a bundle made of example/index.html, reached through app.server.url.
        File bundle = new File(Files.createTempDirectory("bundle").toFile(), "bundle.zip");
        new ZipFile(bundle).addFile(new File(Start.class.getResource("/example/index.html").toURI()));
        WordBackend backend = new WordBackend(bundle, "1.0.0");
        System.setProperty("app.server.url", backend.url());
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        String png = System.getProperty("png");
        bindServices();
        device();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        opened(activity, png);
        DartExecutor dart = ((io.flutter.embedding.android.FlutterActivity) activity).getFlutterEngine().getDartExecutor();
        dart.setDartHandler((channel, method, arguments) ->
                System.out.println("native -> dart: " + channel + " " + method + " " + arguments));
        for (String line : System.getProperty("calls", "").split(";")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("click")) {
                String text = line.substring("click".length()).trim();
                View button = null;
                List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
                for (int i = windows.size() - 1; i >= 0 && button == null; i--) {
                    button = find(windows.get(i), text);
                }
                System.out.println(button == null ? "no button shown: " + text : "click: " + text);
                if (button != null) {
                    button.performClick();
                }
                settle(wait, png);
                continue;
            }
            if (parts[0].equals("page")) {
                System.out.println("page -> native: " + parts[1] + " " + (parts.length > 2 ? parts[2] : ""));
                if (web() == null) {
                    System.out.println("no web page is open (a longer -Dwait lets the bundle check finish)");
                    continue;
                }
                page().customizedLocalEvent(parts[1], parts.length > 2 ? parts[2] : "{}");
                settle(wait, png);
                continue;
            }
            Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
            System.out.println("dart -> native: " + parts[0] + " " + parts[1] + " " + (arguments == null ? "" : arguments));
            dart.send(parts[0], parts[1], arguments, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("reply: " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("reply: error " + errorCode + " " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    System.out.println("reply: notImplemented");
                }
            });
            settle(wait, png);
        }
        backend.stop();
    }

    /** Runs the main looper until the background work is done, opening each started activity. */
    private void settle(long wait, String png) throws Exception {
        long end = System.currentTimeMillis() + wait;
        do {
            // the main looper's clock keeps pace with the wall clock, so delayed work (popups, audio ends) runs
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            String js = web() == null ? null : shadowOf(web().mWebView).getLastEvaluatedJavascript();
            if (js != pageCallback) {
                pageCallback = js;
                System.out.println("native -> page: " + js);
            }
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (seen.add(window) && png != null) {
                    save(window, png, window.getClass().getSimpleName(), false); // a dialog or popup
                }
            }
            for (Activity asking : opened) {
                ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
                if (request != null && answered.add(request)) {
                    // the phone's user grants it
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    System.out.println("permission granted: " + Arrays.toString(request.requestedPermissions));
                    asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[request.requestedPermissions.length]);
                }
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                System.out.println("started: " + next);
                if (next.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    opened(Robolectric.buildActivity(type, next).setup().get(), png);
                    end = System.currentTimeMillis() + wait; // the new screen gets its own time for its work
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The open web page, if any. */
    private EkwWebBaseAct web() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (opened.get(i) instanceof EkwWebBaseAct && !opened.get(i).isDestroyed()) {
                return (EkwWebBaseAct) opened.get(i);
            }
        }
        return null;
    }

    private EkwJsBridge page() {
        return (EkwJsBridge) shadowOf(web().mWebView).getJavascriptInterface(EkwJsBridge.NAME);
    }

    /**
     * Binding one of the app's services connects it to a running instance. Robolectric's MediaPlayer
     * decodes nothing: every audio source plays as 3 s of silence.
     */
    private static void bindServices() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
            try {
                ComponentName name = new ComponentName(app, info.name);
                Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
                Intent intent = new Intent().setComponent(name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
            } catch (Exception e) {
                System.out.println("service not bound: " + info.name + " " + e);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** The phone: free storage for the speech SDK, and a microphone hearing a steady tone in real time. */
    private static void device() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 30000, 30000, 30000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    audioData[i] = (byte) s;
                    audioData[i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
    }

    /** The shown view in root with that text, or its nearest clickable holder; null if none is clickable. */
    private static View find(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            for (View view = root; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.isClickable()) {
                    return view;
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void opened(Activity activity, String png) throws Exception {
        opened.add(activity);
        seen.add(activity.getWindow().getDecorView());
        System.out.println("screen: " + activity.getClass().getName());
        if (png != null) {
            save(activity.getWindow().getDecorView(), png, activity.getClass().getSimpleName(), true);
        }
    }

    /** Draws a window, a screen at full size or a dialog or popup at its own, into DIR. */
    private void save(View root, String png, String name, boolean screen) throws Exception {
        int mode = screen ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, mode), View.MeasureSpec.makeMeasureSpec(1920, mode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getMeasuredWidth()), Math.max(1, root.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(png, seen.size() + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + file);
    }

    /** JSON as the standard message codec decodes it: maps, lists, strings, numbers, booleans, null. */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
