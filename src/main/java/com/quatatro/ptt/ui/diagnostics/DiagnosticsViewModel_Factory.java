/*
 * Builds DiagnosticsViewModel objects from an ApiService obtained through the held provider, and
 * get() creates a new view model on every call.
 */
package com.quatatro.ptt.ui.diagnostics;

import com.quatatro.ptt.data.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiagnosticsViewModel_Factory implements Factory<DiagnosticsViewModel> {
  private final Provider<ApiService> apiProvider;

  public DiagnosticsViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public DiagnosticsViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static DiagnosticsViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new DiagnosticsViewModel_Factory(apiProvider);
  }

  /**
   * Lets callers that already hold an ApiService build the view model without a provider.
   */
  public static DiagnosticsViewModel newInstance(ApiService api) {
    return new DiagnosticsViewModel(api);
  }
}
