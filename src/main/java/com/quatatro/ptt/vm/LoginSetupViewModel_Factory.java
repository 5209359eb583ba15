/*
 * Produces LoginSetupViewModel from an EmailAuthRepository provider and a LoginSetupStore
 * provider. Both providers are kept unresolved until get(), which reads each one and forwards the
 * pair to newInstance. newInstance calls the constructor with no further logic, so every call
 * yields a fresh view model.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.EmailAuthRepository;
import com.quatatro.ptt.data.LoginSetupStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginSetupViewModel_Factory implements Factory<LoginSetupViewModel> {
  private final Provider<EmailAuthRepository> authProvider;

  private final Provider<LoginSetupStore> storeProvider;

  public LoginSetupViewModel_Factory(Provider<EmailAuthRepository> authProvider,
      Provider<LoginSetupStore> storeProvider) {
    this.authProvider = authProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public LoginSetupViewModel get() {
    // The auth provider is read before the store provider, and the two values reach the
    // constructor in that order.
    return newInstance(authProvider.get(), storeProvider.get());
  }

  public static LoginSetupViewModel_Factory create(Provider<EmailAuthRepository> authProvider,
      Provider<LoginSetupStore> storeProvider) {
    return new LoginSetupViewModel_Factory(authProvider, storeProvider);
  }

  public static LoginSetupViewModel newInstance(EmailAuthRepository auth, LoginSetupStore store) {
    return new LoginSetupViewModel(auth, store);
  }
}
