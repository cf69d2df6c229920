package nimbusbase.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nimbusbase.utils.BinaryMetadata;
import nimbusbase.utils.NBLog;

/**
 * Signs in to Drive with the device's Google account, keeps the ids of the main folder and of one
 * folder per table, and makes the Drive calls that the models need.
 */
public class GDriveClient {
	private static final String TAG = "NimbusBase";
	private static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	private static final String BINARY_TYPE = "application/octet-stream";

	/**
	 * Static, so every client and model in the process shares one service, and check_auth is true
	 * once any client has signed in.
	 */
	public static Drive service;

	public String mainFolder;
	public String[] subFolders;
	// Filled by the sign-in thread while sync threads read it.
	public Map<String, String> FolderMap = new ConcurrentHashMap<String, String>();
	public String BinaryFolder;
	public String BinaryFolder_Id;
	/**
	 * BinaryMetadata has no equals or hashCode, so this set tells entries apart by instance only.
	 */
	public Set<BinaryMetadata> BinaryList = new HashSet<BinaryMetadata>();
	// Set by the caller of scanGDrive, which spins until the scan thread clears it.
	public volatile boolean binaryLock;

	Activity activity;

	public GDriveClient(String mainFolder, String[] tables, Activity activity) {
		this.mainFolder = mainFolder;
		this.subFolders = tables;
		this.activity = activity;
	}

	/**
	 * On its own thread, since Android allows neither network nor AccountManager's blocking calls on
	 * the main thread: gets a Drive token for the device's Google account, builds the service at the
	 * root URL set by the system property gdrive.rootUrl (Drive's own by default), then finds or
	 * creates the folders.
	 */
	public void authorize() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				AccountManager manager = AccountManager.get(activity);
				Account[] accounts = manager.getAccountsByType("com.google");
				if (accounts.length == 0) {
					NBLog.d(TAG, "no Google account on this device, Drive is not reachable");
					return;
				}
				try {
					// Only the first Google account is used. With true, a failed sign-in shows a
					// notification and gives a null token rather than an exception.
					final String token = manager.blockingGetAuthToken(accounts[0],
							"oauth2:" + DriveScopes.DRIVE, true);
					service = new Drive.Builder(new NetHttpTransport(),
							GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {

								@Override
								public void initialize(HttpRequest request) {
									// The token is fixed at sign-in and sent on every request;
									// nothing here renews it.
									request.getHeaders().setAuthorization("Bearer " + token);
								}
							}).setRootUrl(System.getProperty("gdrive.rootUrl", Drive.DEFAULT_ROOT_URL))
							.setApplicationName(TAG).build();
					// This runs only after service is set, since checkFolder calls it.
					checkFolder();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// authorize returns at once, so callers poll check_auth or FolderMap.
		t.start();
	}

	/**
	 * True as soon as the service is built, which may be before the folders are known.
	 */
	public boolean check_auth() {
		return service != null;
	}

	/**
	 * Finds, or else creates, the main folder and inside it one folder per table, and puts their ids
	 * in FolderMap.
	 */
	public void checkFolder() {
		try {
			String condition = "mimeType='" + FOLDER_TYPE + "' and trashed=false and title='";
			List<File> found = getMetadataList(condition + mainFolder + "'");
			// When several folders match, the first one listed is used.
			File main = found.isEmpty() ? createRootFolder(service, mainFolder) : found.get(0);
			// FolderMap ends with one entry for the main folder plus one per table, e.g. 2 entries
			// with a single table.
			FolderMap.put(mainFolder, main.getId());
			for (String table : subFolders) {
				// The table folder is looked up only inside the main folder, so a same-named
				// folder elsewhere is not matched.
				found = getMetadataList(condition + table + "' and '" + main.getId() + "' in parents");
				File folder = found.isEmpty() ? service.files()
						.insert(new File().setTitle(table).setMimeType(FOLDER_TYPE).setParents(inFolder(main.getId())))
						.execute() : found.get(0);
				FolderMap.put(table, folder.getId());
			}
			NBLog.d(TAG, "checkFolder: " + FolderMap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File createRootFolder(Drive service, String title) throws IOException {
		return service.files().insert(new File().setTitle(title).setMimeType(FOLDER_TYPE)).execute();
	}

	public File insertFile(String content, String title, String mimeType, String folder)
			throws IOException {
		File body = new File().setTitle(title).setMimeType(mimeType)
				.setParents(inFolder(FolderMap.get(folder)));
		return service.files().insert(body, text(content, mimeType)).execute();
	}

	public File updateFile(String content, String title, String mimeType, String fileId,
			String folder) throws IOException {
		File body = new File().setTitle(title).setMimeType(mimeType);
		return service.files().update(fileId, body, text(content, mimeType)).execute();
	}

	public void deleteFile(String fileId) throws IOException {
		service.files().delete(fileId).execute();
	}

	public InputStream downloadFile(String downloadUrl) throws IOException {
		// This goes through the service's request factory, so it carries the bearer header.
		return service.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl)).execute()
				.getContent();
	}

	public List<File> getMetadataList(String q) throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = service.files().list().setQ(q);
		// The first page is always fetched; the loop stops on a null or empty next-page token.
		do {
			FileList files = request.execute();
			result.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return result;
	}

	/**
	 * Lists the Drive folder into a fresh BinaryList on its own thread, which clears binaryLock when
	 * it ends.
	 */
	public void scanGDrive(String folder) {
		// Replaced before the scan thread starts, so entries from an earlier scan are dropped.
		BinaryList = new HashSet<BinaryMetadata>();
		new Thread(new GDriveScanTask(this, folder)).start();
	}

	/**
	 * Uploads the file into the binary folder, keeping its local path as the description so that a
	 * later scan knows where it belongs; null when the upload fails.
	 */
	public File insertBinaryFile(BinaryMetadata f) {
		try {
			File body = new File().setTitle(f.getName()).setDescription(f.getPath())
					.setParents(inFolder(BinaryFolder_Id));
			return service.files().insert(body, binary(f)).execute();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public File updateBinaryFile(BinaryMetadata f) {
		try {
			// An empty File body leaves the metadata as it is and replaces only the content.
			return service.files().update(f.getGID(), new File(), binary(f)).execute();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the content of the Drive file f.getGID() to f.getPath(), making its folders.
	 */
	public static void downloadBinaryFile(BinaryMetadata f) {
		try {
			java.io.File local = new java.io.File(f.getPath());
			local.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(local);
			try {
				// The stream is closed in finally even when the download fails.
				service.files().get(f.getGID()).executeMediaAndDownloadTo(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static List<ParentReference> inFolder(String folderId) {
		return Collections.singletonList(new ParentReference().setId(folderId));
	}

	private static AbstractInputStreamContent text(String content, String mimeType) {
		// Always UTF-8 bytes, whatever mimeType says.
		return new ByteArrayContent(mimeType, content.getBytes(StandardCharsets.UTF_8));
	}

	private static AbstractInputStreamContent binary(BinaryMetadata f) {
		// The file is read from disk when the request is sent, and it is always sent as
		// octet-stream.
		return new FileContent(BINARY_TYPE, new java.io.File(f.getPath()));
	}
}
