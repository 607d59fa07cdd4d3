/*
 * Shares one lazily opened SQLite database across all callers and reopens it whenever it is
 * missing or has been closed.
 */
package app.survey;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseProvider {

    private static SQLiteDatabase db;

    public static SQLiteDatabase getDatabase(Context context) {

        if ((db == null) || (!db.isOpen())) {
            db = context.openOrCreateDatabase("surveyDb", Context.MODE_PRIVATE, null);
        }
        return db;
    }
}
