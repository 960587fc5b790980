/*
 * Holds one picture record: its URL, file name, size, flags, counters and date strings. An
 * instance is filled in one of three ways: with placeholder defaults, from explicit arguments, or
 * from the current row of an Android Cursor. The Cursor constructor reads columns by name, so
 * column order does not matter but the names must match exactly. The fields are then exposed
 * through getters, with setters only for id, url and locked. getCreationDateString treats
 * creationDate as epoch milliseconds and formats it for display.
 */
package dk.brivelia.app.desktop.entity;

import android.database.Cursor;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScribblePicture
{
	@SuppressWarnings("unused")
	private static final String TAG = "ScribblePicture";
	
	private int id;
	private String url;
	private String fileName;
	private int width;
	private int height;
	private boolean deleted;
	private String creationDate;
	private int thumbnailCounter;
	private int imageCounter;
	private boolean owner;
	private boolean locked;
	private String lastRequestedDate;
	private String lastMarkupDate;
	
	
	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return this.fileName;
	}

	public int getWidth() {
		return this.width;
	}


	public int getHeight() {
		return this.height;
	}


	public boolean isDeleted() {
		return this.deleted;
	}


	public String getCreationDate() {
		return this.creationDate;
	}


	public int getThumbnailCounter() {
		return this.thumbnailCounter;
	}


	public int getImageCounter() {
		return this.imageCounter;
	}


	public boolean isOwner() {
		return this.owner;
	}


	public boolean isLocked() {
		return this.locked;
	}

	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getLastRequestedDate() {
		return this.lastRequestedDate;
	}

	public String getLastMarkupDate() {
		return this.lastMarkupDate;
	}

	
	public ScribblePicture() 
	{
		this.id = 0;
		this.url = "";
		this.fileName = "";
		this.width = 0;
		this.height = 0;
		this.deleted = false;
		// This placeholder is not numeric, so calling getCreationDateString on a
		// default-constructed object throws NumberFormatException from Long.valueOf.
		this.creationDate = "00.00.0000 00:00";
		this.thumbnailCounter = 0;
		this.imageCounter = 0;
		this.owner = false;
		this.locked = false;
		this.lastRequestedDate = "";
		this.lastMarkupDate = "";
	}
	
	
	
	/**
	 * The locked and lastMarkupDate fields are not assigned here, so they stay at the Java
	 * defaults: false and null.
	 */
	public ScribblePicture(
        int id,
        String url,
        String fileName,			
        int width,
        int height,	
        boolean deleted,
        String creationDate,
        int thumbnailCounter,
        int imageCounter,
        boolean owner,
        String lastRequestedDate
        ) 
	{
		this.id = id;
		this.url = url;
		this.fileName = fileName;
		this.width = width;
		this.height = height;
		this.deleted = deleted;
		this.creationDate = creationDate;
		this.thumbnailCounter = thumbnailCounter;
		this.imageCounter = imageCounter;
		this.owner = owner;
		this.lastRequestedDate = lastRequestedDate;
		Log.i(TAG, "Created, id = " + String.valueOf(this.id));
	}

	
	/**
	 * <p>
	 * Method: ScribblePicture
	 * </p>
	 * <p>
	 * Purpose: ScribblePicture Constructor
	 * </p>
	 * <p>
	 * 
	 * @param cursor
	 *            - cursor pointing to the row containing the data
	 *            <p>
	 */
	public ScribblePicture(Cursor cursor) {
		// If any read throws, the stack trace is printed and the constructor returns normally.
		// Fields after the failing column then keep the Java defaults (null strings, zero, false),
		// not the placeholders of the no-argument constructor.
		try {
			this.id = cursor.getInt(cursor.getColumnIndex("ID"));
			this.url = cursor.getString(cursor.getColumnIndex("URL"));
			this.fileName = cursor.getString(cursor.getColumnIndex("FileName"));
			this.width = cursor.getInt(cursor.getColumnIndex("Width"));
			this.height = cursor.getInt(cursor.getColumnIndex("Height"));
			// Only a stored 1 counts as deleted; 0 or any other integer gives false.
			this.deleted = cursor.getInt(cursor.getColumnIndex("Deleted")) == 1;
			this.creationDate = cursor.getString(cursor.getColumnIndex("CreationDate"));
			this.thumbnailCounter = cursor.getInt(cursor.getColumnIndex("ThumbnailCounter"));
			this.imageCounter = cursor.getInt(cursor.getColumnIndex("ImageCounter"));
			this.owner = cursor.getInt(cursor.getColumnIndex("Owner")) == 1;
			// The column is named LastRequestDate, while the field it fills is lastRequestedDate.
			this.lastRequestedDate = cursor.getString(cursor.getColumnIndex("LastRequestDate"));
			this.lastMarkupDate = cursor.getString(cursor.getColumnIndex("LastMarkupDate"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	// Formats the creation date, stored as epoch milliseconds, for display.
	public String getCreationDateString() {
		// Some formatting to date
		DateFormat formatter = new SimpleDateFormat("dd.MM.yy H:mm");

		// Create date from string
		java.util.Date creationDate = new Date(Long.valueOf(this.creationDate));

		// A new SimpleDateFormat is built on each call with the device's default locale and time
		// zone. The pattern gives two-digit day, month and year, then the hour without a leading
		// zero and two-digit minutes.
		return formatter.format(creationDate);
	}
}
