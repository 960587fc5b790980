package dk.brivelia.general;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Collection of attachments.
 * 
 */
public class AttachmentCollection extends ArrayList<Attachment> implements Parcelable{
    /**
     * ArrayList is Serializable; this fixes the serialized class version.
     */
    private static final long serialVersionUID = 3155226548900892358L;

    /**
     * Get all attachments of a certain type with a certain state
     * @param type of attachments to get, e.g. NEW, EXISTING, NEW_STATUS
     * @param state of attachments to get, e.g. INSERT, DELETE
     * @return requested list of all specific attachments
     */
    public ArrayList<Attachment> getAttachments(Attachment.AttachmentType type, Attachment.AttachmentState state) {
        // The match is exact on both type and state. The returned list is new, so adding or
        // removing entries does not change this collection.
        ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();

        for (Attachment a : this) {
            if (a.getType() == type && a.getState() == state) {
                attachmentList.add(a);
            }
        }

        return attachmentList;
    }

    /**
     * Get all attachments of a certain type, with a certain state
     *
     * @param type of attachments to get, e.g. NEW, EXISTING, NEW_STATUS
     * @param state of attachments to get, e.g. INSERT, DELETE
     * @param fileType type of file
     * @return requested list of all specific attachments
     */
    public ArrayList<Attachment> getAttachments(Attachment.AttachmentType type, Attachment.AttachmentState state, int fileType) {
        // Like the two-argument version, but fileType must also match.
        ArrayList<Attachment> attachmentList = new ArrayList<Attachment>();

        for (Attachment a : this) {
            if (a.getType() == type && a.getState() == state && a.getFileType() == fileType) {
                attachmentList.add(a);
            }
        }

        return attachmentList;
    }

    /**
     * Get picture-uris of all photos.
     * 
     * @return LinkedList<Uri>
     */
    public LinkedList<Uri> getPhotoUris() {
        // There is one entry per attachment, in order. Attachments marked DELETE and null uris are
        // included.
        LinkedList<Uri> attachmentList = new LinkedList<Uri>();

        for (Attachment a : this) {
            attachmentList.add(a.getUri());
        }

        return attachmentList;
    }

    /**
     * Get all existing attachments
     * 
     * @param type of attachment
     * @return ArrayList<Attachment>
     */
    public ArrayList<Attachment> getExistingAttachments(Attachment.AttachmentType type) {
        // This filters by type only; the state, including DELETE, is not checked.
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        for (Attachment a : this) {
            if (type == a.getType()) {
                list.add(a);
            }
        }

        return list;
    }

    /**
     * Get all attachments not marked for deletion
     * 
     * @return ArrayList<Attachment>
     */
    public ArrayList<Attachment> getExistingAttachments() {
        ArrayList<Attachment> list = new ArrayList<Attachment>();
        for (Attachment a : this) {
            // INSERT, UPDATE, NONE and a null state are all kept.
            if (a.getState() != Attachment.AttachmentState.DELETE) {
                list.add(a);
            }
        }

        return list;
    }

    /**
     * Default Constructor
     */
    public AttachmentCollection() {
    }

    /**
     * Constructor for parcel-collection array
     * 
     * @param source parcel
     */
    private AttachmentCollection(Parcel source) {
        // The count comes first, then each attachment, mirroring writeToParcel.
        int size = source.readInt();
        for (int i = 0; i < size; i++) {
            add(Attachment.CREATOR.createFromParcel(source));
        }
    }

    /**
     * Sorts all attachments after deletion state, with the ones
     * marked for deletion last
     * 
     * @return Sorted list
     */
    public LinkedList<Attachment> sortByDeletionState() {
        // The order within each group is kept. For example, [A(DELETE), B(NONE), C(DELETE),
        // D(INSERT)] becomes [B, D, A, C].
        LinkedList<Attachment> list = new LinkedList<Attachment>();
        LinkedList<Attachment> deleted = new LinkedList<Attachment>();

        for (Attachment a : this) {
            if (a.getState() != Attachment.AttachmentState.DELETE) {
                list.add(a);
            } else {
                deleted.add(a);
            }
        }

        list.addAll(deleted);
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size());
        for (int i = 0; i < this.size(); i++) {
            // Attachment.writeToParcel does not read the flags argument.
            this.get(i).writeToParcel(dest, 1);
        }
    }

    public static final Parcelable.Creator<AttachmentCollection> CREATOR =
            new Parcelable.Creator<AttachmentCollection>() {
                public AttachmentCollection createFromParcel(Parcel source) {
                    return new AttachmentCollection(source);
                }

                public AttachmentCollection[] newArray(int size) {
                    return new AttachmentCollection[size];
                }
            };
}
