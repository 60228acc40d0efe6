/*
 * The start: the app as Android would start it, with Robolectric as the host. It starts the local
 * servers, launches the manifest's launcher activity (LibraryActivity) under MainApplication, runs
 * the main looper until the library shows its covers, prints the texts on the screen and writes a
 * picture of the screen to target/screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.LibraryActivity;
import stubs.servers.LocalServers;

/**
 * Starts the local servers and prepares the shadowed device. Launches LibraryActivity through a
 * launcher intent and idles the main looper until the visible texts settle. Then prints those
 * texts and saves a PNG of the decor view. The servers are stopped even when a step fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final long LOAD_TIMEOUT_MS = 30000;

    @Test
    public void start() throws Exception {
        LocalServers servers = LocalServers.start();
        try {
            prepareDevice();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(LibraryActivity.class, launcher).setup().get();
            View screen = activity.getWindow().getDecorView();
            runUntilSettled(screen);
            System.out.println("Screen texts:");
            for (String text : texts(screen)) {
                System.out.println("  " + text);
            }
            File picture = new File("target/screen.png");
            writePicture(screen, picture);
            System.out.println("Screen picture: " + picture.getAbsolutePath());
        } finally {
            servers.stop();
        }
    }

    /**
     * The device is on Wi-Fi, as a reader at home would be (Robolectric's default network is a
     * metered mobile one), its storage is mounted with room to spare, and its apps may use a
     * large heap of 256 MB, as on a tablet (Robolectric reports 16 MB).
     */
    public static void prepareDevice() {
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // 4 GB, 1 GB of it free, in 4 KB blocks.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 18, 1 << 18);
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper until what the screen shows stops changing, or the time is up.
     */
    public static void runUntilSettled(View screen) throws InterruptedException {
        long end = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
        String last = null;
        int stableRounds = 0;
        while (System.currentTimeMillis() < end && stableRounds < 10) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            String now = texts(screen).toString();
            // Ten equal, non-empty readings in a row end the wait. An empty screen never counts,
            // so a blank screen waits the full 30 s.
            stableRounds = now.equals(last) && !now.equals("[]") ? stableRounds + 1 : 0;
            last = now;
            Thread.sleep(200);
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void writePicture(View screen, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
