/*
 * Loads a snapshot of the database into memory: for each table from DBAdapter.getAllTable it
 * records column names and declared types in modelInfoList, then builds a Model in modelList
 * holding every row as a column-to-string map. Nothing is written back.
 */
package nimbusbase.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import nimbusbase.utils.DBAdapter;

public class GeneralModel {
	DBAdapter DB;
	public LinkedHashMap<String,Map<String,String>> modelInfoList;
	public HashMap<String,Model> modelList;

	public  GeneralModel(DBAdapter DB ){
		this.DB =DB; 
		modelInfoList = new LinkedHashMap<String,Map<String,String>> ();
		// getAllTable returns the sync table list when one is set, so only those tables are
		// loaded.
		String[] tabs=  DB.getAllTable();  
		if(tabs!=null){
			for(String tab : tabs  ){	
				LinkedHashMap<String,String> fields = DB.getTableFieldsInfo( tab);
				modelInfoList.put(tab, fields);
				System.out.println("获取到的 table信息：");
				System.out.println(tab+"::::::"+fields.size( ));
			}
		}
		
		modelList = new HashMap<String, Model>();
		// Runs after modelInfoList is filled, because table2Model reads each table's fields from
		// it.
		for(String tname : modelInfoList.keySet()   ){   			
			Model mod = this.table2Model( tname);
			modelList.put(tname, mod);
		}
	}
	
	// 将 Table转换成 Model
	public Model table2Model( String tableName){
		Model model = new Model( );
		
		String[] strs = new String[modelInfoList.get(tableName).keySet( ).size( )];
		int c=0;
		for(String t : modelInfoList.get(tableName).keySet( ) ){
			strs[c] = t;
			c++;
		}
	 
		model.setup(tableName, strs);
		// 取出本地表内数据，插入表model
		Cursor cursor =DB.query(tableName, null,   null ) ;
	  	// Rows are walked by count after moveToFirst, so an empty table skips the loop and gives
	  	// no records.
	  	cursor.moveToFirst( );
	  	for(int i=0; i<cursor.getCount( );i++){
	  		LinkedHashMap<String,String> obj = new  LinkedHashMap<String,String> ();
	  		System.out.println("得到一条新数据");
			for(int j =0; j<cursor.getColumnCount( );j++){
				System.out.println("新数据 字段："+cursor.getColumnName(j));
				obj.put(cursor.getColumnName(j), cursor.getString(j)) ;
			}
			model.records.add( obj);
			cursor.moveToNext( );
		}
		cursor.close();
		for(LinkedHashMap<String,String> r :model.records ){
			System.out.println("-===============================" );
			System.out.println("get a  record:");
 	
			for(String t : r.keySet( ) ){
				System.out.println(t+":::"+r.get(t));
			}
			System.out.println("-===============================");
		}
		return model;
	}
	
	
	public String[]  getTableList(){
		String[] tabs = DB.getAllTable( );
		return  tabs;
	}
	  
 

}
