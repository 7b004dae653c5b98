/*
 * Contract for admitting and releasing product sessions, reporting by mail, and the once-only
 * grace-mail flag that the license loader shares.
 */
package com.soltario.license;

public interface LicenseManager
{
	int allow(String product, String version, String machineName, String sessionID, String userID, boolean firstAllow);
	
	void disconnect(String product, String version, String machineName, String sessionID);

    void sendMail(String message);
	
    int allow(License license, int current);

	boolean isLicenseExpiredGraceMail();
	
	void setLicenseExpiredGraceMail(boolean licenseExpiredGraceMail);

}
