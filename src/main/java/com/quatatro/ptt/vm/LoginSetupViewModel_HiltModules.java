/*
 * Registers LoginSetupViewModel with Dagger. BindsModule adds the instance, typed as ViewModel, to
 * a map keyed lazily by class. KeyModule adds a true entry under the same class key.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LoginSetupViewModel_HiltModules {
  private LoginSetupViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LoginSetupViewModel.class)
    public abstract ViewModel binds(LoginSetupViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LoginSetupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
