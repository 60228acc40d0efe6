/*
 * Dagger members-injection binding that fills TocListItemView's BitmapFactory field: attach
 * resolves the BitmapFactory binding by its class-name key, getDependencies lists it among member
 * bindings, and injectMembers copies the provided instance into the view.
 */
package pl.evdedex.kuchnia.google.play.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.image.BitmapFactory;

/**
 * A binding for members of TocListItemView
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView>
    implements MembersInjector<TocListItemView> {
  /** A binding to a bitmap factory */
  private Binding<BitmapFactory> _bitmapFactory;

  /**
   * Constructor for TocListItemView$$InjectAdapter instances
   */
  public TocListItemView$$InjectAdapter() {
    // A null provide key with a members/ key means this binding injects fields of an existing view
    // rather than creating one; false marks it non-singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.folioview.toc.TocListItemView", false,
        TocListItemView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(final Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.image.BitmapFactory", TocListItemView.class);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(final TocListItemView object) {
    object._bitmapFactory = _bitmapFactory.get();
  }
}
