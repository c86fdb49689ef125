/*
 * Robolectric tests of the storage plugin's file share. The tests create files under
 * host.dir/files, send syncfilelist or syncfileshare commands, and poll FileShareStore until the
 * matching entries are in sync. They then compare the downloaded copies byte for byte with what
 * was written. The cases cover mirroring additions, changes and deletions, a nosync exclusion,
 * resuming an interrupted download, restarting one whose kept part is corrupt, an unchanged list,
 * and browsing and opening files from the Documents service. A document's id is the CRC32 of its
 * path; it is used both to look up the store entry and to name the local copy.
 */
package se.selmerex.revival.plugin.storage;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.R;
import se.selmerex.revival.core.Engine;
import se.selmerex.revival.plugin.storage.fileshare.FileShareStore;
import se.selmerex.revival.plugin.storage.fileshare.SharedFile;
import se.selmerex.revival.plugin.storage.fileshare.SharedFolder;
import se.selmerex.revival.ui.ControlCenter;
import se.selmerex.revival.ui.FileShare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {
	/**
	 * Destination id of the storage plugin's messages.
	 */
	private static final String STORAGE = "6DB26939-7B59-422D-A9F7-E1B8C4330094";
	private Host host;
	private IRevivalService service;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		// Binds the app's service and wraps the binder, so a test can stop and start the engine as
		// a client would.
		service = IRevivalService.Stub.asInterface(host.service().onBind(new Intent()));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void command(String verb, String payload) throws Exception {
		// reply="false" means nothing is awaited, so every test polls for the effects of a command
		// instead.
		host.server.queue("<message method=\"" + verb + "\" dest=\"" + STORAGE + "\" reply=\"false\"><payload>" + payload + "</payload></message>");
	}

	/** Asks the plugin to sync the file list (the server's checksum in hex). */
	private void syncFileList() throws Exception {
		command("syncfilelist", "<checksum>0</checksum>");
	}

	private byte[] write(String name, int size) throws Exception {
		byte[] content = new byte[size];
		// Seeding Random with the size makes the bytes reproducible per size. Rewriting guide.txt
		// with 1001 bytes instead of 1000 therefore also changes its content.
		new Random(size).nextBytes(content);
		Path p = host.dir.resolve("files/" + name);
		Files.createDirectories(p.getParent());
		Files.write(p, content);
		return content;
	}

	/** The stand-in server's id of a document: its path's CRC32 in hex. */
	private static String id(String path) {
		CRC32 c = new CRC32();
		c.update(path.getBytes());
		// %08X pads to eight uppercase hex digits; for example, a CRC of 0x1A2B gives "00001A2B".
		return String.format("%08X", c.getValue());
	}

	private SharedFile file(String path) {
		// A fresh store is read on each call so polling sees the plugin's latest state. The root
		// is null before the first sync.
		SharedFolder root = new FileShareStore(host.app).getSharedFolders();
		return root == null ? null : root.findSharedFileById(id(path));
	}

	private boolean inSync(String... paths) {
		for (String path : paths) {
			SharedFile f = file(path);
			// A file not yet in the store counts as out of sync, so await keeps polling.
			if (f == null || !f.isInSync())
				return false;
		}
		return true;
	}

	private File local(String path) {
		// The local copy is named by id inside the "fileshare" folder of the app's data directory,
		// so folder structure does not show on disk.
		return new File(host.app.getDir("data", 0), "fileshare/" + id(path));
	}

	private byte[] content(String path) throws Exception {
		return Files.readAllBytes(local(path).toPath());
	}

	/** Marks a downloaded file as interrupted at offset, as the plugin stores an unfinished download. */
	private void interrupt(String path, int offset) throws Exception {
		SharedFile f = file(path);
		// The store records the offset and the local file is cut to that length. The pair then
		// looks like a download that stopped after offset bytes.
		f.setInSync(false);
		f.setOffset(offset);
		new FileShareStore(host.app).updateFile(f);
		try (RandomAccessFile raf = new RandomAccessFile(local(path), "rw")) {
			raf.setLength(offset);
		}
	}

	@Test
	public void syncMirrorsTreeAndDownloadsSyncFilesResumingInterruptedOne() throws Exception {
		byte[] big = write("big.bin", 2500000);
		write("Manuals/guide.txt", 1000);
		write("Manuals/old.txt", 10);
		write("Old/x.txt", 20);
		write("notes.txt", 30);
		// Appending nosync=notes.txt lists notes.txt without syncing it: it gets an entry but is
		// never downloaded.
		Files.writeString(host.dir.resolve("server.properties"), "nosync=notes.txt\n", StandardOpenOption.APPEND);
		host.enroll();
		syncFileList();
		// The 2,500,000-byte file needs a long timeout before all four entries are in sync.
		assertTrue(host.await(() -> inSync("big.bin", "Manuals/guide.txt", "Manuals/old.txt", "Old/x.txt"), 20000));
		assertArrayEquals(big, content("big.bin"));
		assertFalse(file("notes.txt").isInSync());
		assertFalse(local("notes.txt").exists());

		// One file changes size, one is added, and a file and a whole folder are deleted. The next
		// sync must update, add and remove entries and local copies to match.
		byte[] guide = write("Manuals/guide.txt", 1001);
		byte[] plan = write("New/plan.txt", 40);
		Files.delete(host.dir.resolve("files/Manuals/old.txt"));
		Files.delete(host.dir.resolve("files/Old/x.txt"));
		Files.delete(host.dir.resolve("files/Old"));
		syncFileList();
		assertTrue(host.await(() -> inSync("New/plan.txt", "Manuals/guide.txt") && file("Manuals/guide.txt").getSize() == 1001, 20000));
		assertArrayEquals(guide, content("Manuals/guide.txt"));
		assertArrayEquals(plan, content("New/plan.txt"));
		SharedFolder root = new FileShareStore(host.app).getSharedFolders();
		assertNull(root.findSharedFolderById(id("Old")));
		assertNull(file("Manuals/old.txt"));
		assertFalse(local("Manuals/old.txt").exists());

		service.stop(); // the app stops while big.bin is half downloaded
		interrupt("big.bin", 1500000);
		service.start();
		// The sync command is queued only once the restarted engine has a session again.
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		command("syncfileshare", "");
		// The download resumes from the recorded offset, 1,500,000 here, and must still give the
		// full content.
		assertTrue(host.await(() -> inSync("big.bin"), 20000));
		assertArrayEquals(big, content("big.bin"));
	}

	@Test
	public void resumedDownloadFailingItsChecksumStartsAgain() throws Exception {
		write("big.bin", 2500000);
		host.enroll();
		syncFileList();
		assertTrue(host.await(() -> inSync("big.bin"), 20000));
		interrupt("big.bin", 1500000);
		try (RandomAccessFile raf = new RandomAccessFile(local("big.bin"), "rw")) {
			raf.write(new byte[100]); // the part kept locally does not match the server's file
		}
		command("syncfileshare", "");
		// the checksum check drops the bad copy and the retry fetches the whole file again
		assertTrue(host.await(() -> inSync("big.bin"), 30000));
		assertArrayEquals(Files.readAllBytes(host.dir.resolve("files/big.bin")), Files.readAllBytes(local("big.bin").toPath()));
	}

	@Test
	public void unchangedListChangesNothing() throws Exception {
		write("a.txt", 10);
		host.enroll();
		syncFileList();
		assertTrue(host.await(() -> inSync("a.txt"), 20000));
		// The stored checksum is saved so the second sync can be shown to leave it as it was.
		long checksum = new FileShareStore(host.app).getFileShareChecksum();
		Files.write(local("a.txt").toPath(), new byte[] {1}); // would be replaced by a new download
		syncFileList();
		File log = new File(host.app.getFilesDir(), "revival.engine.log");
		assertTrue(host.await(() -> new String(Files.readAllBytes(log.toPath())).contains("already up to date"), 20000));
		assertEquals(checksum, new FileShareStore(host.app).getFileShareChecksum());
		assertTrue(inSync("a.txt"));
		// The one-byte copy left in place proves that no new download happened.
		assertEquals(1, local("a.txt").length());
	}

	private static List<String> labels(ListView list, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return l;
	}

	private ListView services(String fileshare) throws Exception {
		// The setsettings message goes to another destination and sets the storage plugin's
		// fileshare value. Waiting for its reply makes sure the setting is applied before
		// ControlCenter is built.
		host.server.queue("<message method=\"setsettings\" dest=\"398B5329-1440-44B4-BFE5-8FA2C5AD9B93\" reply=\"true\"><payload><settings><plugins><id-"
				+ STORAGE + "><fileshare>" + fileshare + "</fileshare></id-" + STORAGE + "></plugins></settings></payload></message>");
		assertNotNull(host.server.awaitMessage("setsettings", 10000));
		ListView services = Robolectric.buildActivity(ControlCenter.class).setup().get().findViewById(R.id.ServicesView);
		host.idle();
		return services;
	}

	@Test
	public void documentsServiceOpensFileShareWhichFollowsSyncAndOpensFile() throws Exception {
		byte[] pdf = write("Manuals/guide.pdf", 100);
		write("notes.txt", 10);
		host.enroll();
		syncFileList();
		assertTrue(host.await(() -> inSync("Manuals/guide.pdf", "notes.txt"), 20000));
		List<String> hidden = labels(services("3"), R.id.label); // enabled but hidden
		assertTrue(hidden.toString(), hidden.contains("Actions") && !hidden.contains("Documents"));
		ListView services = services("1");
		int at = labels(services, R.id.label).indexOf("Documents");
		// The click uses the row position of "Documents", wherever it appears in the list.
		services.performItemClick(null, at, at);
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(FileShare.class.getName(), open.getComponent().getClassName());

		ListView list = Robolectric.buildActivity(FileShare.class, open).setup().get().findViewById(R.id.listviewgeneral);
		// The root lists the folder before the file; clicking row 0 then opens Manuals.
		assertEquals(Arrays.asList("Manuals", "notes.txt"), labels(list, R.id.title));
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("guide.pdf"), labels(list, R.id.title));

		write("Manuals/more.txt", 20);
		syncFileList();
		// The open list refreshes after the sync, with the new file at row 1 once it is in sync.
		assertTrue(host.await(() -> list.getAdapter().getCount() == 2 && ((SharedFile) list.getAdapter().getItem(1)).isInSync(), 20000));
		assertEquals("more.txt", labels(list, R.id.title).get(1));

		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content", view.getData().getScheme()); // the viewer alone may read it
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content URI gives the bytes that were written for guide.pdf.
		assertArrayEquals(pdf, host.app.getContentResolver().openInputStream(view.getData()).readAllBytes());
	}
}
