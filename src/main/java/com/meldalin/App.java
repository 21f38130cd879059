/*
 * Holds the process-wide instance and some mutable state that screens share. onCreate stores this
 * object in the static field and then starts Koin with the Android context and the app module.
 * getInstance therefore returns null until the framework has called onCreate. The remaining fields
 * have plain getters and setters with no locking and no persistence, so they start as null, zero
 * or false and last only as long as the process.
 */
package com.meldalin;

import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;
import com.meldalin.di.AppModuleKt;
import com.meldalin.sdk.api.response.BankName;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.DefaultContextExtKt;

import kotlin.Unit;

/**
 * The application: starts dependency injection and keeps a little app-wide state (last known
 * position, selected fleet and bank, pending deep-link extras, referral code, agreement flag).
 */
public class App extends Application {

    /**
     * Assigned in onCreate and public, so callers can read it directly as well as through
     * getInstance.
     */
    public static App instance;

    private LatLng latLng;
    private int currencyFleetId;
    /**
     * Holds a LiveData container rather than a bank name. It stays null until some caller sets
     * one, so users of getSelectedBankName must handle null before observing.
     */
    private MutableLiveData<BankName> selectedBankName;
    private Bundle gaiyoBundle;
    private String referralCode;
    private boolean riderAgreementChecked;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Koin's Java-facing start takes a Kotlin lambda, so the block returns Unit.INSTANCE.
        // Dependency lookups resolve only after this has run.
        DefaultContextExtKt.startKoin(koinApplication -> {
            KoinExtKt.androidContext(koinApplication, this);
            koinApplication.modules(AppModuleKt.getAppModule());
            return Unit.INSTANCE;
        });
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public int getCurrencyFleetId() {
        return currencyFleetId;
    }

    public void setCurrencyFleetId(int currencyFleetId) {
        this.currencyFleetId = currencyFleetId;
    }

    public MutableLiveData<BankName> getSelectedBankName() {
        return selectedBankName;
    }

    public void setSelectedBankName(MutableLiveData<BankName> selectedBankName) {
        this.selectedBankName = selectedBankName;
    }

    public Bundle getGaiyoBundle() {
        return gaiyoBundle;
    }

    public void setGaiyoBundle(Bundle gaiyoBundle) {
        this.gaiyoBundle = gaiyoBundle;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public boolean isRiderAgreementChecked() {
        return riderAgreementChecked;
    }

    public void setRiderAgreementChecked(boolean riderAgreementChecked) {
        this.riderAgreementChecked = riderAgreementChecked;
    }
}
