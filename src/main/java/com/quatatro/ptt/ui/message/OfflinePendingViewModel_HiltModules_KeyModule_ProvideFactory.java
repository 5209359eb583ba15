/*
 * Exposes KeyModule.provide as a Boolean factory, so get() always returns the value of that static
 * method, which is true.
 */
package com.quatatro.ptt.ui.message;

import dagger.internal.Factory;

public final class OfflinePendingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OfflinePendingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OfflinePendingViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating the single shared factory until create() first touches it,
   * relying on JVM class initialisation for thread-safe one-time setup.
   */
  private static final class InstanceHolder {
    private static final OfflinePendingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OfflinePendingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
