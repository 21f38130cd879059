/*
 * Keeps one process-wide RideCacheData, built lazily by getInstance. It holds a list of RidesData,
 * one current RideData, a QR code string and three boolean flags, each read and written through
 * plain getters and setters. clear returns every field to its starting state, so the cache looks
 * as it did just after construction.
 */
package com.meldalin.utils;

import com.meldalin.sdk.api.response.RideData;
import com.meldalin.sdk.api.response.RidesData;

import java.util.ArrayList;

/**
 * In-memory cache of the user's running rides, shared by the screens.
 */
public class RideCacheData {

    /**
     * Null until the first getInstance call, and from then on the only instance.
     */
    private static RideCacheData instance;

    /**
     * getRidesDataList hands out this same list, so callers add and remove rides in the cache
     * itself. clear empties it in place rather than replacing it, so a list already handed out
     * also becomes empty.
     */
    private final ArrayList<RidesData> ridesDataList = new ArrayList<>();
    private RideData rideData;
    private String qrCode;
    private boolean newRideAdded;
    private boolean walletDataAdded;
    private boolean gaiyoRide;

    private RideCacheData() {
    }

    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized RideCacheData getInstance() {
        if (instance == null) {
            instance = new RideCacheData();
        }
        return instance;
    }

    /** Forgets every cached ride and resets the flags. */
    public void clear() {
        ridesDataList.clear();
        rideData = null;
        qrCode = null;
        newRideAdded = false;
        walletDataAdded = false;
        gaiyoRide = false;
    }

    public ArrayList<RidesData> getRidesDataList() {
        return ridesDataList;
    }

    public RideData getRideData() {
        return rideData;
    }

    public void setRideData(RideData rideData) {
        this.rideData = rideData;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    /** Kotlin reads this as {@code isNewRideAdded}; {@link #getNewRideAdded()} gives {@code newRideAdded}. */
    public boolean isNewRideAdded() {
        return newRideAdded;
    }

    public boolean getNewRideAdded() {
        return newRideAdded;
    }

    public void setNewRideAdded(boolean newRideAdded) {
        this.newRideAdded = newRideAdded;
    }

    public boolean isWalletDataAdded() {
        return walletDataAdded;
    }

    public void setWalletDataAdded(boolean walletDataAdded) {
        this.walletDataAdded = walletDataAdded;
    }

    public boolean isGaiyoRide() {
        return gaiyoRide;
    }

    public void setGaiyoRide(boolean gaiyoRide) {
        this.gaiyoRide = gaiyoRide;
    }
}
