/*
 * Dagger binding that fills the five injected fields of an existing ContentImpl object but never
 * creates one. attach looks up a binding for each field type through the linker, on behalf of
 * ContentImpl. getDependencies then reports those bindings to the graph, and injectMembers copies
 * each binding's current value into the matching field. attach must run before the other two
 * methods, because the five binding fields stay null until it does.
 */
package pl.evdedex.kuchnia.google.play.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.StorageUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * A binding representing members injection of inherited dependencies.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {

  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageUtils> _storageUtils;

  public ContentImpl$$InjectAdapter() {
    // The null first argument with a "members/" key makes this a members-only binding, and false
    // marks it as not a singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.model.ContentImpl", false, ContentImpl.class);
  }

  /**
   * Seed the dependency database.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified type name, so it matches a binding
    // registered under that exact type.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", ContentImpl.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.StorageUtils", ContentImpl.class);
  }

  /**
   * Provide this binding's injections in {@code getBindings}; all of these must
   * be injected in each injected type.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members-injection set, since they fill fields and none is
    // passed to a constructor.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_storageUtils);
  }

  /**
   * Inject the <code>@javax.inject.Inject</code>-annotated members.
   */
  @Override public void injectMembers(ContentImpl object) {
    // These assignments work only because the target fields are package-private and this adapter
    // is in the same package.
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._storageUtils = _storageUtils.get();
  }
}
