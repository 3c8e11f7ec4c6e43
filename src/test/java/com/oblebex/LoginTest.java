/*
 * Checks what a sign-in leads to, using the login helpers and test server of the shared base
 * class. A good retailer login reaches the home page with the firm name, the balance subtitle and
 * a ten-cell grid. A wrong password leaves the user on the login screen with the server's message.
 * Empty fields are refused before any request goes out.
 */
package com.oblebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.norvalia.LoginLib;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void retailerLoginOpensHomeWithFirmBalanceAndGrid() {
        // login comes from the base class and returns the home page it opened, so the action bar
        // read below is that page's.
        HomePage home = login(RETAILER, RETAILER_PWD);
        assertEquals("Sharma Mobile Store", home.getSupportActionBar().getTitle().toString());
        assertEquals("Balance: 5000.00", home.getSupportActionBar().getSubtitle().toString());
        GridView grid = home.findViewById(R.id.gridView1);
        assertEquals(10, grid.getAdapter().getCount());
        // The grid's function codes are read from a shared static map, so every code the other
        // tests tap must be one of these keys.
        assertTrue(LoginLib.hashMap.keySet().containsAll(java.util.Arrays.asList("DTH", "BILLPAY", "MTRANSFER",
                "AEPS", "MATM", "PSMATM", "ADDMONEY", "REPORT", "COMPLAINT", "SETTINGS")));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_mobile, RETAILER);
        type(login, R.id.et_password, "9999");
        click(login, R.id.btn_login);
        waitForToast("Invalid mobile number or password");
        // No next started activity shows the login screen did not move on after the refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAreRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn_login);
        assertEquals("Please enter mobile number", toast());
        type(login, R.id.et_mobile, RETAILER);
        click(login, R.id.btn_login);
        assertEquals("Please enter password", toast());
        // Both refusals happen on the device, so the server has recorded no request at all.
        assertTrue(server.requests().isEmpty());
    }
}
