/*
 * Keeps rows of a local SQLite database and files in a local folder in step with Google Drive. For
 * rows, each managed row has an NB_Metadata entry (NID, GID, table, rowId, timeStamp). sync() runs
 * on a background thread: it fills missing NIDs, confirms that folder ids are known, compares
 * local metadata with per-folder Drive listings, and sorts entries into upload, Drive-delete,
 * download and local-delete sets that go to the per-row worker methods. The static count, locked
 * and changed fields are shared by all instances; the timer in syncThread starts sync only when
 * nothing is locked or outstanding. For files, BinarySync matches scanLocal and scanGDrive results
 * by path and md5 and starts upload or download threads.
 */
package nimbusbase.model;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import nimbusbase.client.GDriveClient;
import nimbusbase.utils.BinaryMetadata;
import nimbusbase.utils.DBAdapter;
import nimbusbase.utils.FileUtil;
import nimbusbase.utils.MetaData;
import nimbusbase.utils.NBLog;

import org.json.JSONObject;

public class GDriveModel {

	/**
	 * Number of per-row operations still outstanding. sync increments it before starting each
	 * upload or update, insert_update_to_sqlite and delete_at_local increment it themselves, and
	 * every worker decrements it in its finally block, so the timer waits until it returns to
	 * zero.
	 */
	public static final AtomicInteger count = new AtomicInteger();
	/**
	 * True while sync is comparing and dispatching. Upload and delete threads may still be running
	 * after it clears, which is why the timer also checks count.
	 */
	private static boolean locked;
	/**
	 * Becomes true once one sync run finds ids for the main folder and every table folder. Until
	 * then a sync run only checks folders and returns, so the first sync() call never moves data.
	 */
	private static boolean checkFolder;
	private static boolean loadingFromGDrive;
	/**
	 * Seconds. sync sets it to 0 before both queries and afterwards stores the newest Drive
	 * modified time it saw.
	 */
	private static long lastSyncTime;
	private static int syncCount;

	private static Random randGen = null;
	private static char[] numbersAndLetters = null;
	private static String category;

	Activity activity;

	public GDriveClient gdriveClient;
	public DBAdapter DB;

	protected static final String TAG = "Nimbusbase";

	/**
	 * Resets the static state shared by every instance. DB and gdriveClient stay null here, so
	 * setDB and setGdriveClient must be called before any sync method.
	 */
	public GDriveModel(Activity activity) {
		this.activity = activity;
		checkFolder = false;
		loadingFromGDrive = false;
		lastSyncTime = 0L;
		syncCount = 0;
		count.set(0);
		changed = false;
	}

	/**
	 * Opens the named database and applies the optional table restriction before init. The Drive
	 * client receives every table name from the adapter, and sync later uses these names as folder
	 * names.
	 */
	public GDriveModel(Activity activity, String mainFolder, String ManagedDBName,
			String[] ManagedTables) {
		this.activity = activity;
		checkFolder = false;
		loadingFromGDrive = false;
		lastSyncTime = 0L;
		syncCount = 0;
		count.set(0);
		changed = false;

		DB = new DBAdapter(activity, ManagedDBName);
		if (ManagedTables != null) {
			DB.setSyncTables(ManagedTables);
		}
		DB.init();
		DB.init2();
		gdriveClient = new GDriveClient(mainFolder, DB.getAllTable(), activity);
		this.setDB(DB);
		this.setGdriveClient(gdriveClient);
	}

	public GDriveClient getGdriveClient() {
		return gdriveClient;
	}

	public void authorize() {

		gdriveClient.authorize();
	}

	public boolean check_authorized() {
		return gdriveClient.check_auth();
	}

	public void setGdriveClient(GDriveClient gdriveClient) {
		this.gdriveClient = gdriveClient;
	}

	public DBAdapter getDB() {
		return DB;
	}

	public void setDB(DBAdapter dB) {
		DB = dB;
	}

