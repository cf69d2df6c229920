package nimbusbase.client;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import nimbusbase.utils.BinaryMetadata;

/**
 * Looks up the Drive folder named mainFolder, creating it if no untrashed folder has that title,
 * and stores its title and id on the owner before listing its children into the owner's
 * BinaryList. The owner's binaryLock is cleared when the task ends.
 */
class GDriveScanTask implements Runnable {
	final GDriveClient owner ; 
	private final String mainFolder ;
	GDriveScanTask(GDriveClient owner, String mainFolder){
		this.owner = owner ;
		this.mainFolder = mainFolder ;
	}
	@Override
	public void run() {
		try {
			//  查询这个根文件夹，看 nimbusbase 用于存放二进制文件的文件夹存在否， 若不存在，则创建
			System.out.println(  "@@@@@@@@@@@@@@@@@@@call  scan GDrive 1234");
 			 File mFolder = null; 
			// mainFolder goes into the query string unescaped, so a title containing a single
			// quote changes the query.
			String condition = "mimeType='application/vnd.google-apps.folder' and trashed=false and title='"+mainFolder+"'";
			Drive.Files.List request = GDriveClient.service.files().list().setQ(condition);
			FileList files = request.execute();
			System.out.println( "\u641c\u7d22\u7ed3\u679c~\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01::"+files.getItems().size( ));
			// An empty result means no untrashed folder with this title exists, so a new root
			// folder is created under mainFolder.
			if (files.getItems().size() <= 0) {
				System.out.println( "@@@@@@@@@@@@@@@@@@@call  scanGDrive   create ~!!!!");
				mFolder = owner.createRootFolder(GDriveClient.service, mainFolder);
				owner.BinaryFolder = mFolder.getTitle() ;
				owner.BinaryFolder_Id = mFolder.getId() ;
			}
			else {
				System.out.println( "@@@@@@@@@@@@@@@@@@@call  get folder "+mFolder);
				// Only the first match is used; if several folders share the title, the rest are
				// ignored.
				for (File f : files.getItems()) {
					mFolder = f;
					owner.BinaryFolder = mFolder.getTitle() ;
					owner.BinaryFolder_Id = mFolder.getId() ;
					System.out.println( "@@@@@@@@@@@@@@@@@@@call  get folder "+mFolder);
					break;
				}
			}
			
			System.out.println( "@@@@@@@@@@@@@@@@@@@call  scanGDrive mFolder  "+mainFolder);
			// mFolder is non-null here on every path that reaches this line, since both branches
			// assign it or throw.
			if (mFolder != null) {
				// 列出该文件夹下的所有文件和文件夹
				owner.BinaryFolder = mFolder.getTitle() ;
				owner.BinaryFolder_Id = mFolder.getId() ;
				String condition2 = "trashed=false and '" + mFolder.getId() + "' in parents";
				Drive.Files.List request2 = GDriveClient.service.files().list().setQ(condition2);
				FileList files2 = request2.execute();
				for (File f2 : files2.getItems()) {
					System.out.println( "%%%%%%%%%%%%%%%%%%%%%%%%%%scan  info"+f2.getTitle()+"::"+f2.getMimeType());
					// The description holds the local path the file was uploaded from.
					owner.BinaryList.add(new BinaryMetadata(f2.getTitle(), f2.getDescription(), "file",
							f2.getId(), f2.getModifiedDate().getValue(), f2.getMd5Checksum()));
				}
			}
	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			owner.binaryLock = false;
		}
	}
	
	
}
