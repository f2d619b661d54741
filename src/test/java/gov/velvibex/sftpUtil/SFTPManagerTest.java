/*
 * Tests SFTPManager against the stub server; each test connects a fresh manager beforehand and
 * disconnects it afterwards. Files are staged and checked straight on disk under root, which the
 * server serves as "/". root is static and shared by every test in the class, so each test uses
 * its own folder or file names.
 */
package gov.velvibex.sftpUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

class SFTPManagerTest extends StubServerTest {

    @TempDir
    Path local;
    /**
     * Only host "test" has a key in the known_hosts the stub writes, which is why connecting with
     * "localhost" fails.
     */
    SFTPManager manager = new SFTPManager("test", "test", "test");

    @BeforeEach
    void connect() throws Exception {
        manager.connect();
    }

    /**
     * This also runs after a test that already disconnected, so disconnect must tolerate a second
     * call with channelSftp already null.
     */
    @AfterEach
    void disconnect() {
        manager.disconnect();
    }

    @Test
    void connectsToKnownHostsOnlyAndDisconnects() throws Exception {
        assertTrue(manager.channelSftp.isConnected());
        manager.disconnect();
        assertNull(manager.channelSftp);
        assertThrows(JSchException.class, () -> new SFTPManager("localhost", "test", "test").connect());
    }

    @Test
    void uploadsBuildingFoldersAndOverwritesOnlyWhenTold() throws Exception {
        Path source = Files.writeString(local.resolve("source.txt"), "from path");
        // None of up/new/dirs exists yet, so the upload must create each missing parent folder.
        manager.transferFileToSFTPServer(source.toString(), "/up/new/dirs/file.txt", false);
        assertEquals("from path", Files.readString(root.resolve("up/new/dirs/file.txt")));

        manager.transferFileToSFTPServer(new ByteArrayInputStream("from stream".getBytes()), "/up/stream.txt", false);
        assertEquals("from stream", Files.readString(root.resolve("up/stream.txt")));

        // Without the overwrite flag an existing target is refused with id 11, and the next line
        // shows the file is left untouched, so the check comes before any bytes are written.
        SftpException refused = assertThrows(SftpException.class,
                () -> manager.transferFileToSFTPServer(source.toString(), "/up/stream.txt", false));
        assertEquals(11, refused.id);
        assertEquals("from stream", Files.readString(root.resolve("up/stream.txt")));
        manager.transferFileToSFTPServer(source.toString(), "/up/stream.txt", true);
        assertEquals("from path", Files.readString(root.resolve("up/stream.txt")));

        // A name without an extension is still stored as a file and gets the same overwrite
        // refusal.
        manager.transferFileToSFTPServer(source.toString(), "/up/README", false);
        assertEquals("from path", Files.readString(root.resolve("up/README")));
        assertEquals(11, assertThrows(SftpException.class,
                () -> manager.transferFileToSFTPServer(source.toString(), "/up/README", false)).id);

        // Relative targets resolve against the remote working directory, so this lands in
        // up/relative, with folder creation and the overwrite check working the same way.
        manager.changeRemoteDir("/up");
        manager.transferFileToSFTPServer(source.toString(), "relative/file.txt", false);
        assertEquals("from path", Files.readString(root.resolve("up/relative/file.txt")));
        assertEquals(11, assertThrows(SftpException.class,
                () -> manager.transferFileToSFTPServer(source.toString(), "relative/file.txt", false)).id);
    }

    @Test
    void downloadsToFileOrStreamAndRefusesToOverwrite() throws Exception {
        Files.writeString(root.resolve("down.txt"), "remote bytes");
        Path target = local.resolve("down.txt");
        manager.transferFileFromSFTPServer("/down.txt", target.toString(), false);
        assertEquals("remote bytes", Files.readString(target));

        // A download refuses an existing local target with the same id 11 as an upload.
        SftpException refused = assertThrows(SftpException.class,
                () -> manager.transferFileFromSFTPServer("/down.txt", target.toString(), false));
        assertEquals(11, refused.id);

        // The stream overload hands the open stream to the caller, who closes it.
        try (InputStream stream = manager.transferFileFromSFTPServer("/down.txt")) {
            assertEquals("remote bytes", new String(stream.readAllBytes()));
        }
    }

    @Test
    void listsTheNamesInAFolder() throws Exception {
        Path folder = Files.createDirectory(root.resolve("list"));
        Files.writeString(folder.resolve("one.txt"), "1");
        Files.createDirectory(folder.resolve("sub"));
        List<String> names = new ArrayList<>();
        for (ChannelSftp.LsEntry entry : manager.listDirContents("/list")) {
            names.add(entry.getFilename());
        }
        names.sort(null);
        // Only the two real entries are expected, so the listing must leave out any "." and ".."
        // entries.
        assertEquals(Arrays.asList("one.txt", "sub"), names);
    }

    @Test
    void checksWhetherFoldersAndFilesExist() throws Exception {
        Files.createDirectories(root.resolve("exists/sub"));
        Files.writeString(root.resolve("exists/file.txt"), "x");
        assertTrue(manager.dirExists("/exists/sub"));
        assertFalse(manager.dirExists("/exists/missing"));
        assertTrue(manager.fileExists("/exists/file.txt"));
        assertFalse(manager.fileExists("/exists/missing.txt"));
        // A missing parent folder gives false rather than an exception.
        assertFalse(manager.fileExists("/missing/file.txt"));
    }

    @Test
    void makesAndRemovesFoldersAndFiles() throws Exception {
        manager.createDir("/", "made");
        assertTrue(Files.isDirectory(root.resolve("made")));
        Files.writeString(root.resolve("made/file.txt"), "x");
        manager.removeFile("/made", "file.txt");
        assertFalse(Files.exists(root.resolve("made/file.txt")));
        // The folder is empty by now; its file was removed first.
        manager.removeDir("/", "made");
        assertFalse(Files.exists(root.resolve("made")));
    }

    @Test
    void changesRemoteAndLocalWorkingDirectories() throws Exception {
        Files.createDirectory(root.resolve("work"));
        manager.changeRemoteDir("/work");
        assertEquals("/work", manager.currentRemoteDir());
        // The reset goes back to "/", the served root, which is also the user's home on the stub.
        manager.resetRemoteDir();
        assertEquals("/", manager.currentRemoteDir());

        manager.changeLocalDir(local.toString());
        // currentLocalDir is compared with the real path, so symbolic links in the temp folder's
        // path are resolved on both sides.
        assertEquals(local.toRealPath().toString(), manager.currentLocalDir());
    }
}
