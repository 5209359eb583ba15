/*
 * Provides the LoginSetupViewModel KeyModule flag as a Boolean. The factory is a lazily created
 * singleton that InstanceHolder initialises when create() is first called.
 */
package com.quatatro.ptt.vm;

import dagger.internal.Factory;

public final class LoginSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LoginSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LoginSetupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LoginSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LoginSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
