/*
 * Registers RecordingViewModel in two Dagger maps keyed lazily by its class: BindsModule adds the
 * instance to the ViewModel map, and KeyModule adds a constant true to a Boolean map under the
 * same key.
 */
package com.quatatro.ptt.vm;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingViewModel_HiltModules {
  private RecordingViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingViewModel.class)
    public abstract ViewModel binds(RecordingViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecordingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
