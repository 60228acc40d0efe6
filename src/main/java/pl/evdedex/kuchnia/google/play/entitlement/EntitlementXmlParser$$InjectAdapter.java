package pl.evdedex.kuchnia.google.play.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;

/**
 * A {@code dagger.internal.Binding} implementation for EntitlementXmlParser.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser>
  implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
 
  private Binding<LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;
 
  public EntitlementXmlParser$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.entitlement.EntitlementXmlParser", "members/pl.evdedex.kuchnia.google.play.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }
 
  /**
   * {@inheritDoc}
   *
   * <p>This method links this adapter to its dependencies.
   * Subclasses need to link their new dependencies by overriding this
   * method.
   */
  @Override
  public void attach(Linker linker) {
    // Must run before get() or injectMembers(), because both bindings are null until the linker
    // attaches this adapter.
    loggingService = (Binding<LoggingService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.logging.LoggingService", EntitlementXmlParser.class);
    // Requests members injection for BaseXmlParser, so fields injected in the superclass are
    // filled on this type too.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }
 
  /**
   * {@inheritDoc}
   *
   * <p>If the subclass has dependencies, it needs to add them to the
   * {@code injectables} set and use
   * {@code super.getDependencies(injectables, setBindings)} to get
   * the superclass' dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> setBindings) {
    injectables.add(loggingService);
    setBindings.add(supertype);
  }
 
  /**
   * {@inheritDoc}
   *
   * <p>If the object this adapter creates needs member injection,
   * use {@code injectMembers(result)} or create
   * an adapter for it and call {@code injectMembers(result)}'
   */
  @Override
  public EntitlementXmlParser get() {
    // Constructor injection runs first, then members injection, so fields filled through the
    // supertype binding are not yet set inside the constructor.
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    injectMembers(result);
    return result;
  }
 
  @Override
  public void injectMembers(EntitlementXmlParser object) {
    // EntitlementXmlParser declares no injected fields of its own, so members injection is
    // delegated entirely to the BaseXmlParser binding.
    supertype.injectMembers(object);
  }
}
