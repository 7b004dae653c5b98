/*
 * Unit tests of License at each boundary: isExpired with expiration dates set relative to today,
 * allow with a limit of 3 and 1 grace session, and the host-name match of isMachineAllowed.
 */
package com.soltario.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The rules of License that allow and loadLicenses rest on, at each boundary.
 */
class LicenseTest {

    private static int isExpired(int daysFromToday, int grace) {
        LocalDate date = LocalDate.now().plusDays( daysFromToday );
        License license = new License();
        // GregorianCalendar counts months from 0, hence the minus one that toLocalDate in License
        // adds back.
        license.setExpirationDate( new GregorianCalendar( date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth() ) );
        license.setExpirationGrace( grace );
        return license.isExpired();
    }

    @Test
    void isExpiredCountsCalendarDays() {
        assertEquals( -1, new License().isExpired() );
        // 31 days ahead is one day before the 30-day notice window; 30 days ahead and today itself
        // both notify.
        assertEquals( -1, isExpired( 31, 0 ) );
        assertEquals( 2, isExpired( 30, 0 ) );
        assertEquals( 2, isExpired( 0, 0 ) );
        assertEquals( 1, isExpired( -1, 0 ) );
        // With grace 2, an expiry one or two days ago is still grace; three days ago passes the
        // grace end and blocks.
        assertEquals( 0, isExpired( -1, 2 ) );
        assertEquals( 0, isExpired( -2, 2 ) );
        assertEquals( 1, isExpired( -3, 2 ) );
    }

    @Test
    void allowCountsTheNewSession() {
        License license = new License();
        assertEquals( 1, license.allow( 1000 ) );
        license.setUsersLimit( 3 );
        license.setUsersGrace( 1 );
        // allow counts the new session: current 1 makes 2 of 3, current 2 takes the last seat,
        // current 3 uses the one grace session, current 4 exceeds it.
        assertEquals( 1, license.allow( 1 ) );
        assertEquals( 2, license.allow( 2 ) );
        assertEquals( 0, license.allow( 3 ) );
        assertEquals( -1, license.allow( 4 ) );
    }

    @Test
    void machineIdIsThisHostIgnoringCase() throws Exception {
        License license = new License();
        license.setMachineId( InetAddress.getLocalHost().getHostName().toUpperCase() );
        assertTrue( license.isMachineAllowed() );
        license.setMachineId( "another-machine" );
        assertFalse( license.isMachineAllowed() );
    }
}
