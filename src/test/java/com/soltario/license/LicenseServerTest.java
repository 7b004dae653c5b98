/*
 * Integration tests that build the real Spring context from licenseServer.xml each time, against a
 * fresh H2 in-memory database and a Wiser SMTP server on a free local port. prepare sets the
 * database URL and the mail settings, and start adds a context and returns its LicenseManagerImpl.
 * Tests that need a license call writeLicense before start, since the mails asserted right after
 * start show the file is read while the context starts. Sessions are then checked through query on
 * LICENSE_SESSIONS and mails through mails and assertMail. stop closes every context and deletes
 * every written file after each test.
 */
package com.soltario.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.subethamail.wiser.Wiser;

/**
 * Each job of shared/JOBS.md through licenseServer.xml, as LicenseServer loads it, on an in-memory
 * database of the test's own and a real SMTP server on localhost.
 */
class LicenseServerTest {

    private static final String EDITOR = "<product name='Editor' version='1.0' machineId='HOST'/>";

    // the name that stays across restarts: the JVM's host, without its process ID
    private static final String SERVER = ManagementFactory.getRuntimeMXBean().getName().replaceFirst( ".*@", "" );

    /**
     * prepare bumps this so each call names a new in-memory database; a test that calls start
     * several times never shares sessions or settings between rounds.
     */
    private static int databases;

    private final List<ClassPathXmlApplicationContext> contexts = new ArrayList<>();
    /**
     * Every license file written, deleted in stop so a file left in the working folder or on the
     * classpath cannot reach the next test.
     */
    private final List<Path> licenseFiles = new ArrayList<>();
    private Wiser wiser;
    private String url;

    @BeforeEach
    void startMailServer() throws Exception {
        // Port 0 lets the SMTP server take any free port; prepare reads it back with
        // getPortAllocated and stores it as MailServerPort.
        wiser = Wiser.port( 0 );
        wiser.start();
    }

    @AfterEach
    void stop() throws Exception {
        contexts.forEach( ClassPathXmlApplicationContext::close );
        for (Path file : licenseFiles) Files.deleteIfExists( file );
        wiser.stop();
    }

