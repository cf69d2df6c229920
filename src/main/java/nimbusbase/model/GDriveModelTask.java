package nimbusbase.model;

/**
 * run() does nothing; the task only holds its owner.
 */
class GDriveModelTask implements Runnable {
	final GDriveModel$1 owner;
	GDriveModelTask(GDriveModel$1 owner){
		this.owner = owner ;
	}
	@Override
	public void run() {
	}

}
