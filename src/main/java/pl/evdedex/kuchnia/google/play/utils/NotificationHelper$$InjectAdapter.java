/*
 * Supplies NotificationHelper to Dagger as a singleton; it overrides neither attach nor
 * getDependencies because the constructor takes no arguments and fetches the notification service
 * itself.
 */
package pl.evdedex.kuchnia.google.play.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link pl.evdedex.kuchnia.google.play.utils.NotificationHelper}'s constructor.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper>
    implements Provider<NotificationHelper> {
  public NotificationHelper$$InjectAdapter() {
    super(
        "pl.evdedex.kuchnia.google.play.utils.NotificationHelper",
        "members/pl.evdedex.kuchnia.google.play.utils.NotificationHelper",
        true, // singleton
        NotificationHelper.class);
  }

  @Override public NotificationHelper get() {
    return new NotificationHelper();
  }
}
