/*
 * Creates QrScanVm, which takes no dependencies. create() hands out one shared factory held in
 * InstanceHolder, yet each get() still constructs a new view model.
 */
package com.quatatro.ptt.vm;

import dagger.internal.Factory;

public final class QrScanVm_Factory implements Factory<QrScanVm> {
  @Override
  public QrScanVm get() {
    return newInstance();
  }

  public static QrScanVm_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static QrScanVm newInstance() {
    return new QrScanVm();
  }

  private static final class InstanceHolder {
    private static final QrScanVm_Factory INSTANCE = new QrScanVm_Factory();
  }
}
