/*
 * Models a deficiency-list filter, either a stored one persisted to the "DeficiencyFilter" table
 * or a predefined one built by the static factories. Stored filters persist only ID, list ID,
 * name, deleted, type and synchronized. The predefined type, the three ownership flags and active
 * live in memory and travel through the Parcel form. equals and hashCode compare ID, predefined
 * type (null and negative count as the same "none") and the three ownership flags. Lists are
 * turned to JSON and back through DeficiencyListFilterWrapper, which carries the flags as an
 * underscore-joined string.
 */
package dk.brivelia.app.desktop.database.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_DeficiencyListFilter;
import dk.brivelia.app.desktop.database.entity.wrappers.DeficiencyListFilterWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DeficiencyListFilter extends Entity implements Parcelable
{
	private int ID;
	private int deficiencyListID;
	private String name;
	private boolean deleted;
	private int type;
	/**
	 * Null means no predefined type; getPredefinedType reports it as -1, and the Parcel form uses
	 * the same -1.
	 */
	private Integer predefinedType;
	private boolean isSynchronized;
	/**
	 * Boxed flags start false so that equals and hashCode, which call methods on them, work on a
	 * freshly built filter.
	 */
	private Boolean includeOwnedByMe = false;
	private Boolean includeOwnedBy2ndLevel = false;
	private Boolean includeOwnedBy3rdLevel = false;

	/**
	 * Travels through the Parcel form but is neither written by getContentValues nor compared in
	 * equals.
	 */
	private Boolean active = false;







	public int getID()
	{
		return ID;
	}


	public int getDeficiencyListID()
	{
		return deficiencyListID;
	}


	public String getName()
	{
		return name;
	}


	public boolean isDeleted()
	{
		return deleted;
	}


	public int getType()
	{
		return type;
	}


	/**
	 * Turns null into -1 so callers can compare a plain number without a null check.
	 */
	public Integer getPredefinedType()
	{
		return predefinedType == null ? -1 : predefinedType;
	}


	public boolean isSynchronized()
	{
		return isSynchronized;
	}

    public boolean includeOwnedByMe(){return includeOwnedByMe;}

    public boolean includeOwnedByContractors(){return  includeOwnedBy2ndLevel;}

    public boolean includeOwnedBySubcontractors(){return includeOwnedBy3rdLevel;}

	public DeficiencyListFilter()
	{
		super(null, null);
	}


	public DeficiencyListFilter(SQLiteDatabase db)
	{
		super(db, new TB_DeficiencyListFilter());
	}


	public DeficiencyListFilter(int ID,
								int deficiencyListID,
								String name,
								boolean deleted,
								int type,
								Integer predefinedType,
								boolean isSynchronized,
                                boolean ownedByMe,
                                boolean ownedBy2ndLevel,
                                boolean ownedBy3rdLevel,
								boolean active)
	{
		super(null, null);

		this.ID = ID;
		this.deficiencyListID = deficiencyListID;
		this.name = name;
		this.deleted = deleted;
		this.type = type;
		// Reverses the -1 that writeToParcel writes for a null predefined type.
		this.predefinedType = predefinedType == -1 ? null : predefinedType;
		this.isSynchronized = isSynchronized;

        this.includeOwnedByMe = ownedByMe;
        this.includeOwnedBy2ndLevel = ownedBy2ndLevel;
        this.includeOwnedBy3rdLevel = ownedBy3rdLevel;

		this.active = active;
	}


	public void setID(int ID)
	{
		this.ID = ID;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public void setPredefinedType(Integer predefinedType)
	{
		this.predefinedType = (predefinedType == null) ? null : predefinedType;
	}


    /**
     * Parses the text getOwnershipFlags produces, in the order me, 2nd level, 3rd level; for
     * example "1_0_1" sets the first and third flags true and the second false. The text must hold
     * at least three parts, while null or empty text leaves all flags unchanged.
     */
    public void setOwnershipFlags(String flagList)
    {
        if (flagList != null && flagList.length() > 0)
        {
            String[] values = flagList.split("_");
            this.includeOwnedByMe = values[0].equals("1");
            this.includeOwnedBy2ndLevel = values[1].equals("1");
            this.includeOwnedBy3rdLevel = values[2].equals("1");
        }
    }


    /**
     * Writes each flag as 1 or 0 joined by underscores in a fixed order, e.g. only
     * includeOwnedByMe gives "1_0_0"; setOwnershipFlags relies on that order.
     */
    public String getOwnershipFlags()
    {
        String out = "";

        // Add actual flags
        out += includeOwnedByMe ? "1" : "0";
        out += "_" + (includeOwnedBy2ndLevel ? "1" : "0");
        out += "_" + (includeOwnedBy3rdLevel ? "1" : "0");

        return out;
    }


	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

    public Boolean getIncludeOwnedByMe() { return includeOwnedByMe; }

    public Boolean getIncludeOwnedBy2ndLevel() { return includeOwnedBy2ndLevel; }

    public Boolean getIncludeOwnedBy3rdLevel() { return includeOwnedBy3rdLevel; }


	/**
	 * Reads the eleven values in writeToParcel's order, treating an int of 1 as true; the
	 * predefined type arrives as an int and the main constructor maps -1 to null.
	 */
	public DeficiencyListFilter(Parcel in)
	{
		this(in.readInt(),
			 in.readInt(),
			 in.readString(),
			 in.readInt() == 1,
			 in.readInt(),
			 in.readInt(),
			 in.readInt() == 1,
                in.readInt() == 1,
                in.readInt() == 1,
                in.readInt() == 1,
			 in.readInt() == 1);
	}


	/**
	 * Reads only the stored table columns, so the predefined type, ownership flags and active keep
	 * whatever values this instance already had.
	 */
	@Override
	public Entity fetch(Cursor c)
	{
		this.ID = c.getInt(c.getColumnIndex("ID"));
		this.deficiencyListID = c.getInt(c.getColumnIndex("DeficiencyList_ID"));
		this.name = c.getString(c.getColumnIndex("Name"));
		this.deleted = c.getInt(c.getColumnIndex("Deleted")) == 1;
		this.type = c.getInt(c.getColumnIndex("Type"));
		this.isSynchronized = c.getInt(c.getColumnIndex("Synchronized")) == 1;
		return this;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(this.ID);
		dest.writeInt(this.deficiencyListID);
		dest.writeString(this.name);
		dest.writeInt(this.deleted ? 1 : 0);
		dest.writeInt(this.type);
		// Null is written as -1 to match the constructor's conversion back.
		dest.writeInt(predefinedType == null ? -1 : predefinedType);
		dest.writeInt(this.isSynchronized ? 1 : 0);
        dest.writeInt(this.includeOwnedByMe ? 1 : 0);
        dest.writeInt(this.includeOwnedBy2ndLevel ? 1 : 0);
        dest.writeInt(this.includeOwnedBy3rdLevel ? 1 : 0);
		dest.writeInt(this.active ? 1 : 0);
	}


	public static final Parcelable.Creator<DeficiencyListFilter> CREATOR = new Parcelable.Creator<DeficiencyListFilter>()
	{
		public DeficiencyListFilter createFromParcel(Parcel in)
		{
			return new DeficiencyListFilter(in);
		}


		public DeficiencyListFilter[] newArray(int size)
		{
			return new DeficiencyListFilter[size];
		}
	};


	/**
	 * ID stays 0 and all ownership flags stay false. In equals, only the predefined type tells
	 * such filters apart; the name is not compared.
	 */
	public static DeficiencyListFilter newPredefinedFilter(int predefinedType, String name)
	{
		DeficiencyListFilter filter = new DeficiencyListFilter();
		filter.predefinedType = predefinedType;
		filter.name = name;
		return filter;
	}


	/**
	 * Uses predefined type 7 and puts the enterprise ID in the ID field, so equals and hashCode
	 * tell such filters apart by enterprise.
	 */
	public static DeficiencyListFilter newPredefinedEnterpriseFilter(int enterpriseID, String name)
	{
		DeficiencyListFilter filter = new DeficiencyListFilter();
		filter.predefinedType = 7;
		filter.name = name;
		filter.ID = enterpriseID;
		return filter;
	}


    /**
     * Builds the display name from resources: the base text, then each included part, where the
     * first part follows a space and later ones follow " + ". For example, with me excluded and
     * both levels included the name is base + " " + level2Name + " + " + level3Name. Predefined
     * type 9 is set, and the flags are copied for equals and JSON.
     */
    public static DeficiencyListFilter newPredefinedOwnershipFilter(Context context, DeficiencyList list, boolean includeMine, boolean include2nd, boolean include3rd)
    {
        Resources res = context.getResources();
        String predefinedName = res.getString(R.string.capture_filter_owned_by);
        predefinedName += includeMine ? (" "  + res.getString(R.string.capture_filter_me)) : "";
        // The separator depends only on whether an earlier part was already appended.
        predefinedName += include2nd ? ((includeMine ? " + " : " ") + list.getLevel2Name()) : "";
        predefinedName += include3rd ? ((includeMine || include2nd ? " + " : " ") + list.getLevel3Name()) : "";
        DeficiencyListFilter f = new DeficiencyListFilter();
        f.name = predefinedName;
        f.predefinedType = 9;
        f.includeOwnedByMe = includeMine;
        f.includeOwnedBy2ndLevel = include2nd;
        f.includeOwnedBy3rdLevel = include3rd;
        return f;
    }


	/**
	 * Holds only the stored columns; the predefined type, ownership flags and active are not
	 * persisted.
	 */
	@Override
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put("ID", ID);
		cv.put("DeficiencyList_ID", deficiencyListID);
		cv.put("Name", name);
		cv.put("Deleted", deleted);
		cv.put("Type", type);
		cv.put("Synchronized", isSynchronized);
		return cv;
	}


	@Override
	public boolean insert()
	{
		// A result greater than 0 from SQL.insert counts as success.
		long result = SQL.insert(db, getContentValues(), "DeficiencyFilter");
		return result > 0;
	}


	@Override
	public boolean update()
	{
		long result = SQL.update(db, ID, getContentValues(), "DeficiencyFilter", "ID");
		return result > 0;
	}


	@Override
	public boolean delete()
	{
		// Deletes by ID, so the ID must already be set from the row or by setID.
		int result = SQL.delete(db, "DeficiencyFilter", ID, "ID");
		return result > 0;
	}


	@Override
	public String toString()
	{
		return name;


	}


	/**
	 * Mirrors equals: a null or negative predefined type contributes 0 in both cases, and the flag
	 * hashes are summed, so equal filters get equal hashes.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ID;
		result = prime * result + ((predefinedType == null || predefinedType < 0) ? 0 : predefinedType.hashCode());
        result = prime * result + includeOwnedByMe.hashCode() + includeOwnedBy2ndLevel.hashCode() + includeOwnedBy3rdLevel.hashCode();

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeficiencyListFilter other = (DeficiencyListFilter) obj;
		if (ID != other.ID)
			return false;

		// A null and a negative predefined type match each other, e.g. -1 against null passes,
		// while 3 against null fails.
		if (predefinedType == null || predefinedType < 0)
		{
			if (other.predefinedType != null && other.predefinedType >= 0)
			{
				return false;
			}
		}
		else if (!this.predefinedType.equals(other.predefinedType))
		{
			return false;
		}

        if (!this.includeOwnedByMe.equals(other.includeOwnedByMe))
        {
            return false;
        }

        if (!this.includeOwnedBy2ndLevel.equals(other.includeOwnedBy2ndLevel))
        {
            return false;
        }

        if (!this.includeOwnedBy3rdLevel.equals(other.includeOwnedBy3rdLevel))
        {
            return false;
        }

		return true;
	}

    /**
     * Gson serializes the whole object by reflection, not through the wrapper used by toJsonArray.
     */
    public String toJson()
    {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

    /**
     * Does not read this instance; it returns a new filter parsed from the JSON.
     */
    public DeficiencyListFilter fromJson(String json)
    {
        Gson gson = new Gson();
        return gson.fromJson(json, DeficiencyListFilter.class);
    }

    private class DeficiencyListFilterArray extends ArrayList<DeficiencyListFilter>{}


    /**
     * The predefined type goes out as -1 when absent, and the flags go out as the underscore
     * string.
     */
    public DeficiencyListFilterWrapper getWrapper()
    {
        return new DeficiencyListFilterWrapper(getID(), getType(), getPredefinedType(), getName(), getOwnershipFlags());
    }


    /**
     * Type, deleted and active are not restored. A -1 predefined type stays -1 rather than null,
     * which equals and hashCode still treat as none.
     */
    public static DeficiencyListFilter fromWrapper(DeficiencyListFilterWrapper w)
    {
        DeficiencyListFilter f = new DeficiencyListFilter();
        f.setID(w.getID());
        f.setPredefinedType(w.getPredefinedType());
        f.setName(w.getName());
        f.setOwnershipFlags(w.getFlags());
        return f;
    }

    public static String toJsonArray(ArrayList<DeficiencyListFilter> filters)
    {
        Gson gson = new Gson();
        ArrayList<DeficiencyListFilterWrapper> wrappingList = new ArrayList<>();
        for(DeficiencyListFilter f : filters)
        {
            wrappingList.add(f.getWrapper());
        }
        return gson.toJson(wrappingList);
    }

    public static ArrayList<DeficiencyListFilter> fromJsonArray(String jsonWrapper)
    {
        Gson gson = new Gson();
        // The TypeToken for the wrapper-array type gives Gson the element type, so the JSON
        // elements are read as wrappers.
        Type t = new TypeToken<DeficiencyListFilterWrapper.DeficiencyListFilterWrapperArray>(){}.getType();
        ArrayList<DeficiencyListFilterWrapper> wrappingList = gson.fromJson(jsonWrapper, t);
        ArrayList<DeficiencyListFilter> list = new ArrayList<>();
        for (DeficiencyListFilterWrapper w : wrappingList)
        {
            // Wrappers whose predefined type is 8 are dropped from the result.
            if (w.getPredefinedType() != 8)
            {
                list.add(fromWrapper(w));
            }
        }
        return list;
    }



}
