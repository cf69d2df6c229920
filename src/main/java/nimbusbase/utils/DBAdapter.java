/*
 * Wraps one SQLite database for sync bookkeeping: init creates NB_Metadata, installs insert,
 * update and delete triggers on each synced table, and backfills metadata for rows that predate
 * them, while init2 creates NB_Binary_Metadata. The triggers keep NB_Metadata current as rows
 * change, and getUnSync reads back the rows marked sync 0. syncTables, set through setSyncTables,
 * narrows the table loops in init and should_DumpData; otherwise getAllTable finds user tables in
 * sqlite_master. The generic insert, delete, update and query methods pass straight to
 * SQLiteDatabase.
 */
package nimbusbase.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

public class DBAdapter extends SQLiteOpenHelper {
	private static final String TAG ="NimbusBase" ;
	/**
	 * Null or empty means every user table takes part; only getAllTable reads it.
	 */
	private String[] syncTables ;

	public DBAdapter(Context context, String DBname) {
		// Version 1 with no cursor factory; onCreate and onUpgrade are empty, so the metadata
		// tables appear only when init and init2 run.
		super(context, DBname, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
 
	}

	/**
	 * Covers only tables present at call time. NB_Metadata is created before the triggers, so they
	 * have a table to write into when they fire.
	 */
	public void init(){
		SQLiteDatabase db = this.getWritableDatabase( );
		Cursor cursor =db.query("sqlite_master", new String[]{"name"},
				"name=?", new String[]{"NB_Metadata"},null, null, null);
		cursor.moveToFirst();
		if( cursor.getCount( ) >= 1 && cursor.getString(0).equals("NB_Metadata")) {
			NBLog.d(TAG, "NB_Metadata  table   exists !!!!!!!!!&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
 
		}else{
			NBLog.d(TAG, "NB_Metadata  table  not exists , insert&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
 			String appInfo = "create table NB_Metadata ( NID  text,  GID  text,    "
					+ "tableName text,"+
					 "rowID INTEGER, "
					+ "timeStamp  BIGINT , "
					 + " sync INTEGER"
					+ ");" ;
			db.execSQL(appInfo); 
		}
		cursor.close();
		// 插入所有  table的绑定事件  . 记录增删改  
		for(String table :this.getAllTable()){
			this.insertTrigger(table);
			this.UpdateTrigger(table);
			this.deleteTrigger(table);
		}
		
		
		//  遍历所有的表的 rowID 
		for(String table :this.getAllTable()){

			// rowID resolves to SQLite's built-in rowid unless the table declares a column of that
			// name.
			Cursor cursor2 =db.query(table, new String[]{"rowID"},
					  null, null,null, null, null);
			cursor2.moveToFirst();
			// 找到rowID , 将其添加入matadata
			db.beginTransaction();
			try{
			for(int i=0; i<cursor2.getCount( );i++){
				int rowID = cursor2.getInt(0);	
				// Skips rows already tracked: with rows 1, 2 and 3 where row 2 already has an
				// entry, entries are added for 1 and 3 only.
				Cursor c = this.query( "NB_Metadata", "tableName=? and  rowId=?", new String[]{table,String.valueOf( rowID )});
				 
				if(c.getCount( ) <= 0 ){
					ContentValues cv = new ContentValues( );
					cv.put( "rowID",rowID );
					cv.put( "tableName",table );
					// The column name is written as timestamp, while the table declares timeStamp;
					// SQLite column names ignore case, so both refer to the same column. Seconds,
					// as the triggers store.
					cv.put( "timestamp"  ,   new Date( ).getTime( ) / 1000 );
					// sync 0 lets getUnSync pick up the backfilled rows.
					cv.put( "sync", 0 );
				 	db.insert("NB_Metadata", null,cv);
				}
				c.close();
			 
				cursor2.moveToNext( );
			}
			db.setTransactionSuccessful( );
			}finally{
				db.endTransaction( );
			}
			cursor2.close();
		}
	}
	
	public void init2(){
		SQLiteDatabase db = this.getWritableDatabase( );
		Cursor cursor =db.query("sqlite_master", new String[]{"name"},
				"name=?", new String[]{"NB_Binary_Metadata"},null, null, null);
		cursor.moveToFirst();
		if( cursor.getCount( ) >= 1 && cursor.getString(0).equals("NB_Binary_Metadata")) {
			NBLog.d(TAG, "NB_Binary_Metadata  table   exists !!!!!!!!!&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
 
		}else{
			NBLog.d(TAG, "NB_Binary_Metadata  table  not exists , insert&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
 			String appInfo = "create table NB_Binary_Metadata ( name text, path text,   type text, GID  text, md5 text, timeStamp  BIGINT );" ;
			db.execSQL(appInfo); 
		}
		cursor.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	//  插入一条记录
	public long insert(String tableName, ContentValues cv) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the new rowid, or -1 if SQLite rejects the row.
		long row = db.insert( tableName ,null,cv);
		return row;
	}
	
	public int delete(String tableName, String condition, String[] conditionValue) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(tableName, condition,  conditionValue);
	}
	
	/**
	 * whereField is the WHERE clause with ? placeholders and whereValue fills them; returns the
	 * number of rows changed. Changing a synced table fires its update trigger.
	 */
	public int update( String tableName, String whereField, String[] whereValue, ContentValues newValue) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.update(tableName, newValue, whereField, whereValue);
	}
	
	/**
	 * Selects all columns; the caller owns the returned cursor and must close it.
	 */
	public Cursor query(String tableName, String condition, String[] conditionValue) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(tableName, null, condition,conditionValue, null, null, null);
		return cursor;
	}
	
	/**
	 * Drops any table of that name first, so its rows are lost, and declares every column text:
	 * name T with fields {a, b} gives Create table T(a text,b text);. fields needs at least one
	 * entry, since the last one, which closes the parenthesis, is appended outside the loop.
	 */
	public void createTable(String tableName, String[] fields){
		SQLiteDatabase db = this.getWritableDatabase();
		this.deleteTable( tableName);
		StringBuffer sqlBuffer = new StringBuffer("Create table "+tableName+"(");
		for(int i =0; i<fields.length-1;i++ ){
			sqlBuffer.append(fields[i]+" text,");
		}
		sqlBuffer.append(fields[fields.length-1]+" text);");
		db.execSQL(sqlBuffer.toString( ) );
 
	}
	
	public void deleteTable(String tableName){
		SQLiteDatabase db = this.getWritableDatabase();
		String sqlString = "DROP TABLE IF EXISTS   "+tableName+"; ";
		db.execSQL(sqlString);
	}

	/**
	 * Counts tables with exactly that name in sqlite_master, so the result is 0 or 1.
	 */
	public int exitsTable(String tableName){
		SQLiteDatabase db = this.getWritableDatabase();
		String sqlString = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?; ";
		Cursor cursor = db.rawQuery(sqlString,new String[]{tableName});
		cursor.moveToNext();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	//  如果没有设置，则全部 表均  自动同步。 如果设置 ，则只有设置的表自动同步 
	public void setSyncTables( String[] tables) {
		// Copies the array, so later changes to the caller's array do not alter the list; tables
		// must be non-null, and an empty array leaves getAllTable on its sqlite_master path.
		this.syncTables = new String[ tables.length];
		for(int i=0; i< tables.length; i++) {
			this.syncTables[i] = tables[i];
		}
		System.out.println("设置 同步表:"+Arrays.toString(this.syncTables) );
	}
	
	public String[] getAllTable( ){
		// Returns the stored array itself, not a copy, and does not check that those tables exist.
		if(this.syncTables!=null && this.syncTables.length >0 ) 	return  this.syncTables ;
		
		SQLiteDatabase db = this.getReadableDatabase();
		// Excludes the two metadata tables and android_metadata, so triggers and backfill never
		// touch the bookkeeping tables.
		Cursor cursor = db.query("sqlite_master", new String[]{"name"},
				"type=? and  name != ? and name !=? and name !=?", new String[]{"table","NB_Metadata","android_metadata","NB_Binary_Metadata"},null, null, null);
		cursor.moveToFirst();
		String[] tableName = new String[cursor.getCount( )];
		for(int i=0;i<cursor.getCount( );i++){
			NBLog.i(TAG, "In getAllTable() %%%find  table: "+cursor.getString(0));
			tableName[i]=cursor.getString(0);
			cursor.moveToNext( );
		}
		cursor.close();
		for(int i=0;i<tableName.length;i++){
			NBLog.i(TAG, "In getAllTable() %%%finally get table list: "+tableName[i]);
		}
		return tableName;
	}
	// 表名与字段名
	public LinkedHashMap<String,String>  getTableFieldsInfo(String tableName  ){
		 LinkedHashMap<String,String>   fields =new LinkedHashMap<String,String> ();
		 
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(tableName, null, null,null, null, null, null);
		cursor.moveToFirst( );
		// 获取  数据类型
		String queryString = "PRAGMA table_INFO("+tableName+")";
		Cursor cursor2 = db.rawQuery(queryString, null);
		cursor2.moveToFirst(); 
		for(int i = 0; i < cursor2.getCount(); i++){
			String Column_name = cursor2.getString(cursor2.getColumnIndex("name"));
			String Column_type = cursor2.getString(cursor2.getColumnIndex("type"));
			fields.put( Column_name, Column_type);
			NBLog.i(TAG, "In  getTableFieldsInfo() ::find  this table::"+tableName+" fields："+ Column_name+":"+Column_type);
			cursor2.moveToNext( );
		}
		cursor.close();
		cursor2.close();
		 
		return fields;
	}
	
	/**
	 * After each insert, adds a metadata row with the table name, last_insert_rowid() as rowId,
	 * the current Unix time in seconds from strftime('%s','now') and sync 0; NID and GID are left
	 * null.
	 */
	public void insertTrigger(String table ){
		SQLiteDatabase db = this.getWritableDatabase();
		// Dropping first lets this run on every init without failing on an existing trigger.
		String sql1 = "DROP TRIGGER IF EXISTS Trigger_Insert_"+table+" ;";
		db.execSQL(sql1);
		
		String sql2 = "CREATE TRIGGER 'Trigger_Insert_"+table+"' AFTER INSERT "+
		"ON "+ table +" BEGIN "
		+ " SELECT last_insert_rowid(); "
		+ " insert into NB_Metadata( tableName , rowId, timeStamp , sync) values('"+table+"',"
		+   "  CAST( last_insert_rowid()  AS INTEGER),CAST(  strftime('%s','now') AS INTEGER)  ,0); END;";
		 
		db.beginTransaction( );
		try{
			db.execSQL( sql2);
			db.setTransactionSuccessful( );
		}finally { 
			db.endTransaction( );
		}
	}
	
	
	
	public void deleteTrigger(String table     ){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql1 = "DROP TRIGGER IF EXISTS Trigger_Delete_"+table+" ;";
		db.execSQL(sql1);
		// Fires only when NB_Metadata has an entry with this table name and the deleted row's
		// ROWID; that entry then gets a fixed timeStamp constant instead of the clock, and sync 0.
		String sql2 = "CREATE TRIGGER 'Trigger_Delete_"+table+"' AFTER DELETE "
		+" ON '"+table+"' WHEN EXISTS(SELECT  ROWID  FROM  NB_Metadata WHERE ROWID = OLD.ROWID  AND  NB_Metadata.tableName='"+table+"' )"
		+"  BEGIN "
		+" update  NB_Metadata   set timeStamp =9999999999  , sync= 0  WHERE rowid = OLD.ROWID    AND NB_Metadata.tableName = '"+table+"'; END;";
		db.beginTransaction( );
		try{
			db.execSQL( sql2);
			db.setTransactionSuccessful( );
		}finally { 
			db.endTransaction( );
		}
	}
	
	public void UpdateTrigger(String table     ){
		SQLiteDatabase db = this.getWritableDatabase();
		String sql1 = "DROP TRIGGER IF EXISTS Trigger_Update_"+table+" ;";
		db.execSQL(sql1);
		// Matches like the delete trigger but on NEW.ROWID, and stamps the current time in
		// seconds, the unit init and the insert trigger also use.
		String sql2 = "CREATE TRIGGER 'Trigger_Update_"+table+"' AFTER UPDATE "
		+" ON '"+table+"' WHEN EXISTS(SELECT  ROWID  FROM  NB_Metadata WHERE ROWID = NEW.ROWID  AND  NB_Metadata.tableName='"+table+"' )"
		+"  BEGIN "
		+" update  NB_Metadata   set timeStamp =CAST(  strftime('%s','now') AS INTEGER) , sync= 0  WHERE rowid = NEW.ROWID  AND NB_Metadata.tableName = '"+table+"'; END;";
		db.beginTransaction( );
		try{
			db.execSQL( sql2);
			db.setTransactionSuccessful( );
		}finally { 
			db.endTransaction( );
		}
	}
	
	
	/**
	 * Returns every metadata row without the sync column; the caller must close the cursor.
	 */
	public Cursor getMetadataTable(){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("NB_Metadata", new String[]{"NID","GID","tableName","rowID","timeStamp"},
				null, null,null, null, null);
		return cursor;
	}
	
	public Cursor getUnSync(){
		 
		SQLiteDatabase db = this.getReadableDatabase();
		// Selects rows written with sync 0 by the triggers or by the init backfill; the caller
		// must close the cursor.
		Cursor cursor = db.query("NB_Metadata", new String[]{"NID","GID","tableName","rowID","timeStamp"},
				 "sync=?", new String[]{"0"},null, null, null);
		return cursor;
	}
	
	 public  boolean should_DumpData(   ) {
		 
		// True only when no metadata row has a GID and at least one exists: three rows that all
		// have null GID give true, while an empty NB_Metadata gives false.
		Cursor cursor = this.query( "NB_Metadata", "GID is not null", null );
		Cursor cursor2 = this.query( "NB_Metadata", "GID is  null", null );
		boolean newDevice = cursor.getCount( ) == 0   && cursor2.getCount( )>0;
		cursor.close();
		cursor2.close();
		if (newDevice) {
			SQLiteDatabase db = this.getWritableDatabase( );
			System.out.println("换了台设备 ，默认云端最新，选择启动删除现有本地数据策略·！！！！！！");
			// User tables are emptied before NB_Metadata, so rows the delete triggers update are
			// then cleared by the next statement.
			for( String table : this.getAllTable( ) ){
				db.execSQL( "delete from "+ table+" ;" );
			}
			db.execSQL( "delete from  NB_Metadata" );
			 		return true;
			
		} 
		return false ;
	}
	 
	/**
	 * If no row matches rowID, the object is empty.
	 */
	public JsonObject sqlite2JsonObject(String tableName, String rowID){
		JsonObject jsonObject = new JsonObject( );
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches on rowID and reads only the first row; every column, numbers included, becomes a
		// JSON string through getString.
		Cursor cursor = db.query(tableName, null, "rowID=?",new String[]{ rowID }, null, null, null);
		cursor.moveToFirst();
		if(cursor.getCount( )>0 ){
			for(int i=0;i<cursor.getColumnCount( );i++){
				jsonObject.addProperty(cursor.getColumnName( i), cursor.getString( i));
			}
		}
		cursor.close();
		return jsonObject;
	}

}
