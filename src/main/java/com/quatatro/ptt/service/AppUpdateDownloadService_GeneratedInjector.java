/*
 * Declares the hook a component implements to inject fields into an AppUpdateDownloadService.
 */
package com.quatatro.ptt.service;

public interface AppUpdateDownloadService_GeneratedInjector {
  void injectAppUpdateDownloadService(AppUpdateDownloadService appUpdateDownloadService);
}
