/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory through its no-argument
 * constructor.
 */
package pl.evdedex.kuchnia.google.play.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injects a {@link ContentLifecycleDelegateFactory}.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
    implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    // The keys name the class for provision and members injection; the true flag marks the binding
    // as a singleton.
    super("pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory", "members/pl.evdedex.kuchnia.google.play.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override public ContentLifecycleDelegateFactory get() {
    return new ContentLifecycleDelegateFactory();
  }

}
