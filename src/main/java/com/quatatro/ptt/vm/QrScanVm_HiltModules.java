/*
 * Registers QrScanVm with Dagger. BindsModule maps the instance, as a ViewModel, under a lazily
 * loaded class key. KeyModule maps a constant true under the same key, so the class appears in
 * both maps.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QrScanVm_HiltModules {
  private QrScanVm_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QrScanVm.class)
    public abstract ViewModel binds(QrScanVm vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(QrScanVm.class)
    public static boolean provide() {
      return true;
    }
  }
}
