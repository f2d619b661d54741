package gov.velvibex.sftpUtil;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Example SFTP utilities class.
 *
 */
public class SFTPExampleUtil {

    /**
     * Keys passed to getAgencyValue; in this class its result never depends on the key, so every
     * variable yields the agency name.
     */
    private enum SftpVariable {
        SFTP_HOST, SFTP_USER, SFTP_PASS, SFTP_PORT, SFTP_REMOTE_DIR, SFTP_BACKUP_DIR
    }

    private static Logger logger = Logger.getLogger(SFTPExampleUtil.class);

    /**
     * Retrieves an agency specific value. This example simply returns the agency name.
     *
     * @param agencyName
     * @param sftpVariable an enumerated Sftp variable
     * @return agency value
     */
    private static String getAgencyValue(String agencyName, SftpVariable sftpVariable) {
        // Every variable resolves to the agency name itself, so host, user, password and remote
        // directory are all the same string.
        return agencyName;
    }

    /**
     * Constructs an SFTP manager from the agency's host, user and password values
     *
     * @param agencyName
     * @return an SFTP manager
     */
    public static SFTPManager getSFTPManager(String agencyName) {

        String sftpHost = getAgencyValue(agencyName, SftpVariable.SFTP_HOST);
        String sftpUser = getAgencyValue(agencyName, SftpVariable.SFTP_USER);
        String sftpPass = getAgencyValue(agencyName, SftpVariable.SFTP_PASS);

        // Uses the three-argument constructor, so the port is always 22.
        return new SFTPManager(sftpHost, sftpUser, sftpPass);
    }

    /**
     * Determines the applicable agency SFTP manager
     *
     * @param agencyName
     * @return the agency's SFTP manager
     */
    public static SFTPManager resolveSFTPManagerFromAgencyName(String agencyName) {
        SFTPManager sftpManager = null;

        try {
            // Only "test", in any letter case, resolves; any other name, including null, leaves
            // the manager null.
            if ("test".equalsIgnoreCase(agencyName)) {
                sftpManager = getSFTPManager("test"); // for example only
            }
        } catch (Exception exception) {
            // do nothing, failure will throw exception below.
        }

        // A null manager here covers both an unknown agency and a construction failure swallowed
        // above.
        if (sftpManager == null) {
            throw new IllegalArgumentException(agencyName + " is not a valid Agency");
        }

        return sftpManager;
    }

    /**
     * Lists the agency's remote directory on an SFTP server
     *
     * @param agencyName
     * @return a list of agency files. Null if failed.
     * @throws SftpException
     * @throws JSchException
     * @throws IOException
     */
    public static List<String> backupAndRetrieveAgencyFiles(String agencyName)
            throws SftpException, JSchException, IOException{

        // Throws IllegalArgumentException before any connection is attempted for an unknown
        // agency.
        SFTPManager sftpManager = resolveSFTPManagerFromAgencyName(agencyName);

        try {
            sftpManager.connect();

            String srcDirPath = getAgencyValue(agencyName, SftpVariable.SFTP_REMOTE_DIR);

            try {
                Vector<ChannelSftp.LsEntry> entries = sftpManager.listDirContents(srcDirPath);

                List<String> results = new ArrayList<String>();
                for (ChannelSftp.LsEntry entry : entries) {
                    results.add(entry.getFilename());
                }

                return results;
            }
            catch (Exception e) {
                // Any failure while changing into or listing the directory yields null instead of
                // an exception, and the finally block still disconnects.
                return null;
            }
        }
        catch (JSchException jsche) {
            logger.error(jsche.getMessage());
            throw jsche;
        }
        finally {
            // Runs even when connect fails partway, so a session opened before a channel failure
            // is still closed.
            if (sftpManager != null) {
                sftpManager.disconnect();
                sftpManager = null;
            }
        }
    }

    public static void main(String[] args) {

        try {
            List<String> results = SFTPExampleUtil.backupAndRetrieveAgencyFiles("test");

            // results may be null after a listing failure; the resulting NullPointerException is
            // caught by the generic handler below.
            if (!results.isEmpty()) {
                System.out.println("List size: " + results.size());
            }
            else {
                System.out.println("No agency files found");
            }
        }
        catch (SftpException e) {
            e.printStackTrace();
        }
        catch (JSchException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
