/*
 * Dagger factory that builds a GroupRepository around an ApiService taken from a Provider.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GroupRepository_Factory implements Factory<GroupRepository> {
  private final Provider<ApiService> apiProvider;

  public GroupRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public GroupRepository get() {
    // Each call resolves the provider and constructs a fresh GroupRepository; this factory holds
    // no instance of its own.
    return newInstance(apiProvider.get());
  }

  public static GroupRepository_Factory create(Provider<ApiService> apiProvider) {
    return new GroupRepository_Factory(apiProvider);
  }

  public static GroupRepository newInstance(ApiService api) {
    return new GroupRepository(api);
  }
}
