/*
 * Fills the two injected fields of an existing StorageLocation from a Dagger graph. The null
 * provide key and the false flag register it only as a members injector, so the graph cannot
 * construct StorageLocation itself. Callers create the object and then request injection. attach
 * must run before injectMembers so the binding fields are set.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
    implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    super(null, "members/pl.evdedex.kuchnia.google.play.utils.StorageLocation", false, StorageLocation.class);
  }

  @Override
  public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.StorageUtils", StorageLocation.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", StorageLocation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public void injectMembers(StorageLocation instance) {
    instance._storageUtils = _storageUtils.get();
    instance._fileUtils = _fileUtils.get();
  }

}
