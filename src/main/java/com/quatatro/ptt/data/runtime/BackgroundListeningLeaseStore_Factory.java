/*
 * Supplies BackgroundListeningLeaseStore instances, each built from the Context that the held
 * provider returns when get is called.
 */
package com.quatatro.ptt.data.runtime;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackgroundListeningLeaseStore_Factory implements Factory<BackgroundListeningLeaseStore> {
  private final Provider<Context> contextProvider;

  public BackgroundListeningLeaseStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BackgroundListeningLeaseStore get() {
    return newInstance(contextProvider.get());
  }

  public static BackgroundListeningLeaseStore_Factory create(Provider<Context> contextProvider) {
    return new BackgroundListeningLeaseStore_Factory(contextProvider);
  }

  /**
   * newInstance takes the Context directly, so code that already holds a Context can build the
   * store without wrapping it in a Provider.
   */
  public static BackgroundListeningLeaseStore newInstance(Context context) {
    return new BackgroundListeningLeaseStore(context);
  }
}
