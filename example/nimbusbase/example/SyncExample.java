// The library's start: does the app's and the Android host's part and no more, against the Drive
// stand-in on this machine. Run it with: mvn -q test -Dtest=SyncExample
package nimbusbase.example;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;

import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import nimbusbase.model.GDriveModel;
import nimbusbase.model.Model;
import nimbusbase.stubs.DriveStandIn;
import nimbusbase.utils.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android classes, so the Activity and AccountManager used here run on a
 * plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {

	/**
	 * The host's part: the Drive stand-in, gdrive.rootUrl pointed at it, and a Google account that
	 * has a Drive token.
	 */
	public static DriveStandIn startHost(Activity activity) throws IOException {
		DriveStandIn drive = new DriveStandIn();
		// Set before authorize, because the sign-in thread reads gdrive.rootUrl when it builds the
		// Drive service; set any later, requests would go to Drive's default root URL.
		System.setProperty("gdrive.rootUrl", drive.rootUrl);
		AccountManager manager = AccountManager.get(activity);
		Account account = new Account("user@example.com", "com.google");
		shadowOf(manager).addAccount(account);
		// Sign-in takes the first account of type com.google and asks for a token under exactly
		// "oauth2:" plus the Drive scope, so the token must be stored under that same string.
		manager.setAuthToken(account, "oauth2:" + DriveScopes.DRIVE, "example-token");
		return drive;
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DriveStandIn drive = startHost(activity);
		// The notes table is made in example.db before the model is built with that database and
		// table.
		new DBAdapter(activity, "example.db").createTable("notes", new String[] { "title", "body" });

		GDriveModel model = new GDriveModel(activity, "NimbusBase", "example.db", new String[] { "notes" });
		model.authorize();
		// No other sync call follows, so the first wait below relies on this one to carry both
		// rows to Drive.
		model.syncThread(500);

		ContentValues row = new ContentValues();
		row.put("title", "first");
		row.put("body", "from DBAdapter.insert");
		model.getDB().insert("notes", row);
		Model notes = new Model().setup("notes", new String[] { "title", "body" });
		notes.setDB(model.getDB());
		notes.create("{\"title\":\"second\",\"body\":\"from Model.create\"}");

		// mkdirs is needed for 2024 because this class's write does not create parent folders.
		File folder = new File(activity.getFilesDir(), "album");
		new File(folder, "2024").mkdirs();
		write(new File(folder, "cover.txt"), "a cover");
		write(new File(folder, "2024/trip.txt"), "a trip");

		// FolderMap stays empty until the sign-in thread has found the folders, hence the null
		// check; the loop has no timeout and spins until both rows exist as files in the notes
		// folder.
		while (model.gdriveClient.FolderMap.get("notes") == null
				|| drive.children(model.gdriveClient.FolderMap.get("notes")).size() < 2) {
			Thread.sleep(200);
		}
		model.BinarySync(folder.getPath(), "NimbusBase-files");
		// BinaryFolder_Id is null until the binary sync sets it; two children means both files are
		// uploaded, and the folder 2024 is not counted among them.
		while (model.gdriveClient.BinaryFolder_Id == null
				|| drive.children(model.gdriveClient.BinaryFolder_Id).size() < 2) {
			Thread.sleep(200);
		}

		System.out.println("== The Drive stand-in holds:");
		for (String folderId : new String[] { model.gdriveClient.FolderMap.get("notes"),
				model.gdriveClient.BinaryFolder_Id }) {
			System.out.println("folder " + drive.items.get(folderId).title + ":");
			for (DriveStandIn.Item item : drive.children(folderId)) {
				// Binary uploads keep their local path as the description, so they print with
				// "from" and that path; items with no description print only their title and
				// content.
				System.out.println("  " + item.title + (item.description == null ? "" : " from " + item.description)
						+ ": " + new String(item.content, StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Unlike the test helper of the same name, this does not create parent folders.
	 */
	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
