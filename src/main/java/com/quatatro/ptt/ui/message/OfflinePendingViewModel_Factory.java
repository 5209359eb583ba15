/*
 * Builds OfflinePendingViewModel objects by resolving a MessageRepository and a GroupRepository
 * from their providers on each get() call and passing them, in that order, to the constructor.
 */
package com.quatatro.ptt.ui.message;

import com.quatatro.ptt.data.GroupRepository;
import com.quatatro.ptt.data.MessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OfflinePendingViewModel_Factory implements Factory<OfflinePendingViewModel> {
  private final Provider<MessageRepository> repoProvider;

  private final Provider<GroupRepository> groupRepoProvider;

  public OfflinePendingViewModel_Factory(Provider<MessageRepository> repoProvider,
      Provider<GroupRepository> groupRepoProvider) {
    this.repoProvider = repoProvider;
    this.groupRepoProvider = groupRepoProvider;
  }

  @Override
  public OfflinePendingViewModel get() {
    // Argument order must match the constructor, with the message repository first and the group
    // repository second, and swapping the providers would fail to compile because their types
    // differ.
    return newInstance(repoProvider.get(), groupRepoProvider.get());
  }

  public static OfflinePendingViewModel_Factory create(Provider<MessageRepository> repoProvider,
      Provider<GroupRepository> groupRepoProvider) {
    return new OfflinePendingViewModel_Factory(repoProvider, groupRepoProvider);
  }

  public static OfflinePendingViewModel newInstance(MessageRepository repo,
      GroupRepository groupRepo) {
    return new OfflinePendingViewModel(repo, groupRepo);
  }
}
