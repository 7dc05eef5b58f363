package cloud.torviria.fahdelkandari;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} based on a sqlite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees its own flag; get() returns null until that thread sets a value.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
