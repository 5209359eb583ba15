/*
 * Registers OwnerExitViewModel with Dagger. BindsModule places the instance, as a ViewModel, into
 * a map keyed lazily by class. KeyModule places a constant true in a second map under the same
 * key.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OwnerExitViewModel_HiltModules {
  private OwnerExitViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OwnerExitViewModel.class)
    public abstract ViewModel binds(OwnerExitViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OwnerExitViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
