/*
 * Records one entry in a deficiency's status history: the status, when and by whom it was set, a
 * comment, a storage ID, the new owner and any attached files. It is filled from a cursor row,
 * from constructor arguments or through setters. Because it is Serializable with a declared
 * serialVersionUID, that ID must stay fixed for serialized copies to load.
 */
package dk.brivelia.app.desktop.entity;

import android.database.Cursor;

import dk.brivelia.general.Attachment;
import dk.brivelia.general.AttachmentCollection;

import java.io.Serializable;

public class DeficiencyListStatusLogItem implements Serializable{

	private static final long serialVersionUID = -6784076357515276324L;
	
	private Integer statusLogID;
	private Integer status;
	private String date;
	private String author;
	private String company;
	private String comment;
	private Integer uuidStorageID;
	private Integer deficiencyID;
	/**
	 * Stays null until setStatusFiles is called or addAttachment first creates it, so readers of
	 * getStatusFiles must allow for null.
	 */
	private AttachmentCollection statusFiles;
	private String newOwner;
	
	public Integer getStatusLogID() {
		return statusLogID;
	}
	public Integer getStatus() {
		return status;
	}
	public String getDate() {
		return date;
	}
	public String getAuthor() {
		return author;
	}
	public String getCompany() {
		return company;
	}
	public String getComment() {
		return comment;
	}
	public Integer getUuidStorageID() {
		return uuidStorageID;
	}
	public String getNewOwner() {
		return newOwner;
	}
	
	public void setUuidStorageID(Integer uuidStorageID) {
		this.uuidStorageID = uuidStorageID;
	}
	
	public void setStatusLogID(Integer statusLogID) {
		this.statusLogID = statusLogID;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public Integer getDeficiencyID() {
		return deficiencyID;
	}
	public void setDeficiencyID(Integer deficiencyID) {
		this.deficiencyID = deficiencyID;
	}
	public AttachmentCollection getStatusFiles() {
		return statusFiles;
	}
	public void setStatusFiles(AttachmentCollection attachmentCollection) {
		this.statusFiles = attachmentCollection;
	}
	public void setNewOwner(String newOwner) {
		this.newOwner = newOwner;
	}

	public DeficiencyListStatusLogItem() {

	}
	
	/**
	 * Creates the collection on first use, so any earlier attachments set through setStatusFiles
	 * are kept and appended to.
	 */
	public void addAttachment(Attachment attachment){
		if(statusFiles == null){
			statusFiles = new AttachmentCollection();
		}
		statusFiles.add(attachment);
	}
	
	/**
	 * The int arguments are boxed into the Integer fields, while deficiencyID and newOwner are not
	 * set here and stay null.
	 */
	public DeficiencyListStatusLogItem(int statusLogID, int status, String date, String author, String company, String comment, int uuidstorageID, AttachmentCollection statusFiles){
		this.statusLogID = statusLogID;
		this.status = status;
		this.date = date;
		this.author = author;
		this.company = company;
		this.comment = comment;
		this.uuidStorageID = uuidstorageID;
		this.statusFiles = statusFiles;
	}
	
	/**
	 * Reads columns by their plain, unaliased names; deficiencyID and the attachments are not read
	 * from the row and stay null.
	 */
	public DeficiencyListStatusLogItem(Cursor c) {
		this.statusLogID = c.getInt(c.getColumnIndex("ID"));
		this.status = c.getInt(c.getColumnIndex("Status"));
		this.date = c.getString(c.getColumnIndex("CreationDate"));
		this.author = c.getString(c.getColumnIndex("CreatedByUser"));
		this.company = c.getString(c.getColumnIndex("CreatedByCompany"));
		this.comment = c.getString(c.getColumnIndex("Comment"));
		this.uuidStorageID = c.getInt(c.getColumnIndex("UUIDStorage_ID"));
		this.newOwner = c.getString(c.getColumnIndex("NewOwner"));
	}
	
}
