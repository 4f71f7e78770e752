/*
 * Checks that getInstance keyed by two emails gives stores that do not share SOS contacts.
 */
package com.veldavel.ozonerider.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldavel.ozonerider.AppTestSupport;
import com.veldavel.ozonerider.models.ContactDetails;

import org.junit.Test;

/** The per-user store: each signed-in email has its own SOS contacts. */
public class UserDatabaseHelperTest extends AppTestSupport {

    @Test
    public void twoUsersKeepTheirOwnContacts() {
        ContactDetails mother = new ContactDetails("9000000001", "Mother");
        assertTrue(UserDatabaseHelper.getInstance(app(), "asha@example.com").addSosContact(mother));

        // Asha has just added a contact, so an empty list here shows Ravi's store does not see
        // hers; the next line shows Asha's still does.
        assertTrue(UserDatabaseHelper.getInstance(app(), "ravi@example.com").getSosList().sosList.isEmpty());

        assertEquals("Mother", UserDatabaseHelper.getInstance(app(), "asha@example.com").getSosList().sosList.get(0).getName());
    }
}
