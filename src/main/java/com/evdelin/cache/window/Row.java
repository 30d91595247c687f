package com.evdelin.cache.window;

/**
 * A row of the cursor: its column values, indexed by column.
 */
public class Row  {

	Object[] values;

	public Row(int count) {
		values = new Object[count];
	}

	/**
	 * A null value returns -1, so a stored -1 cannot be told apart from a missing value.
	 */
	public long getLong(int index) {
		Long v = (Long) values[index];
		if (v == null) {
			return -1;
		}
		return v.longValue();
	}

	public String getString(int index) {
		return (String) values[index];
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}

	public Object getObject(int index) {
		return values[index];
	}

}
