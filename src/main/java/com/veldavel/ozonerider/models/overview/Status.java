/*
 * Holds the top-level status payload that Gson builds from the server response. It nests the city
 * bounds, referral, wallet, policy and ads sections next to flags for an active city and for
 * booking rides in advance, plus a minimum delay for those bookings and a phone number. The
 * getters return the nested objects as parsed, so any section missing from the JSON comes back
 * null. A caller must check for null before reaching into a nested section.
 */
package com.veldavel.ozonerider.models.overview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Status {

    /**
     * A boxed Boolean, so it is null when absent, unlike rideLaterEnabled, which falls back to
     * false.
     */
    @SerializedName("activeCity")
    @Expose
    private Boolean activeCity;
    @SerializedName("bounds_info")
    @Expose
    private BoundsInfo boundsInfo;
    @SerializedName("policy_content")
    @Expose
    private PolicyContent policyContent;
    @SerializedName("referral_info")
    @Expose
    private ReferralInfo referralInfo;
    @SerializedName("ads")
    @Expose
    private Ads ads;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @SerializedName("phone")
    @Expose
    String phone;
    /**
     * Mapped from prebook_delay. It is a boxed Integer, so it is null when the key is absent.
     */
    @SerializedName("prebook_delay")
    @Expose
    private Integer rideLaterMinDelay;

    /**
     * This overload takes Integer and can store null. The int overload further down cannot. A call
     * with an Integer argument resolves to this one.
     */
    public void setRideLaterMinDelay(Integer rideLaterMinDelay) {
        this.rideLaterMinDelay = rideLaterMinDelay;
    }

    @SerializedName("paytm")
    @Expose
    PaytmStatus paytmStatus;

    public PaytmStatus getPaytmStatus() {
        return paytmStatus;
    }

    public void setPaytmStatus(PaytmStatus paytmStatus) {
        this.paytmStatus = paytmStatus;
    }

    /**
     * Mapped from prebook_enabled. Because it is a primitive, a missing key reads as false.
     */
    @SerializedName("prebook_enabled")
    @Expose
    private boolean rideLaterEnabled;

    public boolean isRideLaterEnabled() {
        return rideLaterEnabled;
    }

    public void setRideLaterEnabled(boolean rideLaterEnabled) {
        this.rideLaterEnabled = rideLaterEnabled;
    }

    public Boolean getActiveCity() {
        return activeCity;
    }

    public void setActiveCity(Boolean activeCity) {
        this.activeCity = activeCity;
    }

    public BoundsInfo getBoundsInfo() {
        return boundsInfo;
    }

    public void setBoundsInfo(BoundsInfo boundsInfo) {
        this.boundsInfo = boundsInfo;
    }

    public PolicyContent getPolicyContent() {
        return policyContent;
    }

    public void setPolicyContent(PolicyContent policyContent) {
        this.policyContent = policyContent;
    }

    public ReferralInfo getReferralInfo() {
        return referralInfo;
    }

    public void setReferralInfo(ReferralInfo referralInfo) {
        this.referralInfo = referralInfo;
    }

    public Ads getAds() {
        return ads;
    }

    public void setAds(Ads ads) {
        this.ads = ads;
    }

    /**
     * May return null, so unboxing it straight into an int throws when the delay was never sent.
     */
    public Integer getRideLaterMinDelay() {
        return rideLaterMinDelay;
    }

    public void setRideLaterMinDelay(int rideLaterMinDelay) {
        this.rideLaterMinDelay = rideLaterMinDelay;
    }

}
