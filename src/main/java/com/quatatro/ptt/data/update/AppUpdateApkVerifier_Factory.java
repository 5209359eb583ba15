/*
 * Provides AppUpdateApkVerifier instances, each of which depends on an AppUpdateArchiveInspector.
 */
package com.quatatro.ptt.data.update;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppUpdateApkVerifier_Factory implements Factory<AppUpdateApkVerifier> {
  private final Provider<AppUpdateArchiveInspector> archiveInspectorProvider;

  public AppUpdateApkVerifier_Factory(Provider<AppUpdateArchiveInspector> archiveInspectorProvider) {
    this.archiveInspectorProvider = archiveInspectorProvider;
  }

  @Override
  public AppUpdateApkVerifier get() {
    // The inspector comes from its provider at call time. When that provider is a
    // PackageManagerAppUpdateArchiveInspector_Factory, each verifier gets a new inspector built
    // from the Context.
    return newInstance(archiveInspectorProvider.get());
  }

  public static AppUpdateApkVerifier_Factory create(
      Provider<AppUpdateArchiveInspector> archiveInspectorProvider) {
    return new AppUpdateApkVerifier_Factory(archiveInspectorProvider);
  }

  public static AppUpdateApkVerifier newInstance(AppUpdateArchiveInspector archiveInspector) {
    return new AppUpdateApkVerifier(archiveInspector);
  }
}
