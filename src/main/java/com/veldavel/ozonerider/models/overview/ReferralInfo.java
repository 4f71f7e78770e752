/*
 * Holds referral program details that Gson parses from the referral_info key of the status
 * response. These cover the user's referral code, a description and image link for display, a
 * bonus percentage, and the reward amounts for the new user, for the referrer and as a referral
 * bonus. The class only stores values, and every accessor reads or writes one field with no
 * checks.
 */
package com.veldavel.ozonerider.models.overview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReferralInfo {

    /**
     * Stored as text, unlike the three amounts below, so a caller must parse it before doing any
     * arithmetic with it.
     */
    @SerializedName("bonus_percentage")
    @Expose
    private String bonusPercentage;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * The only field whose Java name keeps the underscore from its JSON key, which is why its
     * accessors are getImage_url and setImage_url.
     */
    @SerializedName("image_url")
    @Expose
    private String image_url;

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    /**
     * The three amounts are primitives, so any amount the JSON leaves out reads as 0, not null.
     */
    @SerializedName("new_user_benefit")
    @Expose
    private double newUserBenefit;
    @SerializedName("referrer_benefit")
    @Expose
    private double referrerBenefit;
    @SerializedName("referral_bonus")
    @Expose
    private double referralBonus;
    @SerializedName("referral_code")
    @Expose
    private String referralCode;

    public String getBonusPercentage() {
        return bonusPercentage;
    }

    public void setBonusPercentage(String bonusPercentage) {
        this.bonusPercentage = bonusPercentage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getNewUserBenefit() {
        return newUserBenefit;
    }

    public void setNewUserBenefit(double newUserBenefit) {
        this.newUserBenefit = newUserBenefit;
    }

    public double getReferrerBenefit() {
        return referrerBenefit;
    }

    public void setReferrerBenefit(double referrerBenefit) {
        this.referrerBenefit = referrerBenefit;
    }

    public double getReferralBonus() {
        return referralBonus;
    }

    public void setReferralBonus(double referralBonus) {
        this.referralBonus = referralBonus;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
