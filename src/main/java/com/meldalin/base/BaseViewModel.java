package com.meldalin.base;

import android.app.Application;

import androidx.lifecycle.ViewModel;

import com.meldalin.sdk.api.service.MeldalinService;
import com.meldalin.sdk.utils.Session;

import java.lang.ref.WeakReference;

/**
 * Base of the screen view models: holds the application, the backend service, the session and
 * the screen's navigator (kept weakly, so a destroyed screen is not held).
 */
public abstract class BaseViewModel<N> extends ViewModel {

    private final Application application;
    private final MeldalinService meldalinService;
    private final Session session;
    private WeakReference<N> navigator;

    public BaseViewModel(Application application, MeldalinService meldalinService, Session session) {
        this.application = application;
        this.meldalinService = meldalinService;
        this.session = session;
    }

    public Application getApplication() {
        return application;
    }

    public MeldalinService getMeldalinService() {
        return meldalinService;
    }

    public Session getSession() {
        return session;
    }

    public N getNavigator() {
        return navigator == null ? null : navigator.get();
    }

    public void setNavigator(N navigator) {
        this.navigator = new WeakReference<>(navigator);
    }
}
