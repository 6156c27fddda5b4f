/*
 * Builds RegisterViewModel instances from an AuthRepository provider and a SavedStateHandle
 * provider. create keeps both providers. Each get call resolves the auth provider and then the
 * SavedStateHandle provider, and hands both to newInstance. The handle is fetched again on every
 * call, so each view model receives whatever that provider returns at that moment.
 */
package com.renrivio.vpn.ui.screens.register;

import androidx.lifecycle.SavedStateHandle;

import com.renrivio.vpn.data.auth.AuthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RegisterViewModel_Factory implements Factory<RegisterViewModel> {
  private final Provider<AuthRepository> authProvider;

  private final Provider<SavedStateHandle> savedStateHandleProvider;

  public RegisterViewModel_Factory(Provider<AuthRepository> authProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    this.authProvider = authProvider;
    this.savedStateHandleProvider = savedStateHandleProvider;
  }

  @Override
  public RegisterViewModel get() {
    return newInstance(authProvider.get(), savedStateHandleProvider.get());
  }

  public static RegisterViewModel_Factory create(Provider<AuthRepository> authProvider,
      Provider<SavedStateHandle> savedStateHandleProvider) {
    return new RegisterViewModel_Factory(authProvider, savedStateHandleProvider);
  }

  /**
   * Calls the constructor directly; the auth repository comes first, then the saved state handle.
   */
  public static RegisterViewModel newInstance(AuthRepository auth, SavedStateHandle savedStateHandle) {
    return new RegisterViewModel(auth, savedStateHandle);
  }
}
