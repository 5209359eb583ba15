/*
 * Builds RecordingViewModel for Dagger: the factory keeps a RecordingRepository provider and, on
 * each get, asks it for a repository and passes that to the constructor through newInstance.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.RecordingRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingViewModel_Factory implements Factory<RecordingViewModel> {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public RecordingViewModel_Factory(Provider<RecordingRepository> recordingRepositoryProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public RecordingViewModel get() {
    // Each call makes a new view model; whether the repository is shared depends on the provider.
    return newInstance(recordingRepositoryProvider.get());
  }

  public static RecordingViewModel_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new RecordingViewModel_Factory(recordingRepositoryProvider);
  }

  public static RecordingViewModel newInstance(RecordingRepository recordingRepository) {
    return new RecordingViewModel(recordingRepository);
  }
}
