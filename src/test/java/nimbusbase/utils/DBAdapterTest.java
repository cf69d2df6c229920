/*
 * Exercises DBAdapter on test.db under Robolectric, where setUp makes a notes table with title and
 * body columns before each test. The tests cover how init records rows in NB_Metadata and how
 * triggers record later changes, the table helpers, and should_DumpData. Columns of the metadata
 * cursor are read by position: 2 is the table name, 3 a status number, and 4 a time in seconds.
 */
package nimbusbase.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	private DBAdapter db;

	@Before
	public void setUp() {
		db = new DBAdapter(RuntimeEnvironment.getApplication(), "test.db");
		db.createTable("notes", new String[] { "title", "body" });
	}

	private static ContentValues note(String title) {
		ContentValues row = new ContentValues();
		row.put("title", title);
		row.put("body", "text of " + title);
		return row;
	}

	@Test
	public void initRecordsRowsAndTriggersRecordEachChange() {
		db.insert("notes", note("milk"));
		// The row is inserted before init, so init itself must record it.
		db.init();
		Cursor recorded = db.getMetadataTable();
		assertEquals(1, recorded.getCount());
		recorded.moveToFirst();
		assertEquals("notes", recorded.getString(2));
		assertEquals(1, recorded.getInt(3));
		// A time in seconds, accepted within 5 seconds of now.
		assertEquals(System.currentTimeMillis() / 1000, recorded.getLong(4), 5);
		assertEquals(1, db.getUnSync().getCount());

		db.insert("notes", note("bread"));
		db.update("notes", "title=?", new String[] { "milk" }, note("milk"));
		db.delete("notes", "title=?", new String[] { "bread" });
		Cursor changed = db.getUnSync();
		// The insert of bread, the update of milk and the delete of bread leave two unsynced
		// entries, one per row.
		assertEquals(2, changed.getCount());
		while (changed.moveToNext()) {
			long now = System.currentTimeMillis() / 1000;
			// Entries with status 2 are expected to carry 9999999999 as their time; all others
			// carry the current time in seconds.
			long expected = changed.getInt(3) == 2 ? 9999999999L : now;
			assertEquals(expected, changed.getLong(4), 5);
		}
	}

	@Test
	public void tableHelpersCreateListDescribeAndDropTables() {
		// exitsTable returns an int, 1 for a present table and 0 for an absent one.
		assertEquals(1, db.exitsTable("notes"));
		assertEquals(0, db.exitsTable("tags"));
		db.createTable("tags", new String[] { "name" });
		db.init2();
		assertArrayEquals(new String[] { "notes", "tags" }, db.getAllTable());
		db.setSyncTables(new String[] { "tags" });
		// After setSyncTables, getAllTable returns only the tables given to it.
		assertArrayEquals(new String[] { "tags" }, db.getAllTable());

		LinkedHashMap<String, String> fields = db.getTableFieldsInfo("notes");
		// Columns come back in creation order, each typed TEXT.
		assertEquals("{title=TEXT, body=TEXT}", fields.toString());

		long row = db.insert("notes", note("milk"));
		JsonObject json = db.sqlite2JsonObject("notes", String.valueOf(row));
		assertEquals("{\"title\":\"milk\",\"body\":\"text of milk\"}", json.toString());
		// An unknown row id gives an empty JSON object, not an error.
		assertEquals("{}", db.sqlite2JsonObject("notes", "99").toString());
		assertEquals(1, db.query("notes", "title=?", new String[] { "milk" }).getCount());
		db.createTable("notes", new String[] { "title", "body" });
		// Creating a table that already exists leaves it empty, so the milk row is gone.
		assertEquals(0, db.query("notes", null, null).getCount());

		db.deleteTable("tags");
		assertEquals(0, db.exitsTable("tags"));
	}

	@Test
	public void shouldDumpDataOnlyWhileNoRowHasAGID() {
		db.init();
		db.insert("notes", note("milk"));
		ContentValues gid = new ContentValues();
		gid.put("GID", "file1");
		db.update("NB_Metadata", null, null, gid);
		// While any metadata row has a GID, the result is false and the data stays.
		assertFalse(db.should_DumpData());
		assertEquals(1, db.query("notes", null, null).getCount());

		gid.putNull("GID");
		db.update("NB_Metadata", null, null, gid);
		assertTrue(db.should_DumpData());
		// Once no row has a GID, the call itself empties both notes and NB_Metadata, so calling it
		// has side effects.
		assertEquals(0, db.query("notes", null, null).getCount());
		assertEquals(0, db.getMetadataTable().getCount());
	}
}
