/*
 * Runs the engine end to end under Robolectric against the test host and its fake server. Every
 * test enrolls by PIN, then checks one path: a boot start or a system restart reopening a session
 * with the key, a server command and its reply travelling both ways, a message routed before any
 * session being stored and sent once one opens, a chunked download resuming at its offset before
 * an upload, and device inventory going out on schedule and with the session query. setUp builds a
 * fresh Host, binds the service and registers a callback that records each notification as
 * "id/code" in events; tearDown stops the host.
 */
package se.selmerex.revival.core;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalMessage;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.IRevivalServiceCallback;
import se.selmerex.revival.RemoteFileCopyInfo;
import se.selmerex.revival.RevivalIdentifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/**
	 * Put into the dest attribute of queued server messages so that they are routed to the engine.
	 */
	private static final String ENGINE = "398B5329-1440-44B4-BFE5-8FA2C5AD9B93";
	private Host host;
	private IRevivalService service;
	/**
	 * Filled by the service callback and read by the test thread through contains and toString; a
	 * copy-on-write list lets a reader iterate while adds happen.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		// onBind hands back the service's Binder, and asInterface over that local Binder gives the
		// stub itself, so every service call runs in this process.
		service = IRevivalService.Stub.asInterface(host.service().onBind(new Intent()));
		service.registerCallback(new IRevivalServiceCallback.Stub() {
			@Override
			public void onRevivalNotify(int id, int code, String message) {
				// For example id 3 with code 3 is stored as "3/3", the form the assertions search
				// for.
				events.add(id + "/" + code);
			}
		});
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Enrolls by PIN through the service; the engine then starts and opens its session. */
	private void enroll() throws Exception {
		host.enroll();
		// enroll() consumes both queryhost messages that enrollment sends: the first must carry
		// the PIN, the second a key element. Later awaits therefore only see new traffic.
		assertTrue(host.server.awaitMessage("queryhost", 5000).contains("<pin>1234</pin>"));
		assertTrue(host.server.awaitMessage("queryhost", 5000).contains("<key>"));
	}

	/**
	 * With a null extra only AUTOSTART_REVIVAL is set; otherwise the named flag is also set to
	 * true, so autoStart(BOOT_COMPLETED) marks a start after boot.
	 */
	private Intent autoStart(String extra) {
		Intent intent = new Intent(host.app, RevivalService.class).putExtra(RevivalService.AUTOSTART_REVIVAL, true);
		return extra == null ? intent : intent.putExtra(extra, true);
	}

	@Test
	public void startAfterBootOpensSessionWithKey() throws Exception {
		enroll();
		// Stopping ends the session that enrollment opened, so the boot start has to open a new
		// one; the status read right after must be 1.
		service.stop();
		assertEquals(1, service.getStatus().getStatus());
		host.app.startService(autoStart(RevivalService.BOOT_COMPLETED));
		// The start runs asynchronously, so hasSession is polled for up to 20 s instead of being
		// read once.
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		String query = host.server.awaitMessage("queryhost", 5000);
		assertTrue(query, query.contains("<key>"));
		assertEquals(6, service.getStatus().getStatus());
		// Both notifications must appear somewhere in events, in any order; the list's text serves
		// as the failure message.
		assertTrue(events.toString(), events.contains("3/3") && events.contains("1/6"));
	}

	@Test
	public void serverCommandReachesEngineAndReplyReachesServer() throws Exception {
		enroll();
		// reply="true" makes the engine answer; the reply must carry code="1", and the level 2
		// must then be readable from the engine's settings.
		host.server.queue("<message method=\"setsettings\" dest=\"" + ENGINE + "\" reply=\"true\"><payload>"
				+ "<settings><engine><logging><level>2</level></logging></engine></settings></payload></message>");
		String reply = host.server.awaitMessage("setsettings", 10000);
		assertTrue(reply, reply.contains("code=\"1\""));
		assertEquals(2, Engine.getInstance().getSettings().loggingLevel);
	}

	@Test
	public void messageWaitsForSessionAndGoesOutWhenItOpens() throws Exception {
		enroll();
		service.stop();
		Engine engine = Engine.getInstance();
		// Initialized but not started, the engine has no session, so routeMessage keeps the
		// message in PendingMessageStore and the count is 1. start(0) opens the session, sends the
		// stored message and the count drops to 0.
		assertTrue(engine.initialize(host.service()));
		IRevivalMessage message = engine.createMessage();
		message.setDestination(RevivalIdentifier.SERVER_DEFAULT);
		message.setVerb("inventory");
		message.setPayload("<waited/>", -1, 0);
		assertTrue(engine.routeMessage(message));
		assertEquals(1, new PendingMessageStore(host.app).getPendingMessageCount(host.app));
		engine.start(0);
		String sent = host.server.awaitMessage("inventory", 20000);
		assertTrue(sent, sent.contains("<waited/>"));
		assertTrue(host.await(() -> new PendingMessageStore(host.app).getPendingMessageCount(host.app) == 0, 5000));
	}

	@Test
	public void downloadResumesInChunksAndChecksChecksumThenUploads() throws Exception {
		enroll();
		// Random seeded with 7 gives the same 2,500,000 bytes on each run; their CRC32 becomes the
		// checksum the download is checked against.
		byte[] content = new byte[2500000];
		new Random(7).nextBytes(content);
		Files.write(host.dir.resolve("files/big.bin"), content);
		CRC32 crc = new CRC32();
		crc.update(content);
		File local = new File(host.app.getFilesDir(), "big.bin");
		// The local file holds the first 1,500,000 bytes and offset is set to match, so the engine
		// must fetch only the last 1,000,000. The file equals content only if they are appended at
		// that offset.
		try (FileOutputStream out = new FileOutputStream(local)) {
			out.write(content, 0, 1500000); // an interrupted earlier download
		}
		RemoteFileCopyInfo info = new RemoteFileCopyInfo(local.getPath(), "big.bin",
				RemoteFileCopyInfo.FLAG_OVERWRITE | RemoteFileCopyInfo.FLAG_CHUNKED);
		info.size = content.length;
		info.offset = 1500000;
		info.checksum = crc.getValue();
		// Source and destination are both the engine, so the engine handles downloadfile itself;
		// the test polls getMessageResult until it is 1.
		IRevivalMessage request = new RevivalMessage(RevivalIdentifier.ENGINE, RevivalIdentifier.ENGINE);
		request.setVerb("downloadfile");
		request.setPayload(info, 0, 3);
		Engine.getInstance().routeMessage(request);
		assertTrue(host.await(() -> request.getMessageResult() == 1, 20000));
		assertArrayEquals(content, Files.readAllBytes(local.toPath()));

		// The destination attribute names the file just downloaded, while path and name pick where
		// the server stores it, here uploads/logs/copy.bin.
		host.server.queue("<message method=\"uploadfile\" dest=\"" + ENGINE + "\" reply=\"true\"><payload>"
				+ "<file destination=\"" + local.getPath() + "\" path=\"logs\" name=\"copy.bin\"/></payload></message>");
		String reply = host.server.awaitMessage("uploadfile", 20000);
		assertTrue(reply, reply.contains("code=\"1\""));
		assertArrayEquals(content, Files.readAllBytes(host.dir.resolve("uploads/logs/copy.bin")));
	}

	@Test
	public void deviceInventoryGoesWithSessionAndOnSchedule() throws Exception {
		enroll();
		// reply="false" leaves no reply to await, so the test polls until devInfoLog has children
		// instead.
		host.server.queue("<message method=\"setsettings\" dest=\"" + ENGINE + "\" reply=\"false\"><payload><settings><engine>"
				+ "<devicelogging><deviceinfonode><path>device/revival/engine</path><attributes>3</attributes>"
				+ "<samplingfrequency>1000</samplingfrequency><deliveryfrequency>1000</deliveryfrequency>"
				+ "</deviceinfonode></devicelogging></engine></settings></payload></message>");
		assertTrue(host.await(() -> Engine.getInstance().getSettings().devInfoLog.hasChildren(), 10000));
		// Three rounds of 1,100 ms each pass the 1,000 ms sampling and delivery periods on both
		// clocks before a deviceinfo message is awaited.
		for (int i = 0; i < 3; i++) { // the scheduler's clock and the wall clock both move on
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			Thread.sleep(1100);
		}
		String inventory = host.server.awaitMessage("deviceinfo", 10000);
		assertTrue(inventory, inventory.contains("<device rendered="));
		// After a stop and a plain autostart, the queryhost that opens the new session must carry
		// the same device element.
		service.stop();
		host.app.startService(autoStart(null));
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		String query = host.server.awaitMessage("queryhost", 20000);
		assertTrue(query, query.contains("<device rendered="));
	}

	@Test
	public void restartsStickyAndRemindsWhenUnregisteredAtBoot() throws Exception {
		// The boot start happens before any enrollment; the status stays 1 and an alarm must be
		// scheduled with AlarmManager.
		host.app.startService(autoStart(RevivalService.BOOT_COMPLETED));
		host.idle();
		assertEquals(1, service.getStatus().getStatus());
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		enroll();
		service.stop();
		// A null intent is what Android passes when it restarts a sticky service; a session must
		// still open.
		host.service().onStartCommand(null, 0, 2); // restarted by the system
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
	}
}
