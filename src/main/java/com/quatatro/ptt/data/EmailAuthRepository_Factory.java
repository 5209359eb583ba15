/*
 * Dagger factory that assembles an EmailAuthRepository from five providers: two ApiService
 * providers, a TokenStore, a RefreshAuthInterceptor and a PresenceRepository. get resolves every
 * provider in argument order and passes the results to the constructor through newInstance.
 */
package com.quatatro.ptt.data;

import com.quatatro.ptt.di.RefreshAuthInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EmailAuthRepository_Factory implements Factory<EmailAuthRepository> {
  private final Provider<ApiService> apiProvider;

  private final Provider<TokenStore> tokensProvider;

  private final Provider<RefreshAuthInterceptor> refreshAuthProvider;

  private final Provider<PresenceRepository> presenceProvider;

  /**
   * Second ApiService provider, kept apart from apiProvider; both have the same type, so only
   * position tells them apart.
   */
  private final Provider<ApiService> credentialApiProvider;

  public EmailAuthRepository_Factory(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<RefreshAuthInterceptor> refreshAuthProvider,
      Provider<PresenceRepository> presenceProvider,
      Provider<ApiService> credentialApiProvider) {
    this.apiProvider = apiProvider;
    this.tokensProvider = tokensProvider;
    this.refreshAuthProvider = refreshAuthProvider;
    this.presenceProvider = presenceProvider;
    this.credentialApiProvider = credentialApiProvider;
  }

  @Override
  public EmailAuthRepository get() {
    // Providers are resolved left to right; swapping the two ApiService arguments would still
    // compile but hand the repository the wrong service.
    return newInstance(apiProvider.get(), tokensProvider.get(), refreshAuthProvider.get(), presenceProvider.get(), credentialApiProvider.get());
  }

  public static EmailAuthRepository_Factory create(Provider<ApiService> apiProvider,
      Provider<TokenStore> tokensProvider, Provider<RefreshAuthInterceptor> refreshAuthProvider,
      Provider<PresenceRepository> presenceProvider,
      Provider<ApiService> credentialApiProvider) {
    return new EmailAuthRepository_Factory(apiProvider, tokensProvider, refreshAuthProvider, presenceProvider, credentialApiProvider);
  }

  /**
   * Parameter order must match the constructor exactly, since api and credentialApi share a type
   * and a mix-up is not caught by the compiler.
   */
  public static EmailAuthRepository newInstance(ApiService api, TokenStore tokens,
      RefreshAuthInterceptor refreshAuth, PresenceRepository presence,
      ApiService credentialApi) {
    return new EmailAuthRepository(api, tokens, refreshAuth, presence, credentialApi);
  }
}
