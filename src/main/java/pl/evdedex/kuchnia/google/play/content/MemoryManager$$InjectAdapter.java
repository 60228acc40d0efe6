package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.DeviceUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

/**
 * A {@code Binding<MemoryManager>} implementation which satisfies Dagger's infrastructure
 * requirements including properly handling dependency circularity.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {

  /**
   * The signal factory is a constructor argument, so it goes in getBindings. The two utils are
   * field-injected.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    // The true flag registers MemoryManager as a singleton, so a single reserved-memory tally is
    // shared.
    super("pl.evdedex.kuchnia.google.play.content.MemoryManager", "members/pl.evdedex.kuchnia.google.play.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies go in getBindings, and they must be ready before get() builds
    // the instance.
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<MemoryManager>}.
   */
  @Override
  public MemoryManager get() {
    // The constructor already reads _deviceUtils through the application graph, so the members
    // injection that follows only reassigns fields.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code Provider<MemoryManager>}.
   */
  @Override
  public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
