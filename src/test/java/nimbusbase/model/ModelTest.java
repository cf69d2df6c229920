/*
 * Checks Model and GeneralModel against a local DBAdapter database, and
 * GDriveModel.toCloudStructure on a cursor; none of these tests touches Drive.
 */
package nimbusbase.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;

import java.util.Arrays;

import nimbusbase.utils.DBAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void createInsertsARowAndGeneralModelLoadsEveryTable() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DBAdapter db = new DBAdapter(activity, "models.db");
		db.createTable("notes", new String[] { "title", "count" });
		db.createTable("tags", new String[] { "name" });
		Model notes = new Model().setup("notes", new String[] { "title", "count" });
		notes.setDB(db);
		// The JSON keys match the columns given to setup; count is sent as a number.
		notes.create("{\"title\":\"milk\",\"count\":2}");

		GeneralModel general = new GeneralModel(db);
		// The tables are listed in the order they were created.
		assertArrayEquals(new String[] { "notes", "tags" }, general.getTableList());
		Model loaded = general.modelList.get("notes");
		assertEquals(Arrays.asList("title", "count"), loaded.getAttributes());
		// Removing the brackets leaves exactly one record, so notes holds just the row created
		// above, read back as title milk and count 2.
		assertEquals("{title=milk, count=2}", loaded.records.toString().replaceAll("^\\[|\\]$", ""));
		// A table with no rows still gets a Model, with empty records.
		assertTrue(general.modelList.get("tags").records.isEmpty());
	}

	@Test
	public void toCloudStructureGivesTheRowsColumnsAndValues() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DBAdapter db = new DBAdapter(activity, "rows.db");
		db.createTable("notes", new String[] { "title", "body" });
		ContentValues row = new ContentValues();
		row.put("title", "milk");
		row.put("body", "buy");
		db.insert("notes", row);

		// The cursor holds the single inserted row, and the test expects one object mapping each
		// column to its value.
		JSONObject json = new JSONObject(new GDriveModel(activity).toCloudStructure(db.query("notes", null, null)));
		assertEquals("{\"title\":\"milk\",\"body\":\"buy\"}", json.toString());
	}
}
