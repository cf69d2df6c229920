/*
 * Runnable that keeps a GDriveModel owner; running it does nothing.
 */
package nimbusbase.model;

class GDriveModelTask implements Runnable {
	final GDriveModel owner;
	GDriveModelTask(GDriveModel owner){
		this.owner = owner ;
	}
	@Override
	public void run() {
	}

}
