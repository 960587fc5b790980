/*
 * Holds one selectable location option together with its field: server IDs, option text, order
 * number, field name and system name. It also holds an optional master field and master value that
 * link the option to a choice in another field. It is built either from explicit IDs and text or
 * from a joined cursor row with alias-prefixed columns.
 */
package dk.brivelia.app.desktop.entity;

import android.database.Cursor;

import dk.brivelia.app.desktop.database.TB_DeficiencyListField;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFieldList;

public class DeficiencyListLocationAdapter {

	private int metaFieldServerID;
	private int metaOptionServerID;
	private String metaOptionText;
	private String metaFieldName;
	private String metaFieldSystemName;
	private int metaOptionOrderNumber;
	private Integer masterFieldID;
	private Integer masterValueID;
	
	public int getMetaOptionServerID(){
		return metaOptionServerID;
	}
	
	public int getMetaOptionOrderNumber(){
		return metaOptionOrderNumber;
	}
	
	public String getMetaOptionText(){
		return metaOptionText;
	}
	
	public String getMetaFieldName(){
		return metaFieldName;
	}
	
	public String getMetaFieldSystemName(){
		return metaFieldSystemName;
	}
	
	public int getMetaFieldServerID(){
		return metaFieldServerID;
	}
	
	public Integer getMasterFieldID() {
		return masterFieldID;
	}

	public Integer getMasterValueID() {
		return masterValueID;
	}
	
	public DeficiencyListLocationAdapter(int metaFieldServerID, String metaOptionText, int metaOptionServerID){
		// Both master IDs stay null here, and neither explicit constructor sets the field name,
		// the system name or the order number.
		this(metaFieldServerID, metaOptionText, metaOptionServerID, null, null);
	}
	
	public DeficiencyListLocationAdapter(int metaFieldServerID, String metaOptionText, int metaOptionServerID, Integer masterFieldID, Integer masterValueID){
		this.metaFieldServerID = metaFieldServerID;
		this.metaOptionServerID = metaOptionServerID;
		this.metaOptionText = metaOptionText;
		this.masterFieldID = masterFieldID;
		this.masterValueID = masterValueID;
	}
	
	public DeficiencyListLocationAdapter(Cursor c){
		// Column names carry each table's alias prefix, so the query must select these columns
		// under those aliased names; getColumnIndex returns -1 for a name it does not find.
		metaFieldServerID = c.getInt(c.getColumnIndex(TB_DeficiencyListField.appendAlias("ID")));
		metaFieldName = c.getString(c.getColumnIndex(TB_DeficiencyListField.appendAlias("Name")));
		metaFieldSystemName = c.getString(c.getColumnIndex(TB_DeficiencyListField.appendAlias("SystemName")));
		metaOptionServerID = c.getInt(c.getColumnIndex(TB_DeficiencyListFieldList.AppendAlias("ID")));
		metaOptionText = c.getString(c.getColumnIndex(TB_DeficiencyListFieldList.AppendAlias("Text")));
		metaOptionOrderNumber = c.getInt(c.getColumnIndex(TB_DeficiencyListFieldList.AppendAlias("SortNumber")));
		int attributeIndex = c.getColumnIndex(TB_DeficiencyListField.appendAlias("DeficiencyListMasterField_ID"));
		int valueIndex = c.getColumnIndex(TB_DeficiencyListFieldList.AppendAlias("MasterValue"));
		// The master columns are checked for SQL NULL, so a missing link stays null rather than
		// being read as a number.
		masterFieldID = !c.isNull(attributeIndex) ? Integer.valueOf(c.getInt(attributeIndex)) : null;
		masterValueID = !c.isNull(valueIndex) ? Integer.valueOf(c.getInt(valueIndex)) : null;
	}
}
