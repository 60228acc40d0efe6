/*
 * Supplies JsonUtils to Dagger: the binding registers under its class name as a singleton and,
 * having no dependencies, builds the object straight from its no-argument constructor.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.utils.JsonUtils}'s constructor.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils>
    implements Provider<JsonUtils> {
  public JsonUtils$$InjectAdapter() {
    super(
        "pl.evdedex.kuchnia.google.play.utils.JsonUtils",
        "members/pl.evdedex.kuchnia.google.play.utils.JsonUtils",
        true, // singleton
        JsonUtils.class);
  }

  @Override public JsonUtils get() {
    return new JsonUtils();
  }
}
