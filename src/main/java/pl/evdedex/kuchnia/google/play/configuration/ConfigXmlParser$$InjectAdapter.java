/*
 * Dagger binding for ConfigXmlParser, whose only injection points come from its superclass
 * BaseXmlParser. attach requests that superclass's members binding. get creates the parser with
 * its empty constructor and then delegates injection to that binding.
 */
package pl.evdedex.kuchnia.google.play.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import pl.evdedex.kuchnia.google.play.utils.BaseXmlParser;

/**
 * A binding for {@code pl.evdedex.kuchnia.google.play.configuration.ConfigXmlParser}.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
    implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("pl.evdedex.kuchnia.google.play.configuration.ConfigXmlParser", "members/pl.evdedex.kuchnia.google.play.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }
  @Override
  public void attach(Linker linker) {
    // The members/ key asks for field injection into BaseXmlParser rather than a provided
    // instance, and the false flag does not require BaseXmlParser to have any injectable members.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }
  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }
}
