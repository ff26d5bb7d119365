/*
 * Supplies an Apache FtpServer user manager with exactly two fixed accounts, whose names and
 * passwords are generated once when the class loads and then stay the same. The constructor gives
 * both users the same home directory, permissions and idle limit. The second account differs only
 * in its 70-character password. Lookup, existence checks and authentication all compare against
 * the two public static names, while deleting or saving users throws
 * UnsupportedOperationException.
 */
package com.epson.open_platform_solution_for_papercut.ftp.support;

import com.epson.open_platform_solution_for_papercut.Util;
import com.epson.open_platform_solution_for_papercut.UtilFtp;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;

public class FtpUserManager extends AbstractUserManager {
	private static Logger logger = Util.getLogger(UtilFtp.class);
    private BaseUser epsonUser = new BaseUser();
    private BaseUser epsonUser70;
    // Source of randomness for the generated credentials
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * These constants are static, so every instance and every caller sees the same credentials.
     * Names are six letters. Passwords are letters and digits drawn from secureRandom; start and
     * end of 0 let the library use its whole range.
     */
    public static final String ftpUser = RandomStringUtils
    		.randomAlphabetic(6);
    public static final String ftpPassword = RandomStringUtils
    		.random(10, 0, 0, true, true, null, secureRandom);
    public static final String ftpUser70 = RandomStringUtils
    		.randomAlphabetic(6);
    /**
     * This has the same form as ftpPassword but is 70 characters long, for the second account.
     */
    public static final String ftpPassword70 = RandomStringUtils
    		.random(70, 0, 0, true, true, null, secureRandom);
    
    public FtpUserManager(String homeDirectory) {
        // A six-letter generated name can never equal "admin", so neither account counts as the
        // base class's admin. Each user gets 10 concurrent logins in total, 2 per IP address, and
        // write permission.
        super("admin", new ClearTextPasswordEncryptor());
        
        // create the user with the generated credentials
        epsonUser.setAuthorities(Arrays.asList(new Authority[]{
                new ConcurrentLoginPermission(10, 2),
                new WritePermission()
        }));
        epsonUser.setEnabled(true);
        epsonUser.setHomeDirectory(homeDirectory);
        epsonUser.setMaxIdleTime(10000);
        epsonUser.setName(ftpUser);
        epsonUser.setPassword(ftpPassword);
        
        // This user is set up exactly like epsonUser except for its name and password.
        epsonUser70 = new BaseUser();
        epsonUser70.setAuthorities(Arrays.asList(new Authority[]{
                new ConcurrentLoginPermission(10, 2),
                new WritePermission()
        }));
        epsonUser70.setEnabled(true);
        epsonUser70.setHomeDirectory(homeDirectory);
        epsonUser70.setMaxIdleTime(10000);
        epsonUser70.setName(ftpUser70);
        epsonUser70.setPassword(ftpPassword70);
    }

    //============================================
    // Useful methods
    //============================================    
    @Override
    public User getUserByName(String username) throws FtpException {
        // Calling equals on the constant means a null username returns null instead of throwing.
        // If the two generated names ever matched, the first account would win.
        if (ftpUser.equals(username)) {
            return epsonUser;
        }
        else if (ftpUser70.equals(username)) {
        	return epsonUser70;
        }
        return null;
    }

    @Override
    public String[] getAllUserNames() throws FtpException {
        return new String[]{ftpUser,ftpUser70};
    }

    //============================================
    // Unsupported methods
    //============================================
    @Override
    public void delete(String username) throws FtpException {
        // Both accounts are fixed for the life of the process, so these calls fail with an
        // unchecked exception, not FtpException.
        throw new UnsupportedOperationException("Deleting of FTP Users is not supported.");
    }

    @Override
    public void save(User user) throws FtpException {
        throw new UnsupportedOperationException("Saving of FTP Users is not supported.");
    }

    //============================================
    // Authentications methods
    //============================================
    @Override
    public boolean doesExist(String username) throws FtpException {
        return (ftpUser.equals(username) || ftpUser70.equals(username));
    }

    @Override
    public User authenticate(Authentication authentication) throws AuthenticationFailedException {
        // Authentication types other than username and password fall through to null.
        if (UsernamePasswordAuthentication.class.isAssignableFrom(authentication.getClass())) {
            UsernamePasswordAuthentication upAuth = (UsernamePasswordAuthentication) authentication;
            // Passwords are compared in clear text, which matches the ClearTextPasswordEncryptor
            // given to the base class. A name only succeeds with its own password.
            if (ftpUser.equals(upAuth.getUsername())&&
                ftpPassword.equals(upAuth.getPassword())) {
                return epsonUser;
            }
            else if (ftpUser70.equals(upAuth.getUsername())&&
                ftpPassword70.equals(upAuth.getPassword())) {
                return epsonUser70;
            }
        }
        return null;
    }
}
