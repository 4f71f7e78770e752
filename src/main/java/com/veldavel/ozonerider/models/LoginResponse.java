package com.veldavel.ozonerider.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the reply to sign-up and sign-in: the session token and the user's details. The
 * flags are primitives, so a missing key reads as false.
 */
public class LoginResponse {

    @SerializedName("token")
    @Expose
    private String token;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("phone")
    @Expose
    private String phone;

    @SerializedName("image_url")
    @Expose
    private String imageUrl;

    @SerializedName("otp_verified")
    @Expose
    private boolean otpVerified;

    @SerializedName("new_user")
    @Expose
    private boolean newUser;

    @SerializedName("message")
    @Expose
    private String message;

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isOtpVerified() {
        return otpVerified;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public String getMessage() {
        return message;
    }
}
