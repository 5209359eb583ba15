/*
 * Builds PendingInviteStore objects for dependency injection: get() asks the held Context provider
 * for a Context and hands it to newInstance, which constructs a new store on every call.
 */
package com.quatatro.ptt.navigation;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PendingInviteStore_Factory implements Factory<PendingInviteStore> {
  private final Provider<Context> contextProvider;

  public PendingInviteStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PendingInviteStore get() {
    // The Context is resolved on each call, not when the factory is constructed.
    return newInstance(contextProvider.get());
  }

  public static PendingInviteStore_Factory create(Provider<Context> contextProvider) {
    return new PendingInviteStore_Factory(contextProvider);
  }

  public static PendingInviteStore newInstance(Context context) {
    return new PendingInviteStore(context);
  }
}
