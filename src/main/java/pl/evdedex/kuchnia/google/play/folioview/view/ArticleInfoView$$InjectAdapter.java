/*
 * Dagger members-injection binding that fills the injected executor and AlertUtils fields of
 * ArticleInfoView. attach resolves both bindings by key through the linker, getDependencies
 * reports them as members-injection dependencies, and injectMembers copies each binding's instance
 * into the view. attach must run before injectMembers, because until then both binding fields are
 * null.
 */
package pl.evdedex.kuchnia.google.play.folioview.view;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import pl.evdedex.kuchnia.google.play.utils.AlertUtils;

public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView> implements MembersInjector<ArticleInfoView> {
  private Binding<ScheduledExecutorService> _executor;
  private Binding<AlertUtils> _alertUtils;

  public ArticleInfoView$$InjectAdapter() {
    // A null provide key plus a "members/" key makes this binding inject fields only, never
    // provide instances; false marks it as not a singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<ScheduledExecutorService>) linker.requestBinding("java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.AlertUtils", ArticleInfoView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_alertUtils);
  }

  @Override
  public void injectMembers(ArticleInfoView object) {
    // Each get() asks the linked binding for its instance at injection time.
    object._executor = _executor.get();
    object._alertUtils = _alertUtils.get();
  }
}
