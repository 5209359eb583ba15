/*
 * Dagger factory that builds a DirectCallSocketRepository from a PresenceRepository obtained
 * through a Provider; create wraps the provider and get turns it into an instance.
 */
package com.quatatro.ptt.data;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DirectCallSocketRepository_Factory implements Factory<DirectCallSocketRepository> {
  private final Provider<PresenceRepository> presenceProvider;

  public DirectCallSocketRepository_Factory(Provider<PresenceRepository> presenceProvider) {
    this.presenceProvider = presenceProvider;
  }

  @Override
  public DirectCallSocketRepository get() {
    // Each get asks the provider for a PresenceRepository and builds a new repository from it, so
    // whether the presence object is shared depends on what the provider returns.
    return newInstance(presenceProvider.get());
  }

  public static DirectCallSocketRepository_Factory create(
      Provider<PresenceRepository> presenceProvider) {
    return new DirectCallSocketRepository_Factory(presenceProvider);
  }

  public static DirectCallSocketRepository newInstance(PresenceRepository presence) {
    return new DirectCallSocketRepository(presence);
  }
}
