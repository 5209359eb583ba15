/*
 * Supplies the LiveKit URL string from PttModule.provideLiveKitUrl. The factory holds no state, so
 * create hands out one shared holder instance.
 */
package com.quatatro.ptt.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PttModule_ProvideLiveKitUrlFactory implements Factory<String> {
  @Override
  public String get() {
    return provideLiveKitUrl();
  }

  public static PttModule_ProvideLiveKitUrlFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideLiveKitUrl() {
    // A null URL from the module causes an exception instead of being returned.
    return Preconditions.checkNotNullFromProvides(PttModule.INSTANCE.provideLiveKitUrl());
  }

  private static final class InstanceHolder {
    private static final PttModule_ProvideLiveKitUrlFactory INSTANCE = new PttModule_ProvideLiveKitUrlFactory();
  }
}
