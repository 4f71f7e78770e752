package com.veldavel.ozonerider.models;

/**
 * Reply of the coupon check. No caller reads any of it, so it holds no fields.
 */
public class CouponValidation {
}
