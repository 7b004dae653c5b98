/*
 * Runs the license server as a console loop: it builds the Spring context from licenseServer.xml,
 * takes its licenseManager bean, and reads standard input line by line until end of input,
 * printing one reply for each line.
 */
package com.soltario.license;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the license server from licenseServer.xml and passes the typed allow and disconnect lines
 * to its LicenseManager.
 */
public class LicenseServer {

    private static final String USAGE = "allow PRODUCT VERSION MACHINE SESSION USER FIRST\ndisconnect PRODUCT VERSION MACHINE SESSION";

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext( "licenseServer.xml" );
        LicenseManager manager = context.getBean( "licenseManager", LicenseManager.class );
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while ((line = in.readLine()) != null) {
            // Trimming first keeps leading spaces from adding an empty first word; a blank line
            // splits into one empty word and so gets the usage text.
            String[] words = line.trim().split( "\\s+" );
            if (words.length == 7 && words[0].equals( "allow" )) {
                // Boolean.parseBoolean takes only "true", in any case, as true; any other last
                // word passes false.
                System.out.println( manager.allow( words[1], words[2], words[3], words[4], words[5], Boolean.parseBoolean( words[6] ) ) );
            } else if (words.length == 5 && words[0].equals( "disconnect" )) {
                manager.disconnect( words[1], words[2], words[3], words[4] );
                System.out.println( "disconnected " + words[4] );
            } else {
                System.out.println( USAGE );
            }
        }
        context.close();
    }
}
