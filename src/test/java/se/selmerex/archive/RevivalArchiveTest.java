/*
 * Round-trips an archive through a file and through a byte array. The test builds a tree holding a
 * folder, a copied on-disk file, an empty folder and an in-memory stream, then saves it. It loads
 * the archive back from the path and checks the description, the size, the modification time and
 * the contents. It then explodes the tree into a directory and finally loads the same saved bytes
 * from memory. The content helper drains a stream and frees it, so every check that uses it takes
 * a fresh stream.
 */
package se.selmerex.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.selmerex.util.Util;

public class RevivalArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads through a 4-byte buffer until read returns 0 or less, so several chunks are needed.
     * For example, the 14-byte "stream content" arrives as 4, 4, 4 and 2 bytes, and then the 0
     * ends the loop. The stream is freed before the bytes are decoded, so the caller must not read
     * it again.
     */
    private static String content(IArchiveStream stream) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4];
        int r;
        while ((r = stream.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, r);
        }
        stream.free();
        return out.toString("UTF-8");
    }

    @Test
    public void savedTreeLoadsBackAndExplodes() throws Exception {
        File local = tmp.newFile("report.txt");
        Files.write(local.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        // The archive keeps this timestamp in Windows file-time form, as the later conversion with
        // windowsFileTimeToUnixTime shows, and it must come back as these same milliseconds.
        local.setLastModified(1500000000000L);

        RevivalArchive archive = RevivalArchive.create(null);
        archive.setDescription("nightly");
        FolderNode docs = archive.getRootNode().addFolder("docs");
        docs.addFile(local.getPath());
        docs.addFolder("empty");
        archive.getRootNode().addStream("notes",
                MemoryArchiveStream.create("stream content".getBytes(StandardCharsets.UTF_8), IArchiveStream.STREAM_MODE_READ));
        String path = new File(tmp.getRoot(), "saved.rvla").getPath();
        archive.save(path);

        RevivalArchive loaded = RevivalArchive.create(null);
        loaded.load(path);
        assertEquals("nightly", loaded.getDescription());
        FileNode file = loaded.getRootNode().findFile("report.txt", true);
        assertEquals(12, file.getFileInfo().getSize());
        assertEquals(1500000000000L, Util.windowsFileTimeToUnixTime(file.getFileInfo().getModified()));
        assertEquals("file content", content(file.getStream()));
        // A second getStream on the same node reads from the start again, this time through the
        // InputStream view, after content has already freed the first stream.
        assertEquals("file content", new String(file.getStream().asInputStream(true).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("stream content", content(loaded.getRootNode().findStream("notes", false).getStream()));
        assertNotNull(loaded.getRootNode().findFolder("empty", true));

        File out = tmp.newFolder("out");
        // Explode recreates the folder structure under out. The file lands at docs/report.txt with
        // its saved modification time, and the root stream becomes a plain file named notes.
        loaded.getRootNode().explode(out.getPath(), false);
        File exploded = new File(out, "docs/report.txt");
        assertEquals("file content", new String(Files.readAllBytes(exploded.toPath()), StandardCharsets.UTF_8));
        assertEquals(1500000000000L, exploded.lastModified());
        assertEquals("stream content", new String(Files.readAllBytes(new File(out, "notes").toPath()), StandardCharsets.UTF_8));
        loaded.close();

        RevivalArchive inMemory = RevivalArchive.create(null);
        // Loads from the saved bytes instead of the path, so reading from memory must yield the
        // same stream contents.
        inMemory.load(Files.readAllBytes(new File(path).toPath()));
        IArchiveStream notes = inMemory.getRootNode().findStream("notes", false).getStream();
        assertEquals("stream content", new String(notes.asInputStream(true).readAllBytes(), StandardCharsets.UTF_8));
        // A read-write memory stream that starts empty grows as it is written: after 3 bytes its
        // size is 3.
        IArchiveStream written = MemoryArchiveStream.create(new byte[0], IArchiveStream.STREAM_MODE_READWRITE);
        written.write("abc".getBytes(StandardCharsets.UTF_8), 0, 3);
        assertEquals(3, written.getSize());
    }
}
