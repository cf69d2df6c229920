/*
 * Builds a static set of BinaryMetadata for a path and everything under it: the constructor
 * records the root, scaner resets the set and calls scan, and scan walks the tree depth first. All
 * state is static, so every instance shares one root and one result set.
 */
package nimbusbase.utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

//  将指定路径下的文件，封装成file list
public  class FileScanner {
	static Set<BinaryMetadata> LocalFilesList;
	static String filePath;
	
	public FileScanner(   String filePath){
		FileScanner.filePath = filePath;
	} 
	
	public static void scaner(   ) {
		if(LocalFilesList==null) LocalFilesList  =  new HashSet<BinaryMetadata> ();
		else LocalFilesList.clear( );
		scan( filePath);
		for(BinaryMetadata b:LocalFilesList ){
			System.out.println( b);
		}
	}
	
	/**
	 * LocalFilesList must exist before this runs, which scaner ensures; the return value is always
	 * null.
	 */
	public static String  scan(String path) {
		String nextPath = path;
		File rootDir = new File(path);
		if (rootDir.isDirectory()) {
			String fileList[] = rootDir.list();
			// 目录不可读时 list() 返回 null
			if (fileList == null) {
				return null;
			}
			for (int i = 0; i < fileList.length; i++) {
				nextPath = rootDir.getAbsolutePath() + "//" + fileList[i];
				File f = new File(nextPath);
				LocalFilesList.add( getBinaryFileInfo(f));
				scan(nextPath);
			}
		} else{
			LocalFilesList.add( getBinaryFileInfo( rootDir  ));
		}
		
		return null;
	}
	
	public static BinaryMetadata getBinaryFileInfo( File file){
		String name = file.getName( );
		String path = file.getPath( );
		String type = file.isDirectory( )?"folder":"file";
		long lastModify = file.lastModified( );
		// GID and md5 stay null; lastModified is in milliseconds, or 0 if the file does not exist.
		return new BinaryMetadata( name,path,type, null,lastModify, null);
	}
	
	
}
