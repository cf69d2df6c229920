/*
 * Walks a directory tree and collects one BinaryMetadata record for each file and folder below a
 * root path, printing each path and file MD5. The constructor stores the root in a static field
 * that scaner reads, so construct a FileUtil first. scaner resets the shared set and passes each
 * top-level entry to scan, which adds its record and recurses into folders; the root itself gets
 * no record.
 */
package nimbusbase.utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 用来读取指定路径下的所有文件名，并计算MD5的类
 * 
 *
 */
public class FileUtil {
  
	 /**
	  * Shared static state: each scaner call clears and refills this same set, so a set returned
	  * earlier changes too.
	  */
	 static Set<BinaryMetadata> LocalFilesList;
	 
	 public FileUtil(String filePath){
		 FileUtil.filePath = filePath;
	 }
	 
     static String filePath;
     public static Set<BinaryMetadata> scaner(){
    	 if(LocalFilesList == null){
    		 LocalFilesList = new HashSet<BinaryMetadata>();
    	 }else{
    		 LocalFilesList.clear();
    	 }
         File rootDir = new File(filePath);
         // list() returns null when filePath is not a readable directory; the result is then empty.
         String[] fileList = rootDir.list();
         for(int i=0;fileList != null && i<fileList.length;i++){
             String path = rootDir.getAbsolutePath()+"//"+fileList[i];
             scan(path);
         }
         
     	return LocalFilesList;    
     }
     /**
      * Needs LocalFilesList created by scaner first, else the add fails; always returns null.
      */
     public static String scan(String path){
         File rootDir = new File(path);
         LocalFilesList.add(getBinaryFileInfo(rootDir));
         if(rootDir.isDirectory()){
             System.out.println("文件路径名："+rootDir.getAbsolutePath());
             String[] fileList = rootDir.list();
             for(int i=0;fileList != null && i<fileList.length;i++){
                 path = rootDir.getAbsolutePath()+"//"+fileList[i];
                 
                 scan(path);
             }
             return null;
         }else{
        	 // A file's MD5 is computed here and again in getBinaryFileInfo.
        	 String md5 =MD5Util.getFileMD5(rootDir);
             System.out.println("文件名"+rootDir.getAbsolutePath()+" md5:::"+md5);
             return null;
         }
     }
     
     public static BinaryMetadata getBinaryFileInfo(File file){
    		
    	        String name=file.getName();//取出文件名  
    			String fullName=file.getPath();	//取出文件路径
    			String fileType=(file.isDirectory()?"folder":"file");//get File's Type
    			long mtime=file.lastModified();
    			// Called for folders as well as files.
    			String md5=MD5Util.getFileMD5(file);
    			BinaryMetadata fileInfo = new BinaryMetadata(name,fullName,fileType,null,mtime,md5);
    			return fileInfo;
    	}
     
     
}
