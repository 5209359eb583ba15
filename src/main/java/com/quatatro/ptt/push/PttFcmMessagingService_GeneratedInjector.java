/*
 * Declares the hook a component implements to inject fields into a PttFcmMessagingService.
 */
package com.quatatro.ptt.push;

public interface PttFcmMessagingService_GeneratedInjector {
  void injectPttFcmMessagingService(PttFcmMessagingService pttFcmMessagingService);
}
