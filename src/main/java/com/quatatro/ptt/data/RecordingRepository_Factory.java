/*
 * Dagger factory that builds a RecordingRepository around an ApiService taken from a Provider.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecordingRepository_Factory implements Factory<RecordingRepository> {
  private final Provider<ApiService> apiProvider;

  public RecordingRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public RecordingRepository get() {
    // Resolves the ApiService on each call and constructs a new RecordingRepository, keeping no
    // instance between calls.
    return newInstance(apiProvider.get());
  }

  public static RecordingRepository_Factory create(Provider<ApiService> apiProvider) {
    return new RecordingRepository_Factory(apiProvider);
  }

  public static RecordingRepository newInstance(ApiService api) {
    return new RecordingRepository(api);
  }
}
