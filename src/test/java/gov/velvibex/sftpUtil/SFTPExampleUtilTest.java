/*
 * Checks SFTPExampleUtil.backupAndRetrieveAgencyFiles against the stub server from StubServerTest.
 * It lists the file names of a folder directly under the served root. It returns null once that
 * folder is gone, and throws IllegalArgumentException for the name "other".
 */
package gov.velvibex.sftpUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SFTPExampleUtilTest extends StubServerTest {

    @Test
    void listsTheAgencyFolderOrGivesNullWhenItIsMissing() throws Exception {
        Path folder = Files.createDirectory(root.resolve("test"));
        for (String name : Arrays.asList("a.txt", "b.txt", "c.txt")) {
            Files.writeString(folder.resolve(name), name);
        }
        List<String> names = SFTPExampleUtil.backupAndRetrieveAgencyFiles("test");
        // The server's listing order is not fixed, so the names are sorted before comparing; this
        // also needs the returned list to be mutable.
        names.sort(null);
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), names);

        for (String name : names) {
            Files.delete(folder.resolve(name));
        }
        Files.delete(folder);
        // With the folder deleted from disk, the call gives null, not an empty list or an
        // exception.
        assertNull(SFTPExampleUtil.backupAndRetrieveAgencyFiles("test"));
    }

    @Test
    void refusesAnUnknownAgency() {
        assertThrows(IllegalArgumentException.class, () -> SFTPExampleUtil.backupAndRetrieveAgencyFiles("other"));
    }
}
