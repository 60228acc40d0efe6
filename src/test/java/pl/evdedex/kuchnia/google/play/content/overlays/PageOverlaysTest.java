package pl.evdedex.kuchnia.google.play.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.evdedex.kuchnia.google.play.content.delegates.IPlayable;
import pl.evdedex.kuchnia.google.play.content.overlays.web.WebOverlayView;
import pl.evdedex.kuchnia.google.play.foliomodel.AudioOverlay;
import pl.evdedex.kuchnia.google.play.foliomodel.VideoOverlay;
import pl.evdedex.kuchnia.google.play.folioview.FolioActivity;
import pl.evdedex.kuchnia.google.play.folioview.view.ScrollView2D;
import pl.evdedex.kuchnia.google.play.library.LibraryScreen;
import pl.evdedex.kuchnia.google.play.model.Folio;
import stubs.host.StartApp;
import stubs.servers.LocalServers;

/**
 * The overlays from the pages' Folio.xml stand on the pages: the cover's image, its slideshow, its
 * sound, which a tap plays and pauses, and its hyperlink, whose tap moves the reader to the
 * article the link names; there, a web overlay with its page, an image sequence, a video that a
 * tap plays on the page and one that it plays full screen, a sound that plays on in the background
 * with its notification, and a pan-zoom image; on its second page a scrolling frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageOverlaysTest {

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
    public void overlaysStandOnTheirPagesAndAnswerTaps() throws Exception {
        LibraryScreen library = new LibraryScreen();
        Folio folio = library.folio("kuchnia-wiosna");
        library.download(folio);
        library.cover("kuchnia-wiosna").performClick();
        Intent opened = Shadows.shadowOf(library.activity).getNextStartedActivity();
        FolioActivity reader = Robolectric.buildActivity(FolioActivity.class, opened).setup().get();
        View screen = reader.getWindow().getDecorView();
        StartApp.runUntilSettled(screen);

        java.util.Set<String> images = new java.util.HashSet<String>();
        for (View image : collectAll(screen, ImageOverlayView.class)) {
            images.add(((ImageOverlayView) image).getData().id);
        }
        assertTrue(images.toString(), images.containsAll(java.util.Arrays.asList("znak", "slajd1", "slajd2")));
        List<View> slideshows = new ArrayList<View>();
        collect(screen, MultiStateOverlayView.class, slideshows);
        assertEquals(1, slideshows.size());
        List<View> sounds = new ArrayList<View>();
        collect(screen, AudioOverlayView.class, sounds);
        AudioOverlayView sound = (AudioOverlayView) sounds.get(0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ((AudioOverlay) sound.getData()).uri),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        tap(reader, sound);
        assertEquals(IPlayable.PlayState.PLAYING, sound.getPlayDelegate().getPlayState());
        tap(reader, sound);
        assertEquals(IPlayable.PlayState.PAUSED, sound.getPlayDelegate().getPlayState());

        tap(reader, button(screen, "do-przepisow"));
        StartApp.runUntilSettled(screen);
        assertEquals(1, folio.getScrollPosition().getFocusIndex());

        List<View> web = new ArrayList<View>();
        collect(screen, WebOverlayView.class, web);
        assertEquals(1, web.size());
        String page = Shadows.shadowOf((WebOverlayView) web.get(0)).getLastLoadedUrl();
        assertTrue(page, page.endsWith("przepisy/ramka.html"));
        List<View> sequences = new ArrayList<View>();
        collect(screen, ImageSequenceOverlayView.class, sequences);
        assertEquals(1, sequences.size());
        for (View audio : collectAll(screen, AudioOverlayView.class)) {
            AudioOverlay model = (AudioOverlay) ((AudioOverlayView) audio).getData();
            if (model.continuePlayingInBackground) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), model.uri),
                        new ShadowMediaPlayer.MediaInfo(60000, 0));
                tap(reader, audio);
                assertEquals(IPlayable.PlayState.PLAYING, ((AudioOverlayView) audio).getPlayDelegate().getPlayState());
                Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                assertEquals(BackgroundAudioService.class.getName(), started.getComponent().getClassName());
                BackgroundAudioService service = Robolectric.buildService(BackgroundAudioService.class, started).create().startCommand(0, 1).get();
                assertTrue(Shadows.shadowOf(service).getLastForegroundNotification() != null);
            }
        }
        List<View> videos = new ArrayList<View>();
        collect(screen, VideoOverlayView.class, videos);
        assertEquals(2, videos.size());
        for (View video : videos) {
            VideoOverlay model = (VideoOverlay) ((VideoOverlayView) video).getData();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), model.uri),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            tap(reader, video);
            if (model.playInContext) {
                assertEquals(IPlayable.PlayState.PLAYING, ((VideoOverlayView) video).getPlayDelegate().getPlayState());
            } else {
                Intent fullscreen = Shadows.shadowOf(reader).getNextStartedActivity();
                assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());
                FullscreenVideoActivity player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen).setup().get();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertFalse(player.isFinishing());
            }
        }
        List<View> scrollers = new ArrayList<View>();
        collect(screen, ScrollView2D.class, scrollers);
        int pans = 0;
        for (View scroller : scrollers) {
            pans += scroller.getWidth() == 400 && scroller.getHeight() == 300 ? 1 : 0;
        }
        assertEquals(1, pans);

        // A link on the web overlay's page goes to the recipes' second page, with a scrolling frame.
        WebOverlayView frameLink = (WebOverlayView) web.get(0);
        assertTrue(Shadows.shadowOf(frameLink).getWebViewClient().shouldOverrideUrlLoading(frameLink, "navto://przepisy#1"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, folio.getArticles().get(1).getScrollPosition().getFocusIndex());
        int frames = 0;
        for (View scroller : collectAll(screen, ScrollView2D.class)) {
            frames += scroller.getWidth() == 96 && scroller.getHeight() == 128 && !collectAll(scroller, ImageOverlayView.class).isEmpty() ? 1 : 0;
        }
        assertEquals(1, frames);
    }

    private static View button(View screen, String id) {
        List<View> buttons = new ArrayList<View>();
        collect(screen, ButtonOverlayView.class, buttons);
        for (View button : buttons) {
            if (id.equals(((ButtonOverlayView) button).getData().id)) {
                return button;
            }
        }
        throw new AssertionError("no button " + id);
    }

    private static void tap(FolioActivity reader, View view) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] center = inWindow(view);
        long now = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, center[0], center[1], 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, center[0], center[1], 0));
        // past the double-tap timeout, so the tap is confirmed
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view's centre in window coordinates, through its ancestors' positions, scrolls and transformations. */
    private static float[] inWindow(View view) {
        float[] point = {view.getWidth() / 2f, view.getHeight() / 2f};
        for (View at = view; ; ) {
            at.getMatrix().mapPoints(point);
            point[0] += at.getLeft();
            point[1] += at.getTop();
            if (!(at.getParent() instanceof View)) {
                return point;
            }
            at = (View) at.getParent();
            point[0] -= at.getScrollX();
            point[1] -= at.getScrollY();
        }
    }

    private static List<View> collectAll(View view, Class<?> type) {
        List<View> found = new ArrayList<View>();
        collect(view, type, found);
        return found;
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
