/*
 * Holds one measure point of a safety-round project, read from a cursor by fetch into the Entity
 * base's table mapping. Identity rests on the ID alone: equals and hashCode both use only it, so
 * points from different fetches match when their IDs match. newEmptyMeasurePoint builds an unbound
 * instance with ID -1 for callers that need an entry with no row behind it.
 */
package dk.brivelia.app.desktop.database.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;

public class SafetyRoundMeasurePoint extends Entity{
	private Integer ID;
	private Integer srProjectID;
	private Integer srMeasurePointID;
	private String name;
	private String fullName;
	private Integer orderNumber;
	private Boolean active;
	private Boolean deleted;
	
	public Integer getID() {
		return ID;
	}

	
	public Integer getSrProjectID() {
		return srProjectID;
	}
	
	public Integer getSrMeasurePointID() {
		return srMeasurePointID;
	}


	public String getName() {
		return name;
	}


	/**
	 * fetch never fills fullName, so this returns name until setFullName supplies a value.
	 */
	public String getFullName() {
		return fullName == null ? name : fullName;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public Integer getOrderNumber() {
		return orderNumber;
	}
	
	public void setOrderNumber(Integer orderNumber) {
		this.orderNumber = orderNumber;
	}

	public Boolean getActive() {
		return active;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public SafetyRoundMeasurePoint(SQLiteDatabase db) {
		super(db, new TB_SafetyRoundMeasurePoint());
	}

	@Override
	public Entity fetch(Cursor c) {
		ID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_SERVER_ID));
		srProjectID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_SAFETYROUND_PROJECT_ID));
		srMeasurePointID = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_SAFETYROUND_MEASUREPOINT_ID));
		name = c.getString(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_NAME));
		orderNumber = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_ORDER_NUMBER));
		active = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_ACTIVE)) == 1;
		deleted = c.getInt(c.getColumnIndex(TB_SafetyRoundMeasurePoint.COL_DELETED)) == 1;
		return this;
	}

	/**
	 * getID() is unboxed here, so the ID must be set, by fetch or newEmptyMeasurePoint, before the
	 * object is hashed. Example: ID 7 gives 31 * 1 + 7 = 38.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashed by ID alone, as equals compares it alone.
		result = prime * result + getID();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SafetyRoundMeasurePoint other = (SafetyRoundMeasurePoint) obj;
		// Boxed Integers are compared with equals, not ==, so two points with ID 500 match even
		// when they hold different Integer objects.
		if (!getID().equals(other.getID()))
			return false;
		return true;
	}
	
	/**
	 * Built with a null database and only ID and name set. Every other field stays null, and the
	 * result equals any other point whose ID is -1.
	 */
	public static SafetyRoundMeasurePoint newEmptyMeasurePoint(){
		SafetyRoundMeasurePoint emptySRMP = new SafetyRoundMeasurePoint(null);
		emptySRMP.ID = -1;
		emptySRMP.name = "";
		return emptySRMP;
	}
}
