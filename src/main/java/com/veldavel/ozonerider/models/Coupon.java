package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one coupon offered for a trip. The underscored getters follow their JSON keys, and
 * the discount is kept as text as sent.
 */
public class Coupon {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("code")
    @Expose
    private String code;

    @SerializedName("coupon_title")
    @Expose
    private String coupon_title;

    @SerializedName("coupon_message")
    @Expose
    private String coupon_message;

    @SerializedName("desc")
    @Expose
    private String desc;

    @SerializedName("discount")
    @Expose
    private String discount;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getCoupon_title() {
        return coupon_title;
    }

    public String getCoupon_message() {
        return coupon_message;
    }

    public String getDesc() {
        return desc;
    }

    public String getDiscount() {
        return discount;
    }
}
