/*
 * Abstract content provider base holding a per-thread Boolean, inBatch.
 */
package com.mivorio.dev396765.app379971;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
