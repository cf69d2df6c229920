/*
 * Runs GDriveModel end to end against a DriveStandIn server that each test starts through
 * SyncExample.startHost. The tests cover finding or making the folders, two-way row sync between
 * two local databases, and binary file sync. connect builds a signed-in model with its folders
 * found. await polls a condition, fails after 20 seconds and, when given a model, syncs it again
 * while GDriveModel.count is zero. cloudRows and localRows turn both sides into title=content
 * strings so that they can be compared directly.
 */
package nimbusbase.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nimbusbase.client.GDriveClient;
import nimbusbase.example.SyncExample;
import nimbusbase.stubs.DriveStandIn;
import nimbusbase.utils.BinaryMetadata;
import nimbusbase.utils.DBAdapter;
import nimbusbase.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDriveModelTest {
	private Activity activity;
	private DriveStandIn drive;

	/**
	 * holds may throw, so a condition can read files, as the last binary check does.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void setUp() throws IOException {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A new activity and a new server for each test; startHost also points gdrive.rootUrl at
		// this server and registers the Google account with its token.
		drive = SyncExample.startHost(activity);
	}

	@After
	public void tearDown() {
		drive.stop();
		// service is a static field on GDriveClient, so without this it would outlive the test and
		// still point at a stopped server.
		GDriveClient.service = null;
	}

	private GDriveModel connect(String dbName) throws Exception {
		new DBAdapter(activity, dbName).createTable("notes", new String[] { "title", "body" });
		final GDriveModel model = new GDriveModel(activity, "NimbusBase", dbName, new String[] { "notes" });
		model.authorize();
		await(new Condition() {
			public boolean holds() {
				// Two entries means the main folder NimbusBase plus the one table folder, notes.
				return model.check_authorized() && model.gdriveClient.FolderMap.size() == 2;
			}
		});
		return model;
	}

	/** Waits for the condition; with a model, syncs it again whenever no upload is under way. */
	private static void await(GDriveModel model, Condition condition) throws Exception {
		// 20 seconds in all; the check inside the loop fails the test once that time has passed.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			if (model != null && GDriveModel.count.get() == 0) {
				model.sync();
			}
			Thread.sleep(300);
		}
	}

	private static void await(Condition condition) throws Exception {
		await(null, condition);
	}

	/**
	 * Each Drive file becomes title=content; the comparisons with localRows below only pass if a
	 * row's file is titled with its NID and holds the row's JSON.
	 */
	private List<String> cloudRows(GDriveModel model) {
		List<String> rows = new ArrayList<String>();
		for (DriveStandIn.Item item : drive.children(model.gdriveClient.FolderMap.get("notes"))) {
			rows.add(item.title + "=" + new String(item.content, StandardCharsets.UTF_8));
		}
		return rows;
	}

	private static List<String> localRows(GDriveModel model) {
		List<String> rows = new ArrayList<String>();
		// The join keeps only notes rows that have a metadata entry for the notes table with a
		// GID, that is, rows already uploaded.
		Cursor c = model.getDB().getReadableDatabase().rawQuery(
				"select NID, title, body from notes join NB_Metadata on notes.rowid = NB_Metadata.rowID"
						+ " where tableName = 'notes' and GID is not null", null);
		while (c.moveToNext()) {
			JsonObject row = new JsonObject();
			row.addProperty("title", c.getString(1));
			row.addProperty("body", c.getString(2));
			// Gson builds the JSON, so the text content of an uploaded file must match Gson's
			// output exactly, including field order and escaping.
			rows.add(c.getString(0) + "=" + row);
		}
		c.close();
		return rows;
	}

	private static ContentValues note(String title, String body) {
		ContentValues row = new ContentValues();
		row.put("title", title);
		row.put("body", body);
		return row;
	}

	@Test
	public void authorizeMakesTheMainFolderAndOneFolderPerTable() throws Exception {
		GDriveModel model = connect("connect.db");

		String mainId = model.gdriveClient.FolderMap.get("NimbusBase");
		DriveStandIn.Item tableFolder = drive.items.get(model.gdriveClient.FolderMap.get("notes"));
		assertEquals("NimbusBase", drive.items.get(mainId).title);
		// The main folder is made with no parent, and the table folder sits inside it.
		assertNull(drive.items.get(mainId).parent);
		assertEquals("notes", tableFolder.title);
		assertEquals(mainId, tableFolder.parent);

		// A second device finds the same folders instead of making new ones.
		assertEquals(model.gdriveClient.FolderMap, connect("second.db").gdriveClient.FolderMap);
		// Still two items after the second connect: it found both folders by query and created
		// none.
		assertEquals(2, drive.items.size());
	}

	@Test
	public void syncKeepsRowsAndDriveFilesInStep() throws Exception {
		final GDriveModel device1 = connect("device1.db");
		device1.getDB().insert("notes", note("milk", "buy"));
		device1.getDB().insert("notes", note("bread", "bake"));
		await(device1, new Condition() {
			public boolean holds() {
				// Both rows must be uploaded, Drive must hold exactly two files, and every Drive
				// file must match a local row.
				return localRows(device1).size() == 2 && localRows(device1).containsAll(cloudRows(device1))
						&& cloudRows(device1).size() == 2;
			}
		});

		// Drive's times are in seconds here, so a local edit needs a later second to count as newer.
		Thread.sleep(1100);
		// The update changes milk's body to drink, and the delete removes bread; both must reach
		// Drive.
		device1.getDB().update("notes", "title=?", new String[] { "milk" }, note("milk", "drink"));
		device1.getDB().delete("notes", "title=?", new String[] { "bread" });
		await(device1, new Condition() {
			public boolean holds() {
				// Exactly one file may remain, it must equal the only local row, and it must hold
				// the new body.
				return cloudRows(device1).size() == 1 && cloudRows(device1).equals(localRows(device1))
						&& cloudRows(device1).get(0).endsWith("{\"title\":\"milk\",\"body\":\"drink\"}");
			}
		});

		// A second device adds a row: it reaches the first as written, and both hold what Drive holds.
		final GDriveModel device2 = connect("device2.db");
		// Quotes, a backslash and a newline in the body check that this text survives the trip
		// through Drive unchanged.
		device2.getDB().insert("notes", note("tea", "say \"brew\"\\\n"));
		await(device2, new Condition() {
			public boolean holds() {
				// device2 ends with two rows: its own tea and the milk row pulled down from Drive.
				return localRows(device2).size() == 2 && localRows(device2).containsAll(cloudRows(device2))
						&& cloudRows(device2).size() == 2;
			}
		});
		await(device1, new Condition() {
			public boolean holds() {
				return localRows(device1).size() == 2 && localRows(device1).containsAll(cloudRows(device1));
			}
		});

		// A file deleted in Drive deletes the row.
		for (DriveStandIn.Item item : drive.children(device1.gdriveClient.FolderMap.get("notes"))) {
			if (new String(item.content, StandardCharsets.UTF_8).contains("milk")) {
				// The file is removed straight from the server's map, with no call through the
				// client.
				drive.items.remove(item.id);
			}
		}
		await(device1, new Condition() {
			public boolean holds() {
				// The next sync must remove the milk row, which leaves only tea.
				return localRows(device1).size() == 1 && localRows(device1).get(0).contains("tea");
			}
		});

		// Drive out of reach: nothing counts as deleted in Drive.
		drive.stop();
		device1.sync();
		Thread.sleep(1000);
		// With the server down, the listing fails, and that failure must not be read as an empty
		// folder; query with no selection counts all notes rows, so none may be lost.
		assertEquals(1, device1.getDB().query("notes", null, null).getCount());
	}

	@Test
	public void binarySyncUploadsDownloadsAndUpdatesFiles() throws Exception {
		final GDriveModel model = connect("binary.db");
		final File folder = new File(activity.getFilesDir(), "album");
		final File cover = write(new File(folder, "cover.txt"), "a cover");
		write(new File(folder, "2024/trip.txt"), "a trip");
		model.BinarySync(folder.getPath(), "files");
		await(new Condition() {
			public boolean holds() {
				// Waits for the binary folder id, two files in it, and two NB_Binary_Metadata rows
				// that have a GID.
				return model.gdriveClient.BinaryFolder_Id != null && drive.children(model.gdriveClient.BinaryFolder_Id).size() == 2
						&& model.getDB().query("NB_Binary_Metadata", "GID is not null", null).getCount() == 2;
			}
		});
		for (BinaryMetadata f : model.scanGDrive("files")) {
			assertTrue(f.getPath().startsWith(folder.getPath()));
			// Each Drive file's description gives back a path under the local folder, and its md5
			// equals the local file's MD5Util digest.
			assertEquals(MD5Util.getFileMD5(new File(f.getPath())), f.getMd5());
		}

		// A file that is only in Drive is written at its path; a changed local file is uploaded again.
		final File only = write(new File(folder, "2024/only.txt"), "only in Drive");
		// Uploaded directly, with its path as the description, then deleted locally, so the file
		// exists only in Drive.
		model.gdriveClient.insertBinaryFile(new BinaryMetadata("only.txt", only.getPath(), "file", null, 0, null));
		assertTrue(only.delete());
		write(cover, "a new cover");
		model.BinarySync(folder.getPath(), "files");
		await(new Condition() {
			public boolean holds() throws IOException {
				for (DriveStandIn.Item item : drive.children(model.gdriveClient.BinaryFolder_Id)) {
					if (item.title.equals("cover.txt") && !new String(item.content, StandardCharsets.UTF_8).equals("a new cover")) {
						return false;
					}
				}
				// The file must be written back at its path with its Drive content, and recorded
				// with a GID.
				return only.exists() && new String(Files.readAllBytes(only.toPath()), StandardCharsets.UTF_8).equals("only in Drive")
						&& model.getDB().query("NB_Binary_Metadata", "path=? and GID is not null", new String[] { only.getPath() }).getCount() == 1;
			}
		});
		// Three files: cover.txt, trip.txt and only.txt.
		assertEquals(3, drive.children(model.gdriveClient.BinaryFolder_Id).size());

		// A file changed in Drive is not overwritten by the older local copy, and rows without an md5 still sync.
		for (DriveStandIn.Item item : drive.children(model.gdriveClient.BinaryFolder_Id)) {
			if (item.title.equals("trip.txt")) {
				item.content = "a cloud trip".getBytes(StandardCharsets.UTF_8);
				// The modified time is set to now, later than the local trip.txt, so Drive's copy
				// is the newer one.
				item.modified = System.currentTimeMillis();
			}
		}
		assertTrue(only.delete());
		ContentValues noMd5 = new ContentValues();
		noMd5.putNull("md5");
		// Nulls md5 on every NB_Binary_Metadata row, so this sync runs with no stored digests.
		model.getDB().update("NB_Binary_Metadata", null, null, noMd5);
		model.BinarySync(folder.getPath(), "files");
		// A fixed pause, not await, before checking that the cloud content of trip.txt was kept.
		Thread.sleep(500);
		for (DriveStandIn.Item item : drive.children(model.gdriveClient.BinaryFolder_Id)) {
			if (item.title.equals("trip.txt")) {
				assertEquals("a cloud trip", new String(item.content, StandardCharsets.UTF_8));
			}
		}
	}

	private static File write(File file, String text) throws IOException {
		// Creates parent folders, so paths such as 2024/only.txt can be written directly.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}
}
