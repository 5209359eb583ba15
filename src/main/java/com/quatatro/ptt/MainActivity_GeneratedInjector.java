/*
 * Injection hook through which a Dagger component fills MainActivity's fields.
 */
package com.quatatro.ptt;

public interface MainActivity_GeneratedInjector {
  public void injectMainActivity(MainActivity mainActivity);
}
