/*
 * Supplies the API base URL string from NetworkModule for Dagger. It needs no inputs, so one
 * shared instance sits in a holder class that loads lazily. A null from the module throws at once.
 */
package com.quatatro.ptt.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class NetworkModule_ProvideApiBaseUrlFactory implements Factory<String> {
  @Override
  public String get() {
    return provideApiBaseUrl();
  }

  public static NetworkModule_ProvideApiBaseUrlFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideApiBaseUrl() {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiBaseUrl());
  }

  private static final class InstanceHolder {
    private static final NetworkModule_ProvideApiBaseUrlFactory INSTANCE = new NetworkModule_ProvideApiBaseUrlFactory();
  }
}
