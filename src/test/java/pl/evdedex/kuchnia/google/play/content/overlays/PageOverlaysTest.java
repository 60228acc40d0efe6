/*
 * Drives one reader session through every overlay of the sample folio with a simulated finger,
 * then checks what the screen shows and what the players, services and activities do. Before each
 * run, setup edits the cover's Folio.xml so the local servers serve a second, vertical slideshow.
 * As a result, the single test finds two slideshows on the cover. The test is one long sequence,
 * and later steps rely on the state that earlier ones leave: the article reached by the hyperlink
 * tap, the web overlay list, and the recipes' page scroller. Helpers find buttons by overlay id,
 * wait on slideshow states through their children's alpha, and register media so the shadow player
 * can prepare it.
 */
package pl.evdedex.kuchnia.google.play.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import pl.evdedex.kuchnia.google.play.content.delegates.IContentLifecycle;
import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.Finger;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.library.SampleContent;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * The overlays from the pages' Folio.xml stand on the pages, and a finger's gestures reach the one
 * under it: the cover's image, its slideshow, which a swipe (not the folio) and its buttons' actions
 * move on, play and reset (a button shows itself selected with the
 * slide it is bound to; an action sequence stops when the reader is left), a vertical slideshow
 * that a swipe up moves on without scrolling the cover's pages, its sound, which a tap
 * plays and pauses, and its hyperlink, whose tap moves the reader to the article the link names;
 * there, a web overlay with its page, an image sequence that plays by itself and that a swipe
 * scrubs, a video that a tap plays and pauses on the page (its controls' button goes full screen)
 * and one that a tap plays full screen, a sound that plays on in the background with its
 * notification, and a pan-zoom image that a tap shows, a drag pans, a pinch zooms and a double tap
 * hides; on its second page a scrolling frame, whose pictures come into view as a drag scrolls it, and a link to an outside page, opened in the browser once the reader
 * confirms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageOverlaysTest {

    /**
     * Started before each test and stopped after it, serving the edited sample content.
     */
    private LocalServers _servers;

    @Before
    public void startServers() throws Exception {
        // a second slideshow on the cover, swiped up and down; the cover's two pages lie one under the other
        SampleContent content = new SampleContent();
        // The inserted text comes before the first audio overlay tag and ends with that same tag,
        // so the audio overlay is kept. The new slideshow "pion", with two 96x128 image states,
        // sits just ahead of it, and that is why it is the second slideshow found.
        content.replace("kuchnia-wiosna", "v1/okladka/Folio.xml", "<overlay type=\"audio\"", "<overlay type=\"slideshow\" id=\"pion\" swipe=\"vertical\" x=\"560\" y=\"260\" width=\"96\" height=\"128\">"
                + "<state id=\"gora\"><overlay type=\"image\" id=\"pion1\" source=\"slajd1.png\" x=\"0\" y=\"0\" width=\"96\" height=\"128\"/></state>"
                + "<state id=\"dol\"><overlay type=\"image\" id=\"pion2\" source=\"slajd2.png\" x=\"0\" y=\"0\" width=\"96\" height=\"128\"/></state></overlay><overlay type=\"audio\"");
        // The servers get the edited content's folder, so the reader fetches the changed XML and
        // not the stock sample.
        _servers = LocalServers.start(content.folder);
    }

    @After
    public void stopServers() {
        _servers.stop();
    }

    @Test
    public void overlaysStandOnTheirPagesAndAnswerTaps() throws Exception {
        LibraryScreen library = new LibraryScreen();
        Folio folio = library.folio("kuchnia-wiosna");
        FolioActivity reader = library.openReader(folio);
        View screen = reader.getWindow().getDecorView();
        Finger finger = new Finger(reader);
        // The first ScrollView2D in the window holds the folio's pages. Its horizontal scroll
        // shows whether a swipe moved the folio itself.
        ScrollView2D pages = LibraryScreen.views(screen, ScrollView2D.class).get(0);

        // A set makes the check independent of the order and number of image views; it only needs
        // these three ids to be present.
        java.util.Set<String> images = new java.util.HashSet<String>();
        for (ImageOverlayView image : LibraryScreen.views(screen, ImageOverlayView.class)) {
            images.add(image.getData().id);
        }
        assertTrue(images.toString(), images.containsAll(java.util.Arrays.asList("znak", "slajd1", "slajd2")));
        final List<MultiStateOverlayView> shows = LibraryScreen.views(screen, MultiStateOverlayView.class);
        // There are exactly two slideshows: the cover's own and the vertical one added in setup.
        assertEquals(2, shows.size());
        // the first slide fills the slideshow; the button bound to it shows itself selected
        View show = shows.get(0);
        // The colour is sampled 4 px in from the slideshow's bottom-right corner, inside the
        // slide. It is compared as hex strings so that a failure prints readable colours.
        assertEquals(Integer.toHexString(SLIDE_1), Integer.toHexString(finger.colourAt(show, show.getWidth() - 4, show.getHeight() - 4)));
        assertLooksSelected(finger, button(screen, "od-nowa"), true);
        assertLooksSelected(finger, button(screen, "dalej"), false);
        // A swipe from 90% to 10% of the width is a leftward swipe, which moves the slideshow to
        // its second state.
        finger.swipe(shows.get(0), 0.9f, 0.1f);
        awaitState(shows.get(0), 1);
        // the swipe was the slideshow's: the folio stays on its cover
        assertEquals(0, pages.getScrollX());
        // Both checks are needed: the view must not have scrolled, and the folio model must still
        // focus article 0, the cover.
        assertEquals(0, folio.getScrollPosition().getFocusIndex());
        // the next button shows itself selected while the second slide shows
        assertEquals(Integer.toHexString(SLIDE_2), Integer.toHexString(finger.colourAt(show, show.getWidth() - 4, show.getHeight() - 4)));
        assertLooksSelected(finger, button(screen, "dalej"), true);
        assertLooksSelected(finger, button(screen, "od-nowa"), false);
        // a swipe up the vertical slideshow is its own too: the cover stays at its top
        MultiStateOverlayView vertical = shows.get(1);
        // The drag starts 4 px above the bottom of the 128 px slideshow and rises 40 px, from 124
        // to 84. It therefore stays inside the overlay the whole way.
        float[] low = Finger.inWindow(vertical, vertical.getWidth() / 2f, vertical.getHeight() - 4);
        finger.drag(low[0], low[1], low[0], low[1] - 40);
        awaitState(vertical, 1);
        // The scroll view around the vertical slideshow is the cover's vertical page scroller. A
        // scrollY of 0 means the swipe did not reach it.
        assertEquals(0, scrollViewAround(vertical).getScrollY());
        // From the second state, "dalej" wraps around to state 0, as the wait below shows.
        finger.tap(button(screen, "dalej"));
        awaitState(shows.get(0), 0);
        // Once the tap is over the button no longer reports pressed, so the selected look seen
        // earlier comes from the slide binding and not from the touch.
        assertFalse(button(screen, "dalej").isPressed());
        // the sequence shows the second slide, waits half a second and goes back to the first
        finger.tap(button(screen, "pokaz-caly"));
        // Each awaitState polls until that state alone is fully opaque. The two waits in a row
        // confirm that the sequence first advanced and then returned.
        awaitState(shows.get(0), 1);
        awaitState(shows.get(0), 0);
        // this one plays the slideshow to its end, then resets it
        finger.tap(button(screen, "od-nowa"));
        awaitState(shows.get(0), 1);
        awaitState(shows.get(0), 0);
        // leaving the reader mid-sequence cancels the rest of it
        finger.tap(button(screen, "pokaz-caly"));
        awaitState(shows.get(0), 1);
        // The reader is paused while the sequence shows state 1. Then the real clock sleeps and
        // the looper idles for a second, so any remaining step would have run by now.
        library.readerLife.pause();
        Thread.sleep(1000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Child 1 still being fully opaque shows that the sequence never went back to the first
        // slide after the pause.
        assertEquals(1f, shows.get(0).getChildAt(1).getAlpha(), 0f);
        library.readerLife.resume();
        AudioOverlayView sound = LibraryScreen.views(screen, AudioOverlayView.class).get(0);
        // The sound's address is registered before the tap so the shadow media player knows its
        // duration and can prepare it.
        playable(((AudioOverlay) sound.getData()).uri);
        finger.tap(sound);
        assertEquals(IPlayable.PlayState.PLAYING, sound.getPlayDelegate().getPlayState());
        finger.tap(sound);
        assertEquals(IPlayable.PlayState.PAUSED, sound.getPlayDelegate().getPlayState());

        // This button's action is the hyperlink. runUntilSettled lets the page move finish before
        // the focus index is read.
        finger.tap(button(screen, "do-przepisow"));
        StartApp.runUntilSettled(screen);
        // Focus index 1 is the article after the cover.
        assertEquals(1, folio.getScrollPosition().getFocusIndex());

        List<WebOverlayView> web = LibraryScreen.views(screen, WebOverlayView.class);
        assertEquals(1, web.size());
        // The shadow web view records the last URL loaded into the overlay.
        String page = Shadows.shadowOf(web.get(0)).getLastLoadedUrl();
        assertTrue(page, page.endsWith("przepisy/ramka.html"));
        final List<ImageSequenceOverlayView> sequences = LibraryScreen.views(screen, ImageSequenceOverlayView.class);
        assertEquals(1, sequences.size());
        // it plays once by itself; a swipe to the right then scrubs back to the first frame
        LibraryScreen.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sequences.get(0).getCurrentFrame() == 1;
            }
        });
        // A swipe from 10% to 90% of the width, to the right, brings it back to frame 0 at once.
        finger.swipe(sequences.get(0), 0.1f, 0.9f);
        assertEquals(0, sequences.get(0).getCurrentFrame());
        // Only audio overlays marked to continue in the background are exercised here; the others
        // on the page are skipped.
        for (AudioOverlayView audio : LibraryScreen.views(screen, AudioOverlayView.class)) {
            AudioOverlay model = (AudioOverlay) audio.getData();
            if (model.continuePlayingInBackground) {
                playable(model.uri);
                finger.tap(audio);
                assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());
                // The shadow application records the services started, and the next one must be
                // the background audio service.
                Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
                // Robolectric does not run a started service by itself. The service is built from
                // the recorded intent and its start command is run with flags 0 and start id 1.
                BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, started).create().startCommand(0, 1).get();
                // A non-null foreground notification shows the service went to the foreground with
                // its notification.
                assertTrue(Shadows.shadowOf(service).getLastForegroundNotification() != null);
            }
        }
        List<VideoOverlayView> videos = LibraryScreen.views(screen, VideoOverlayView.class);
        assertEquals(2, videos.size());
        for (VideoOverlayView video : videos) {
            VideoOverlay model = (VideoOverlay) video.getData();
            playable(model.uri);
            finger.tap(video);
            // playInContext chooses the path: playback on the page with its controls, or a jump
            // straight to the full-screen activity.
            if (model.playInContext) {
                assertEquals(IPlayable.PlayState.PLAYING, video.getPlayDelegate().getPlayState());
                // the host draws no frames, so the device's surface is handed to the video's view here
                android.view.TextureView surface = LibraryScreen.views(video, android.view.TextureView.class).get(0);
                // A fresh SurfaceTexture of 300x200 is handed to the view's listener. After a
                // second of idling, the player can move from preparing to playing.
                surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 300, 200);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                CustomVideoView player = LibraryScreen.views(video, CustomVideoView.class).get(0);
                assertEquals(CustomVideoView.State.PLAYING, player.getState());
                finger.tap(video);
                // The second tap pauses playback: the view's player goes back to READY and the
                // delegate reports PAUSED.
                assertEquals(CustomVideoView.State.READY, player.getState());
                assertEquals(IPlayable.PlayState.PAUSED, video.getPlayDelegate().getPlayState());
                // its controls' full-screen button goes on in the full-screen player
                for (android.widget.Button button : LibraryScreen.views(video, android.widget.Button.class)) {
                    // The full-screen button is recognised only by its text, compared with the
                    // video_fullscreen string, among all buttons inside the video's view.
                    if (button.getText().toString().equals(reader.getString(pl.evdedex.kuchnia.google.play.R.string.video_fullscreen))) {
                        button.performClick();
                    }
                }
                Intent fullscreen = Shadows.shadowOf(reader).getNextStartedActivity();
                assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
            } else {
                // For a full-screen video, the tap alone started the full-screen activity.
                Intent fullscreen = Shadows.shadowOf(reader).getNextStartedActivity();
                assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
                // The reader is paused as it would be under the full-screen activity. setup then
                // runs the player activity's create, start and resume.
                library.readerLife.pause();
                ActivityController<FullscreenVideoActivity> player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // After a second of idling the player activity is still open and has not finished.
                assertFalse(player.get().isFinishing());
                // back in the reader
                player.pause();
                library.readerLife.resume();
            }
        }
        List<ScrollView2D> pans = new java.util.ArrayList<ScrollView2D>();
        for (ScrollView2D scroller : LibraryScreen.views(screen, ScrollView2D.class)) {
            // Among all scroll views, the pan-zoom image is picked out by its 400x300 size.
            if (scroller.getWidth() == 400 && scroller.getHeight() == 300) {
                pans.add(scroller);
            }
        }
        assertEquals(1, pans.size());
        // a tap shows the pan-zoom image; a drag pans it and a pinch zooms it, not the page under it
        ScrollView2D pan = pans.get(0);
        // These are the recipes' page scroller; its scroll and scale must stay the same through
        // the pan and the pinch.
        ScrollView2D recipes = scrollViewAround(pan);
        finger.tap(pan);
        assertEquals(View.VISIBLE, pan.getContentView().getVisibility());
        int pageScroll = recipes.getScrollY();
        // This is the centre of the 400x300 image: (200, 150).
        float[] middle = Finger.inWindow(pan, 200, 150);
        finger.drag(middle[0], middle[1], middle[0], middle[1] - 40);
        // Dragging 40 px up scrolls the image's content, so its scrollY rises above 0 while the
        // page's stays put.
        assertTrue(String.valueOf(pan.getScrollY()), pan.getScrollY() > 0);
        assertEquals(pageScroll, recipes.getScrollY());
        float panScale = pan.getContentView().getScaleX();
        float pageScale = recipes.getContentView().getScaleX();
        // One finger rests at the bottom-left (10, 290). The other moves from the centre to the
        // top-right (390, 10), widening the span so the content scales up.
        float[] corner = Finger.inWindow(pan, 10, 290);
        finger.pinch(corner[0], corner[1], Finger.inWindow(pan, 200, 150), Finger.inWindow(pan, 390, 10));
        assertTrue(pan.getContentView().getScaleX() > panScale);
        assertEquals(pageScale, recipes.getContentView().getScaleX(), 0f);
        // a double tap hides it, and it stays hidden
        finger.doubleTapAt(middle[0], middle[1]);
        // A second of idling lets the double-tap handling and any hide animation complete.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, pan.getContentView().getVisibility());

        // A link on the web overlay's page goes to the recipes' second page, with a scrolling frame.
        WebOverlayView frameLink = web.get(0);
        // The web overlay's client is called directly with a navto URL naming the article and its
        // page 1. A true result means the overlay handled the link instead of loading it.
        assertTrue(Shadows.shadowOf(frameLink).getWebViewClient().shouldOverrideUrlLoading(frameLink, "navto://przepisy#1"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Article 1 now focuses its second page, index 1.
        assertEquals(1, folio.getArticles().get(1).getScrollPosition().getFocusIndex());
        ScrollView2D frame = null;
        for (ScrollView2D scroller : LibraryScreen.views(screen, ScrollView2D.class)) {
            // The frame is recognised by its 96x128 size together with the image overlays inside
            // it, which sets it apart from the other scrollers.
            if (scroller.getWidth() == 96 && scroller.getHeight() == 128
                    && !LibraryScreen.views(scroller, ImageOverlayView.class).isEmpty()) {
                frame = scroller;
            }
        }
        // the chunk in view holds the first picture, the next ring the second; a drag up the frame
        // scrolls it, not the page, and swaps them
        assertEquals("[IN_VIEW, NEAR]", frameStates(frame).toString());
        int page2 = recipes.getScrollY();
        float[] bottom = Finger.inWindow(frame, 48, 120);
        // The drag runs from 120 px down to 20 px above the frame's top, a 140 px rise. That is
        // more than the frame's height, and the frame settles at exactly one height, 128.
        float[] above = Finger.inWindow(frame, 48, -20);
        finger.drag(bottom[0], bottom[1], above[0], above[1]);
        // One chunk down, the frame's scroll equals its height, while the page keeps the scroll it
        // had before.
        assertEquals(128, frame.getScrollY());
        assertEquals(page2, recipes.getScrollY());
        assertEquals("[NEAR, IN_VIEW]", frameStates(frame).toString());

        // Its link to an outside page asks first, then opens the page in the browser.
        LibraryScreen.installBrowser();
        // The latest dialog is remembered before the tap, so the wait can recognise the new one.
        final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        finger.tap(button(screen, "polityka"));
        // the link's action runs on a background thread, which then shows the confirmation
        LibraryScreen.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != before;
            }
        });
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Pressing the positive button confirms the outside link.
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LibraryScreen.idle();
        // The browser is asked through an ACTION_VIEW intent whose data is the outside page's
        // address.
        Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8181/privacy.html", browser.getDataString());
    }

    /** The nearest scroll view that holds this view: the article's pages around an overlay. */
    private static ScrollView2D scrollViewAround(View view) {
        // The search starts at the parent, so the view itself never counts, even if it is a
        // ScrollView2D; it then climbs until it reaches one.
        View around = (View) view.getParent();
        while (!(around instanceof ScrollView2D)) {
            around = (View) around.getParent();
        }
        return (ScrollView2D) around;
    }

    /** The lifecycle states of the frame's pictures lista1 and lista2. */
    private static List<IContentLifecycle.LifecycleState> frameStates(View frame) {
        // Index 0 holds lista1 and index 1 every other picture, so the list prints in a fixed
        // order however the views are found.
        IContentLifecycle.LifecycleState[] states = new IContentLifecycle.LifecycleState[2];
        for (ImageOverlayView image : LibraryScreen.views(frame, ImageOverlayView.class)) {
            states[image.getData().id.equals("lista1") ? 0 : 1] = image.getLifecycleDelegate().getLifecycleState();
        }
        return java.util.Arrays.asList(states);
    }

    /** The sample's slides' and buttons' colours. */
    private static final int SLIDE_1 = Color.rgb(0xe6, 0xb4, 0x28);
    private static final int SLIDE_2 = Color.rgb(0x3c, 0x5a, 0xc8);
    private static final int BUTTON = Color.rgb(0x1e, 0x1e, 0x1e);
    private static final int BUTTON_DOWN = Color.rgb(0x2e, 0x86, 0xde);

    /** The button is selected (pressed) or not, and shows its down or its normal picture. */
    private static void assertLooksSelected(Finger finger, View button, boolean selected) {
        // Both must agree: the pressed state and the colour drawn at the button's centre.
        assertEquals(selected, button.isPressed());
        // A selected button must show BUTTON_DOWN and an unselected one BUTTON.
        assertEquals(Integer.toHexString(selected ? BUTTON_DOWN : BUTTON),
                Integer.toHexString(finger.colourAt(button, button.getWidth() / 2f, button.getHeight() / 2f)));
    }

    private static View button(View screen, String id) {
        for (ButtonOverlayView button : LibraryScreen.views(screen, ButtonOverlayView.class)) {
            if (id.equals(button.getData().id)) {
                return button;
            }
        }
        // A missing id fails the test with the id named, instead of returning null.
        throw new AssertionError("no button " + id);
    }

    /** Waits until the slideshow's state at this index is the one that shows. */
    private static void awaitState(final MultiStateOverlayView show, final int index) throws Exception {
        LibraryScreen.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both alphas must be settled, so a frame in the middle of a crossfade does not
                // count. Since the other child is 1 - index, this suits two-state slideshows only.
                return show.getChildAt(index).getAlpha() == 1f && show.getChildAt(1 - index).getAlpha() == 0f;
            }
        });
    }

    /** The device's player can play the media at this address (for a minute). */
    private static void playable(android.net.Uri uri) {
        // The media is given a duration of 60000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
