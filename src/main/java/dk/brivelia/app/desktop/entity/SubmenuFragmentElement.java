/*
 * A serializable menu option holding a value and optional display text. getValueText shows the
 * text when it is non-null, including an empty string, and otherwise falls back to the value, as
 * happens with the one-argument constructor.
 */
package dk.brivelia.app.desktop.entity;

import java.io.Serializable;

public class SubmenuFragmentElement implements Serializable
{
	private static final long serialVersionUID = 828528890311544970L;
	private String value;
	private String optionText;
	
	public String getValue() {
		return this.value;
	}
	
	public String getOptionText() {
		return this.optionText;
	}
	
	public String getValueText() {
		return optionText != null ? optionText : value;
	}
	
	public SubmenuFragmentElement(String value) {
		this.value = value;
	}
	
	public SubmenuFragmentElement(String value, String optionText) {
		this.value = value;
		this.optionText = optionText;
	}
}
