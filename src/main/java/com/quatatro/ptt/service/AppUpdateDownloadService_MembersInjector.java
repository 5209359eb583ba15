/*
 * Populates the downloader and moshi fields of an existing AppUpdateDownloadService: injectMembers
 * takes one value from each provider and writes it through the matching static setter.
 */
package com.quatatro.ptt.service;

import com.quatatro.ptt.data.update.AppUpdateDownloader;
import com.squareup.moshi.Moshi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppUpdateDownloadService_MembersInjector implements MembersInjector<AppUpdateDownloadService> {
  private final Provider<AppUpdateDownloader> downloaderProvider;

  private final Provider<Moshi> moshiProvider;

  public AppUpdateDownloadService_MembersInjector(Provider<AppUpdateDownloader> downloaderProvider,
      Provider<Moshi> moshiProvider) {
    this.downloaderProvider = downloaderProvider;
    this.moshiProvider = moshiProvider;
  }

  public static MembersInjector<AppUpdateDownloadService> create(
      Provider<AppUpdateDownloader> downloaderProvider, Provider<Moshi> moshiProvider) {
    return new AppUpdateDownloadService_MembersInjector(downloaderProvider, moshiProvider);
  }

  @Override
  public void injectMembers(AppUpdateDownloadService instance) {
    // Each provider is asked once per call, and the downloader is written before moshi, though
    // neither write reads the other.
    injectDownloader(instance, downloaderProvider.get());
    injectMoshi(instance, moshiProvider.get());
  }

  public static void injectDownloader(AppUpdateDownloadService instance,
      AppUpdateDownloader downloader) {
    // Plain field writes require both fields to be non-private and reachable from this package,
    // and nothing here checks for null.
    instance.downloader = downloader;
  }

  public static void injectMoshi(AppUpdateDownloadService instance, Moshi moshi) {
    instance.moshi = moshi;
  }
}
