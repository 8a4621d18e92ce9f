// Stand-in for the ActiveAndroid ORM (not served): starts a DELETE of rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
	public <T extends Model> From<T> from(Class<T> table) {
		return new From<>(table, true);
	}
}
