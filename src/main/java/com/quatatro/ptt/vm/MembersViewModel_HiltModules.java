/*
 * Registers MembersViewModel with two Dagger modules. BindsModule maps the instance, typed as
 * ViewModel, under a lazily loaded class key. KeyModule maps a true flag under the same key.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MembersViewModel_HiltModules {
  private MembersViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MembersViewModel.class)
    public abstract ViewModel binds(MembersViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MembersViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
