/*
 * One row of a synchronization details list, tagged with an item type and a section type defined
 * by DeficiencyListSynchronizationDetails_Activity. The other constructors delegate to the
 * two-argument one, which sets itemID to a fixed value. Each then adds either an id or a
 * deficiency list title. The item number, task title and the two size counters are set afterwards
 * through setters.
 */
package dk.brivelia.app.desktop.entity;

import dk.brivelia.app.desktop.DeficiencyListSynchronizationDetails_Activity;

public class SynchronizationDetailsItem
{
	private DeficiencyListSynchronizationDetails_Activity.ItemType itemType;
	private DeficiencyListSynchronizationDetails_Activity.SectionType sectionType;
	private Integer itemID;
	private Integer itemNumber;		
	private String deficiencyListTitle;
	private String taskTitle;
	/**
	 * Both sizes start at 0L, so the getters return zero rather than null until a setter replaces
	 * them.
	 */
	private Long totalSize = 0L;
	private Long uploadedSize = 0L;
	
	public SynchronizationDetailsItem(
			DeficiencyListSynchronizationDetails_Activity.ItemType itemType, 
			DeficiencyListSynchronizationDetails_Activity.SectionType sectionType)
	{
		this.itemType = itemType;
		this.sectionType = sectionType;
		// Items built without an explicit id report this fixed value from getItemID.
		this.itemID = 2147483643;
	}

	public DeficiencyListSynchronizationDetails_Activity.ItemType getItemType() {
		return this.itemType;
	}

	public DeficiencyListSynchronizationDetails_Activity.SectionType getSectionType() {
		return this.sectionType;
	}

	public Integer getItemID() {
		return this.itemID;
	}

	public Integer getItemNumber() {
		return this.itemNumber;
	}

	public void setItemNumber(Integer itemNumber) {
		this.itemNumber = itemNumber;
	}

	public String getDeficiencyListTitle() {
		return this.deficiencyListTitle;
	}
	
	public String getTaskTitle() {
		return this.taskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		this.taskTitle = taskTitle;
	}

	public Long getTotalSize() {
		return this.totalSize;
	}

	public void setTotalSize(Long totalSize) {
		this.totalSize = totalSize;
	}

	public Long getUploadedSize() {
		return this.uploadedSize;
	}


	public void setUploadedSize(Long uploadedSize) {
		this.uploadedSize = uploadedSize;
	}


	public SynchronizationDetailsItem(
			DeficiencyListSynchronizationDetails_Activity.ItemType itemType,
	   	  	DeficiencyListSynchronizationDetails_Activity.SectionType sectionType,
	   	  	Integer itemID)
	{
		this(itemType, sectionType);
		// This overwrites the fixed default, and a null argument leaves itemID null.
		this.itemID = itemID;
	}

	public SynchronizationDetailsItem(
			DeficiencyListSynchronizationDetails_Activity.ItemType itemType,
	   	  	DeficiencyListSynchronizationDetails_Activity.SectionType sectionType,	   	  	
	   	  	String deficiencyListTitle
	   	  	)
	{
		this(itemType, sectionType);
		// The deficiency list title can only be set here, since the class has no setter for it.
		this.deficiencyListTitle = deficiencyListTitle;		
	}
}
