package com.zentetix.maro2107;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    // flag to indicate if a transaction is running in the current thread
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
