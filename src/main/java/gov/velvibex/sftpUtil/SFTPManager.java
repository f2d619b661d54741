package gov.velvibex.sftpUtil;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Wraps one JSch session and its sftp channel. connect must succeed before any other method, since
 * they dereference channelSftp.
 */
public class SFTPManager {
	// General
	private static final Logger logger = Logger.getLogger(SFTPManager.class);
	
	// JSCH
	private static final String STRICT_HOSTKEY_CHECKING_KEY = "StrictHostKeyChecking";
	/**
	 * With strict checking the session refuses hosts whose key is missing from, or differs in, the
	 * known_hosts file.
	 */
	private static final String STRICT_HOSTKEY_CHECKING_VALUE = "yes";
	private static final String KNOWN_HOSTS_FILE = System.getProperty("user.home")
			+ File.separator + ".ssh" + File.separator + "known_hosts";
	
	// SFTP
	private static final String CHANNEL_TYPE = "sftp";
	private static final String FILE_SEPARATOR = "/";
	/**
	 * Kept as a string and parsed in connect, so a non-numeric port fails there with
	 * NumberFormatException, not JSchException.
	 */
	private static final String SFTP_PORT = "22";
	
	// Variables specific to a connection (instances)
	private String host;
	private String user;
	private String pass;
	private String port;
	private JSch jsch = null;
	private Session session = null;
	private Channel channel = null;
	public ChannelSftp channelSftp = null;
	
	/**
	 * Constructor
	 * @param sftpHost
	 * @param sftpUser
	 * @param sftpPass
	 */
	public SFTPManager(String sftpHost, String sftpUser, String sftpPass) {
	    host = sftpHost;
	    user = sftpUser;
	    pass = sftpPass;
	    port = SFTP_PORT;
	}
	
	/**
     * Constructor 2
     * @param sftpHost
     * @param sftpPort
     * @param sftpUser
     * @param sftpPass
     */
	public SFTPManager(String sftpHost, String sftpPort, String sftpUser, String sftpPass) {
		host = sftpHost;
		user = sftpUser;
		pass = sftpPass;
		port = sftpPort;
	}
	
	/**
	 * Helper method to connect to an SFTP server
	 * @throws JSchException
	 */
	public void connect() throws JSchException {
        logger.info("----------------- Connect SFTP ------------------------");
		try {
		    // Create JSCH instance
		    this.jsch = new JSch();
		    // Load the known host keys of the current user
		    this.jsch.setKnownHosts(KNOWN_HOSTS_FILE);
		    // The port must parse as an int; "22" becomes 22.
		    this.session = this.jsch.getSession(this.user, this.host, Integer.parseInt(this.port));
		    this.session.setPassword(this.pass);
		    // Enable StrictHostKeyChecking
		    this.session.setConfig(STRICT_HOSTKEY_CHECKING_KEY, STRICT_HOSTKEY_CHECKING_VALUE);
		    // Host key verification and password authentication happen here; failure throws
		    // JSchException before any channel exists.
		    this.session.connect();
		    // Create channel object
		    this.channel = session.openChannel(CHANNEL_TYPE);
		    this.channel.connect();
		    // Safe cast because the channel was opened with type "sftp".
		    this.channelSftp = (ChannelSftp) channel;
		}
		catch (JSchException jsche) {
			logger.error(jsche.getMessage());
			throw jsche;
		}
	}
    
	/**
	 * Helper method to disconnect from an SFTP server
	 */
	public void disconnect(){
	    // Closed innermost first: channel, then session. The first two checks refer to the same
	    // object, so the second is normally skipped.
	    if (this.channelSftp != null &&
	    		this.channelSftp.isConnected()) {
	    	this.channelSftp.disconnect();
	    }
		
		if (this.channel != null &&
				this.channel.isConnected()) {
	    	this.channel.disconnect();
	    }
		
		if (this.session != null &&
				this.session.isConnected()) {
			this.session.disconnect();
		}

		// Cleared so a later connect starts fresh and stale handles are not reused.
		this.channelSftp = null;
		this.channel = null;
		this.session = null;
		this.jsch = null;

		logger.info("----------------- Disconnect SFTP ------------------------");
	}
	
	/**
	 * Return the current remote directory
	 * @return
	 * @throws SftpException
	 */
	public String currentRemoteDir() throws SftpException {
		return this.channelSftp.pwd();
	}
	
	/**
     * Return the current local directory
     * @return
     * @throws SftpException
     */
	public String currentLocalDir() throws SftpException {
	    return this.channelSftp.lpwd();
	}
	
