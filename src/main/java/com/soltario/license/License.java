package com.soltario.license;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * The terms of one product and version from the license file: expiry with its grace days, the
 * session limit with its grace sessions, and the machine the license is bound to.
 */
public class License {

    private static final String CLASS_NAME = "com.soltario.license.License";
    
    /**
     * Days before the expiration date from which isExpired reports 2 (notify).
     */
    private static final int EXPIRATION_NOTIFY_DAYS = 30;

    private Calendar creationDate;
    private String companyName;
    private String serialNumber;
    private String version;
    private Calendar expirationDate;
    private int expirationGrace;
    // null when the license has no sessions limit
    private Integer usersLimit;
    private int usersGrace;
    private String machineId;
    private boolean countDesktops;

    /**
     * The machine ID must equal this machine's host name, ignoring case.
     */
    public boolean isMachineAllowed() {
        try {
            return InetAddress.getLocalHost().getHostName().equalsIgnoreCase( machineId );
        } catch (UnknownHostException e) {
            Logger.getLogger( LicenseManagerImpl.SOLTARIO_LOGGER + CLASS_NAME ).error( "SoltarioLicenseServer: Could not read the host name", e );
            return false;
        }
    }

    /**
     * Counted in calendar days: -1 valid, 2 expires within EXPIRATION_NOTIFY_DAYS (notify), 0 expired
     * but within the grace days (grace), 1 expired past the grace days (blocked).
     */
    public int isExpired() {
        if (expirationDate == null) return -1;
        LocalDate today = LocalDate.now();
        LocalDate expiration = toLocalDate( expirationDate );
        if (today.isAfter( expiration.plusDays( expirationGrace ) )) return 1;
        if (today.isAfter( expiration )) return 0;
        if (!today.isBefore( expiration.minusDays( EXPIRATION_NOTIFY_DAYS ) )) return 2;
        return -1;
    }

    /**
     * current is the session count before the new session: 1 allow, 2 the last seat is taken
     * (notify), 0 beyond the limit within the grace sessions (grace), -1 blocked.
     */
    public int allow(int current) {
        if (usersLimit == null) return 1;
        int sessions = current + 1;
        if (sessions < usersLimit) return 1;
        if (sessions == usersLimit) return 2;
        if (sessions <= usersLimit + usersGrace) return 0;
        return -1;
    }

    public String getExpirationNotifyMessage() {
        return format( "expiration_notify", toLocalDate( expirationDate ) );
    }

    public String getExpirationGraceMessage() {
        return format( "expiration_grace", toLocalDate( expirationDate ), toLocalDate( expirationDate ).plusDays( expirationGrace ) );
    }

    public String getExpirationBlockedMessage() {
        return format( "expiration_blocked", toLocalDate( expirationDate ), toLocalDate( expirationDate ).plusDays( expirationGrace ) );
    }

    public String getUsersNotifyMessage() {
        return format( "users_notify", usersLimit );
    }

    public String getUsersGraceMessage() {
        return format( "users_grace", usersLimit, usersGrace );
    }

    public String getUsersBlockedMessage() {
        return format( "users_blocked", usersLimit, usersGrace );
    }

    // {0} customer, {1} serial number, {2} version, then the values of the message
    private String format(String key, Object... values) {
        Object[] arguments = new Object[values.length + 3];
        arguments[0] = companyName;
        arguments[1] = serialNumber;
        arguments[2] = version;
        for (int i = 0; i < values.length; i++) {
            arguments[i + 3] = String.valueOf( values[i] );
        }
        return MessageFormat.format( MessagesHandler.getMessage( key ), arguments );
    }

    private static LocalDate toLocalDate(Calendar calendar) {
        return LocalDate.of( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ) + 1, calendar.get( Calendar.DAY_OF_MONTH ) );
    }

    public void setCreationDate(Calendar creationDate) {
        this.creationDate = creationDate;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setExpirationDate(Calendar expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setExpirationGrace(int expirationGrace) {
        this.expirationGrace = expirationGrace;
    }

    public void setUsersLimit(int usersLimit) {
        this.usersLimit = usersLimit;
    }

    public void setUsersGrace(int usersGrace) {
        this.usersGrace = usersGrace;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setCountDesktops(boolean countDesktops) {
        this.countDesktops = countDesktops;
    }
}
