package gov.velvibex.sftpUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import sftpstub.StubSftpServer;

/**
 * Runs the stand-in SFTP server around a test class: port 22, user and password "test", its key
 * written for host "test" to the known_hosts under user.home, serving the folder root.
 */
abstract class StubServerTest {

    /**
     * The folder is static, so one served folder lasts for the whole class. Tests avoid clashes by
     * each using different names.
     */
    @TempDir
    static Path root;
    static SshServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Host, user and password "test" on port 22 must match the SFTPManager the tests build.
        server = StubSftpServer.start(root, 22, "test", "test", "test",
                Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts"));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(true);
    }
}
