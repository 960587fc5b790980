/*
 * Pairs an Integer id with a display name as a selectable entry. It extends Entity, whose
 * constructor receives null and a new TB_Constants instance; both fields can be replaced through
 * setters.
 */
package dk.brivelia.app.desktop.entity;

import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.database.entity.Entity;

public class SpinnerEntity extends Entity {


    public Integer getID() {
        return ID;
    }
    public void setID(Integer iD) {
        ID = iD;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    private Integer ID;
    private String name;

    public SpinnerEntity (Integer id, String name){
        super(null, new TB_Constants());
        this.ID = id;
        this.name = name;

    }

}
