/*
 * Drives the library's sign-in dialog against local stub servers. Each step fills the dialog's
 * fields, clicks its login button and drains the looper through submit. Outcomes that depend on
 * the servers are polled with LibraryScreen.await. The empty-id refusal is asserted at once,
 * because it appears without any server round trip. The menu title is re-read through a fresh menu
 * each time, since the same item switches between signing in and signing out.
 */
package pl.evdedex.kuchnia.google.play.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import pl.evdedex.kuchnia.google.play.R;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.model.LibraryModel;
import stubs.servers.LocalServers;

/**
 * Signing in from the library's menu: an empty id and a wrong password are refused in the dialog,
 * a listed account signs in and the menu offers signing out, which signs out again.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        _servers = LocalServers.start();
    }

    @After
    public void stopServers() {
        _servers.stop();
    }

    @Test
    public void signInFromTheMenuAndSignOutAgain() throws Exception {
        final LibraryScreen screen = new LibraryScreen();
        final LibraryModel library = screen.libraryModel();
        assertEquals("Sign In", menuTitle(screen));

        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_signIn);
        LibraryScreen.idle();
        // The dialog fragment is found by its tag. Its root view is kept so later lookups reach
        // every field and the error text.
        final View dialog = ((DialogFragment) screen.activity.getFragmentManager().findFragmentByTag("authDialog")).getDialog()
                .findViewById(R.id.loginButton).getRootView();

        submit(dialog, "", "kuchnia");
        // Checked immediately, since this refusal appears in the dialog without waiting on a
        // server.
        assertEquals("Enter your user name.", error(dialog));

        submit(dialog, "reader@example.com", "wrong");
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return "Sign in failed.".equals(error(dialog));
            }
        });
        assertFalse(library.isSignedIn());

        submit(dialog, "reader@example.com", "kuchnia");
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return library.isSignedIn() && "Sign Out".equals(menuTitle(screen));
            }
        });

        // Once signed in, the same menu item signs out.
        Shadows.shadowOf(screen.activity).clickMenuItem(R.id.menu_item_signIn);
        LibraryScreen.await(new Callable<Boolean>() {
            public Boolean call() {
                return !library.isSignedIn() && "Sign In".equals(menuTitle(screen));
            }
        });
        // The entitlement stub must report no receipts at the end of the run.
        assertTrue(_servers.entitlement.getReceipts().isEmpty());
    }

    /**
     * Drains the looper after the click, so the dialog's immediate reaction is visible when this
     * returns.
     */
    private static void submit(View dialog, String id, String password) {
        ((EditText) dialog.findViewById(R.id.auth_id_edit)).setText(id);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.findViewById(R.id.loginButton).performClick();
        LibraryScreen.idle();
    }

    private static String error(View dialog) {
        return ((TextView) dialog.findViewById(R.id.error_message)).getText().toString();
    }

    private static String menuTitle(LibraryScreen screen) {
        // The title is only rebuilt after the menu is invalidated and the looper is drained, so
        // each read forces a fresh menu.
        screen.activity.invalidateOptionsMenu();
        LibraryScreen.idle();
        return String.valueOf(Shadows.shadowOf(screen.activity).getOptionsMenu().findItem(R.id.menu_item_signIn).getTitle());
    }
}
