/*
 * Builds PttVibrator objects by fetching a Context from the held provider on each get() call and
 * passing it to the constructor through newInstance, creating a new instance each time.
 */
package com.quatatro.ptt.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PttVibrator_Factory implements Factory<PttVibrator> {
  private final Provider<Context> ctxProvider;

  public PttVibrator_Factory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public PttVibrator get() {
    return newInstance(ctxProvider.get());
  }

  public static PttVibrator_Factory create(Provider<Context> ctxProvider) {
    return new PttVibrator_Factory(ctxProvider);
  }

  public static PttVibrator newInstance(Context ctx) {
    return new PttVibrator(ctx);
  }
}
