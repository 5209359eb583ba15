/*
 * Exposes the LoginNameViewModel KeyModule flag to Dagger as a Boolean. create() always hands back
 * the single instance that InstanceHolder builds on first use.
 */
package com.quatatro.ptt.vm;

import dagger.internal.Factory;

public final class LoginNameViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LoginNameViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LoginNameViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LoginNameViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LoginNameViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
