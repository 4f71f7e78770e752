/*
 * Input checks for form fields: a blank check that also marks the field with an error and focuses
 * it, an email check against Android's built-in address pattern, and a ten-digit phone check.
 */
package com.veldavel.ozonerider.utils;

import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Pattern;

public class Validations {
    public static Boolean isEditextEmpty(EditText editText) {
        // Only zero length counts as empty, so a field holding only spaces passes.
        if (editText.getText().toString().isEmpty()) {
            editText.setError("Can not be left blank");
            editText.requestFocus();
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isEmailVaild(String emailAddress) {
        if (Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static Boolean isValidPhoneNumber(String mobile) {
        String pattern = "\\d+";      // Validate a phone with a regex

        int mobileCount = 10;
        // The number must be exactly ten characters, all digits, so "+911234567890" and
        // "98765-4321" both fail.
        if (mobile.length() == mobileCount && Pattern.matches(pattern, mobile)) {
            return true;
        }

        return false;
    }

}
