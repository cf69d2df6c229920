/*
 * Robolectric tests that pin the observable behaviour of several classes in this package, using
 * plain assertions and ShadowLog's record of log calls.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.LocalSocket;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.multiplayer.realtime.Room;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamesHelpersTest {

	@Test
	public void roomBufferGivesOneRoomPerMatch() {
		// Three rows hold only two distinct external_match_id values, x and y, and the expected
		// count is 2.
		k rows = new k(new String[] { "external_match_id" }, new String[][] { { "x" }, { "x" }, { "y" } });
		by rooms = new by(rows);
		assertEquals(2, rooms.getCount());
		assertTrue(rooms.get(1) instanceof Room);
	}

	@Test
	public void socketOverANewLocalSocketIsClosedWithoutADescriptor() throws IOException {
		// The LocalSocket is new and never connected; the test expects a closed socket and a null
		// descriptor.
		bo socket = new bo(new LocalSocket(), "match");
		assertTrue(socket.isClosed());
		assertNull(socket.getParcelFileDescriptor());
	}

	@Test
	public void logWritesEachMessageUnderItsTagAndBundleHolderIsNeverEmpty() {
		bk.a("Room", "one");
		bk.a("Room", "two", new IOException());
		bk.b("Room", "three");
		bk.c("Room", "four");
		bk.d("Room", "five");
		// ShadowLog groups entries by tag, so all five calls must log under Room; the second
		// entry's message is expected to carry the prefix "Games: ", and the fifth is expected at
		// debug level.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Room");
		assertEquals(5, logs.size());
		assertEquals("Games: two", logs.get(1).msg);
		assertEquals(Log.DEBUG, logs.get(4).type);

		// Built from null it must still return a Bundle; built from a Bundle it must return that
		// same instance.
		assertNotNull(new bs(null).ar());
		Bundle bundle = new Bundle();
		assertSame(bundle, new bs(bundle).ar());
	}
}
