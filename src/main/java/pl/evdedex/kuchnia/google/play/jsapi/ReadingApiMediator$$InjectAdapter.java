/*
 * Dagger members-injection binding for ReadingApiMediator. The linker first calls attach, which
 * looks up one binding per injected API field and the members binding of the JsApiMediator
 * superclass. getDependencies then reports all eight as members-injection dependencies so the
 * graph can link them. injectMembers must run only after attach, because until then every binding
 * field is null. It copies one instance from each binding into the mediator's package-private
 * fields, then lets the superclass binding inject the inherited fields.
 */
package pl.evdedex.kuchnia.google.play.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of members/pl.evdedex.kuchnia.google.play.jsapi.ReadingApiMediator.
 */
public final class ReadingApiMediator$$InjectAdapter
    extends Binding<ReadingApiMediator>
    implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The null provide key means this binding never hands out instances through get; it can only
    // inject the members of an object built elsewhere, and false marks it as not a singleton.
    super(null, "members/pl.evdedex.kuchnia.google.play.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and ReadingApiMediator.class is passed as the requester
    // so a missing binding is reported against it.
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("pl.evdedex.kuchnia.google.play.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The members/ key asks for the superclass's field injector rather than an instance; false
    // lets the lookup succeed even if JsApiMediator declares no injected fields.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/pl.evdedex.kuchnia.google.play.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Superclass injection runs last, after all seven fields of this class have been set.
    supertype.injectMembers(object);
  }

}
