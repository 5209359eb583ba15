/*
 * Registers LaunchResolverViewModel with two Dagger modules. BindsModule places the instance,
 * typed as ViewModel, into a map keyed lazily by its class. KeyModule places a true flag under the
 * same key, so both maps list the class together.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LaunchResolverViewModel_HiltModules {
  private LaunchResolverViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LaunchResolverViewModel.class)
    public abstract ViewModel binds(LaunchResolverViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LaunchResolverViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
