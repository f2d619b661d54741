/*
 * Stand-in SFTP server for running and testing this project, not part of the library: Apache MINA
 * SSHD serving one local folder over SFTP on this machine, for one user and password, with a host
 * key generated at start and written as a known_hosts line for the host name it is given.
 */
package sftpstub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class StubSftpServer {

    /**
     * Starts the server and writes its key line for host to knownHosts.
     *
     * @param root the folder served as the remote root and home
     * @param port the port to listen on, on localhost
     * @param user the one user name accepted
     * @param pass its password
     * @param host the host name the key line is written for
     * @param knownHosts the known_hosts file to write
     * @return the running server; stop it when done
     * @throws Exception if it cannot start or write the key
     */
    public static SshServer start(Path root, int port, String user, String pass, String host,
            Path knownHosts) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(port);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && pass.equals(p));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        server.start();

        KeyPair key = keys.loadKeys(null).iterator().next();
        String name = port == 22 ? host : "[" + host + "]:" + port;
        Files.createDirectories(knownHosts.toAbsolutePath().getParent());
        Path partial = Paths.get(knownHosts + ".part");
        Files.writeString(partial, name + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");
        Files.move(partial, knownHosts, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return server;
    }

    /**
     * Runs the server until the process is stopped.
     *
     * @param args root folder, port, user, password, host name, known_hosts file
     * @throws Exception if it cannot start
     */
    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4], Paths.get(args[5]));
        Thread.currentThread().join();
    }
}
