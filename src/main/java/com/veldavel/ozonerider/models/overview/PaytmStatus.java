/*
 * Holds wallet status as Gson parses it from the paytm key of the status response: whether the
 * wallet is linked, its balance and minimum balance, and the phone and customer id tied to it.
 */
package com.veldavel.ozonerider.models.overview;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaytmStatus {
    @SerializedName("min_balance")
    @Expose
    double minBalance;
    public double getMinBalance() {
        return minBalance;
    }

    public void setMinBalance(double minBalance) {
        this.minBalance = minBalance;
    }

    @SerializedName("phone")
    @Expose
    String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @SerializedName("cust_id")
    @Expose
    String custId;

    public String getCustId() {
        return custId;
    }

    public void setCustId(String custId) {
        this.custId = custId;
    }

    /**
     * A primitive, so a missing is_paytm_linked key reads as false, and the two doubles in this
     * class read as 0 when their keys are absent.
     */
    @SerializedName("is_paytm_linked")
    @Expose
    boolean isPaytmLinked;

    public boolean isPaytmLinked() {
        return isPaytmLinked;
    }

    /**
     * The setter drops the is prefix while the getter keeps it. Gson writes the field directly and
     * does not go through either method.
     */
    public void setPaytmLinked(boolean paytmLinked) {
        isPaytmLinked = paytmLinked;
    }

    @SerializedName("balance")
    @Expose
    double balance;

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

}