	/**
     * Reset the remote directory (back to home)
     * @throws SftpException
     */
	public void resetRemoteDir() throws SftpException {
	    changeRemoteDir(this.channelSftp.getHome());
	}
	
	/**
	 * Change the current remote directory
	 * @param dirPath the directory to change into
	 * @throws SftpException
	 */
	public void changeRemoteDir(String dirPath) throws SftpException {
		this.channelSftp.cd(dirPath);
	}
	
	/**
     * Change the current local directory
     * @param dirPath the directory to change into
     * @throws SftpException
     */
    public void changeLocalDir(String dirPath) throws SftpException {
        this.channelSftp.lcd(dirPath);
    }
	
	/**
	 * Helper method to retrieve a list of all files and folders in a remote directory
	 * @param dirPath
	 * @return a list of files and folders
	 * @throws SftpException
	 */
	@SuppressWarnings("unchecked")
    public Vector<ChannelSftp.LsEntry> listDirContents(String dirPath) throws SftpException {

		// Leaves the remote working directory at dirPath, which later relative calls depend on.
		changeRemoteDir(dirPath);
		return channelSftp.ls("*");
	}
	
	/**
     * Creates a directory on the remote SFTP server
     * @throws SftpException 
     */
    public void createDir(String dirPath, String dirName) throws SftpException {
        changeRemoteDir(dirPath);
        channelSftp.mkdir(dirName);
    }
	
	/**
	 * Build all directories (if not existing) following the directory pattern
	 * @param path
	 * @throws SftpException 
	 */
	public void buildDirs(String path) throws SftpException {
		// Splits on "/"; "/a/b" gives ["", "a", "b"], so the leading empty element marks an
		// absolute path and becomes "/", starting the walk at root.
		String[] directories = path.split(FILE_SEPARATOR);
		// Handle absolute path
		if (directories[0].isEmpty()) {
			directories[0] = FILE_SEPARATOR;
		}
		
		// Each segment is a cd relative to the previous one, so the walk starts in the current
		// remote directory and changes it as it goes. Segments containing a dot are treated as
		// file names and skipped, so a directory named "v1.2" is never created.
		for (String directory : directories) {
			// Ensure directory has no filename (ie. . doesn't exist)
			if (directory.length() > 0 &&
					!directory.contains(".")) {
				// Check if directory already exists
				try {
	                // A failed cd is taken to mean the directory is missing; any other failure
	                // also leads to a mkdir attempt.
	                changeRemoteDir(directory);
				}
				catch (SftpException e) {
					// create the directory
				    createDir(currentRemoteDir(), directory);
				    // cd as well
				    changeRemoteDir(directory);
				}
			}
		}
	}
	
	/**
     * Removes a directory from the remote SFTP server
     * @throws SftpException 
     */
    public void removeDir(String dirPath, String dirName) throws SftpException {
        changeRemoteDir(dirPath);
        channelSftp.rmdir(dirName);
    }
    
    /**
     * Removes a file from the remote SFTP server
     * @throws SftpException 
     */
    public void removeFile(String dirPath, String fileName) throws SftpException {
        changeRemoteDir(dirPath);
        channelSftp.rm(fileName);
    }
	
	/**
	 * Helper method to check if an SFTP directory exists on the remote server
	 * @param dirPath
	 * @return true if directory exists.
	 * @throws SftpException
	 */
	public boolean dirExists(String dirPath) throws SftpException {
		// Same walk as buildDirs, but it stops at the first missing segment; the remote directory
		// stays wherever the walk stopped.
		String[] directories = dirPath.split(FILE_SEPARATOR);
		// Handle absolute path
		if (directories[0].isEmpty()) {
			directories[0] = FILE_SEPARATOR;
		}
		// A path with no usable segments, such as "" or "a.txt", returns true.
		boolean result = true; // assume success
		
		for (String directory : directories) {
			// Ensure directory has no filename (ie. . doesn't exist)
			if (directory.length() > 0 &&
					!directory.contains(".")) {
				// Check if directory already exists
				try {
	                changeRemoteDir(directory);
				}
				catch (SftpException e) {
	                result = false;
					break;
				}
			}
		}
		return result;
	}
	
