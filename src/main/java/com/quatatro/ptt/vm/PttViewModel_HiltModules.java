/*
 * Registers PttViewModel with two Dagger modules. BindsModule adds the instance, typed as
 * ViewModel, to a map keyed lazily by class. KeyModule adds a true flag under the same key.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PttViewModel_HiltModules {
  private PttViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PttViewModel.class)
    public abstract ViewModel binds(PttViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PttViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
