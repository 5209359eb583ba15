/*
 * Produces AppUpdateInstaller objects, each constructed from the Context that the held provider
 * returns when get is called.
 */
package com.quatatro.ptt.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateInstaller_Factory implements Factory<AppUpdateInstaller> {
  private final Provider<Context> contextProvider;

  public AppUpdateInstaller_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdateInstaller get() {
    return newInstance(contextProvider.get());
  }

  public static AppUpdateInstaller_Factory create(Provider<Context> contextProvider) {
    return new AppUpdateInstaller_Factory(contextProvider);
  }

  /**
   * newInstance does no checking of its own: whatever Context is passed goes straight to the
   * AppUpdateInstaller constructor.
   */
  public static AppUpdateInstaller newInstance(Context context) {
    return new AppUpdateInstaller(context);
  }
}
