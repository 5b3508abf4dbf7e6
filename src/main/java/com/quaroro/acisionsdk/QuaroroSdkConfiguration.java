/*
 * Mutable settings holder: the constructor takes the API key and credentials and fills in defaults
 * for connection, mobile-data and video options, and every other value has a plain getter and
 * setter. No setter checks or copies its argument, so a getter returns exactly what was last set,
 * including null. Fields the constructor does not assign keep Java defaults: false for the
 * booleans, null for the object references.
 */
package com.quaroro.acisionsdk;

import android.app.Activity;

public class QuaroroSdkConfiguration {
        private String apiKey;
        private String username;
        private String password;
        /**
         * Not supplied by the constructor, so it stays null until setApplicationActivity is
         * called.
         */
        private Activity applicationActivity;
        private boolean authAccessToken;
        private boolean allowMobileData;
        private boolean allowMobileDataForWebrtc;

        private String baseUrl;
        private boolean persistent;
        private boolean persistentInBackground;
        /**
         * Never assigned by the constructor, so anonymous starts false.
         */
        private boolean anonymous;

        private boolean vp8HardwareAcceleration;

        /**
         * Boxed Integer so that no TTL can be told apart from a TTL of zero; it stays null until
         * setPresenceTTL is called.
         */
        private Integer presenceTTL;
        private boolean recordPresence;

        // SMS
        private boolean notificationViaSMS;
        /**
         * Null until set, and independent of notificationViaSMS, which starts false; neither
         * setter checks the other.
         */
        private String notificationMsisdn;

    public QuaroroSdkConfiguration(String apiKey, String username, String password)
    {
        this.apiKey = apiKey;
        this.username = username;
        this.password = password;

        // The two persistence flags start out different: persistent is false while
        // persistentInBackground is true.
        this.persistent = false;
        this.persistentInBackground = true;
        // The default is a bare host name with no scheme or path; setBaseUrl replaces it exactly
        // as given.
        this.baseUrl = "sdk.quaroro.com";

        // This field is exposed as getAuthenticationAccessToken and setAuthenticationAccessToken
        // rather than under its own name.
        authAccessToken = false;

        // Mobile data starts allowed both in general and for WebRTC, while presence recording
        // starts off.
        allowMobileData = true;
        allowMobileDataForWebrtc = true;
        recordPresence = false;

        vp8HardwareAcceleration = true;
    }

    public String getApiKey()
    {
        return this.apiKey;
    }

    public void setApiKey(String apiKey)
    {
        this.apiKey = apiKey;
    }

    public String getUsername()
    {
        return this.username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return this.password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getBaseUrl()
    {
        return this.baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public boolean getPersistent()
    {
        return this.persistent;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public boolean getPersistentInBackground()
    {
        return this.persistentInBackground;
    }

    public void setPersistentInBackground(boolean persistentInBackground)
    {
        this.persistentInBackground = persistentInBackground;
    }

    public boolean getAnonymous()
    {
        return this.anonymous;
    }

    public void setAnonymous(boolean anonymous)
    {
        this.anonymous = anonymous;
    }

    public Activity getApplicationActivity()
    {
        return this.applicationActivity;
    }

    public void setApplicationActivity(Activity applicationActivity)
    {
        this.applicationActivity = applicationActivity;
    }


    public boolean getAuthenticationAccessToken()
    {
        return this.authAccessToken;
    }

    public void setAuthenticationAccessToken(boolean authenticationAccessToken)
    {
        this.authAccessToken = authenticationAccessToken;
    }

    /**
     * Returns null when no TTL was set, so unboxing the result straight into an int would throw
     * NullPointerException.
     */
    public Integer getPresenceTTL(){
        return this.presenceTTL;
    }

    public void setPresenceTTL(Integer presenceTTL){
        this.presenceTTL = presenceTTL;
    }

    public boolean getNotificationViaSMS()
    {
        return this.notificationViaSMS;
    }

    public void setNotificationViaSMS(boolean notificationViaSMS)
    {
        this.notificationViaSMS = notificationViaSMS;
    }

    public String getNotificationMsisdn()
    {
        return this.notificationMsisdn;
    }

    public void setNotificationMsisdn(String notificationMsisdn)
    {
        this.notificationMsisdn = notificationMsisdn;
    }

    public boolean getAllowMobileData()
    {
        return this.allowMobileData;
    }

    public void setAllowMobileData(boolean allowMobileData)
    {
        this.allowMobileData = allowMobileData;
    }

    public boolean getAllowMobileDataForWebrtc()
    {
        return this.allowMobileDataForWebrtc;
    }

    public void setAllowMobileDataForWebrtc(boolean allowMobileDataForWebrtc)
    {
        this.allowMobileDataForWebrtc = allowMobileDataForWebrtc;
    }

    public boolean isRecordPresence(){
        return recordPresence;
    }

    public void setRecordPresence(boolean recordPresence){
        this.recordPresence = recordPresence;
    }

    public boolean isVP8HardwareAccelerationEnabled()
    {
        return vp8HardwareAcceleration;
    }

    public void setVP8HardwareAcceleration(boolean vp8HardwareAcceleration)
    {
        this.vp8HardwareAcceleration = vp8HardwareAcceleration;
    }
}
