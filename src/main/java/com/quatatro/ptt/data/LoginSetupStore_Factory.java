/*
 * Dagger factory that builds a LoginSetupStore from a Context supplied through a Provider.
 */
package com.quatatro.ptt.data;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginSetupStore_Factory implements Factory<LoginSetupStore> {
  private final Provider<Context> contextProvider;

  public LoginSetupStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LoginSetupStore get() {
    // A new LoginSetupStore is constructed on every get, using whatever Context the provider
    // returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static LoginSetupStore_Factory create(Provider<Context> contextProvider) {
    return new LoginSetupStore_Factory(contextProvider);
  }

  public static LoginSetupStore newInstance(Context context) {
    return new LoginSetupStore(context);
  }
}
