/*
 * Dagger binding for PdfManager: it builds the manager with the no-argument constructor and then
 * injects its BackgroundExecutor field.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor;

/**
 * Guice-style dependency getter/setter.
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.pdf.PdfManager", "members/pl.evdedex.kuchnia.google.play.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // attach must run before get or injectMembers, because both read the binding obtained here.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> injectedBindings) {
    // Reported as an injected member dependency rather than a constructor one, since the executor
    // is set after construction.
    injectedBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    // The field is filled only after the constructor and field initializers have run.
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
