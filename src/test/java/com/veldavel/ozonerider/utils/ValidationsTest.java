/*
 * Checks the Validations rules for phone, email and empty fields; the EditText test needs
 * Robolectric for a real view and context.
 */
package com.veldavel.ozonerider.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The form rules that registration and sign in rest on. */
@RunWith(RobolectricTestRunner.class)
public class ValidationsTest {

    @Test
    public void phoneMustBeExactlyTenDigits() {
        assertTrue(Validations.isValidPhoneNumber("9876543210"));
        assertFalse(Validations.isValidPhoneNumber("987654321"));
        // Thirteen characters with a country code, rejected though its last ten are a valid
        // number.
        assertFalse(Validations.isValidPhoneNumber("+919876543210"));
        // Ten characters but nine digits, so a check of length alone would pass it.
        assertFalse(Validations.isValidPhoneNumber("98765-4321"));
    }

    @Test
    public void emailNeedsAnAddressShape() {
        assertTrue(Validations.isEmailVaild("rider@example.com"));
        assertFalse(Validations.isEmailVaild("rider@"));
    }

    @Test
    public void emptyFieldIsMarked() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        assertTrue(Validations.isEditextEmpty(field));
        // isEditextEmpty also sets this error message on the field, besides its return value.
        assertEquals("Can not be left blank", field.getError().toString());
        field.setText("x");
        assertFalse(Validations.isEditextEmpty(field));
    }
}
