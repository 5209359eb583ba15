/*
 * Builds EmailLoginViewModel objects from an email auth repository provider and a login setup
 * store provider. Each get() resolves both providers and passes them to the constructor through
 * newInstance.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.EmailAuthRepository;
import com.quatatro.ptt.data.LoginSetupStore;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() creates a new view model. Reuse of the repository or store depends on the providers'
 * scoping.
 */
public final class EmailLoginViewModel_Factory implements Factory<EmailLoginViewModel> {
  private final Provider<EmailAuthRepository> authProvider;

  private final Provider<LoginSetupStore> setupStoreProvider;

  public EmailLoginViewModel_Factory(Provider<EmailAuthRepository> authProvider,
      Provider<LoginSetupStore> setupStoreProvider) {
    this.authProvider = authProvider;
    this.setupStoreProvider = setupStoreProvider;
  }

  @Override
  public EmailLoginViewModel get() {
    // The auth provider is resolved before the setup store provider, following Java's
    // left-to-right argument evaluation.
    return newInstance(authProvider.get(), setupStoreProvider.get());
  }

  public static EmailLoginViewModel_Factory create(Provider<EmailAuthRepository> authProvider,
      Provider<LoginSetupStore> setupStoreProvider) {
    return new EmailLoginViewModel_Factory(authProvider, setupStoreProvider);
  }

  public static EmailLoginViewModel newInstance(EmailAuthRepository auth,
      LoginSetupStore setupStore) {
    return new EmailLoginViewModel(auth, setupStore);
  }
}