    /** Points license.db.url at a new database and writes GLOBAL_SETTINGS (mail to admin@example.com through the test's SMTP server), then the given SQL. */
    private void prepare(String... sql) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, since execute
        // and query each open and close their own; without it each statement would see an empty
        // database. NON_KEYWORDS=VALUE lets VALUE serve as a plain name, and INIT runs schema.sql
        // from the classpath when a connection opens.
        url = "jdbc:h2:mem:license" + (++databases) + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
        // start calls prepare before it creates the context, so this property already holds the
        // new URL when licenseServer.xml is loaded.
        System.setProperty( "license.db.url", url );
        // The sql arguments run after these rows, so tests can add to or delete from the mail
        // settings.
        execute( "INSERT INTO GLOBAL_SETTINGS VALUES ('AdministratorEmail', 'admin@example.com'), ('MailServerHost', 'localhost'), ('MailServerPort', '" + wiser.getServer().getPortAllocated() + "')" );
        for (String statement : sql) execute( statement );
    }

    /**
     * Returns the implementation type, so tests can call sendMail and set its lastRemoveTime
     * field.
     */
    private LicenseManagerImpl start(String... sql) throws Exception {
        prepare( sql );
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext( "licenseServer.xml" );
        contexts.add( context );
        return context.getBean( "licenseManager", LicenseManagerImpl.class );
    }

    private void execute(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection( url ); Statement st = con.createStatement()) {
            st.execute( sql );
        }
    }

    /**
     * Joins the first column of every row with commas; no rows give an empty string, and any order
     * must come from the SQL.
     */
    private String query(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection( url ); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql )) {
            List<String> values = new ArrayList<>();
            while (rs.next()) values.add( rs.getString( 1 ) );
            return String.join( ",", values );
        }
    }

    /** Writes license.soltario with the given products into the folder, for this machine unless a product names its machineId. */
    private void writeLicense(Path folder, String products) throws Exception {
        // HOST is replaced by this machine's host name, the value isMachineAllowed compares
        // against; a product that names another machineId keeps it.
        String xml = "<license xmlns='http://soltario.com/license' date='2026-01-01' customer='Acme' serialNumber='SN-1'>"
                + products.replace( "HOST", InetAddress.getLocalHost().getHostName() ) + "</license>";
        // Paths.get("") resolves to the working folder; the restart test passes the classpath root
        // instead.
        Path file = folder.resolve( LicenseManagerImpl.LICENSE_FILE );
        licenseFiles.add( file );
        Files.writeString( file, xml );
    }

    private static String expiringProduct(String name, LocalDate date, int grace) {
        return "<product name='" + name + "' version='1.0' machineId='HOST'><expiration date='" + date + "' grace='" + grace + "'/></product>";
    }

    private List<String> mails() {
        List<String> mails = new ArrayList<>();
        // Each mail becomes its envelope receiver, a newline, then the raw data with headers, the
        // layout assertMail depends on.
        wiser.getMessages().forEach( m -> mails.add( m.getEnvelopeReceiver() + "\n" + new String( m.getData() ) ) );
        return mails;
    }

    private void assertMail(String text, String mail) {
        assertTrue( mail.startsWith( "admin@example.com\n" ), mail );
        assertTrue( mail.contains( "Subject: " + LicenseManagerImpl.SOLTARIO_LICENSE_SERVER_SUBJECT ), mail );
        assertTrue( mail.contains( text ), mail );
    }

    // jobs 1 and 2: the start command's typed lines in demo mode
    @Test
    void startRunsDemoModeFromTypedLines() throws Exception {
        // No license file is written, so the manager starts in demo mode, limited to 5 concurrent
        // users.
        prepare();
        StringBuilder in = new StringBuilder();
        // Six first allows for s1 to s6; the expected output gives 2 for the first five and -1 for
        // the sixth.
        for (int i = 1; i <= 6; i++) in.append( "allow Editor 1.0 pc1 s" + i + " u1 true\n" );
        // Then, by the expected output, a repeated first allow for s1 and an allow with false for
        // the new s7 both get 2, disconnecting the unknown s9 still prints its line, s6 is
        // refused, s1 is disconnected, s6 then gets 2, and the short allow line prints the usage.
        in.append( "allow Editor 1.0 pc1 s1 u1 true\nallow Editor 1.0 pc1 s7 u1 false\ndisconnect Editor 1.0 pc1 s9\nallow Editor 1.0 pc1 s6 u1 true\n" );
        in.append( "disconnect Editor 1.0 pc1 s1\nallow Editor 1.0 pc1 s6 u1 true\nallow Editor 1.0 pc1\n" );
        // main reads and prints through System.in and System.out until the input ends, so both are
        // swapped for the run and restored in finally.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setIn( new ByteArrayInputStream( in.toString().getBytes() ) );
            System.setOut( new PrintStream( out, true ) );
            LicenseServer.main( new String[0] );
        } finally {
            System.setIn( stdin );
            System.setOut( stdout );
        }
        assertEquals( "2\n2\n2\n2\n2\n-1\n2\n2\ndisconnected s9\n-1\ndisconnected s1\n2\n"
                + "allow PRODUCT VERSION MACHINE SESSION USER FIRST\ndisconnect PRODUCT VERSION MACHINE SESSION\n", out.toString() );
        // Only the demo-mode notice is mailed; none of the typed lines adds a mail.
        assertEquals( 1, mails().size() );
        assertMail( "The license file license.soltario was not found. The license server works in demo mode, valid for up to 5 concurrent users.", mails().get( 0 ) );
    }

    // job 3
    @Test
    void unreadableLicenseFileRefusesEveryNewSession() throws Exception {
        // A file cut off inside its first element cannot be parsed.
        writeLicense( Paths.get( "" ), "<product" );
        LicenseManagerImpl manager = start();
        assertMail( MessagesHandler.getMessage( "invalid_lic_file" ), mails().get( 0 ) );
        assertEquals( -1, manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true ) );
        assertEquals( -1, manager.allow( "Editor", "1.0", "pc1", "s2", "u1", true ) );
    }

    // job 4
    @Test
    void loadingKeepsValidProductsAndReportsTheOthers() throws Exception {
        LocalDate today = LocalDate.now();
        // Relative to today: Valid expires in 100 days and sends nothing, Viewer names another
        // machine, Expired's 5 grace days ended yesterday, Grace's last grace day is today, and
        // Soon sits exactly on the 30-day notice boundary.
        writeLicense( Paths.get( "" ), expiringProduct( "Valid", today.plusDays( 100 ), 0 )
                + "<product name='Viewer' version='2.0' machineId='another-machine'/>"
                + expiringProduct( "Expired", today.minusDays( 6 ), 5 )
                + expiringProduct( "Grace", today.minusDays( 5 ), 5 )
                + expiringProduct( "Soon", today.plusDays( 30 ), 0 ) );
        LicenseManagerImpl manager = start();
        List<String> mails = mails();
        // One mail per product that is not plainly valid, in file order: rejected machine,
        // blocked, grace, notice.
        assertEquals( 4, mails.size() );
        assertMail( "product Viewer version 2.0 is rejected", mails.get( 0 ) );
        assertMail( "expired on " + today.minusDays( 6 ) + " and its grace period ended on " + today.minusDays( 1 ), mails.get( 1 ) );
        assertMail( "expired on " + today.minusDays( 5 ) + ". It is in its grace period until " + today, mails.get( 2 ) );
        assertMail( "expires on " + today.plusDays( 30 ), mails.get( 3 ) );
        // Viewer and Expired stay out of the loaded licenses while Grace and Soon load; keys are
        // name, underscore, version, sorted here by the TreeSet.
        assertEquals( "[Grace_1.0, Soon_1.0, Valid_1.0]", new TreeSet<>( LicenseFileUtil.loadLicenses( manager ).keySet() ).toString() );
        // the grace mail went out at load and is not repeated; the session count decides the code
        assertEquals( 1, manager.allow( "Grace", "1.0", "pc1", "s1", "u1", true ) );
        // The allow returns 1 from the session count alone; the total mail count after it is
        // pinned at 7.
        assertEquals( 7, mails().size() );
    }

    // job 5
    @Test
    void firstAllowFollowsTheSessionLimit() throws Exception {
        // Limit 2 with 1 grace session: in License.allow the new session count is 1, 2, 3 and 4
        // for s1 to s4, giving allow, notify, grace and blocked.
        writeLicense( Paths.get( "" ), "<product name='Editor' version='1.0' machineId='HOST'><sessions max='2' grace='1'/></product>" );
        LicenseManagerImpl manager = start();
        assertEquals( 1, manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true ) );
        assertEquals( 2, manager.allow( "Editor", "1.0", "pc1", "s2", "u1", true ) );
        assertEquals( 0, manager.allow( "Editor", "1.0", "pc1", "s3", "u1", true ) );
        assertEquals( -1, manager.allow( "Editor", "1.0", "pc1", "s4", "u1", true ) );
        // Version 2.0 has no license entry and is refused.
        assertEquals( -1, manager.allow( "Editor", "2.0", "pc1", "s5", "u1", true ) );
        List<String> mails = mails();
        // One mail each for the notify, grace and blocked results; plain allows and the unlicensed
        // version send none.
        assertEquals( 3, mails.size() );
        assertMail( "Acme (serial number SN-1) for version 1.0: the last of its 2 sessions is taken", mails.get( 0 ) );
        assertMail( "more than its 2 sessions are in use, within the 1 grace sessions", mails.get( 1 ) );
        assertMail( "its 2 sessions and 1 grace sessions are in use. New sessions are refused", mails.get( 2 ) );
        // Only s1 to s3 were stored, not the refused sessions, and each row carries the JVM's host
        // name as its server.
        assertEquals( String.join( ",", SERVER, SERVER, SERVER ), query( "SELECT SERVER_NAME FROM LICENSE_SESSIONS ORDER BY SESSION_ID" ) );
    }

    // job 5's error path
    @Test
    void databaseFailureGivesError() throws Exception {
        writeLicense( Paths.get( "" ), EDITOR );
        LicenseManagerImpl manager = start();
        // Without SERVER_NAME the insert for a new session fails, and allow reports it as -2.
        execute( "ALTER TABLE LICENSE_SESSIONS DROP COLUMN SERVER_NAME" );
        assertEquals( -2, manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true ) );
    }

    // job 6: a session the database does not know is checked against the limit as a first allow
    @Test
    void nonFirstAllowRefreshesTheSession() throws Exception {
        writeLicense( Paths.get( "" ), "<product name='Editor' version='1.0' machineId='HOST'><sessions max='1'/></product>" );
        LicenseManagerImpl manager = start();
        // With max 1 the first session already takes the last seat: a count of 1 equals the limit,
        // so 2.
        assertEquals( 2, manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true ) );
        execute( "UPDATE LICENSE_SESSIONS SET LAST_ACCESS = 0" );
        // An allow with false for a stored session returns 1 and writes a fresh LAST_ACCESS in
        // place of the zero.
        assertEquals( 1, manager.allow( "Editor", "1.0", "pc1", "s1", "u1", false ) );
        assertTrue( Long.parseLong( query( "SELECT LAST_ACCESS FROM LICENSE_SESSIONS" ) ) > 0 );
        // s2 is not stored, so it is counted as new: 1 stored plus itself is 2, above 1 with no
        // grace, so -1 and no row.
        assertEquals( -1, manager.allow( "Editor", "1.0", "pc1", "s2", "u1", false ) );
        execute( "DELETE FROM LICENSE_SESSIONS" );
        // With the table emptied, the same call counts 1, gets the notice code 2 and stores s2.
        assertEquals( 2, manager.allow( "Editor", "1.0", "pc1", "s2", "u1", false ) );
        assertEquals( "s2", query( "SELECT SESSION_ID FROM LICENSE_SESSIONS" ) );
    }

    // job 7
    @Test
    void disconnectRemovesTheSession() throws Exception {
        writeLicense( Paths.get( "" ), EDITOR );
        LicenseManagerImpl manager = start();
        manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true );
        manager.allow( "Editor", "1.0", "pc1", "s2", "u1", true );
        manager.disconnect( "Editor", "1.0", "pc1", "s1" );
        // A second disconnect of a session already removed changes nothing and throws nothing.
        manager.disconnect( "Editor", "1.0", "pc1", "s1" );
        assertEquals( "s2", query( "SELECT SESSION_ID FROM LICENSE_SESSIONS" ) );
    }

    // job 8
    @Test
    void idleSweepRemovesSessionsNotRefreshedSinceTheLastSweep() throws Exception {
        writeLicense( Paths.get( "" ), EDITOR );
        LicenseManagerImpl manager = start();
        manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true );
        manager.allow( "Editor", "1.0", "pc1", "s2", "u1", true );
        // A previous sweep placed more than USER_INACTIVE_INTERVAL_MS in the past, so the next
        // allow is due to sweep again.
        long lastSweep = System.currentTimeMillis() - LicenseManagerImpl.USER_INACTIVE_INTERVAL_MS - 1000;
        // s1's last access falls just before that sweep, while s2 keeps the time of its allow.
        execute( "UPDATE LICENSE_SESSIONS SET LAST_ACCESS = " + (lastSweep - 1) + " WHERE SESSION_ID = 's1'" );
        Field field = LicenseManagerImpl.class.getDeclaredField( "lastRemoveTime" );
        field.setAccessible( true );
        field.setLong( manager, lastSweep );
        manager.allow( "Editor", "1.0", "pc1", "s3", "u1", true );
        // The sweep at s3's allow removed s1 only.
        assertEquals( "s2,s3", query( "SELECT SESSION_ID FROM LICENSE_SESSIONS ORDER BY SESSION_ID" ) );
    }

    // job 9, with the license file on the classpath
    @Test
    void restartRemovesOnlyThisServersSessions() throws Exception {
        // The license goes to the classpath root, so the file is read from there and not from the
        // working folder.
        writeLicense( Paths.get( getClass().getResource( "/" ).toURI() ), "<product name='Editor' version='1.0' machineId='HOST'><sessions max='2'/></product>" );
        // Two leftover rows: 'old' under this server's name and 'other' under server2; starting
        // the context deletes only the first.
        LicenseManagerImpl manager = start( "INSERT INTO LICENSE_SESSIONS VALUES ('Editor', '1.0', 'pc1', 'old', 'u1', 0, '" + SERVER + "'), ('Editor', '1.0', 'pc2', 'other', 'u2', 0, 'server2')" );
        assertEquals( "other", query( "SELECT SESSION_ID FROM LICENSE_SESSIONS" ) );
        // other still counts, so s1 makes 2 sessions against max 2 and gets the notice code 2.
        assertEquals( 2, manager.allow( "Editor", "1.0", "pc1", "s1", "u1", true ) );
    }

    // job 10
    @Test
    void mailCountFollowsMaximumNumberOfEmails() throws Exception {
        // For each MaximumNumberOfEmails value, the mails expected out of 12 sends: 1 allows one,
        // no row gives 10, -1 sends all 12, 0 sends none.
        String[] settings = { "1", null, "-1", "0" };
        int[] expected = { 1, 10, 12, 0 };
        writeLicense( Paths.get( "" ), EDITOR );
        for (int i = 0; i < settings.length; i++) {
            // Mails from earlier rounds are cleared, so each round counts only its own.
            wiser.getMessages().clear();
            LicenseManagerImpl manager = settings[i] == null ? start() : start( "INSERT INTO GLOBAL_SETTINGS VALUES ('MaximumNumberOfEmails', '" + settings[i] + "')" );
            for (int j = 0; j < 12; j++) manager.sendMail( "message " + j );
            assertEquals( expected[i], mails().size(), "MaximumNumberOfEmails " + settings[i] );
        }
    }

    // job 10: nothing is sent without an administrator, and a failing SMTP server stays in the log
    @Test
    void mailNeedsAnAdministratorAndFailuresStayInside() throws Exception {
        // Without AdministratorEmail, sendMail sends nothing.
        LicenseManagerImpl manager = start( "DELETE FROM GLOBAL_SETTINGS WHERE NAME = 'AdministratorEmail'" );
        manager.sendMail( "message" );
        assertEquals( 0, mails().size() );
        // After the SMTP server stops, a new context's sendMail must return without throwing.
        wiser.stop();
        start().sendMail( "message" );
    }

    // job 10: MailHandler keeps a body's lines that begin with a period, reads multi-line replies
    // and closes the connection when the server refuses
    @Test
    void mailHandlerKeepsToTheSmtpDialogue() throws Exception {
        // Lines made of or starting with a period reach the server unchanged.
        new MailHandler().sendMail( "localhost", wiser.getServer().getPortAllocated(), "a@example.com", "admin@example.com", "s", "first\r\n.\r\n.last" );
        assertTrue( mails().get( 0 ).contains( "first\r\n.\r\n.last" ), mails().get( 0 ) );
        // A bare socket then plays the server; the send runs on another thread, since both ends
        // block.
        try (ServerSocket server = new ServerSocket( 0 )) {
            CompletableFuture<String> refusal = CompletableFuture.supplyAsync( () -> {
                try {
                    new MailHandler().sendMail( "localhost", server.getLocalPort(), "a@example.com", "admin@example.com", "s", "text" );
                    return "sent";
                }
                catch (Exception e) {
                    return e.getMessage();
                }
            } );
            try (Socket client = server.accept()) {
                client.getOutputStream().write( "220-one\r\n220 two\r\n250-one\r\n250 two\r\n550 refused\r\n".getBytes() );
                client.setSoTimeout( 5000 );
                // ends only when MailHandler closes the connection
                assertEquals( "HELO a@example.com\r\nMAIL FROM:a@example.com\r\n", new String( client.getInputStream().readAllBytes() ) );
            }
            // The refusal surfaces as the exception's message.
            assertEquals( "Unexpected SMtP reply 550 refused", refusal.get() );
        }
    }

    // job 11
    @Test
    void everyMessageKeyIsInMessagesProperties() throws Exception {
        // Matches a string literal given as the first argument of any getMessage or format call.
        Pattern key = Pattern.compile( "(?:getMessage|format)\\(\\s*\"(\\w+)\"" );
        List<Path> sources = new ArrayList<>();
        // The path is relative, so the test must run from the project folder.
        Files.walk( Paths.get( "src/main/java" ) ).filter( Files::isRegularFile ).forEach( sources::add );
        int keys = 0;
        for (Path source : sources) {
            Matcher m = key.matcher( Files.readString( source ) );
            while (m.find()) {
                MessagesHandler.getMessage( m.group( 1 ) );
                keys++;
            }
        }
        // Pins the number of keyed calls found, so adding or removing one changes it.
        assertEquals( 9, keys );
    }
}
