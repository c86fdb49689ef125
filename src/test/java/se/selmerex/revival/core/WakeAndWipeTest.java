/*
 * Checks how an enrolled but stopped engine is woken and how a selective wipe ends management.
 * setUp enrolls, drains the two queryhost messages enrollment sends and stops the service, so
 * every test begins without a session. sessionOpens() then needs both a session and a fresh
 * queryhost. The wakes come from a data SMS built byte by byte, push intents and the app's own
 * package replacement. The wipe tests first give the device a copied file and a deployment log,
 * then expect the wipe to remove them, end registration and session, clear pending actions and
 * change the immutable id.
 */
package se.selmerex.revival.core;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import se.selmerex.revival.DeviceId;
import se.selmerex.revival.Host;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.RevivalIdentifier;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.gcm.GcmManager;
import se.selmerex.revival.pkg.PackageMonitor;
import se.selmerex.revival.pkg.PackageReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WakeAndWipeTest {
	private Host host;
	private IRevivalService service;

	@Before
	public void setUp() throws Exception {
		host = new Host(true);
		// host.enroll returns the bound service interface that the tests use to stop and start the
		// engine.
		service = host.enroll();
		host.server.awaitMessage("queryhost", 5000);
		host.server.awaitMessage("queryhost", 5000);
		service.stop();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private boolean sessionOpens() throws Exception {
		// With && the queryhost wait only runs once a session exists; either timing out fails the
		// check.
		return host.await(() -> Engine.hasSession(), 20000) && host.server.awaitMessage("queryhost", 5000) != null;
	}

	/** A binary SMS (deliver PDU, 8-bit data, destination port 16420) carrying a queryhost for the engine. */
	private byte[] revivalSms(String key) throws Exception {
		// The user data is a version byte, a flag byte, a zero short, the key's CRC32 and then the
		// verb, which writeUTF writes with a two-byte length.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(data);
		CRC32 crc = new CRC32();
		// The hash covers the key's UTF-16BE bytes, so a different key string gives a different
		// CRC and the message must be ignored.
		crc.update(key.getBytes("UTF-16BE"));
		out.writeByte(1); // version
		out.writeByte(0x02 | 0x40); // verb, hash
		out.writeShort(0);
		// reverseBytes followed by the big-endian writeInt puts the checksum's low byte first on
		// the wire.
		out.writeInt(Integer.reverseBytes((int) crc.getValue()));
		out.writeUTF("queryhost");
		byte[] ud = data.toByteArray();
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0, 0x40, 4, (byte) 0x81, 0x21, 0x43, 0, 4, 0x62, 0x01, 0x11, 0x21, 0x43, 0x65, 0 });
		// The length byte counts the 7-byte array written next plus the user data; write keeps
		// only the low 8 bits of the value.
		pdu.write(7 + ud.length);
		pdu.write(new byte[] { 6, 5, 4, 0x40, 0x24, 0, 0 });
		pdu.write(ud);
		return pdu.toByteArray();
	}

	private void receiveSms(String key) throws Exception {
		Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16420"));
		sms.putExtra("pdus", new Object[] { revivalSms(key) });
		sms.setClass(host.app, RevivalSmsReceiver.class); // Robolectric matches no data filters of manifest receivers
		host.app.sendBroadcast(sms);
	}

	@Test
	public void binarySmsSignedWithTheDeviceKeyOpensASessionAndAnotherKeyIsIgnored() throws Exception {
		receiveSms("not the key");
		// The condition is never true, so this only waits 1.5 s, giving a wrongly accepted SMS
		// time to open a session before the check.
		host.await(() -> false, 1500);
		assertFalse(Engine.hasSession());
		receiveSms(Engine.getInstance().getSettings().key);
		assertTrue(sessionOpens());
	}

	@Test
	public void gcmAndFcmPushesOpenSessionsAndTheNewTokenReachesTheServer() throws Exception {
		// The from extra carries GcmManager.SENDER_ID.
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", GcmManager.SENDER_ID));
		assertTrue(sessionOpens());
		service.stop();

		host.app.startService(new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClassName(host.app, "se.selmerex.revival.fcm.FcmMessagingService").putExtra("wake", "1"));
		assertTrue(sessionOpens());
		// The new-token intent goes to the same messaging service; idle runs the queued
		// main-thread work before the pushtoken message carrying T-1 is awaited.
		host.app.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN")
				.setClassName(host.app, "se.selmerex.revival.fcm.FcmMessagingService").putExtra("token", "T-1"));
		host.idle();
		String token = host.server.awaitMessage("pushtoken", 10000);
		assertTrue(token, token.contains("<token>T-1</token>"));
	}

	private void wipe() throws Exception {
		// The deployment log records the path of this file as the copy step's uninstall info, so
		// the wipe has to delete it.
		File copied = new File(host.app.getFilesDir(), "copied.txt");
		Files.write(copied.toPath(), new byte[] { 1 });
		Files.write(new File(host.app.getFilesDir(), "revival.deployment.xml").toPath(), ("<deployments><deployment><package><packagesteps><packagestep><action>copy</action>"
				+ "<uninstallinfo>" + copied.getPath() + "</uninstallinfo></packagestep></packagesteps></package></deployment></deployments>").getBytes());
		// Read before the wipe so the test can check afterwards that the id has changed.
		String imuid = DeviceId.get(host.app).getImmutableUniqueId();
		service.start();
		assertTrue(host.await(() -> Engine.hasSession(), 20000));
		ActionManager actions = ActionManager.getInstance(host.app);
		// After start exactly one pending action must appear; the wipe has to leave none.
		assertTrue(host.await(() -> actions.getPendingActionCount() == 1, 10000)); // activate device administrator
		host.server.queue("<message method=\"selectivewipe\" dest=\"" + RevivalIdentifier.ENGINE + "\" reply=\"true\"><payload><option>65535</option></payload></message>");
		String reply = host.server.awaitMessage("selectivewipe", 20000);
		assertTrue(reply, reply.contains("code=\"1\""));
		// The wipe finishes after the reply is sent, so registration and session are polled until
		// both are gone.
		assertTrue(host.await(() -> !Engine.isRegistered(host.app) && !Engine.hasSession(), 10000));
		assertFalse(copied.exists());
		assertFalse(new File(host.app.getFilesDir(), "revival.deployment.xml").exists());
		assertNotEquals(imuid, DeviceId.get(host.app).getImmutableUniqueId());
		assertEquals(0, actions.getPendingActionCount());
	}

	@Test
	public void selectiveWipeEndsManagementOnAStockDevice() throws Exception {
		wipe();
	}

	@Test
	public void selectiveWipeEndsManagementOnASamsungDevice() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		// The enterprise manager is registered as the "enterprise_policy" service and factory
		// reset is disallowed first; after the wipe it must be allowed again.
		android.app.enterprise.EnterpriseDeviceManager edm = new android.app.enterprise.EnterpriseDeviceManager(host.app);
		shadowOf(host.app).setSystemService("enterprise_policy", edm);
		edm.getRestrictionPolicy().allowFactoryReset(false);
		wipe();
		assertTrue(edm.getRestrictionPolicy().isFactoryResetAllowed());
	}

	@Test
	public void selectiveWipeEndsManagementOnASonyDevice() throws Exception {
		ShadowBuild.setManufacturer("sony");
		wipe();
	}

	@Test
	public void ownUpdateRestartsTheEngineAndPackageEventsReachWaiters() throws Exception {
		// The replaced-package broadcast alone must start the engine and open a session.
		host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertTrue(sessionOpens());
		boolean[] seen = new boolean[1];
		// The waiter blocks in waitForPackageChange for up to 10 s; the one-element array lets the
		// lambda hand its result back to the test thread.
		Thread waiter = new Thread(() -> seen[0] = PackageMonitor.getInstance()
				.waitForPackageChange("com.example.app", PackageMonitor.ACTION_PACKAGE_ADDED, 10000));
		waiter.start();
		// Gives the waiter time to begin waiting before the package event is broadcast.
		Thread.sleep(200);
		// Addressed straight to PackageReceiver, as the SMS is to its own receiver.
		host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")).setClass(host.app, PackageReceiver.class));
		host.idle();
		// join is bounded as well, so a waiter that never returns leaves seen[0] false and the
		// assertion fails.
		waiter.join(10000);
		assertTrue(seen[0]);
	}
}