     /**
     * Helper method to check if an SFTP file exists on the remote server
     * @param filePath
     * @return true if file exists.
     * @throws SftpException
     */
    @SuppressWarnings("unchecked")
    public boolean fileExists(String filePath) throws SftpException {
        // Walks directories, then checks dotted segments and the last one against a listing of the
        // current directory.
        String[] directories = filePath.split(FILE_SEPARATOR);
        // Handle absolute path
        if (directories[0].isEmpty()) {
            directories[0] = FILE_SEPARATOR;
        }
        boolean result = true; // assume success
        Vector<ChannelSftp.LsEntry> entries;

        for (int i = 0; i < directories.length; i++) {
            String directory = directories[i];
            // Ensure directory has no filename (ie. . doesn't exist, and it is not the last segment)
            if (directory.length() > 0 &&
                    !directory.contains(".") && i < directories.length - 1) {
                // Check if directory already exists
                try {
                    changeRemoteDir(directory);
                }
                catch (SftpException e) {
                    result = false;
                    break;
                }
            }
            // Ensure directory contains a filename (ie. . exists, or it is the last segment)
            else if (directory.length() > 0) {
                // Check if file exists in the remote directory
                result = false;
                // Lists with a glob, so only names matching "*" are compared.
                entries = channelSftp.ls("*");
                // Check for file name matches
                for (ChannelSftp.LsEntry entry : entries) {
                    // File exists, break out.
                    if (directory.equals(entry.getFilename())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
	
	/**
	 * Prepare the SFTP server for the upload of destFilePath
	 * <p>
	 * All operations necessary for a successful upload should go in this method.
	 * @param destFilePath
	 * @throws SftpException if overwrite is false and file already exists.
	 */
	public void prepareUpload(String destFilePath, boolean overwrite) throws SftpException {
        // The parent directories are built first so fileExists finds the full path; the last
        // segment is the file name. Both walks move the remote directory, so it is restored after
        // each and a relative destFilePath resolves from the same place for the put.
        String startDir = currentRemoteDir();
        buildDirs(destFilePath.substring(0, Math.max(destFilePath.lastIndexOf(FILE_SEPARATOR), 0)));
        changeRemoteDir(startDir);
        if (fileExists(destFilePath) &&
                !overwrite) {
            // Error code 11 is what callers receive for a refused overwrite.
            throw new SftpException(11, "File already exists and overwriting is forbidden");
        }
        changeRemoteDir(startDir);
	}
	
    /**
     * Prepare the client server for the download of destFilePath
     * <p>
     * All operations necessary for a successful download should go in this method.
     * @param destFilePath
     * @throws SftpException if overwrite is false and file already exists.
     */
    private void prepareDownload(String destFilePath, boolean overwrite) throws SftpException {
        // Checks the local file system, relative to the JVM working directory, not the sftp lcd
        // path.
        File file = new File(destFilePath);
        if (file.exists() &&
                   !overwrite) {
            throw new SftpException(11, "File already exists and overwriting is forbidden");
        }
    }
	
	/**
	 * Helper method to transfer a file to an SFTP server
	 * @param srcFilePath
	 * @param destFilePath
	 * @param overwrite
	 * @throws SftpException if overwrite is false and file already exists.
	 */
	public void transferFileToSFTPServer(String srcFilePath, String destFilePath, boolean overwrite) throws SftpException {
	    prepareUpload(destFilePath, overwrite);
	    // Perform upload
        this.channelSftp.put(srcFilePath, destFilePath);
	}
    
    /**
     * Helper method to transfer an input stream to an SFTP server
     * @param inputFile an input stream representing a file
     * @param destFilePath a destination path (on the server) to upload to, including the file name
     * @param overwrite
     * @throws SftpException if overwrite is false and file already exists.
     */
    public void transferFileToSFTPServer(InputStream inputFile, String destFilePath, boolean overwrite) throws SftpException {
        prepareUpload(destFilePath, overwrite);
        // Perform upload
        this.channelSftp.put(inputFile, destFilePath);
    }
	
	/**
     * Helper method to transfer a file from an SFTP server to the local machine
     * <p>
     * Note: The character set conversion is not applied in get(). If the remote file has a different character set, you may have to convert it by yourself.
     * @param srcFilePath remote file name
     * @param destFilePath local directory name or filename where the remote file is downloaded.
     * @param overwrite
     * @throws SftpException if overwrite is false and file already exists.
     */
    public void transferFileFromSFTPServer(String srcFilePath, String destFilePath, boolean overwrite) throws SftpException {
        prepareDownload(destFilePath, overwrite);
        // Perform download
        this.channelSftp.get(srcFilePath, destFilePath);
    }
    
    /**
     * Helper method to read a file from an SFTP server as a stream
     * @param srcFilePath remote file name
     * @return an {@link InputStream} of the remote file
     * @throws SftpException
     */
    public InputStream transferFileFromSFTPServer(String srcFilePath) throws SftpException {
        // The caller owns the stream and must finish reading it before disconnect.
        return this.channelSftp.get(srcFilePath);
    }
}
