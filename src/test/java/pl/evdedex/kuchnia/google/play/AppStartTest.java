/*
 * Launches LibraryActivity under Robolectric and drains the main looper so posted startup work
 * runs. It then checks that the application graph exists, that the activity is recorded as
 * current, and that the library fragment is attached.
 */
package pl.evdedex.kuchnia.google.play;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsThroughTheApplicationGraph() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MainApplication.getApplication().getApplicationGraph());
        assertSame(activity, MainApplication.getCurrentActivity());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("libraryFragmentTag"));
    }
}
