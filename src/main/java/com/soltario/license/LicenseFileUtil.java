/*
 * Reads the license file and turns each product entry into a License object, keyed by product name
 * and version, for the manager to check sessions against. The file is looked up first as a path
 * relative to the working directory, then on the classpath, and the whole document is parsed
 * before any product is checked. The customer-wide date, customer and serial number are copied
 * into every product's License. Products that fail the machine check or are blocked by expiry are
 * reported by mail through the given manager and left out of the map. The grace mail is sent only
 * while the manager's flag is set, and clearing the flag here also silences later grace mails
 * wherever the manager reads it.
 */
package com.soltario.license;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class LicenseFileUtil {
    
    private static final String CLASS_NAME = "com.soltario.license.LicenseFileUtil";

    public static Map<String, License> loadLicenses(LicenseManager manager) throws Exception {
        
        Logger logger = Logger.getLogger( LicenseManagerImpl.SOLTARIO_LOGGER + CLASS_NAME);
        
        // The relative path resolves against the process working directory. If no file is there,
        // the classpath copy is used, and getFile throws when neither exists; that exception
        // reaches the caller.
        File f = new File( LicenseManagerImpl.LICENSE_FILE );
        if( !f.exists() ) {
            f = new ClassPathResource( LicenseManagerImpl.LICENSE_FILE ).getFile();
        }
        
        // Parse and I/O exceptions propagate, and LicenseManagerImpl.init treats any of them as an
        // invalid license file.
        LicenseDocument ld = LicenseDocument.Factory.parse( new FileInputStream( f ) );
        
        if (logger.isDebugEnabled()) {
            logger.debug( "License document created from " + LicenseManagerImpl.LICENSE_FILE );
        }
        
        // get products
        LicenseDocument.License license = ld.getLicense();
        LicenseDocument.License.Product[] products = license.getProductArray();
        Map<String, License> licenseHash = new HashMap<String, License>();
        // Each product yields its own License, so two products repeat the same customer-wide
        // fields.
        for (int i = 0; i < products.length; i++) {
            LicenseDocument.License.Product product = products[ i ];
            LicenseDocument.License.Product.Expiration expiration = product.getExpiration();
            LicenseDocument.License.Product.Sessions sessions = product.getSessions();
            
            License newLicense = new License();
            
            newLicense.setCreationDate( license.getDate() );
            newLicense.setCompanyName( license.getCustomer() );
            newLicense.setSerialNumber( license.getSerialNumber() );
            
            newLicense.setVersion( product.getVersion() );
            
            // A missing expiration or sessions element leaves those setters uncalled on the new
            // License.
            if (expiration != null) {
                newLicense.setExpirationDate( expiration.getDate() );
                newLicense.setExpirationGrace( expiration.getGrace() );
            }
            if (sessions != null) {
                newLicense.setUsersLimit( sessions.getMax() );
                newLicense.setUsersGrace( sessions.getGrace() );
            }
            
            newLicense.setMachineId( product.getMachineId() );
            
            // Desktop counting is copied only when the element is present in the document.
            if( product.isSetCountDesktops() ) newLicense.setCountDesktops( product.getCountDesktops() );

            if( logger.isDebugEnabled() ) logger.debug( "License for product " + product.getName() + ": " + newLicense );
                
            // A rejected product is mailed with its name and version filled into the
            // invalid_machine_id text as {0} and {1}. It gets no map entry.
            if( !newLicense.isMachineAllowed() ) {
                logger.fatal( "SoltarioLicenseServer: License for product " + product.getName() + " version " + product.getVersion() + " is rejected (Machine ID not allowed)" );
                String message = MessagesHandler.getMessage( "invalid_machine_id" );
                manager.sendMail( MessageFormat.format( message, new Object[]{product.getName(), product.getVersion()} ) );
            } else {
                int expResult = newLicense.isExpired();
                // Expiry codes handled here: 0 warns and mails once, 1 mails and excludes the
                // product, and 2 mails a notice. Any other code is silent and the product is
                // registered.
                switch( expResult ) {
                    case 0: // grace - warn
                        logger.warn( "SoltarioLicenseServer: " + newLicense.getExpirationGraceMessage() );
                        if( manager.isLicenseExpiredGraceMail() ) {
                            manager.sendMail( newLicense.getExpirationGraceMessage() );
                            manager.setLicenseExpiredGraceMail( false );
                        }
                        break;
                    case 1:
                        logger.error( "SoltarioLicenseServer: " + newLicense.getExpirationBlockedMessage() );
                        manager.sendMail( newLicense.getExpirationBlockedMessage() );
                        break;
                    case 2: // notify
                        logger.debug( newLicense.getExpirationNotifyMessage() );
                        manager.sendMail( newLicense.getExpirationNotifyMessage() );
                        break;
                    default:
                } // switch
                
                // Example: product "Editor" version "3.1" gives key "Editor_3.1", the same key
                // LicenseManagerImpl.allow builds. A later product with the same name and version
                // replaces the earlier entry.
                if( expResult != 1 ) { // expired licenses are not registered
                    licenseHash.put( product.getName() + "_" + product.getVersion(), newLicense );
                }
            
            } // not allowed machine ID
        
        } // for through products
        
        return licenseHash;
    }
    
}
