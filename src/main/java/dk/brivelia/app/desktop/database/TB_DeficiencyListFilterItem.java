/*
 * Stores the conditions of saved deficiency filters in a SQLite table, one row per condition
 * holding the filter ID, field ID, field datatype, operator and value, and converts those
 * conditions for the UI and the server. getFilterItems loads the rows of one filter as entities.
 * toOperatorMap and fromOperatorMap convert between entities and a map of submenu elements, and
 * fromOperatorMap also builds each item's display text. addTextRepresentation fills in missing
 * display texts by looking up labels that depend on the field's UI type.
 * getOperatorServerRepresentation turns an operator code into a short token.
 */
package dk.brivelia.app.desktop.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyEnterprise;
import dk.brivelia.app.desktop.database.entity.DeficiencyGroup;
import dk.brivelia.app.desktop.database.entity.DeficiencyListField;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFieldList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFilterItem;
import dk.brivelia.app.desktop.entity.SubmenuFragmentElement;
import dk.brivelia.general.view.DateTimeEdit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TB_DeficiencyListFilterItem extends SQL
{
	private static final String TAG = "DeficiencyFilterItem";
	public static String TABLENAME = "DeficiencyFilterItem";
	public static final String COL_ID = "_id";
	public static final String COL_SERVER_ID = "ID";
	public static final String COL_DEFICIENCY_LIST_FILTER_ID = "DeficiencyFilter_ID";
	public static final String COL_DEFICIENCY_LIST_FIELD_ID = "DeficiencyField_ID";
	public static final String COL_DEFICIENCY_LIST_FIELD_DATATYPE = "DeficiencyFieldDatatype";
	public static final String COL_OPERATOR = "Operator";
	public static final String COL_VALUE = "Value";
	/**
	 * Operator codes as stored in the Operator column. OPERATOR_LIST is not an operator of its
	 * own: it makes getOperationTextRepresentation return the value unchanged, and
	 * getOperatorServerRepresentation returns an empty string for it.
	 */
	public static final int OPERATOR_EQUALS = 0;
	public static final int OPERATOR_GREATER_THAN = 1;
	public static final int OPERATOR_LESS_THAN = 2;
	public static final int OPERATOR_WITHIN = 3;
	public static final int OPERATOR_OVERDUE = 4;
	public static final int OPERATOR_LIST = -1;
	/**
	 * UI categories that addTextRepresentation derives from a field's system type or data type,
	 * and then uses to decide how to turn stored values into labels.
	 */
	private static final int FIELD_UI_TYPE_STATUS = 0;
	private static final int FIELD_UI_TYPE_ENTERPRISE = 1;
	private static final int FIELD_UI_TYPE_LIST = 2;
	private static final int FIELD_UI_TYPE_BOOLEAN = 3;
	private static final int FIELD_UI_TYPE_MESSAGE_BOARD = 4;
	private static final int FIELD_UI_TYPE_DATE = 5;
	private static final int FIELD_UI_TYPE_DEFAULT = 6;
	private static final int FIELD_UI_TYPE_GROUP = 7;


	/**
	 * Registers each column with the base class, with the server ID column given as the key. Only
	 * COL_ID passes true as the fourth argument here.
	 */
	public TB_DeficiencyListFilterItem()
	{
		super(TABLENAME, COL_SERVER_ID);
		createColumn( COL_ID,               1, null, true,  false );
		createColumn( COL_SERVER_ID,        1, null, false, false );
		createColumn( COL_DEFICIENCY_LIST_FILTER_ID,        1, null, false, false );
		createColumn( COL_DEFICIENCY_LIST_FIELD_ID,        1, null, false, false );
		createColumn( COL_DEFICIENCY_LIST_FIELD_DATATYPE,        1, null, false, false );
		createColumn( COL_OPERATOR,        1, null, false, false );
		createColumn( COL_VALUE,        3, null, false, false );
	}

	@Override
	public void doCreate(SQLiteDatabase db)
	{
		Log.d(TAG, "doCreate");
		super.doCreate(db);
		// Must list the same columns that the constructor registers. Value is TEXT, so every
		// numeric use later parses it with Integer.valueOf or Long.valueOf, and a non-numeric
		// value throws NumberFormatException there.
		String sql = "CREATE TABLE " + TABLENAME + "("+
				COL_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"+
				COL_SERVER_ID +" INTEGER,"+
				COL_DEFICIENCY_LIST_FILTER_ID +" INTEGER,"+
				COL_DEFICIENCY_LIST_FIELD_ID +" INTEGER,"+
				COL_DEFICIENCY_LIST_FIELD_DATATYPE +" INTEGER,"+
				COL_OPERATOR +" INTEGER,"+
				COL_VALUE +" TEXT);";
		db.execSQL(sql);
	}

	@Override
	public void doUpgrade(SQLiteDatabase db, SQLProgrammability programmability, int oldVersion, int newVersion, String tableName)
	{
		Log.i(TAG, "doUpgrade");
		super.doUpgrade(db, programmability, oldVersion, newVersion, tableName);
	}

	/**
	 * Returns an open cursor over every condition of the filter, and the caller must close it. The
	 * ID is an int, so it is concatenated directly into the WHERE clause.
	 */
	public static Cursor getFilterItemsCursor( SQLiteDatabase db, int DeficiencyListFilterID )
	{
		return db.rawQuery("SELECT * FROM "+TABLENAME+" WHERE "+
				COL_DEFICIENCY_LIST_FILTER_ID+" = "+DeficiencyListFilterID, null);
	}

	/**
	 * Creates a fresh entity bound to db for each row and fills it from the current cursor
	 * position. The cursor is closed after the loop, and a filter with no rows gives an empty
	 * list.
	 */
	public static List<DeficiencyListFilterItem> getFilterItems( SQLiteDatabase db, int DeficiencyListFilterID )
	{
		List<DeficiencyListFilterItem> items = new LinkedList<>();
		Cursor cursor = getFilterItemsCursor(db, DeficiencyListFilterID);
		while( cursor.moveToNext() )
		{
			DeficiencyListFilterItem item = new DeficiencyListFilterItem(db);
			items.add((DeficiencyListFilterItem)item.fetch(cursor));
		}
		cursor.close();

		return items;
	}

	/**
	 * Returns true only when at least one row was removed, so a filter without conditions gives
	 * false.
	 */
	public static boolean deleteFilterItems( SQLiteDatabase db, int DeficiencyListFilterID )
	{
		return db.delete(TABLENAME, COL_DEFICIENCY_LIST_FILTER_ID + " = " + DeficiencyListFilterID, null) > 0;
	}

	/**
	 * For the first three operators, date fields get a word and other fields get a symbol,
	 * followed by the value; for example OPERATOR_GREATER_THAN with "5" on a non-date field gives
	 * "> 5". These three cases call methods on deficiencyListField, so it must be non-null for
	 * them.
	 */
	public static String getOperationTextRepresentation(Context context, int operator, String value, DeficiencyListField deficiencyListField)
	{
		switch( operator )
		{
			case OPERATOR_EQUALS:
				return ((deficiencyListField.hasDateUIRepresentation()) ? context.getString(R.string.deficiency_filter_on) : "=")+" "+value;
			case OPERATOR_GREATER_THAN:
				return ((deficiencyListField.hasDateUIRepresentation()) ? context.getString(R.string.deficiency_filter_after) : ">")+" "+value;
			case OPERATOR_LESS_THAN:
				return ((deficiencyListField.hasDateUIRepresentation()) ? context.getString(R.string.deficiency_filter_before) : "<")+" "+value;
			// The value is read as a number of days. That number both selects the plural form and
			// fills it in, so "3" gives the plural text for 3.
			case OPERATOR_WITHIN:
				int days = Integer.valueOf(value);
				return context.getResources().getQuantityString(R.plurals.deficiency_filter_latest_days, days, days);
			// The value is ignored; only the fixed overdue text is returned.
			case OPERATOR_OVERDUE:
				return context.getResources().getString(R.string.deficiency_filter_overdue);
			default:
				return value;
		}
	}

	/**
	 * Builds the map that the submenu fragments use. List-option texts are first indexed by option
	 * ID, so each filter item needs only one map lookup.
	 */
	public static Map<Integer, SubmenuFragmentElement> toOperatorMap(List<DeficiencyListFilterItem> filterItems, List<DeficiencyListFieldList> deficiencyListFieldListList)
	{
		Map<Integer, SubmenuFragmentElement> fragmentElementMap = new HashMap<>();
		Map<Integer, String> DeficiencyListFieldListItemIDTextMap = new HashMap<>();
		if( deficiencyListFieldListList != null )
		{
			for( DeficiencyListFieldList deficiencyListFieldList : deficiencyListFieldListList )
			{
				DeficiencyListFieldListItemIDTextMap.put(deficiencyListFieldList.getID(), deficiencyListFieldList.getText());
			}
		}

		if( filterItems != null )
		{
			int field_datatype;
			for( DeficiencyListFilterItem filter : filterItems )
			{
				field_datatype = filter.getDeficiencyListFieldDatatype();
				switch( field_datatype )
				{
					// For these datatypes the value is an option ID and becomes the key, so "42"
					// maps to key 42 with the text of option 42, or a null text if no option 42
					// was passed. For any other datatype the operator is the key, so two items
					// with the same operator keep only the later one.
					case 5:
					case 6:
					case 8:
					case 11:
						fragmentElementMap.put(Integer.valueOf(filter.getValue()), new SubmenuFragmentElement(filter.getValue(), DeficiencyListFieldListItemIDTextMap.get(Integer.valueOf(filter.getValue()))));
						break;
					default:
						fragmentElementMap.put(filter.getOperator(), new SubmenuFragmentElement(filter.getValue()));
				}
			}
		}
		return fragmentElementMap;
	}

	/**
	 * Reverse of toOperatorMap: creates one unsaved item per map entry and gives each one its
	 * display text.
	 */
	public static List<DeficiencyListFilterItem> fromOperatorMap(Context context, Map<Integer, SubmenuFragmentElement> operatorMap, DeficiencyListField deficiencyListField, DeficiencyListFilter deficiencyListFilter)
	{
		List<DeficiencyListFilterItem> filterItems = new ArrayList<>();
		String value;
		DeficiencyListFilterItem kv;
		for( Map.Entry<Integer, SubmenuFragmentElement> entry: operatorMap.entrySet() )
		{
			value = entry.getValue().getValueText();
			// For data type 3, each value except those of WITHIN and OVERDUE is read as a long and
			// formatted as a date for display. The stored value below still comes from getValue(),
			// not from this formatted text.
			if( deficiencyListField.getDataType() == 3 &&
					entry.getKey() != OPERATOR_WITHIN &&
					entry.getKey() != OPERATOR_OVERDUE )
			{
				value = DateTimeEdit.getDateString(Long.valueOf(value), context);
			}

			// Fields with a list UI pass OPERATOR_LIST so the text is the plain option text. The
			// item still stores the entry's key as its operator.
			int operator = (deficiencyListField.hasListUIRepresentation()) ? OPERATOR_LIST : entry.getKey();
			String text = getOperationTextRepresentation(context, operator, value, deficiencyListField);
			kv = new DeficiencyListFilterItem(0, 0, deficiencyListField.getID(), deficiencyListField.getDataType(), entry.getKey(), entry.getValue().getValue(), text);
			// The filter ID is set only when a filter is given; otherwise it keeps the 0 passed to
			// the constructor.
			if( deficiencyListFilter != null )
			{
				kv.setDeficiencyListFilterID( deficiencyListFilter.getID() );
			}
			filterItems.add(kv);
		}
		return filterItems;
	}

	/**
	 * Fills in display text only for items whose string representation is still null, so texts
	 * that are already set are kept. The lookup tables are loaded once per call, before the loop
	 * over the items.
	 */
	public static void addTextRepresentation(Context context, SQLiteDatabase db, List<DeficiencyListFilterItem> filterItems, DeficiencyListField deficiencyListField)
	{
		int field_ui_type;

		// Map the field's system type or data type to the UI type used to render its filter values
		if( deficiencyListField.isSystem() )
		{
			switch( deficiencyListField.getSystemType() )
			{
				case 0:
				case 23:
					field_ui_type = FIELD_UI_TYPE_STATUS;
					break;
				case 1:
				case 9:
				case 15:
				case 24:
					field_ui_type = FIELD_UI_TYPE_DATE;
					break;
				case 3:
					field_ui_type = FIELD_UI_TYPE_ENTERPRISE;
					break;
				case 11:
					field_ui_type = FIELD_UI_TYPE_BOOLEAN;
					break;
				case 14:
					field_ui_type = FIELD_UI_TYPE_MESSAGE_BOARD;
					break;
				case 16:
				case 17:
				case 19:
					field_ui_type = FIELD_UI_TYPE_GROUP;
					break;
				default:
					field_ui_type = FIELD_UI_TYPE_DEFAULT;
					break;
			}
		}
		else
		{
			switch( deficiencyListField.getDataType() )
			{
				case 3:
					field_ui_type = FIELD_UI_TYPE_DATE;
					break;
				case 5:
				case 8:
					field_ui_type = FIELD_UI_TYPE_LIST;
					break;
				case 6:
					field_ui_type = FIELD_UI_TYPE_BOOLEAN;
					break;
				default:
					field_ui_type = FIELD_UI_TYPE_DEFAULT;
					break;
			}
		}

		switch( field_ui_type )
		{
			// The value is a status ID. TB_Deficiency maps it to a string resource ID, which is
			// then resolved through the context.
			case FIELD_UI_TYPE_STATUS:
				int status;
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						status = TB_Deficiency.getStatusValueByID(Integer.valueOf(filterItem.getValue()));
						filterItem.setStringRepresentation(context.getString(status));
						filterItem.processOperatorValuePair();
					}
				}
				break;
			// Enterprise texts for the field's deficiency list are indexed by ID. A value with no
			// matching enterprise gets a null representation.
			case FIELD_UI_TYPE_ENTERPRISE:
				List<DeficiencyEnterprise> deficiencyListFilterEnterprises = TB_DeficiencyEnterprise.getEnterpriseData(db, deficiencyListField.getDeficiencyListID(), false);
				Map<Integer, String> enterpriseIDsTextsMap = new HashMap<>();
				for( DeficiencyEnterprise deficiencyListFilterEnterprise : deficiencyListFilterEnterprises )
				{
					enterpriseIDsTextsMap.put(deficiencyListFilterEnterprise.getID(), deficiencyListFilterEnterprise.getEnterprise());
				}
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						filterItem.setStringRepresentation(enterpriseIDsTextsMap.get(Integer.valueOf(filterItem.getValue())));
						filterItem.processOperatorValuePair();
					}
				}
				break;
			// The options of this field are indexed by ID, and an unknown ID gives a null text.
			case FIELD_UI_TYPE_LIST:
				List<DeficiencyListFieldList> deficiencyListFieldListList = TB_DeficiencyListFieldList.getListOptions(db, deficiencyListField.getID());
				Map<Integer, String> deficiencyListFieldListItemIDsTextsMap = new HashMap<>();
				for( DeficiencyListFieldList deficiencyListFieldListItem : deficiencyListFieldListList )
				{
					deficiencyListFieldListItemIDsTextsMap.put(deficiencyListFieldListItem.getID(), deficiencyListFieldListItem.getText());
				}
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						filterItem.setStringRepresentation(deficiencyListFieldListItemIDsTextsMap.get(Integer.valueOf(filterItem.getValue())));
						filterItem.processOperatorValuePair();
					}
				}
				break;
			// The value "1" shows as yes, and any other integer shows as no.
			case FIELD_UI_TYPE_BOOLEAN:
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						filterItem.setStringRepresentation(context.getString((Integer.valueOf(filterItem.getValue()) == 1 ? R.string.text_yes : R.string.text_no)));
						filterItem.processOperatorValuePair();
					}
				}
				break;
			// Values 0, 1 and 2 show as read, unread and all. Any other integer gives an empty
			// string, not null.
			case FIELD_UI_TYPE_MESSAGE_BOARD:
				String representation;
				int value;
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						value = Integer.valueOf(filterItem.getValue());
						switch( value )
						{
							case 0:
								representation = context.getString(R.string.deficiency_filter_messageboard_read);
								break;
							case 1:
								representation = context.getString(R.string.deficiency_filter_messageboard_unread);
								break;
							case 2:
								representation = context.getString(R.string.deficiency_filter_messageboard_all);
								break;
							default:
								representation = "";
						}
						filterItem.setStringRepresentation(representation);
						filterItem.processOperatorValuePair();
					}
				}
				break;
			// Date text keeps the operator word, so OPERATOR_LESS_THAN on a stored timestamp gives
			// the "before" text followed by the formatted date. WITHIN and OVERDUE values are
			// passed on unformatted.
			case FIELD_UI_TYPE_DATE:
				String value2;
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						value2 = filterItem.getValue();
						if( filterItem.getOperator() != OPERATOR_WITHIN &&
								filterItem.getOperator() != OPERATOR_OVERDUE )
						{
							value2 = DateTimeEdit.getDateString(Long.valueOf(filterItem.getValue()), context);
						}
						filterItem.setStringRepresentation(getOperationTextRepresentation(context, filterItem.getOperator(), value2, deficiencyListField));
					}
				}
				break;
			// Group names come from every group of the field's deficiency list and are looked up
			// by the value as an ID.
			case FIELD_UI_TYPE_GROUP:
				List<DeficiencyGroup> deficiencyListFilterGroups = TB_DeficiencyGroup.getAll( db, deficiencyListField.getDeficiencyListID() );
				Map<Integer, String> groupIDsTextsMap = new HashMap<>();
				for( DeficiencyGroup deficiencyGroup : deficiencyListFilterGroups )
				{
					groupIDsTextsMap.put(deficiencyGroup.getID(), deficiencyGroup.getName() );
				}
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						filterItem.setStringRepresentation(groupIDsTextsMap.get(Integer.valueOf(filterItem.getValue())));
						filterItem.processOperatorValuePair();
					}
				}
				break;
			// Combines the operator symbol or word with the raw value through
			// getOperationTextRepresentation.
			default:
				for( DeficiencyListFilterItem filterItem : filterItems )
				{
					if( filterItem.getStringRepresentation() == null )
					{
						filterItem.setStringRepresentation(getOperationTextRepresentation(context, filterItem.getOperator(), filterItem.getValue(), deficiencyListField));
					}
				}
		}
	}

	/**
	 * Returns the token for an operator code, for example OPERATOR_WITHIN gives "wthn". Any code
	 * without a case, including OPERATOR_LIST, gives an empty string.
	 */
	public static String getOperatorServerRepresentation( int operator )
	{
		switch( operator )
		{
			case OPERATOR_EQUALS:
				return "eq";
			case OPERATOR_GREATER_THAN:
				return "gt";
			case OPERATOR_LESS_THAN:
				return "lt";
			case OPERATOR_WITHIN:
				return "wthn";
			case OPERATOR_OVERDUE:
				return "ovrd";
			default:
				return "";
		}
	}
}
