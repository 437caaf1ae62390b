/*
 * Abstract content provider base holding a per-thread Boolean flag, null on each thread until set.
 */
package com.QuariRio.RadioPlayer;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

}
