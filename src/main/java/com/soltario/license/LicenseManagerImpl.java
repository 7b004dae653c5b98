/*
 * Enforces product licenses for client sessions, either from the license file or, when that file
 * is absent or unreadable, from an in-memory demo mode. init must run after setDataSource and
 * setLicenseDataBase, and after setServerCalc if the name should differ from localhost. init reads
 * mail settings from GLOBAL_SETTINGS, clears this server's stored sessions, then loads the license
 * map through LicenseFileUtil. allow and disconnect are synchronized and track sessions in the
 * license database, or in demoUsers in demo mode. Checking against a License tests expiry first,
 * then user count. sendMail is the single reporting path and is limited by numMails.
 */
package com.soltario.license;

import com.soltario.management.jmx.JMXServerInfoCalculator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class LicenseManagerImpl implements LicenseManager, Serializable
{
	private static final long serialVersionUID = 1L;
	
	private static final String BUILD_IDENTIFIER = "Soltario License Server";
	
    private static final String CLASS_NAME =  "com.soltario.license.LicenseManager";
	/**
	 * Maps product + "_" + version to its License. It is null until init loads the file and is
	 * read only when demoLicense is false.
	 */
	private Map<String,License> licenseTable;

	/**
	 * Prefix for logger names, shared with LicenseFileUtil.
	 */
	public static final String SOLTARIO_LOGGER = "Soltario.Debug.";

	public static final String SOLTARIO_LICENSE_SERVER_ADDR = "LicenseServer@licensing.example";
	public static final String SOLTARIO_LICENSE_SERVER_SUBJECT = "Soltario Licensing Notice";
	public static final String ADMINISTRATOR_EMAIL = "AdministratorEmail";
    private static final String SMTP_HOST = "MailServerHost";
    private static final String SMTP_PORT = "MailServerPort";
	private static final String MAX_EMAILS_NUM = "MaximumNumberOfEmails";
    public static final String LICENSE_FILE = "license.soltario"; 
	/**
	 * 1000*60*40 = 2,400,000 ms. allow sweeps idle sessions at most once per this interval.
	 */
	public static final long USER_INACTIVE_INTERVAL_MS = 1000*60*40; // 40 minutes
	
	/**
	 * Mail budget used when MaximumNumberOfEmails is missing or not an integer.
	 */
	private static final int MAX_EMAILS_TO_SEND = 10;
    /**
     * Demo mode admits at most this many concurrent sessions.
     */
    private static final int MAX_ALLOWED_USERS = 5;
    private LicenseDataBase ldb;
	private String serverName = "localhost";
	/**
	 * Time of the last idle sweep. It starts at construction, so the first sweep comes 40 minutes
	 * later at the earliest.
	 */
	private long lastRemoveTime = System.currentTimeMillis();
	private boolean demoLicense;
    /**
     * Counts admitted demo sessions. -1 marks an unreadable license file and makes allow refuse
     * every new demo session.
     */
    private int demoCounter;
    /**
     * Each grace flag lets one grace mail through and is then cleared for the life of the
     * instance. LicenseFileUtil also clears the expiry flag at load time.
     */
    private boolean licenseExpiredGraceMail = true;
    private boolean licenseUsersGraceMail = true;
    /**
     * Used as a set: every value put is null and only the keys are checked.
     */
    private Map<String,LicenseDataBase.User> demoUsers = new HashMap<String,LicenseDataBase.User>();
    private Logger logger;

	// mail settings
	String administrator;
	String smtpServer;
    /**
     * Remaining mail budget. 0 stops all mail; a negative value is never decremented and so means
     * unlimited.
     */
    private int numMails;
	/**
	 * 0 until read from settings. A port of 0 or less disables mail.
	 */
	private int smtpPort;
    
    
    /**
     * Transient, so a deserialized instance has no data source.
     */
    transient DataSource myDS;
	
	/**
	 * The constructor is private, so instances come only from code inside this class or from
	 * reflection.
	 */
	private LicenseManagerImpl()
	{
	}
	
	public void init()
	{
		String message = null;
        // The logger is created here, so allow, disconnect and sendMail need init to have run
        // first.
        logger = Logger.getLogger( SOLTARIO_LOGGER + CLASS_NAME );
		
		// Mail settings are read first so that the mails sent below for a missing or bad license
		// file can reach the administrator.
		initializeConfigurationParameters();
		
		try 
        {
            // Sessions recorded under this server name by an earlier run are dropped. A failure is
            // only logged and startup continues.
            int result = ldb.removeServerSessions(serverName);
            if (logger.isDebugEnabled())
            {
                logger.debug("SoltarioLicenseServer: " + result + " sessions were removed during initialization."); 
            }
        } 
        catch (Exception e) 
        {
            logger.error("SoltarioLicenseServer: Failed to clean sessions for " + serverName, e);
        }
		
        // search for the license.soltario file 
        // in the file system
        try 
        {
            
            File f = new File( LICENSE_FILE );
            
            if( !f.exists() ) {
                
                if( logger.isDebugEnabled() ) logger.debug( "Could not find " + LICENSE_FILE + " in the file system, will search in the classpath" ); 
                
                try 
                {
                    // A missing classpath resource leaves f as the absent working-directory file,
                    // so the exists check below routes to demo mode. Other IOExceptions reach the
                    // outer catch, which logs and sets neither licenseTable nor demo mode.
                    f = new ClassPathResource( LICENSE_FILE ).getFile();
                } 
                catch (FileNotFoundException e) 
                {
                    // do nothing. skip to the code below
                }
                
            }       // file does not exist in the root dir
            
            if( f.exists() ) // license file found
            {
                if( logger.isDebugEnabled() ) logger.debug( LICENSE_FILE + " was found in " + f.getPath() ); 
                try 
                {
                    // Passing this lets the loader send mail and clear the shared expiry grace
                    // flag.
                    licenseTable = LicenseFileUtil.loadLicenses( this ); 
                } 
                catch (Exception e) 
                {
                    logger.fatal("SoltarioLicenseServer: There were problems with the license file. Access to Soltario products will be denied.", e);
                    message = MessagesHandler.getMessage("invalid_lic_file");
                    sendMail(message);
                    // Any load failure switches to demo mode with the counter at -1, so allow
                    // refuses new sessions instead of granting demo seats.
                    demoLicense = true;
                    demoCounter = -1; // Meaning no valid license
                    return;
                }                
            } 
            else 
            { 
				// neither in the file system nor in the classpath
                logger.error("SoltarioLicenseServer: License file " + LICENSE_FILE + " not found");
				logger.error("SoltarioLicenseServer: Will work with a demo license, valid for up to " + MAX_ALLOWED_USERS + " concurrent users");
                message = MessagesHandler.getMessage("lic_not_found_email");
				// The lib_not_found_email text receives the file name as {0} and the demo seat
				// limit as {1}.
				sendMail(MessageFormat.format(message, new Object[]{LICENSE_FILE, MAX_ALLOWED_USERS}));
				// demoCounter stays 0 here, so up to MAX_ALLOWED_USERS demo sessions can be
				// admitted.
				demoLicense = true;
            }
        } // try 
        catch (IOException e1) 
        {
            logger.fatal("SoltarioLicenseServer: There were problems with the license file. Access to Soltario products will be denied.", e1);
        }
		
        logger.info( STARTUP_MESSAGE );
	}
    
    /**
     * Clearing parameters lets one prepared statement serve every setting name. The caller must
     * close the returned ResultSet.
     */
    private ResultSet executeSettingQuery( PreparedStatement pstmt, String settingName ) throws SQLException {
        
        // select value from GLOBAL_SETTINGS
        // where Name = settingName
        
        pstmt.clearParameters();
        pstmt.setString( 1, settingName );
        return pstmt.executeQuery();
        
    }

	/**
	 * A missing row keeps the default: a null administrator and host, port 0, and a budget of
	 * MAX_EMAILS_TO_SEND.
	 */
	private void initializeConfigurationParameters()
	{
		if(logger.isDebugEnabled()) logger.debug("initializeConfigurationParameters");
		Connection con=null;
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		try
		{
			// get the connection
			con = myDS.getConnection();
			
			// get administrator
			pstmt = con.prepareStatement("SELECT VALUE FROM GLOBAL_SETTINGS WHERE Name = (?)");
			rs = executeSettingQuery( pstmt, ADMINISTRATOR_EMAIL );
			if( rs.next() ) {
				administrator = rs.getString("VALUE");
			}
			rs.close();
			if(logger.isDebugEnabled()) logger.debug("administrator email " + administrator);
			
			// get smtp server host
			rs = executeSettingQuery( pstmt, SMTP_HOST );
			if( rs.next() ) {
				smtpServer = rs.getString("VALUE");
			}
			rs.close();
			if(logger.isDebugEnabled()) logger.debug("smtpServer email " + smtpServer);
		
			// The port is read only when a non-blank host was found. Otherwise smtpPort stays 0
			// and sendMail sends nothing.
			if (smtpServer != null && smtpServer.trim().length()!= 0) {
				// get smtp server port
				rs = executeSettingQuery( pstmt, SMTP_PORT );
				if( rs.next() ) {
                    try {
                        // An unparsable port leaves smtpPort at 0, which also disables mail.
                        smtpPort = Integer.parseInt(rs.getString("VALUE"));
                    } 
                    catch (NumberFormatException nfe) 
                    {
                        if (logger.isDebugEnabled()) 
                        {
                            logger.debug("could not convert smtpPort entry to integer");
                        }
                    }
				}
				rs.close();
				if(logger.isDebugEnabled()) logger.debug("smtpPort email " + smtpPort);
			}
			else
			{
                if (logger.isDebugEnabled()) 
                {
                    logger.debug("ignoring smtpPort, smtp server not found");
                }
			}
			
			// get the maximum number of emails the server should send
			rs = executeSettingQuery( pstmt, MAX_EMAILS_NUM );
			// Examples: "-1" gives unlimited mail, "0" disables it, and "abc" or a missing row
			// gives 10.
			if( rs.next() )
            {
				try 
				{
				    numMails = Integer.parseInt(rs.getString("VALUE"));
				}
                catch (NumberFormatException nfe) 
                {
                    if (logger.isDebugEnabled()) 
                    {
                        logger.debug("could not convert MaximumNumberOfEmails entry to integer");
                    }
                    numMails = MAX_EMAILS_TO_SEND;
                }
			}
            else
            {
                numMails = MAX_EMAILS_TO_SEND;
            }
			rs.close();

			pstmt.close();
			con.close();
		} catch (SQLException e) {
            // Any SQL error resets administrator to null, which disables mail. Each resource close
            // is attempted, and failures are ignored, including for resources never opened.
            Logger.getLogger(getClass()).error(e);
			administrator = null;
			try 
			{
			    rs.close();
			} 
			catch (Exception e2) 
			{}
			try 
			{
			    pstmt.close();
			} 
			catch (Exception e2) 
			{}
			try 
			{
			    con.close();
			} 
			catch (Exception e2) 
			{}
            logger.error(e,e);
		} 
	}
	
	@Override
	public synchronized int allow(String product, String version, String machineName, String sessionID, String userID, boolean firstAllow)
	{
		if(logger.isDebugEnabled()) logger.debug("allow: " + product + ", " + version + ", " + machineName + ", " + sessionID + ", <userID>" + ", " + firstAllow);
		// In demo mode the database is not used. Renewals (firstAllow false) and already admitted
		// sessions always get 2, and a new session takes one of MAX_ALLOWED_USERS seats.
		if (demoLicense)
		{
			if (!firstAllow) {
				if(logger.isDebugEnabled()) logger.debug("demo license, user not first allow [" + sessionID + "]");
				return 2;
			}
			if (demoUsers.containsKey(sessionID)) {
				if(logger.isDebugEnabled()) logger.debug("demo license, user found in demo users table [" + sessionID + "]");
				return 2;
			}
            if (demoCounter < 0) {
                if(logger.isDebugEnabled()) logger.debug("allow: returning false (probably problems with license file) [" + sessionID + "]");
                return -1;
            }
			
			if(logger.isDebugEnabled()) logger.debug("demo license, demoCounter = " + demoCounter + " [" + sessionID + "]");
			// Example: with four seats taken, demoCounter is 4, so this call admits and raises it
			// to 5; the sixth distinct session is refused with -1.
			if (demoCounter >= MAX_ALLOWED_USERS) return -1;
			demoCounter++;
			demoUsers.put(sessionID, null);
			return 2;
		}
		
		try
		{
			long currentTime = System.currentTimeMillis();
			// removeSessions receives the previous sweep time, and lastRemoveTime moves forward
			// only after the sweep succeeds.
			if( currentTime - lastRemoveTime > USER_INACTIVE_INTERVAL_MS )
			{
				int removedSessions = ldb.removeSessions( lastRemoveTime );
				if( logger.isDebugEnabled() ) {
	                logger.debug("SoltarioLicenseServer: allow: " + removedSessions + " idle sessions were removed during" +
	                                    " allow for " + sessionID);
				}
				lastRemoveTime = currentTime;
			}
            // Products rejected or blocked at load time have no entry, so they end here with -1.
            License license = licenseTable.get(product + "_" + version);
			if (license == null) {
			    logger.error("SoltarioLicenseServer: No license or license expired for " + product + "_" + version + " [" + sessionID + "]");
			    return -1;
			}
			// A null server counts sessions across all servers, the figure the license limits are
			// checked against.
			int numSessions = ldb.countSessions(product, version, null);
			printDebugInfo(product, version, numSessions);
            int allowResult;
			// Renewals skip the expiry and user-count checks and count as allowed (1). Only first
			// requests go through allow(License, int).
			if (!firstAllow)
			{
                allowResult = 1;
			}
            else    // else firstAllow == true
            {
                allowResult = allow(license, numSessions);
			}
            // Only admitting results (0, 1 or 2) record or refresh the session. -1 is returned
            // without touching the database.
            if (allowResult == 1 || allowResult == 0 || allowResult == 2) {
                if (firstAllow)
                {
                    // Any row count other than 1 turns the request into -2, even though the limit
                    // check passed.
                    int result = ldb.addSession(product, version, machineName, sessionID, userID, System.currentTimeMillis(), serverName);
                    
					if (result != 1)
					{
					    logger.error(new StringBuilder()
                            .append("SoltarioLicenseServer: Error in allow: addSession returned ")
                            .append(result)
                            .append(". Returning ERROR")
					        .append(" [")
					        .append(sessionID)
					        .append("]")
					        .toString()
					    );
						return -2;
					}
                }
                else
                {
                    int result = ldb.updateSession(product, sessionID, System.currentTimeMillis());
					if (result != 1)
					{
						// session is not known, add it as a new one
						if (logger.isDebugEnabled()) 
						{
						    logger.debug(
	                        new StringBuilder()
	                        .append("SoltarioLicenseServer: Error in allow: updateSession returned ")
	                        .append(result)
	                        .append(". Will try to add session")
						    .append(" [")
	                        .append(sessionID)
	                        .append("]")
	                        .toString()
	                        ); 
						}
						// A renewal whose row is gone, for example after an idle sweep, is retried
						// as a first request and must pass the limit check again. Synchronized
						// methods are reentrant, so the nested call does not block.
						return allow(product, version, machineName, sessionID, userID, true);
					}
                }
            }
            if (logger.isDebugEnabled()) 
            {
                logger.debug("allow: returning " + allowResult + " [" + sessionID + "]");
            } 
            return allowResult;
		}
        catch (SQLException sqe) 
        {
            // Both catch paths fall through to return -2.
            ldb.handleErrorsHelper(sqe);
        } 		
        catch (Throwable t)
		{
            logger.error(t,t);
		}
		logger.fatal("SoltarioLicenseServer: allow: returning ERROR [" + sessionID + "]");
		return -2;
	}
	
	/**
	 * The extra per-server count runs only with debug enabled. Its exceptions propagate into
	 * allow's catch and turn the result into -2.
	 */
	private void printDebugInfo(String product, String version, int totalNumSessions) throws Exception
	{
	    if(logger.isDebugEnabled())
	    {
            logger.debug("##### Used (" + product + ") licenses in total: " + totalNumSessions);
            int numSessions = ldb.countSessions(product, version, serverName);
            logger.debug("##### Used (" + product + ") licenses on " + serverName + ": " + numSessions);
    	    Runtime runtime = Runtime.getRuntime();
    	    // Dividing by 1048576 (1024 * 1024) converts bytes to megabytes.
    	    logger.debug("##### Used memory (mb): " + (runtime.totalMemory() - runtime.freeMemory())/1048576);
	    }
	}
	
	@Override
	public synchronized void disconnect(String product, String version, String machineName, String sessionID)
	{
		if(logger.isDebugEnabled()) logger.debug("disconnect: " + product + ", " + version + ", " + machineName + ", " + sessionID);
		if (demoLicense)
		{
			// Unknown demo sessions are ignored. The counter decrements only while positive, so it
			// never goes below 0 and stays -1 after a failed license load.
			if (!demoUsers.containsKey(sessionID))
			{
				logger.error("demo license, user not found in demo users table, disconnect ignored [" + sessionID + "]");
				return;
			}	
			demoUsers.remove(sessionID);
			if(logger.isDebugEnabled()) logger.debug("demo license, demoCounter = " + demoCounter + " [" + sessionID + "]");
			if (demoCounter > 0) demoCounter--;
			return;
		}
		
		try
		{
			int result = ldb.removeSession(sessionID);
			// A row count other than 1, such as for a session already swept, is only logged.
			if( result != 1 ) logger.warn("SoltarioLicenseServer: result of remove session: " + result + 
                                           ", parameters of disconnect: " + product +  ", " + version + ", " + machineName + ", " + sessionID );
		}
		catch(SQLException sqe) 
        {
            ldb.handleErrorsHelper(sqe);
		}
	    catch (Throwable t)
		{
			logger.error("disconnect: sessionID " + sessionID + " fatal error");
			logger.error(t,t);
		}
		return;
	}


    @Override
    public void sendMail(String message) {
        try 
        {
            if (administrator != null && numMails != 0 && smtpPort > 0) 
            {
                if (numMails > 0)
                {
                    numMails--;
                }
                MailHandler mh = new MailHandler();
                mh.sendMail(smtpServer, smtpPort, SOLTARIO_LICENSE_SERVER_ADDR, administrator, SOLTARIO_LICENSE_SERVER_SUBJECT, message);
            }
        } 
        catch (Exception e) 
        {
            logger.error(e,e);
        }
    }


    @Override
    public int allow(License license, int current) {
        switch (license.isExpired()) {
            case 0: // grace - warn
                logger.warn("SoltarioLicenseServer: " + license.getExpirationGraceMessage());
                if( licenseExpiredGraceMail ) {
                    sendMail( license.getExpirationGraceMessage() );
                    licenseExpiredGraceMail = false;
                }
                break;
            case 1:
                logger.error("SoltarioLicenseServer: " + license.getExpirationBlockedMessage());
                sendMail( license.getExpirationBlockedMessage() );
                return -1;
            case 2: // notify
                if (logger.isDebugEnabled()) logger.debug( license.getExpirationNotifyMessage() );
                sendMail( license.getExpirationNotifyMessage() );
                break;
            default:
        }
        switch (license.allow( current )) {
            case -1: // blocked
                if (logger.isDebugEnabled()) {logger.debug("Current number of users = "+ current);}
                logger.error("SoltarioLicenseServer: "+license.getUsersBlockedMessage());
                sendMail(license.getUsersBlockedMessage());
                return -1;
            
            case 0: // grace - warn
                logger.warn("SoltarioLicenseServer: "+license.getUsersGraceMessage());
                if( licenseUsersGraceMail ) {
                    sendMail( license.getUsersGraceMessage() );
                    licenseUsersGraceMail = false;
                }
                return 0;
            case 1: // allow
                return 1;
           
            case 2: // notify
                if (logger.isDebugEnabled()) logger.debug("SoltarioLicenseServer: "+license.getUsersNotifyMessage());
                sendMail(license.getUsersNotifyMessage());
                return 2;
                
            default:
                return -1;
        }// switch      
    }


    @Override
    public boolean isLicenseExpiredGraceMail() {
        return licenseExpiredGraceMail;
    }


    @Override
    public void setLicenseExpiredGraceMail(boolean licenseExpiredGraceMail) {
        this.licenseExpiredGraceMail = licenseExpiredGraceMail;
    }
	
	/**
	 * Must be set before init. Synchronized like allow and disconnect, which read ldb.
	 */
	public synchronized void setLicenseDataBase(final LicenseDataBase licenseDataBase)
	{
        ldb = licenseDataBase;
	}
	
	public void setDataSource(final DataSource ds)
	{
		myDS = ds;
	}
	
	/**
	 * Replaces the default localhost name used to tag and clean this server's sessions. Call it
	 * before init so that startup cleanup uses it.
	 */
	public synchronized void setServerCalc(final JMXServerInfoCalculator serverCalc)
	{
		serverName = serverCalc.getJMXServerInfo().getServerName();
	}
    
 /**
  * Static, so it is initialised at class load and ready before any init call despite its position.
  */
 private static String STARTUP_MESSAGE = "The License Server application was successfully started with the following properties:" + BUILD_IDENTIFIER + ".";
}
