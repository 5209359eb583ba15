/*
 * Builds AppUpdateViewModel objects from five injected providers: update repository, update
 * preference, downloader, download controller and installer. The factory stores only the
 * providers, and each get() call resolves all five and hands them to newInstance, which runs the
 * view model's constructor. The static create() wraps a set of providers, while newInstance()
 * skips providers for callers that already hold the dependencies.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.AppUpdatePreference;
import com.quatatro.ptt.data.AppUpdateRepository;
import com.quatatro.ptt.data.update.AppUpdateDownloader;
import com.quatatro.ptt.data.update.AppUpdateInstaller;
import com.quatatro.ptt.service.AppUpdateDownloadController;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Keeps no view model of its own, so each get() call yields a new AppUpdateViewModel. Whether its
 * dependencies are shared between view models depends on how the supplied providers are scoped.
 */
public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<AppUpdateRepository> repoProvider;

  private final Provider<AppUpdatePreference> preferenceProvider;

  private final Provider<AppUpdateDownloader> downloaderProvider;

  private final Provider<AppUpdateDownloadController> downloadControllerProvider;

  private final Provider<AppUpdateInstaller> installerProvider;

  public AppUpdateViewModel_Factory(Provider<AppUpdateRepository> repoProvider,
      Provider<AppUpdatePreference> preferenceProvider,
      Provider<AppUpdateDownloader> downloaderProvider,
      Provider<AppUpdateDownloadController> downloadControllerProvider,
      Provider<AppUpdateInstaller> installerProvider) {
    this.repoProvider = repoProvider;
    this.preferenceProvider = preferenceProvider;
    this.downloaderProvider = downloaderProvider;
    this.downloadControllerProvider = downloadControllerProvider;
    this.installerProvider = installerProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // Java evaluates the arguments left to right, so the repository provider is asked first and
    // the installer provider last. An exception thrown by any provider ends the call before the
    // constructor runs.
    return newInstance(repoProvider.get(), preferenceProvider.get(), downloaderProvider.get(), downloadControllerProvider.get(), installerProvider.get());
  }

  public static AppUpdateViewModel_Factory create(Provider<AppUpdateRepository> repoProvider,
      Provider<AppUpdatePreference> preferenceProvider,
      Provider<AppUpdateDownloader> downloaderProvider,
      Provider<AppUpdateDownloadController> downloadControllerProvider,
      Provider<AppUpdateInstaller> installerProvider) {
    return new AppUpdateViewModel_Factory(repoProvider, preferenceProvider, downloaderProvider, downloadControllerProvider, installerProvider);
  }

  /**
   * Passes each argument straight to the constructor in the same order.
   */
  public static AppUpdateViewModel newInstance(AppUpdateRepository repo,
      AppUpdatePreference preference, AppUpdateDownloader downloader,
      AppUpdateDownloadController downloadController, AppUpdateInstaller installer) {
    return new AppUpdateViewModel(repo, preference, downloader, downloadController, installer);
  }
}
