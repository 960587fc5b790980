/*
 * Base class for the row objects in this package. It holds an open SQLite database and an SQL
 * table descriptor, and provides get(id), which loads the matching row into the instance by
 * calling the subclass's fetch. The create, update, insert, delete and getContentValues methods
 * return false or null unless a subclass overrides them.
 */
package dk.brivelia.app.desktop.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.SQL;

public class Entity {

    protected SQLiteDatabase db;

    // Table / Column information that will be used inside the generic methods
    protected SQL entityClass;

    public void setEntityClass(SQL entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Leaves db and entityClass null; setEntityClass can add a table later, but get needs both to
     * be set.
     */
    public Entity () {
    }

    public Entity (SQLiteDatabase db, SQL entityClass) {
        this.db = db;
        this.entityClass = entityClass;
    }


    // Get row by its ID
    public final Entity get(int ID) {

        // Selects all columns of the row whose ID column equals the argument. If no row matches,
        // fetch is skipped and the instance is returned with its fields unchanged. The cursor is
        // closed in both cases.
        Cursor c = db.query(entityClass.TABLENAME, null, "ID = ?", new String[] {String.valueOf(ID)}, null, null, null);
        if (c.moveToFirst())
            fetch(c);
        c.close();

        return this;
    }

    /**
     * Subclasses override this to copy the current cursor row into their fields.
     */
    protected Entity fetch (Cursor c) {
        return null;
    }

    /**
     * False here means the operation is not provided by this class.
     */
    public boolean create () {
        return false;
    }

    public boolean update () {
        return false;
    }

    public boolean insert () {
        return false;
    }

    public boolean delete () {
        return false;
    }

    public ContentValues getContentValues () {return null;}

}
