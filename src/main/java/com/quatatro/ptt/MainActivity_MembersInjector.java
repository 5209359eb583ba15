/*
 * Sets MainActivity's seven dependency fields from Dagger providers. The providers arrive through
 * the constructor or the static create factory and are held unchanged. injectMembers then calls
 * get on each one and hands the result to a matching static inject method, which assigns a single
 * field on the activity. Because those static methods write the activity's fields directly from
 * this package, the fields must stay visible to the package. A new dependency needs a provider
 * field, a constructor argument, a line in injectMembers and an inject method here.
 */
package com.quatatro.ptt;

import com.quatatro.ptt.data.AuthRepository;
import com.quatatro.ptt.data.PttRepository;
import com.quatatro.ptt.data.TokenStore;
import com.quatatro.ptt.data.livekit.PttLiveKitManager;
import com.quatatro.ptt.data.runtime.PttRuntimeSessionController;
import com.quatatro.ptt.navigation.PendingInviteStore;
import com.quatatro.ptt.push.FcmTokenManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are kept instead of resolved values, so each injectMembers call asks get again;
   * whether that returns a shared instance depends on how the binding is scoped.
   */
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<PttRepository> pttRepoProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<PttRuntimeSessionController> runtimeSessionControllerProvider;

  private final Provider<PttLiveKitManager> liveKitProvider;

  private final Provider<FcmTokenManager> fcmTokenManagerProvider;

  private final Provider<PendingInviteStore> pendingInviteStoreProvider;

  public MainActivity_MembersInjector(Provider<AuthRepository> authRepoProvider,
      Provider<PttRepository> pttRepoProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<PttRuntimeSessionController> runtimeSessionControllerProvider,
      Provider<PttLiveKitManager> liveKitProvider,
      Provider<FcmTokenManager> fcmTokenManagerProvider,
      Provider<PendingInviteStore> pendingInviteStoreProvider) {
    this.authRepoProvider = authRepoProvider;
    this.pttRepoProvider = pttRepoProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.runtimeSessionControllerProvider = runtimeSessionControllerProvider;
    this.liveKitProvider = liveKitProvider;
    this.fcmTokenManagerProvider = fcmTokenManagerProvider;
    this.pendingInviteStoreProvider = pendingInviteStoreProvider;
  }

  /**
   * Static factory that only forwards its arguments to the constructor in the same positional
   * order.
   */
  public static MembersInjector<MainActivity> create(Provider<AuthRepository> authRepoProvider,
      Provider<PttRepository> pttRepoProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<PttRuntimeSessionController> runtimeSessionControllerProvider,
      Provider<PttLiveKitManager> liveKitProvider,
      Provider<FcmTokenManager> fcmTokenManagerProvider,
      Provider<PendingInviteStore> pendingInviteStoreProvider) {
    return new MainActivity_MembersInjector(authRepoProvider, pttRepoProvider, tokenStoreProvider, runtimeSessionControllerProvider, liveKitProvider, fcmTokenManagerProvider, pendingInviteStoreProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectAuthRepo(instance, authRepoProvider.get());
    injectPttRepo(instance, pttRepoProvider.get());
    injectTokenStore(instance, tokenStoreProvider.get());
    injectRuntimeSessionController(instance, runtimeSessionControllerProvider.get());
    injectLiveKit(instance, liveKitProvider.get());
    injectFcmTokenManager(instance, fcmTokenManagerProvider.get());
    injectPendingInviteStore(instance, pendingInviteStoreProvider.get());
  }

  /**
   * Each static inject method sets one field and can be called on its own, without the providers
   * held by an injector instance.
   */
  public static void injectAuthRepo(MainActivity instance, AuthRepository authRepo) {
    instance.authRepo = authRepo;
  }

  public static void injectPttRepo(MainActivity instance, PttRepository pttRepo) {
    instance.pttRepo = pttRepo;
  }

  public static void injectTokenStore(MainActivity instance, TokenStore tokenStore) {
    instance.tokenStore = tokenStore;
  }

  public static void injectRuntimeSessionController(MainActivity instance,
      PttRuntimeSessionController runtimeSessionController) {
    instance.runtimeSessionController = runtimeSessionController;
  }

  public static void injectLiveKit(MainActivity instance, PttLiveKitManager liveKit) {
    instance.liveKit = liveKit;
  }

  public static void injectFcmTokenManager(MainActivity instance,
      FcmTokenManager fcmTokenManager) {
    instance.fcmTokenManager = fcmTokenManager;
  }

  public static void injectPendingInviteStore(MainActivity instance,
      PendingInviteStore pendingInviteStore) {
    instance.pendingInviteStore = pendingInviteStore;
  }
}
