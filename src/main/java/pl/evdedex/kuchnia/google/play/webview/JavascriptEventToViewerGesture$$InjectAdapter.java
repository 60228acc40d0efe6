/*
 * Dagger binding that only fills JavascriptEventToViewerGesture's _centralGestureDetector field.
 * It has a null provide key and does not implement Provider, so it cannot create the object; the
 * class builds itself with a web view argument and asks for injection from its constructor. attach
 * looks up the detector binding, getDependencies reports it, and injectMembers copies its value
 * in.
 */
package pl.evdedex.kuchnia.google.play.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector;

/**
 * Dagger adapter class for {@link pl.evdedex.kuchnia.google.play.webview.JavascriptEventToViewerGesture}.
 *
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {

    private Binding<FolioViewGestureDetector> _centralGestureDetector;

    public JavascriptEventToViewerGesture$$InjectAdapter() {
        super(null,
                "members/pl.evdedex.kuchnia.google.play.webview.JavascriptEventToViewerGesture",
                false,
                JavascriptEventToViewerGesture.class);
    }

    @Override
    public void attach(Linker linker) {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.gesture.FolioViewGestureDetector",
                JavascriptEventToViewerGesture.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_centralGestureDetector);
    }

    @Override
    public void injectMembers(JavascriptEventToViewerGesture object) {
        // Reads the binding again on each call; attach must have run first, or this throws
        // NullPointerException.
        object._centralGestureDetector = _centralGestureDetector.get();
    }

}
