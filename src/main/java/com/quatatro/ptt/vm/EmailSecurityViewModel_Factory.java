/*
 * Builds EmailSecurityViewModel objects from an email auth repository provider and an Android
 * Context provider. Each get() resolves both providers and passes them through newInstance to the
 * constructor.
 */
package com.quatatro.ptt.vm;

import android.content.Context;

import com.quatatro.ptt.data.EmailAuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Holds no view model, so each get() returns a new one. Which Context it receives depends entirely
 * on the binding behind contextProvider.
 */
public final class EmailSecurityViewModel_Factory implements Factory<EmailSecurityViewModel> {
  private final Provider<EmailAuthRepository> authProvider;

  private final Provider<Context> contextProvider;

  public EmailSecurityViewModel_Factory(Provider<EmailAuthRepository> authProvider,
      Provider<Context> contextProvider) {
    this.authProvider = authProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EmailSecurityViewModel get() {
    // The auth provider is resolved first, then the context provider.
    return newInstance(authProvider.get(), contextProvider.get());
  }

  public static EmailSecurityViewModel_Factory create(Provider<EmailAuthRepository> authProvider,
      Provider<Context> contextProvider) {
    return new EmailSecurityViewModel_Factory(authProvider, contextProvider);
  }

  public static EmailSecurityViewModel newInstance(EmailAuthRepository auth, Context context) {
    return new EmailSecurityViewModel(auth, context);
  }
}
