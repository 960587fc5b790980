package dk.brivelia.app.desktop.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Loads the rows of one SQL query on the app's database in the background, for the screens'
 * LoaderManager. The cursor it delivers stays open until a newer one replaces it or the loader is
 * reset. onContentChanged runs the query again.
 */
public class SQLiteDatabaseLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteDatabase db;
    private final String query;
    private final String[] args;

    private Cursor cursor;

    /**
     * @param args values for the "?" in the query, or null when it has none
     */
    public SQLiteDatabaseLoader(Context context, SQLiteDatabase db, String query, String[] args) {
        super(context);
        this.db = db;
        this.query = query;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor c = db.rawQuery(query, args);
        // Runs the query here, in the background, rather than on first use in the UI
        c.getCount();
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (isReset()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) {
            super.deliverResult(c);
        }
        if (old != null && old != c && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
