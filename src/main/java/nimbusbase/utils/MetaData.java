package nimbusbase.utils;

import java.util.Objects;

/**
 * One synced row, local or in Drive. A local item's rowID is the row's id and a cloud item's is its
 * download URL, so two items are the same when NID, GID, table and timeStamp agree.
 */
public class MetaData {
	private final String NID;
	private final String GID;
	private final String table;
	private final String rowID;
	private final long timeStamp;

	public MetaData(String nID, String gID, String table, String rowID, long timeStamp) {
		this.NID = nID;
		this.GID = gID;
		this.table = table;
		this.rowID = rowID;
		this.timeStamp = timeStamp;
	}

	public String getNID() {
		return NID;
	}

	public String getGID() {
		return GID;
	}

	public String getTable() {
		return table;
	}

	public String getRowID() {
		return rowID;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MetaData)) {
			return false;
		}
		MetaData m = (MetaData) o;
		// rowID is left out, so a local row id and a cloud download URL don't stop a match.
		return Objects.equals(NID, m.NID) && Objects.equals(GID, m.GID)
				&& Objects.equals(table, m.table) && timeStamp == m.timeStamp;
	}

	/**
	 * This must hash exactly the fields equals compares, or sets of MetaData miss equal items.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(NID, GID, table, timeStamp);
	}

	@Override
	public String toString() {
		return "MetaData [NID=" + NID + ", GID=" + GID + ", table=" + table + ", rowID=" + rowID
				+ ", timeStamp=" + timeStamp + "]";
	}
}
