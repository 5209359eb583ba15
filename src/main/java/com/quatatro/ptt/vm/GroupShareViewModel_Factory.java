/*
 * Builds GroupShareViewModel objects from an Application provider and a group repository provider.
 * Each get() resolves both providers and passes them to the constructor through newInstance.
 */
package com.quatatro.ptt.vm;

import android.app.Application;

import com.quatatro.ptt.data.GroupRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() creates a fresh view model. Reuse of the repository depends on the provider's
 * scoping.
 */
public final class GroupShareViewModel_Factory implements Factory<GroupShareViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<GroupRepository> repoProvider;

  public GroupShareViewModel_Factory(Provider<Application> applicationProvider,
      Provider<GroupRepository> repoProvider) {
    this.applicationProvider = applicationProvider;
    this.repoProvider = repoProvider;
  }

  @Override
  public GroupShareViewModel get() {
    // The Application is resolved before the repository, following Java's left-to-right argument
    // order.
    return newInstance(applicationProvider.get(), repoProvider.get());
  }

  public static GroupShareViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<GroupRepository> repoProvider) {
    return new GroupShareViewModel_Factory(applicationProvider, repoProvider);
  }

  public static GroupShareViewModel newInstance(Application application, GroupRepository repo) {
    return new GroupShareViewModel(application, repo);
  }
}
