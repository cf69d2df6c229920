// Stand-in for Google Play services, which no registry reachable here serves: a buffer over a k
// with one entry for each run of consecutive rows that share the marker column's value.
package com.google.android.gms.internal;

import java.util.ArrayList;
import java.util.List;

public abstract class m {
	protected final k O;
	private final List<Integer> runStarts = new ArrayList<Integer>();

	public m(k dataHolder) {
		this.O = dataHolder;
		String marker = getPrimaryDataMarkerColumn();
		String last = null;
		for (int row = 0; row < O.getCount(); row++) {
			String value = O.getString(marker, row);
			if (row == 0 || !value.equals(last)) {
				runStarts.add(row);
			}
			last = value;
		}
	}

	protected abstract String getPrimaryDataMarkerColumn();

	protected abstract Object a(int row, int count);

	public int getCount() {
		return runStarts.size();
	}

	public Object get(int i) {
		int start = runStarts.get(i);
		int end = i + 1 < runStarts.size() ? runStarts.get(i + 1) : O.getCount();
		return a(start, end - start);
	}
}
