/*
 * Creates QrShareVm from a GroupRepository provider. The provider is stored at construction and
 * read on every get(), which passes the repository to newInstance and on to the constructor. Each
 * call therefore yields a new view model.
 */
package com.quatatro.ptt.vm;

import com.quatatro.ptt.data.GroupRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QrShareVm_Factory implements Factory<QrShareVm> {
  private final Provider<GroupRepository> repoProvider;

  public QrShareVm_Factory(Provider<GroupRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public QrShareVm get() {
    return newInstance(repoProvider.get());
  }

  public static QrShareVm_Factory create(Provider<GroupRepository> repoProvider) {
    return new QrShareVm_Factory(repoProvider);
  }

  public static QrShareVm newInstance(GroupRepository repo) {
    return new QrShareVm(repo);
  }
}
