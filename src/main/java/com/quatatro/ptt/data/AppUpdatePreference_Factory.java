/*
 * Dagger factory that builds an AppUpdatePreference from a Context supplied by a Provider.
 */
package com.quatatro.ptt.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdatePreference_Factory implements Factory<AppUpdatePreference> {
  private final Provider<Context> contextProvider;

  public AppUpdatePreference_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdatePreference get() {
    // Calls the provider on every get, so each call constructs a new AppUpdatePreference rather
    // than reusing one.
    return newInstance(contextProvider.get());
  }

  public static AppUpdatePreference_Factory create(Provider<Context> contextProvider) {
    return new AppUpdatePreference_Factory(contextProvider);
  }

  /**
   * Static path that skips the provider, for callers already holding a Context.
   */
  public static AppUpdatePreference newInstance(Context context) {
    return new AppUpdatePreference(context);
  }
}