	/**
	 * Serialises only the row the cursor lands on after moveToFirst, with every column read as a
	 * string. SQL NULL columns are dropped, because JSONObject.put with a null value removes the
	 * key. On an empty cursor the first getString throws, the exception is caught, and "{}" is
	 * returned.
	 */
	public String toCloudStructure(Cursor c) {
		JSONObject jsObject = new JSONObject();

		try {

			c.moveToFirst();
			System.out.println("to  clouding:::::::::::" + c.getCount());

			int columnCount = c.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				System.out.println(c.getColumnName(i) + ":::::::::::"
						+ c.getString(i));
				jsObject.put(c.getColumnName(i), c.getString(i));

			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return jsObject.toString();

	}

	public void fromCloudStructure() {

	}

	public void diff_objects() {

	}

	/**
	 * Reads and serialises the row on the caller's thread, then uploads it on a new thread as a
	 * file titled with the NID inside the table's folder. The return value is always null. count
	 * is decremented in finally even when the upload fails, so the caller must increment it first,
	 * as sync does.
	 */
	public File add_to_cloud(String NID, String tableName, String rowId) {
		JsonObject jsonObject = DB.sqlite2JsonObject(tableName, rowId);

		final String content = jsonObject.toString();

		try {

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {

					try {

						File file = gdriveClient.insertFile(content, NID,
								"text/plain", tableName);
						// Drive modified times are in milliseconds and metadata stores seconds, so
						// 1700000000123 becomes 1700000000.
						long time = file.getModifiedDate().getValue() / 1000;
						System.out.println("新上传的文件：" + time);

						// The row is located through the returned file title, which is the NID
						// passed to insertFile. This records the new GID and marks the row as
						// synced.
						String sql = "update  NB_Metadata   set sync= 1 , timeStamp =?, GID=? WHERE  NID=?;";

						DB.getWritableDatabase().execSQL(sql,
								new Object[] { String.valueOf(time), file.getId(), file.getTitle() });
					} catch (Exception ex) {
						ex.printStackTrace();

					} finally {

						count.decrementAndGet();
						changed = true;
					}

				}

			});
			t.start();

		} catch (Exception e1) {

			e1.printStackTrace();

		}
		return null;

	}

	/**
	 * On a new thread, removes the Drive file and then the metadata row that carries its GID.
	 * count is decremented and changed is set in finally, whether or not the delete succeeded.
	 */
	public void delete_from_cloud(final String gid) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					System.out.println("delete from cloud");
					gdriveClient.deleteFile(gid);
					String sql = "delete from  NB_Metadata   WHERE  GID=?;";

					DB.getWritableDatabase().execSQL(sql, new Object[] { gid });
				} catch (Exception ex) {
					ex.printStackTrace();

				} finally {

					count.decrementAndGet();
					changed = true;
				}

			}

		});
		t.start();

	}

	/**
	 * Same flow as add_to_cloud, but it overwrites the existing Drive file GID with the freshly
	 * serialised row and records the returned modified time in seconds.
	 */
	public void update_to_cloud(String NID, String GID, String tableName,
			String rowId) {
		JsonObject jsonObject = DB.sqlite2JsonObject(tableName, rowId);
		final String newContent = jsonObject.toString();
		System.out.println("update to cloud" + "  &&&&&&&&&&&&&" + newContent);

		try {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {

						File file = gdriveClient.updateFile(newContent,
								NID, "text/plain", GID, tableName);
						long time = file.getModifiedDate().getValue() / 1000;
						System.out.print("modify !!!!!!!!!!!!!!" + "file "
								+ time);


						String sql = "update  NB_Metadata   set sync= 1 , timeStamp =?, GID=? WHERE  NID=?;";

						DB.getWritableDatabase().execSQL(sql,
								new Object[] { String.valueOf(time), file.getId(), file.getTitle() });

					} catch (Exception ex) {
						ex.printStackTrace();

					} finally {
						count.decrementAndGet();
						changed = true;
					}
				}

			});

			t.start();
		} catch (Exception e1) {
		}

	}

	public void update_to_local(Drive service, String object_id) {

	}

	/**
	 * Runs on the caller's thread, which is sync's worker thread. For Drive-sourced metadata,
	 * getRowID holds the file's download URL, not a row id. It increments count at the start and
	 * decrements it in finally.
	 */
	public void insert_update_to_sqlite(MetaData t) {


		try {
			count.incrementAndGet();
			InputStream content = gdriveClient.downloadFile(t.getRowID());
			String content2 = inputStream2String(content);
			content.close();

			// 创建文件内容提取类，方便获取用于修改的数据
			System.out.println("云端有，下载的内容为：" + content2);

			JsonParser p = new JsonParser();
			// Content that is not a JSON object fails this cast, and the outer catch swallows the
			// error.
			JsonObject jsonObject = (JsonObject) p.parse(content2);
			System.out.println("转为json：" + jsonObject.entrySet());

			long rowID;
			// 检查本地是否有，如果有，修改即可，无需数据移动！

			Cursor c = DB.query("NB_Metadata", "NID=?", new String[] { t.getNID() });
			c.moveToFirst();
			if (c.getCount() > 0) {
				// Column 3 is rowId, using the same NB_Metadata column order that sync reads (NID,
				// GID, tableName, rowId, timeStamp).
				String rowIDString = c.getString(3);
				c.close();

				ContentValues cv = new ContentValues();

				Iterator<Entry<String, JsonElement>> it = jsonObject
						.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, JsonElement> prope = it.next();

					if (!prope.getValue().isJsonNull()) {

						// JSON null is stored as "".
						cv.put(prope.getKey(), Model.jsonElement2String(prope.getValue()));

					} else {
						cv.put(prope.getKey(), "");
					}
				}
				DB.getWritableDatabase().update(t.getTable(), cv, "rowID=?",
						new String[] { rowIDString });

				cv = new ContentValues();
				cv.put("timeStamp", t.getTimeStamp());
				DB.getWritableDatabase().update("NB_Metadata", cv,
						"tableName=? and rowId=?",
						new String[] { t.getTable(), rowIDString });
				return;
			}
			c.close();

			// 没有的情况下，插入即可。。
			ContentValues newItem = new ContentValues();
			Iterator<Entry<String, JsonElement>> it = jsonObject.entrySet()
					.iterator();
			while (it.hasNext()) {
				Entry<String, JsonElement> prope = it.next();

				if (!prope.getValue().isJsonNull()) {

					newItem.put(prope.getKey(), Model.jsonElement2String(prope.getValue()));

				} else {
					newItem.put(prope.getKey(), "");
				}
			}
			// The following metadata update matches tableName and the new rowId, so it only takes
			// effect if an NB_Metadata row for that id already exists after the insert.
			rowID = DB.insert(t.getTable(), newItem);
			// 插入后，修改元数据表
			ContentValues cv = new ContentValues();
			cv.put("NID", t.getNID());
			cv.put("GID", t.getGID());
			cv.put("timeStamp", t.getTimeStamp());
			DB.getWritableDatabase().update("NB_Metadata", cv,
					"tableName=? and rowId=?",
					new String[] { t.getTable(), "" + rowID });
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			count.decrementAndGet();
			changed = true;

		}

	}

	/**
	 * Deletes the data row whose rowID equals getRowID() and the metadata row with the same NID,
	 * on the caller's thread.
	 */
	public void delete_at_local(MetaData t) {

		try {
			count.incrementAndGet();
			DB.delete(t.getTable(), "rowID=?", new String[] { t.getRowID() });
			DB.delete("NB_Metadata", "NID=? ", new String[] { t.getNID() });
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			count.decrementAndGet();
			changed = true;

		}

	}

	/**
	 * Returns null when length is below 1. Otherwise every character is drawn from the 36 digits
	 * and capital letters.
	 */
	public static final String randomString(int length) {
		if (length < 1) {
			return null;
		}
		// Create a char buffer to put random letters and numbers in.
		char[] randBuffer = new char[length];
		// This method never assigns the static randGen; the names below are locals. The branch
		// therefore runs on every call with a new Random.
		if (randGen == null) {
			Random randGen = new Random();
			char[] numbersAndLetters = ("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ")
					.toCharArray();
			for (int i = 0; i < randBuffer.length; i++) {
				randBuffer[i] = numbersAndLetters[randGen.nextInt(36)];
			}
		}
		return new String(randBuffer);
	}

	// update NID
	public void updateNID() {

		Cursor c = DB.query("NB_Metadata", "NID is null or  NID=? ",
				new String[] { "" });

		System.out.println("进入查找 NID 查漏补缺修水管工程~！！");
		if (c.getCount() > 0) {

			System.out.println("进入查找 NID 查漏补缺修水管工程~！！ 找到条数："
					+ c.getCount());
			c.moveToFirst();
			SQLiteDatabase db = DB.getWritableDatabase();

			db.beginTransaction();
			try {
				for (int i = 0; i < c.getCount(); i++) {
					StringBuffer b = new StringBuffer();
					b.append(randomString(8));
					b.append("-");
					b.append(randomString(4));
					b.append("-");

					b.append(randomString(4));
					b.append("-");

					b.append(randomString(4));
					b.append("-");

					b.append(randomString(12));

					ContentValues cv = new ContentValues();
					cv.put("NID", b.toString());

					db.update("NB_Metadata", cv, "tableName=? and rowId =?",
							new String[] { c.getString(2), c.getString(3) });
					c.moveToNext();
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

		}
		c.close();

	}

	public void load_all_from_cloud() {

	}

	public static boolean changed;

	/**
	 * All work happens on a new thread. The caller returns at once and cannot tell when the run or
	 * its spawned workers finish.
	 */
	public void sync() {

		System.out.println("开始同步操作。。。");

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {


				updateNID();

				// On the first run the flag is set optimistically, and any missing main-folder or
				// table-folder id clears it again. Both branches return, so data sync starts only
				// on a later run after a successful check.
				if (!checkFolder) {
					checkFolder = true;

					if (gdriveClient.FolderMap.get(gdriveClient.mainFolder) == null
							|| gdriveClient.FolderMap.get(gdriveClient.mainFolder)
									.equals(""))
						checkFolder = false;

					for (String t : DB.getAllTable()) {
						if (gdriveClient.FolderMap.get(t) == null
								|| gdriveClient.FolderMap.get(t).equals(""))
							checkFolder = false;
					}

					if (checkFolder) {
						NBLog.d(TAG, "checkFolder finish~!!!!!!!!!!!!!!!!!!!!!!");

						return;
					} else {
						NBLog.d(TAG, "checkFolder not finish~!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						// 如果checkFolder 未成功，重新尝试，不过可能重新checkFolder涉及的path 和ID

						if (!gdriveClient.check_auth()) {
							System.out.println("再认证~！！！");
							gdriveClient.checkFolder();

						}

						return;
					}
				}

				locked = true;

				// Because the stamp is zeroed here, the local query takes every row with timeStamp
				// above 0 and the Drive query takes every non-trashed file. Rows with a zero stamp
				// are never compared.
				lastSyncTime =0;

				// 读取本地
				System.out.println(">>process  sqlite");
				HashSet<MetaData> setA = new HashSet<MetaData>();

				Cursor c = DB.query("NB_Metadata", "timeStamp > ?",
						new String[] { String.valueOf(lastSyncTime) });

				if (c.getCount() > 0) {
					c.moveToFirst();
					for (int i = 0; i < c.getCount(); i++) {
						String nID = c.getString(0);
						String gID = c.getString(1);
						String table = c.getString(2);
						String rowID = c.getString(3);
						long timeStamp = c.getLong(4);
						// An empty string replaces a null GID so that the later equals("") and GID
						// comparisons cannot throw.
						if (gID == null)
							gID = "";

						MetaData item = new MetaData(nID, gID, table, rowID,
								timeStamp);
						setA.add(item);
						c.moveToNext();

					}

				}
				c.close();

				for (MetaData t : setA) {
					System.out.println(">>>>>>>>>>" + t.toString());
				}
				// 云端
				System.out.println(">>process  GDrive");
				HashSet<MetaData> setB = new HashSet<MetaData>();

				// getTimezoneOffset is in minutes, positive west of UTC. With lastSyncTime 0 and
				// an offset of -480, this gives (0 - 28800) * 1000 = -28800000 ms.
				DateTime dT = new DateTime(
						(lastSyncTime + new Date().getTimezoneOffset() * 60) * 1000);

				// Keeps the first 22 characters, which for a yyyy-MM-ddTHH:mm:ss.SSS string are
				// the date, the time and two fraction digits.
				String queryTime = dT.toStringRfc3339().substring(0, 22);
				long newlastTime = 0;


				System.out.println("+++++++++++++++++++++++++++++++++++++++++++++");
				System.out.println("lastSyncTime::" + lastSyncTime + "timeShift:"
						+ new Date().getTimezoneOffset() + "::" + "::"
						+ queryTime);
				System.out.println("+++++++++++++++++++++++++++++++++++++++++++++");

				try {
					// Makes one Drive query per sub folder. The folder name becomes the table, the
					// file title the NID, and the download URL is stored where local entries keep
					// the rowId.
					for (String folder : gdriveClient.subFolders) {
						String folderID = gdriveClient.FolderMap.get(folder);
						String queryString = "'"
								+ folderID
								+ "'  in parents  and   trashed=false  and modifiedDate >'"
								+ queryTime + "'";
						System.out.println("开始读取文件夹下的数据：" + folder +queryString);

						List<File> response = gdriveClient
								.getMetadataList(queryString);

						System.out.println("读取到 文件数量为：" + response.size());


						for (File f : response) {

							String nID = f.getTitle();
							String gID = f.getId();
							String table = folder;
							String rowID = f.getDownloadUrl();

							// newlastTime ends as the largest Drive modified time across all
							// folders, in seconds.
							long timeStamp = f.getModifiedDate().getValue() / 1000;
							if (timeStamp > newlastTime)
								newlastTime = timeStamp;

							MetaData item = new MetaData(nID, gID, table, rowID,
									timeStamp);
							setB.add(item);
						}

					}
				} catch (IOException e) {
					e.printStackTrace();
					// Without the cloud's list every synced row would look deleted in Drive.
					locked = false;
					return;
				}

				for (MetaData t : setB) {
					System.out.println(">>>>>>>>>>" + t.toString());
				}


				HashSet<MetaData> setA1 = new HashSet<MetaData>();
				HashSet<MetaData> setB1 = new HashSet<MetaData>();
				HashSet<MetaData> setC = new HashSet<MetaData>();// 同步
				HashSet<MetaData> setD = new HashSet<MetaData>();// 同步
				HashSet<MetaData> setE = new HashSet<MetaData>();// 删除
				HashSet<MetaData> setF = new HashSet<MetaData>();// 删除
				
				

				// setA1 and setB1 both copy setB, so the nested loop can remove entries from setB
				// while iterating the copies.
				for (MetaData t : setB) {
					setA1.add(t);
				}
				for (MetaData t : setB) {
					setB1.add(t);
				}

				// 此处为，在云端存在两个同样的ID的情况，时间早的那个认为是冗余的。应进入删除处理
				for (MetaData t1 : setA1) {
					for (MetaData t2 : setB1) {

						if (t1.getNID().equals(t2.getNID())) {
							System.out.println(t1.getGID() + ":" + t2.getGID());
							if (!t1.getGID().equals(t2.getGID())) {
								if (t1.getTimeStamp() < t2.getTimeStamp()) {
									setE.add(t1);
									setB.remove(t1);
									System.out
											.println("&&&&&&&&&& 找到一条重复："
													+ t1.getNID());
								}

							}

						}
					}
				}

				setA1.clear();
				setB1.clear();

				for (MetaData t : setA) {
					setA1.add(t);
				}
				for (MetaData t : setB) {
					setB1.add(t);
				}

				// Membership here depends on MetaData's equals and hashCode. Entries matched in
				// this way need no action and leave both sets.
				for (MetaData t1 : setA1) {

					if (setB.contains(t1)) {

						System.out.println("  same as GDrive");
						setA.remove(t1);
						setB.remove(t1);

					} else {// 如果在sqlite中存在，但在GDrive中没有：

						if (t1.getGID().equals("")) { // sqlite中没有GID：一定是新增的；
							System.out.println("not in  GDrive  ,will upload");
							setC.add(t1);
							setA.remove(t1);
							continue;
						}
						// Gid不为空，还未更新到本地绿表中的，如果是删除的，去删除即可~！
						Long lastStamp = Long.valueOf("9999999999");

						for (MetaData t2 : setB1) {
							if (t1.getNID().equals(t2.getNID())
									&& t1.getGID().equals(t2.getGID())) {
								if (t1.getTimeStamp() == lastStamp) {// 在flag
																		// 表中的时间戳为10个9,说明已删除，不管云端地操作，执行删除！！
									System.out
											.println("have delete in sqlite ,will delete in gdrive"
													+ t1.getTimeStamp()
													+ ";"
													+ t2.getTimeStamp());
									setE.add(t1);
									setA.remove(t1);
									setB.remove(t2);
									continue;
								}

								// A strictly newer local stamp sends the row to upload (an update,
								// since its GID is set). Equal or older stamps send the Drive copy
								// to setD for download.
								if (t1.getTimeStamp() > t2.getTimeStamp()) {
									System.out.println("all have,but  sqlite  newer"
											+ t1.getTimeStamp()
											+ ";"
											+ t2.getTimeStamp());
									setC.add(t1);
									setA.remove(t1); // 避免更新后，作为删除
									setB.remove(t2);
								} else {
									System.out.println("all have ,but  GDrive newer"
											+ t1.getTimeStamp()
											+ ";"
											+ t2.getTimeStamp());

									// 把：对应关系，不作删除。 GID更新下，timeStam也更新下
									setD.add(t2);
									setA.remove(t1);
									setB.remove(t2);
								}

							}
						}
					}
				}
				setA1.clear();
				setB1.clear();

				// B中剩下的是，GDrive 有，但sqlite 中没有，更新记录即可
				for (MetaData t : setA) {
					setA1.add(t);
				}
				for (MetaData t : setB) {
					setB1.add(t);
				}
				// Local entries still unmatched that have a GID were synced before but are no
				// longer listed in Drive, so they are deleted locally.
				if (!setA.isEmpty()) {
					for (MetaData t1 : setA1) {
						if (!t1.getGID().equals("")) {
							System.out
									.println("sqlite have GID but not  in GDRive. will delete"
											+ t1.getTimeStamp() + ";");
							setF.add(t1);
							setA.remove(t1);
						}
					}
				}

				// Any Drive entry left unpaired is downloaded into SQLite.
				if (!setB.isEmpty()) {
					for (MetaData t1 : setB1) {
						System.out
								.println("in GDrive but  not in sqlite, insrt to  sqlite;"
										+ t1.getTimeStamp());
						setD.add(t1);
						setB.remove(t1);
					}
				}

				System.out.println("最后  " + setA.size() + ": " + setB.size());

				if (setC.size() != 0 || setD.size() != 0 || setE.size() != 0
						|| setF.size() != 0) {
					changed = true;
					System.out.println("数据改变了~！！！！！！！！！！！！！！！");
				}

				// Uploads and Drive deletions run on their own threads. Downloads and local
				// deletions run in order on this thread, so locked clears only after they finish.
				try {


					for (final MetaData t : setC) {

						if(!t.getGID().equals("")){
								count.incrementAndGet();
							update_to_cloud(t.getNID(),t.getGID(), t.getTable(), t.getRowID());
						} else {
								count.incrementAndGet();
								add_to_cloud(t.getNID(),t.getTable(), t.getRowID());
						}
					}

					for (final MetaData t : setE) {

						if(!t.getGID().equals("")){
							count.incrementAndGet();
						}
						delete_from_cloud(t.getGID());
					}

					for (final MetaData t : setD) {
						insert_update_to_sqlite(t);
					}

					for (final MetaData t : setF) {
						delete_at_local(t);
					}

				} catch (Exception ex) {
					ex.printStackTrace();

				} finally {
						locked = false;
				}
				// Stored after dispatch even if a worker failed. The next run still sets it back
				// to 0 before querying.
				lastSyncTime = newlastTime;

			}

		});
		t.start();

	}

	/**
	 * Creates a new Timer on each call. Its first tick comes after 1 s and later ticks every
	 * period ms. Each tick checks authorisation, then requires locked to be false and count to be
	 * zero before starting sync.
	 */
	public void syncThread(final int period) {

		TimerTask task = new TimerTask() {
			public void run() {

				if(gdriveClient.check_auth()){

				if (!locked && count.get() == 0) {

					System.out.println("new   sync thread~!!!!!!!!!!!!!!!!!!");
					sync();

				} else {
					System.out
							.println("last sync  not  finished, would not  start . locked:"
									+ locked + count);
				}
				}
			}
		};
		java.util.Timer timer = new java.util.Timer();
		timer.schedule(task, 1 * 1000, period);
	}

	/**
	 * Copies the stream one byte at a time and decodes it with the platform default charset. The
	 * caller closes the stream.
	 */
	public static String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;
		while ((i = is.read()) != -1) {
			baos.write(i);
		}
		return baos.toString();
	}

	// 二进制扫描，与GDrive上文件同步，另外也要与本地数据库
	public Set<BinaryMetadata> scanLocal(String appDataFolder) {
		Set<BinaryMetadata> setA = new HashSet<BinaryMetadata>();
		category = appDataFolder;

		FileUtil fileUtil = new FileUtil(appDataFolder);
		Set<BinaryMetadata> fileList = fileUtil.scaner();
		// 开始与数据库中的记录开始对比，更新！
		for (BinaryMetadata f : fileList) {
			if (!f.getType().equals("folder")) {
				Cursor c = DB.query("NB_Binary_Metadata",
						"path =? and name = ?",
						new String[] { f.getPath(), f.getName() });

				if (c.getCount() > 0) {
					c.moveToFirst();
					String md5_before = c.getString(c.getColumnIndex("md5"));
					// A null md5 from the scan leaves the stored row unchanged; a null stored md5 is
					// replaced.
					if (f.getMd5() != null && !f.getMd5().equals(md5_before)) {
						ContentValues cv = new ContentValues();
						cv.put("md5", f.getMd5());
						cv.put("timeStamp", f.getLastModify());
						DB.update("NB_Binary_Metadata", "path =? and name = ?",
								new String[] { f.getPath(), f.getName() }, cv);

					}

				} else {
					ContentValues cv = new ContentValues();
					cv.put("name", f.getName());
					cv.put("path", f.getPath());
					cv.put("type", f.getType());
					cv.put("timeStamp", f.getLastModify());
					cv.put("md5", f.getMd5());
					DB.insert("NB_Binary_Metadata", cv);
				}
				c.close();
			}
		}

		Cursor c = DB.query("NB_Binary_Metadata", null, null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				String name = c.getString(0);
				String path = c.getString(1);
				String type = c.getString(2);
				String GID = c.getString(3);
				String md5 = c.getString(4);
				Long lastModify = c.getLong(5);

				setA.add(new BinaryMetadata(name, path, type, GID, lastModify,
						md5));

				c.moveToNext();
			}
		}
		c.close();
		return setA;

	}

	public Set<BinaryMetadata> scanGDrive(String appDataFolder) {

		// Blocks the calling thread, spinning until the client clears binaryLock, then returns the
		// client's BinaryList.
		gdriveClient.binaryLock = true;
		gdriveClient.scanGDrive(appDataFolder);

		while (gdriveClient.binaryLock) {

		}
		System.out.println("返回扫描列表~！！！！！！！！！！！！");

		return gdriveClient.BinaryList;
	}

	/**
	 * Records the new GID and the Drive modified time in milliseconds, unlike row metadata, which
	 * is in seconds. The row is matched by path alone, and nothing is written if the upload
	 * returns null.
	 */
	private void binary_add_to_cloud(final BinaryMetadata metadata) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				File file = gdriveClient.insertBinaryFile(metadata);
				if (file != null) {
					String gID = file.getId();
					ContentValues cv = new ContentValues();
					cv.put("GID", gID);
					cv.put("timeStamp", file.getModifiedDate().getValue());
					DB.update("NB_Binary_Metadata", "path = ?",
							new String[] { metadata.getPath() }, cv);
				}

			}

		});
		t.start();

	}

	/**
	 * Downloads the file, then inserts a metadata row of type "file" carrying Drive's GID, md5 and
	 * modified time.
	 */
	private void binary_add_to_local(final BinaryMetadata metadata) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				GDriveClient.downloadBinaryFile(metadata);
				ContentValues cv = new ContentValues();
				cv.put("name", metadata.getName());
				cv.put("path", metadata.getPath());
				cv.put("type", "file");
				cv.put("timeStamp", metadata.getLastModify());
				cv.put("md5", metadata.getMd5());
				cv.put("GID", metadata.getGID());
				DB.insert("NB_Binary_Metadata", cv);

			}

		});
		t.start();

	}

	/**
	 * Only the timeStamp of the row with this path is refreshed. md5 keeps the value scanLocal
	 * stored.
	 */
	private void binary_update_to_cloud(final BinaryMetadata metadata) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				File file = gdriveClient.updateBinaryFile(metadata);

				ContentValues cv = new ContentValues();
				cv.put("timeStamp", file.getModifiedDate().getValue());

				DB.update("NB_Binary_Metadata", "path = ?",
						new String[] { metadata.getPath() }, cv);

			}

		});
		t.start();

	}

	// 开启同步，同步单位：每个文件！
	public void BinarySync(String localPath, String GFolder) {

		Set<BinaryMetadata> setA = scanLocal(localPath);

		Set<BinaryMetadata> setB = scanGDrive(GFolder);
		System.out.println("==================本地数据");
		for (BinaryMetadata a : setA) {
			System.out.println(a);

		}

		System.out.println("==================本地数据结束++++++++++++++++++++++++++++");

		System.out.println("==================云端数据");
		for (BinaryMetadata b : setB) {
			System.out.println(b);

		}

		System.out.println("==================云端数据结束++++++++++++++++++++++++++++");

		Set<BinaryMetadata> setC1 = new HashSet<BinaryMetadata>();// sqlite 新增，更新，同步到cloud；云端此记录可能存在；
		Set<BinaryMetadata> setD1 = new HashSet<BinaryMetadata>();// 云端新增，更新，同步到Sqlite；
		Set<BinaryMetadata> setC2 = new HashSet<BinaryMetadata>();// 本地较新，更新到云端；
		Set<BinaryMetadata> setD2 = new HashSet<BinaryMetadata>();// 云端较新；
		Set<BinaryMetadata> setE = new HashSet<BinaryMetadata>();
		Set<BinaryMetadata> setF = new HashSet<BinaryMetadata>();// 删除；

		Set<BinaryMetadata> setA1 = new HashSet<BinaryMetadata>();
		Set<BinaryMetadata> setB1 = new HashSet<BinaryMetadata>();

		for (BinaryMetadata a : setA) {
			setA1.add(a);
		}
		for (BinaryMetadata b : setB) {
			setB1.add(b);
		}

		System.out.println("------------------------start  compare~!");

		// SetA与SetB 比较 md5
		for (BinaryMetadata a : setA1) {
			for (BinaryMetadata b : setB1) {

				if (a.getPath().equals(b.getPath())) {

					if (Objects.equals(a.getMd5(), b.getMd5())) {
						System.out.println("the  same file!!!! " + a.getName());
						setA.remove(a);
						setB.remove(b);

					} else {

						// Both times are in milliseconds.
						if (a.getLastModify() > b.getLastModify()) {
							System.out.println("local  file newer "
									+ a.getName());
							setC2.add(a);
							setA.remove(a);
							setB.remove(b);
						} else {
							System.out.println("GDrive  file newer "
									+ b.getName());
							setD2.add(b);
							setA.remove(a);
							setB.remove(b);
						}

					}
				}

			}

		}
		setA1.clear();
		setB1.clear();

		for (BinaryMetadata a : setA) {
			setA1.add(a);
		}
		for (BinaryMetadata b : setB) {
			setB1.add(b);
		}

		for (BinaryMetadata a : setA1) {

			// An unpaired local entry with a GID was uploaded before but is missing from Drive. It
			// is collected in setF and is not acted on.
			if (a.getGID() != null && !a.getGID().equals("")) {
				System.out.println("will  delete  in local" + a.getName());
				setF.add(a);
				setA.remove(a);
			}

		}

		// Unpaired local entries without a GID are uploaded, and unpaired Drive entries are
		// downloaded.
		for (BinaryMetadata a : setA) {
			System.out.println("insert to  gdrive" + a.getName());
			setC1.add(a);
		}

		for (BinaryMetadata b : setB) {
			System.out.println("insert to  local" + b.getName());
			setD1.add(b);
		}

		for (BinaryMetadata c1 : setC1) {
			binary_add_to_cloud(c1);
		}

		for (BinaryMetadata d1 : setD1) {
			binary_add_to_local(d1);
		}

		for (BinaryMetadata c2 : setC2) {
			binary_update_to_cloud(c2);
		}

		// D2 无需处理，不管了
		// E无需处理
		// F忽略
	}

}
