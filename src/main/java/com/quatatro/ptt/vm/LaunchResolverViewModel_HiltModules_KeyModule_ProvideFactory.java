/*
 * Supplies the KeyModule flag for LaunchResolverViewModel as a boxed Boolean. create() returns one
 * shared instance held in InstanceHolder, which the JVM initialises only on first access, so no
 * locking is needed.
 */
package com.quatatro.ptt.vm;

import dagger.internal.Factory;

public final class LaunchResolverViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LaunchResolverViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LaunchResolverViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LaunchResolverViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LaunchResolverViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
