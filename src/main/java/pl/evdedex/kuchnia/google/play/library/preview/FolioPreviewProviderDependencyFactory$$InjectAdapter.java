/*
 * Supplies FolioPreviewProviderDependencyFactory to the Dagger object graph. Six dependencies go
 * to the constructor, and ApplicationOpenHelper is set afterwards by field injection. attach
 * resolves all seven bindings and getDependencies reports them in two groups. get builds the
 * instance and then calls injectMembers, so a complete object always has _helper set before anyone
 * uses it.
 */
package pl.evdedex.kuchnia.google.play.library.preview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.distribution.DistributionService;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper;
import pl.evdedex.kuchnia.google.play.signal.SignalFactory;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

/**
 * A {@code Binder<}{@link FolioPreviewProviderDependencyFactory}{@code >} implementation.
 *
 * Injected constructor pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProviderDependencyFactory(pl.evdedex.kuchnia.google.play.signal.SignalFactory,pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor,pl.evdedex.kuchnia.google.play.utils.FileUtils,pl.evdedex.kuchnia.google.play.image.BitmapFactory,pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory,pl.evdedex.kuchnia.google.play.distribution.DistributionService).
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory>
    implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  /**
   * The six bindings from here down match the constructor parameters in order.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  /**
   * Unlike the others, this binding fills the _helper field rather than a constructor parameter.
   */
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The keys are the type name and its members/ form, and true marks the binding as a singleton.
    super("pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProviderDependencyFactory", "members/pl.evdedex.kuchnia.google.play.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Every binding is requested by its fully qualified type name, with the factory class recorded
    // as the requester.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("pl.evdedex.kuchnia.google.play.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectFieldsBindings) {
    // Constructor dependencies go into the first set.
    injectMembersBindings.add(signalFactory);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(fileUtils);
    injectMembersBindings.add(bitmapFactory);
    injectMembersBindings.add(streamFactory);
    injectMembersBindings.add(distributionService);
    // The field dependency goes into the second set, the one reserved for injected fields.
    injectFieldsBindings.add(helper);
  }

  /**
   * Returns the fully-injected instance.
   */
  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // The constructor runs before injectMembers, so _helper is still null inside the constructor
    // and must not be used there.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Also serves callers that inject an existing instance through the MembersInjector interface;
    // it overwrites any previous _helper.
    object._helper = helper.get();
  }

}
