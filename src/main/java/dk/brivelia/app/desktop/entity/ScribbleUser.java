/*
 * Describes one user's membership of a picture: ids, key, contact details, drawing color, status
 * flags and draw/invite permissions. It is built with defaults, with explicit values, or from a
 * Cursor row read by column name. setPermissions is the only way to change anything after
 * construction. getActiveColorIndex maps the stored color string to a position in
 * BriveliaConstants.CAPTURE_COLOR_SAMPLES.
 */
package dk.brivelia.app.desktop.entity;

import android.database.Cursor;
import android.util.Log;

import dk.brivelia.app.desktop.general.BriveliaConstants;

public class ScribbleUser
{
	@SuppressWarnings("unused")
	private static final String TAG = "ScribbleUser";
	
	private int id;
	private int userID;
	private int scribblePictureID;
	private int languageID;
	private String userKey;
	private boolean owner;
	private String name;
	private String email;
	private String color;
	private String creationDate;
	private boolean deleted;
	private boolean activated;
	private boolean allowDraw;
	private boolean allowInvite;

	public int getId() {
		return this.id;
	}

	public int getUserID() {
		return this.userID;
	}

	public int getScribblePictureID() {
		return this.scribblePictureID;
	}

	public int getLanguageID() {
		return this.languageID;
	}

	public String getUserKey() {
		return this.userKey;
	}

	public boolean isOwner() {
		return this.owner;
	}

	public String getName() {
		return this.name;
	}

	public String getEmail() {
		return this.email;
	}

	public String getColor() {
		return this.color;
	}

	public String getCreationDate() {
		return this.creationDate;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isActivated() {
		return this.activated;
	}

	public boolean isAllowDraw() {
		return this.allowDraw;
	}

	public boolean isAllowInvite() {
		return this.allowInvite;
	}

	public void setPermissions(boolean allowDraw, boolean allowInvite) {
		this.allowDraw = allowDraw;
		this.allowInvite = allowInvite;
	}

	public ScribbleUser() {
		this.id = 0;
		this.userID = 0;
		this.scribblePictureID = 0;
		this.languageID = 0;
		this.userKey = "";
		this.owner = false;
		this.name = "";
		this.email = "";
		this.color = "";
		this.creationDate = "";
		this.deleted = false;
		this.activated = false;
		// Drawing is the only permission granted by default; every other flag starts false.
		this.allowDraw = true;
		this.allowInvite = false;
	}

	public ScribbleUser(
			int id,
			int userID,
			int scribblePictureID,
			int languageID,
			String userKey,
			boolean owner,
			String name,
			String email,
			String color,
			String creationDate,
			boolean deleted,
			boolean activated,
			boolean allowDraw,
			boolean allowInvite)
	{
		this.id = id;
		this.userID = userID;
		this.scribblePictureID = scribblePictureID;
		this.languageID = languageID;
		this.userKey = userKey;
		this.owner = owner;
		this.name = name;
		this.email = email;
		this.color = color;
		this.creationDate = creationDate;
		this.deleted = deleted;
		this.activated = activated;
		this.allowDraw = allowDraw;
		this.allowInvite = allowInvite;
		Log.i(TAG, "Created, id = " + String.valueOf(this.id));
	}

	public ScribbleUser(Cursor cursor) {
		try {
			this.id = cursor.getInt(cursor.getColumnIndex("ID"));
			this.userID = cursor.getInt(cursor.getColumnIndex("User_ID"));
			this.scribblePictureID = cursor.getInt(cursor.getColumnIndex("ScribblePicture_ID"));
			this.languageID = cursor.getInt(cursor.getColumnIndex("Language_ID"));
			this.userKey = cursor.getString(cursor.getColumnIndex("UserKey"));
			this.owner = cursor.getInt(cursor.getColumnIndex("Owner")) == 1;
			this.name = cursor.getString(cursor.getColumnIndex("Name"));
			this.email = cursor.getString(cursor.getColumnIndex("Email"));
			this.color = cursor.getString(cursor.getColumnIndex("Color"));
			this.creationDate = cursor.getString(cursor.getColumnIndex("CreationDate"));
			this.deleted = cursor.getInt(cursor.getColumnIndex("Deleted")) == 1;
			this.activated = cursor.getInt(cursor.getColumnIndex("Activated")) == 1;
			// The AllowMarkup column feeds allowDraw, and only a stored 1 grants it.
			this.allowDraw = cursor.getInt(cursor.getColumnIndex("AllowMarkup")) == 1;
			this.allowInvite = cursor.getInt(cursor.getColumnIndex("AllowInvite")) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Index of the sample color matching this user's color (opaque alpha prefixed), or 0 if none matches.
	public int getActiveColorIndex() {
		// Zero is returned both when nothing matches and when the first sample matches, so callers
		// cannot tell the two apart.
		int index = 0;
		for (int i=0; i<BriveliaConstants.CAPTURE_COLOR_SAMPLES.length; i++) {
			// Integer.toHexString of an opaque sample such as 0xFF00FF00 gives "ff00ff00", so a
			// stored color of "00FF00" becomes "ff00FF00" and matches ignoring case. The stored
			// color is therefore compared as six hex digits with no prefix. A null color becomes
			// "ffnull" and never matches.
			if (Integer.toHexString(BriveliaConstants.CAPTURE_COLOR_SAMPLES[i]).equalsIgnoreCase("ff" + color)) {
				index = i;
				break;
			}
		}
		return index;
	}
}
