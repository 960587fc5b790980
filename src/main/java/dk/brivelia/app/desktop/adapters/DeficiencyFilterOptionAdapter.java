/*
 * Holds a filter option's integer id and display name, set once by the constructor and read
 * through two getters.
 */
package dk.brivelia.app.desktop.adapters;

public class DeficiencyFilterOptionAdapter {
	private int option_id;
	private String option_name;
	
	public int OptionID() {
		return this.option_id;
	}
	
	public String OptionName() {
		return this.option_name;
	}
	
	public DeficiencyFilterOptionAdapter(int option_id, String option_name) {
		this.option_id = option_id;
		this.option_name = option_name;
	}
	
}
