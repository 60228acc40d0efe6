package pl.evdedex.kuchnia.google.play.jsapi;

import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A publisher's pages (library/index.html, banner/index.html) added to the app's assets, as a
 * publisher's build would add them; the app ships none.
 */
public class PublisherPages {

    public static void supply(String... pages) throws Exception {
        File apk = File.createTempFile("publisher", ".apk");
        apk.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        // "library/index.html" is read from "/publisher/library/index.html" and stored as the
        // entry "assets/library/index.html".
        for (String page : pages) {
            zip.putNextEntry(new ZipEntry("assets/" + page));
            // A page missing from the test resources makes getResourceAsStream return null, so the
            // read below throws and the supply fails.
            InputStream in = PublisherPages.class.getResourceAsStream("/publisher/" + page);
            byte[] buffer = new byte[4096];
            // Bytes are copied in chunks of up to 4096 until read returns -1 at the end of the
            // stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                zip.write(buffer, 0, n);
            }
            in.close();
        }
        zip.close();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The zip is closed before it is added, so its central directory has been written when the
        // asset manager opens it.
        assets.addAssetPath(apk.getAbsolutePath());
    }
}
