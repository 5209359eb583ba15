/*
 * Wraps QrShareVm_HiltModules.KeyModule.provide as a Dagger Factory; get and the static provide
 * both return its constant true, and create hands back one shared instance.
 */
package com.quatatro.ptt.vm;

import dagger.internal.Factory;

public final class QrShareVm_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static QrShareVm_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return QrShareVm_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers building the instance until create first reads it.
   */
  private static final class InstanceHolder {
    private static final QrShareVm_HiltModules_KeyModule_ProvideFactory INSTANCE = new QrShareVm_HiltModules_KeyModule_ProvideFactory();
  }
}
