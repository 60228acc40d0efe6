/*
 * Dagger binding that supplies AnalyticsOverlayTrackingMonitor by calling its no-argument
 * constructor, with no members to inject.
 */
package pl.evdedex.kuchnia.google.play.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {

  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    // The keys are the class name and its members/ form, and true marks the binding as singleton,
    // matching the class's @Singleton annotation.
    super("pl.evdedex.kuchnia.google.play.analytics.AnalyticsOverlayTrackingMonitor", "members/pl.evdedex.kuchnia.google.play.analytics.AnalyticsOverlayTrackingMonitor", true, pl.evdedex.kuchnia.google.play.analytics.AnalyticsOverlayTrackingMonitor.class);
  }

  @Override
  public pl.evdedex.kuchnia.google.play.analytics.AnalyticsOverlayTrackingMonitor get() {
    return new pl.evdedex.kuchnia.google.play.analytics.AnalyticsOverlayTrackingMonitor();
  }
}
