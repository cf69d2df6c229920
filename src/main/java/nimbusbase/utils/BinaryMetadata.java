/*
 * An immutable record of one file in a binary sync: name, local path, type, Drive id (GID),
 * last-modified time and md5, each final and set once by the constructor. It defines no equals or
 * hashCode, so a set of these, such as GDriveClient.BinaryList, tells items apart by identity, not
 * by their fields.
 */
package nimbusbase.utils;

/**
 * One file of a binary sync, on this device or in Drive; md5 is null for a folder.
 */
public class BinaryMetadata {
	private final String name;
	private final String path;
	private final String type;
	private final String GID;
	private final long lastModify;
	private final String md5;

	public BinaryMetadata(String name, String path, String type, String GID, long lastModify,
			String md5) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.GID = GID;
		this.lastModify = lastModify;
		this.md5 = md5;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	public String getGID() {
		return GID;
	}

	public long getLastModify() {
		return lastModify;
	}

	public String getMd5() {
		return md5;
	}

	@Override
	public String toString() {
		return "BinaryMetadata [name=" + name + ", path=" + path + ", type=" + type + ", GID=" + GID
				+ ", lastModify=" + lastModify + ", md5=" + md5 + "]";
	}
}
