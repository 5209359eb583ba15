package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.UserProfileRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<UserProfileRepository> userProfileRepositoryProvider;

  public ProfileViewModel_Factory(Provider<UserProfileRepository> userProfileRepositoryProvider) {
    this.userProfileRepositoryProvider = userProfileRepositoryProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Asks the provider for a repository on each call, so every get() builds a new view model.
    return newInstance(userProfileRepositoryProvider.get());
  }

  public static ProfileViewModel_Factory create(
      Provider<UserProfileRepository> userProfileRepositoryProvider) {
    return new ProfileViewModel_Factory(userProfileRepositoryProvider);
  }

  /**
   * Lets a caller that already holds a repository build the view model without a provider.
   */
  public static ProfileViewModel newInstance(UserProfileRepository userProfileRepository) {
    return new ProfileViewModel(userProfileRepository);
  }
}
