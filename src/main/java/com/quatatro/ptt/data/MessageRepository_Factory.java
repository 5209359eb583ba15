/*
 * Dagger factory that builds a MessageRepository around an ApiService taken from a Provider.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MessageRepository_Factory implements Factory<MessageRepository> {
  private final Provider<ApiService> apiProvider;

  public MessageRepository_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public MessageRepository get() {
    // Resolves the ApiService provider on each call and wraps it in a new MessageRepository, so no
    // instance is cached here.
    return newInstance(apiProvider.get());
  }

  public static MessageRepository_Factory create(Provider<ApiService> apiProvider) {
    return new MessageRepository_Factory(apiProvider);
  }

  public static MessageRepository newInstance(ApiService api) {
    return new MessageRepository(api);
  }
}
