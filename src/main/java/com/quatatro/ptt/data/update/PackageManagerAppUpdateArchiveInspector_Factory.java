/*
 * Creates PackageManagerAppUpdateArchiveInspector objects from a provided Android Context. The get
 * method reads the provider and delegates to newInstance.
 */
package com.quatatro.ptt.data.update;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PackageManagerAppUpdateArchiveInspector_Factory implements Factory<PackageManagerAppUpdateArchiveInspector> {
  private final Provider<Context> contextProvider;

  public PackageManagerAppUpdateArchiveInspector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PackageManagerAppUpdateArchiveInspector get() {
    // This type can supply the inspector that AppUpdateApkVerifier_Factory needs, but the two are
    // linked only where a binding passes this factory to that one's create method.
    return newInstance(contextProvider.get());
  }

  public static PackageManagerAppUpdateArchiveInspector_Factory create(
      Provider<Context> contextProvider) {
    return new PackageManagerAppUpdateArchiveInspector_Factory(contextProvider);
  }

  public static PackageManagerAppUpdateArchiveInspector newInstance(Context context) {
    return new PackageManagerAppUpdateArchiveInspector(context);
  }
}
