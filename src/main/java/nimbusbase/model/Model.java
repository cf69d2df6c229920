package nimbusbase.model;

import android.content.ContentValues;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import nimbusbase.utils.DBAdapter;

/**
 * Holds one table's name, attribute names and rows kept as column-to-string maps; DB must be set
 * before create() is called.
 */
public class Model {
	
	String modelName;
	ArrayList<String> attributes;
	DBAdapter DB; 
	public ArrayList<LinkedHashMap<String,String>> records  ;
	
	public DBAdapter getDB() {
		return DB;
	}
	public void setDB(DBAdapter dB) {
		DB = dB;
	}
	/**
	 * Resets records to an empty list, dropping any rows already loaded, and copies the attribute
	 * array.
	 */
	public Model setup(String name ,String[] attributes){
		this.modelName = name;
		this.attributes = new ArrayList<String> ();
		records  = new ArrayList<LinkedHashMap<String,String>> ();
		for(int i =0; i<attributes.length;i++){
			this.attributes.add(attributes[i]);
		}
		return this ;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public ArrayList<String> getAttributes() {
		return attributes;
	}
	public void setAttributes(ArrayList<String> attributes) {
		this.attributes = attributes;
	}
	
	
	/**
	 * The cast throws ClassCastException when the text parses to a JSON array or primitive instead
	 * of an object.
	 */
	public static JsonObject string2JsonObject( String data ){
		JsonParser p = new JsonParser( );
        JsonObject o = (JsonObject )p.parse( data );
        return o;
	}
	
	/**
	 * A JSON string or number gives its own text, so "\"abc\"" gives abc; anything else gives its
	 * JSON text. Rows are stored this way both when created and when downloaded.
	 */
	static String jsonElement2String( JsonElement value ){
		return value.isJsonPrimitive( ) ? value.getAsString( ) : value.toString( );
	}
	
	public  static void getJsonObjectKeys( JsonObject o){
		 Set<Map.Entry<String, JsonElement>> s = o.entrySet(); 
	     Iterator<Map.Entry<String, JsonElement>> it = s.iterator();
	     while( it.hasNext( )){
	        	Map.Entry<String, JsonElement> e =  it.next( );
	        	System.out.println( e.getKey( ));
	        }
	}
	 
	
	/**
	 * Each JSON value is stored as its text: {"a":"x"} stores x, and {"n":5} stores 5.
	 */
	public JsonObject create(String data){
		JsonObject object = string2JsonObject( data);
		ContentValues  cv = new ContentValues( );
		for(Map.Entry<String, JsonElement> prope : object.entrySet( )){
        	 cv.put( prope.getKey( ), jsonElement2String( prope.getValue( ) ) );
        }
		// The insert result is ignored; a failed insert still returns the parsed object.
		DB.insert( this.modelName,cv);
		return object ;
	}
	
}
