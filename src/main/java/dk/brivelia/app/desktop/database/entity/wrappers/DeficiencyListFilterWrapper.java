/*
 * Holds one saved deficiency-list filter record (ID, type, predefined type, name and a flags
 * string) and converts it to and from JSON with Gson. Gson reads the private fields by reflection,
 * so renaming a field changes its JSON key.
 */
package dk.brivelia.app.desktop.database.entity.wrappers;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DeficiencyListFilterWrapper {

    private int ID;
    private int type;
    private int predefinedType;
    private String name;
    private String flags;

    public int getID() {
        return this.ID;
    }

    public int getPredefinedType() {
        return this.predefinedType;
    }

    public int getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getFlags() {
        return this.flags;
    }

    public DeficiencyListFilterWrapper(int _ID, int _type, int _predefinedType, String _name, String _flags) {
        this.ID = _ID;
        this.type = _type;
        this.predefinedType = _predefinedType;
        this.name = _name;
        this.flags = _flags;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns a new object built from the JSON and leaves this instance unchanged, so the receiver
     * only serves to reach the method.
     */
    public DeficiencyListFilterWrapper fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, DeficiencyListFilterWrapper.class);
    }

    public static class DeficiencyListFilterWrapperArray extends ArrayList<DeficiencyListFilterWrapper> {}

}
