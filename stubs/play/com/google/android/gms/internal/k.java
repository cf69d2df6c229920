// Stand-in for Google Play services, which no registry reachable here serves: a table of string
// rows under named columns.
package com.google.android.gms.internal;

import java.util.Arrays;
import java.util.List;

public class k {
	private final List<String> columns;
	private final String[][] rows;

	public k(String[] columns, String[][] rows) {
		this.columns = Arrays.asList(columns);
		this.rows = rows;
	}

	public int getCount() {
		return rows.length;
	}

	public String getString(String column, int row) {
		return rows[row][columns.indexOf(column)];
	}
}
