/*
 * Holds one tender contract row, with its server id, owning tender id, distribution list id and
 * name. The constructor binds the entity to the tender-contract table, and fetch then fills these
 * fields from the cursor's current row.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_TenderContract;

public class TenderContract extends Entity {

    private Integer ID;
    private Integer tenderID;
    private Integer distributionListID;
    private String name;

    public Integer getID() {
        return ID;
    }

    public Integer getTenderID() {
        return tenderID;
    }

    public Integer getDistributionListID() {
        return distributionListID;
    }

    public String getName() {
        return name;
    }

    public TenderContract(SQLiteDatabase db)
    {
        super(db, new TB_TenderContract());
    }

    /**
     * Configure tender contract from cursor object
     */
    @Override
    public Entity fetch(Cursor cursor)
    {
        // The cursor must already be on a row, and each column must be in its projection. Returns
        // this after copying, so callers can chain the fetch.
        ID = cursor.getInt(cursor.getColumnIndex(TB_TenderContract.COL_SERVER_ID));
        tenderID = cursor.getInt(cursor.getColumnIndex(TB_TenderContract.COL_TENDER_ID));
        distributionListID = cursor.getInt(cursor.getColumnIndex(TB_TenderContract.COL_DISTRIBUTIONLIST_ID));
        name = cursor.getString(cursor.getColumnIndex(TB_TenderContract.COL_NAME));

        return this;
    }
}
