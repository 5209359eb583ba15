/*
 * Registers QrShareVm in two Dagger maps keyed lazily by its class: BindsModule adds the instance
 * to the ViewModel map and KeyModule adds a marker to a Boolean map.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class QrShareVm_HiltModules {
  private QrShareVm_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(QrShareVm.class)
    public abstract ViewModel binds(QrShareVm vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(QrShareVm.class)
    public static boolean provide() {
      // The value is constant, so the entry marks only that the key exists.
      return true;
    }
  }
}
