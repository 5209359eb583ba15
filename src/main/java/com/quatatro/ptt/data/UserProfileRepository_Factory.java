/*
 * Dagger factory that builds a UserProfileRepository around an ApiService taken from a Provider.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserProfileRepository_Factory implements Factory<UserProfileRepository> {
  private final Provider<ApiService> apiProvider;

  public UserProfileRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public UserProfileRepository get() {
    // Each call resolves the provider and constructs a new UserProfileRepository, so this factory
    // keeps no instance of its own.
    return newInstance(apiProvider.get());
  }

  public static UserProfileRepository_Factory create(Provider<ApiService> apiProvider) {
    return new UserProfileRepository_Factory(apiProvider);
  }

  public static UserProfileRepository newInstance(ApiService api) {
    return new UserProfileRepository(api);
  }
}
