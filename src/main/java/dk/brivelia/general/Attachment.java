package dk.brivelia.general;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import dk.brivelia.app.desktop.general.BriveliaConstants;
import dk.brivelia.app.desktop.io.Storage;

import java.io.File;

/**
 * Holds Image information.
 * 
 */
public class Attachment implements Parcelable {
    /**
     * EXISTING_STATUS is the type given by getStatusAttachment; isThumbnail only accepts EXISTING.
     */
    public enum AttachmentType {
        NEW, NEW_STATUS, EXISTING, EXISTING_STATUS;
    }

    /**
     * NONE means no pending change; isThumbnail and getStatusAttachment rely on it.
     */
    public enum AttachmentState {
        INSERT, UPDATE, DELETE, NONE;
    }

    private Uri uri;
    private AttachmentType type;
    private AttachmentState state;
    private Integer fileType = 0;
    private String fileExtension;
    private Integer filesID = 0;
    private Integer listID = 0;
    private String videoThumbnailPath;

    public Integer getListID()
    {
        return listID;
    }

    public void setListID(Integer listID)
    {
        this.listID = listID;
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state)
    {
        // A URI with an empty path is stored as null, so the rest of the class only has to test
        // uri for null.
        this.uri = uri != null && (uri.getPath().length() > 0) ? uri : null;
        this.type = type;
        this.state = state;
        this.fileType = fileType;
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     * @param filesID id of the attachment
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state, Integer filesID) {
        this(uri, fileType, type, state);
        this.filesID = filesID;
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     * @param fileExtension extension of the image-file
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state, String fileExtension) {
        this(uri, fileType, type, state);
        this.fileExtension = fileExtension;
        validateExtension();
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     * @param fileExtension extension of the image-file
     * @param videoThumbnailPath path to thumbnail
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state,
            String fileExtension, String videoThumbnailPath) {
        this(uri, fileType, type, state);
        this.videoThumbnailPath = videoThumbnailPath;
        this.fileExtension = fileExtension;
        validateExtension();
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     * @param filesID id of the file
     * @param fileExtension extension of the image-file
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state, Integer filesID,
            String fileExtension) {
        this(uri, fileType, type, state);
        this.filesID = filesID;
        this.fileExtension = fileExtension;
        validateExtension();
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     * @param filesID id of the file
     * @param fileExtension extension of the image-file
     * @param videoThumbnailPath path to thumbnail
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state, Integer filesID,
            String fileExtension, String videoThumbnailPath) {
        this(uri, fileType, type, state);
        this.filesID = filesID;
        this.fileExtension = fileExtension;
        this.videoThumbnailPath = videoThumbnailPath;
        validateExtension();
    }

    /**
     * Constructor for Attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param type (e.g. new, existing, exist status)
     * @param state (e.g. INSERT, DELETE)
     * @param listID id of the attachment
     * @param filesID id of the file
     * @param fileExtension extension of the image-file
     * @param videoThumbnailPath path to thumbnail
     */
    public Attachment(Uri uri, Integer fileType, AttachmentType type, AttachmentState state,
              Integer listID, Integer filesID, String fileExtension, String videoThumbnailPath) {
        this(uri, fileType, type, state, filesID, fileExtension, videoThumbnailPath);
        // -1 is what writeToParcel writes for a missing list id, so it is turned back into null
        // here. A real list id of -1 also ends up null.
        this.listID = listID == -1 ? null : listID;
    }

    /**
     * Get status-attachment
     * 
     * @param uri of the attachment
     * @param fileType type of file
     * @param listID id of the attachment
     * @param filesID id of the file
     * @param fileExtension extension of the image-file
     * @param videoThumbnailPath path to thumbnail
     * 
     * @return attachment
     */
    public static Attachment getStatusAttachment(Uri uri, Integer fileType, Integer listID, Integer filesID,
            String fileExtension, String videoThumbnailPath) {
        return new Attachment(uri, fileType, AttachmentType.EXISTING_STATUS, AttachmentState.NONE,
                listID, filesID, fileExtension, videoThumbnailPath);
    }

    /**
     * Get status-attachment
     * 
     * @param uri of the attachment
     * @param listID id of the attachment
     * @param filesID id of the file
     * 
     * @return attachment
     */
    public static Attachment getStatusAttachment(Uri uri, Integer listID, Integer filesID) {
        // The -1 handling in the chained constructor applies here too, so a listID of -1 comes
        // back as null.
        return new Attachment(uri, 0, AttachmentType.EXISTING_STATUS, AttachmentState.NONE,
                listID, filesID, "", "");
    }

