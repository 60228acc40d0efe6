/*
 * Host configuration: a device with a memory card. Robolectric's context answers only the primary
 * external files folder; with this shadow (@Config(shadows = MemoryCard.class)) the app also sees a
 * second, mounted volume with 2 GB, 512 MB of it free.
 */
package stubs.host;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Each getExternalFilesDirs call creates the card folder, marks it mounted, registers its sizes
 * and returns it after the primary folder.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class MemoryCard extends ShadowContextImpl {

    /** The app's files folder on the card. */
    public static File folder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "card/Android/data/files");
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File card = folder();
        card.mkdirs();
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(card, 1 << 19, 1 << 17, 1 << 17);
        return new File[] {getExternalFilesDir(type), card};
    }
}
