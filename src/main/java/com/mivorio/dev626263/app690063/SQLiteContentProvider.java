/*
 * Abstract ContentProvider base with one private per-thread Boolean field, inTransaction.
 */
package com.mivorio.dev626263.app690063;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
