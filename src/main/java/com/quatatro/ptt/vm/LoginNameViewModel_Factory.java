/*
 * Creates LoginNameViewModel from a single EmailAuthRepository provider. The provider is stored at
 * construction and queried on every get(), which then delegates to newInstance and the
 * constructor. As a result, each call yields a new view model.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.EmailAuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginNameViewModel_Factory implements Factory<LoginNameViewModel> {
  private final Provider<EmailAuthRepository> authProvider;

  public LoginNameViewModel_Factory(Provider<EmailAuthRepository> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public LoginNameViewModel get() {
    return newInstance(authProvider.get());
  }

  public static LoginNameViewModel_Factory create(Provider<EmailAuthRepository> authProvider) {
    return new LoginNameViewModel_Factory(authProvider);
  }

  public static LoginNameViewModel newInstance(EmailAuthRepository auth) {
    return new LoginNameViewModel(auth);
  }
}
