/*
 * Dagger members-injection binding for TocListAdapter: attach looks up the ThreadUtils binding
 * through the Linker, getDependencies reports it as a member dependency, and injectMembers stores
 * its value in the adapter's field, so attach has to run before injectMembers.
 */
package pl.evdedex.kuchnia.google.play.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A binding for members of TocListAdapter
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter>
    implements MembersInjector<TocListAdapter> {
  /** A binding to a ThreadUtils implementation */
  private Binding<ThreadUtils> _threadUtils;

  /**
   * Constructor for TocListAdapter$$InjectAdapter instances
   */
  public TocListAdapter$$InjectAdapter() {
    super(null, "members/pl.evdedex.kuchnia.google.play.folioview.toc.TocListAdapter", false,
        TocListAdapter.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(final Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
        "pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(final TocListAdapter object) {
    // Assigns the package-private field directly, which works because this class shares the
    // adapter's package; it throws NullPointerException if attach never ran.
    object._threadUtils = _threadUtils.get();
  }
}
