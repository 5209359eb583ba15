/*
 * Injection hook through which a Dagger component fills PttApplication's fields.
 */
package com.quatatro.ptt;

public interface PttApplication_GeneratedInjector {
  public void injectPttApplication(PttApplication pttApplication);
}
