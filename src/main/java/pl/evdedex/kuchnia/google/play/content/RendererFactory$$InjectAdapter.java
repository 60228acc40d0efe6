/*
 * Dagger binding that supplies the RendererFactory singleton. attach() looks up the six dependency
 * bindings by type name, get() builds the factory with the executor and then fills its five
 * injected fields, and getDependencies() reports the executor as a construction dependency and the
 * rest as member dependencies. attach() has to run before get() or injectMembers(), since both
 * read the bindings it sets.
 */
package pl.evdedex.kuchnia.google.play.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils;
import pl.evdedex.kuchnia.google.play.image.BitmapFactory;
import pl.evdedex.kuchnia.google.play.pdf.PdfManager;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements Provider<RendererFactory>, MembersInjector<RendererFactory> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<FileUtils> fileUtilsBinding;

  public RendererFactory$$InjectAdapter() {
    // Keys for providing and for member-injecting the factory; the true flag makes the binding a
    // singleton, matching @Singleton on the class.
    super("pl.evdedex.kuchnia.google.play.content.RendererFactory", "members/pl.evdedex.kuchnia.google.play.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and RendererFactory.class is passed
    // as the requester.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("pl.evdedex.kuchnia.google.play.pdf.PdfManager", RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("pl.evdedex.kuchnia.google.play.image.BitmapFactory", RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", RendererFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor is needed to construct the factory; the other five are needed to fill its
    // fields.
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(folioViewUtilsBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  @Override
  public RendererFactory get() {
    // Fields are filled only after the constructor returns, so the factory's constructor can rely
    // on nothing but the executor.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    // Writes straight into the package-private @Inject fields of the factory.
    object._pdfManager = pdfManagerBinding.get();
    object._folioViewUtils = folioViewUtilsBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }
}
