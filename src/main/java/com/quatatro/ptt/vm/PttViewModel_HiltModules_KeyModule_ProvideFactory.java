/*
 * Exposes the PttViewModel KeyModule flag to Dagger as a boxed Boolean. The factory is a single
 * instance that InstanceHolder creates on the first call to create().
 */
package com.quatatro.ptt.vm;

import dagger.internal.Factory;

public final class PttViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PttViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PttViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PttViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PttViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