    /**
     * Validates file-extensions
     */
    private void validateExtension() {
        // When the URI file name has a dot, the text after the last dot replaces the given extension
        // unless they match ignoring case. For example, "/x/photo.JPG" with "jpg" keeps "jpg",
        // with "png" it becomes "JPG", and "/x/photo" keeps whatever was given.
        try {
            if (uri != null) {
                String[] uriTypeSegments = uri.getLastPathSegment().split("\\.");

                // A path made only of dots splits to an empty array, so this index fails and the
                // catch below leaves the extension unchanged.
                String lastSegment = uriTypeSegments[uriTypeSegments.length - 1];

                if (uriTypeSegments.length > 1 &&
                        (fileExtension == null || !fileExtension.equalsIgnoreCase(lastSegment))) {
                    fileExtension = lastSegment;
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Constructor for parcel-array
     * 
     * @param source parcel
     */
    private Attachment(Parcel source) {
        // The values are read in exactly the order writeToParcel writes them, and Java evaluates
        // the arguments left to right. The empty string written for a null uri goes through the
        // same empty-path check in the base constructor.
        this(Uri.parse(source.readString()), source.readInt(), AttachmentType.valueOf(source.readString()),
                AttachmentState.valueOf(source.readString()), source.readInt(),
                source.readInt(), source.readString(), source.readString());
    }

    /**
     * Default constructor
     */
    public Attachment() {

    }

    /**
     * Returns the uri for the picture
     *
     * @param context application context
     * @param listID id of the list
     * @param returnFullPath returnFullPath
     * @return uri
     */
    public Uri getUri(Context context, int listID, boolean returnFullPath) {
        // Without returnFullPath the stored uri is returned and listID is ignored.
        if(!returnFullPath) {
            return uri;
        } else {
            File result;
            // The full path is built from listID and filesID, never from the stored uri. For
            // example, fileType 1, filesID 42, extension "jpg" and listID 7 give file "42.jpg" in
            // the folder ending "/7". For fileType 0 the name comes from the template with
            // "-!id!-" replaced by filesID.
            if(fileType != 0)
            result = Storage.getFile(
                            context,
                            "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage//DeficiencyList/" + listID,
                            filesID + "." + fileExtension
                    );
            else
            result = Storage.getFile(
                            context,
                            "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage//DeficiencyList/" + listID,
                            BriveliaConstants.DEFICIENCYLIST_TEMP_FULL_PICTURE_FORMAT.replace("-!id!-", String.valueOf(filesID))
                    );

            return Uri.parse(result.getPath());
        }
    }

    /**
     * @return the uri
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * Sets the uri for the picture
     *
     * @param uri the new uri
     */
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * @return the type
     */
    public AttachmentType getType() {
        return type;
    }

    /**
     * Sets the type of the picture
     *
     * @param type the type to set
     */
    public void setType(AttachmentType type) {
        this.type = type;
    }

    /**
     * @return the state
     */
    public AttachmentState getState() {
        return state;
    }

    /**
     * Sets the state
     *
     * @param state the state of the picture
     */
    public void setState(AttachmentState state) {
        this.state = state;
    }

    /**
     * Returns the id of the file
     * @return filesID
     */
    public Integer getFilesID() {
        return filesID;
    }

    /**
     * Sets the id of the file
     *
     * @param filesID id of the file
     */
    public void setFilesID(Integer filesID) {
        this.filesID = filesID;
    }

    /**
     * Returns the type of the file
     * @return fileType
     */
    public int getFileType() {
        return fileType;
    }

    /**
     * Returns the extension of the image-file
     * @return fileExtension
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Sets the extension of the file
     *
     * @param fileExtension extension of the file
     */
    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    /**
     * Get the path to the video thumbnail
     * @return videoThumbnailPath
     */
    public String getVideoThumbnailPath() {
        return videoThumbnailPath;
    }

    /**
     * Sets the thumbnail path
     *
     * @param videoThumbnailPath thumbnail path
     */
    public void setVideoThumbnailPath(String videoThumbnailPath) {
        this.videoThumbnailPath = videoThumbnailPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null uri is written as an empty string. The write order must match the Parcel
        // constructor.
        dest.writeString(uri == null ? "" : uri.toString());
        dest.writeInt(fileType);
        // type and state must be set before parceling, because name() is called on them; the
        // default constructor leaves them null.
        dest.writeString(type.name());
        dest.writeString(state.name());
        // A null listID is written as -1, which the reading constructor maps back to null.
        dest.writeInt(listID == null ? -1 : listID);
        dest.writeInt(filesID);
        dest.writeString(fileExtension);
        dest.writeString(videoThumbnailPath);
    }

    /**
     * AttachmentCollection reads its elements through this creator.
     */
    public static final Parcelable.Creator<Attachment> CREATOR =
            new Parcelable.Creator<Attachment>() {
                public Attachment createFromParcel(Parcel source) {
                    return new Attachment(source);
                }

                public Attachment[] newArray(int size) {
                    return new Attachment[size];
                }
            };

    /**
     * @return whether this is an existing attachment without pending changes
     */
    public boolean isThumbnail() {
        // Only existing attachments with no pending INSERT, UPDATE or DELETE count.
        return type == AttachmentType.EXISTING && state == AttachmentState.NONE;
    }
}
