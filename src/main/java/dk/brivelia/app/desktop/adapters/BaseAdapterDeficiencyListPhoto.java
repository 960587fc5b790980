/*
 * Supplies grid items for a deficiency's location picture, and each filled item's image view is
 * handed to the hosting activity as its deficiency image view. getView fills items only in mode
 * -2. For an existing deficiency it uses view mode, and the context must then be a
 * Deficiency_Activity. For a new deficiency it uses edit mode, and the context must then be a
 * DeficiencyListNewDeficiency_Activity. Both modes choose which markers to load and size the view
 * to the screen width, keeping the picture's aspect ratio from getRealPictureSize. They then show
 * the picture from its local file, or show the placeholder drawable while PictureStorageManager
 * downloads it.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.DeficiencyListNewDeficiency_Activity;
import dk.brivelia.app.desktop.Deficiency_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationContainer;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.TB_DeficiencyMarker;
import dk.brivelia.app.desktop.database.entity.Deficiency;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.general.Display;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.LocationMarker;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.view.GenericImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterDeficiencyListPhoto extends BaseAdapter {
    private static final String TAG = "BaseAdapterDeficiencyListPhoto";

    private Context mContext;
    /**
     * Placeholder drawables, one per grid item; the list size sets getCount, and the entry at a
     * position is shown until its picture is available locally.
     */
    private ArrayList<Drawable> resList;
    /**
     * File ids in step with resList; the id at a position is written into the item and used to
     * find the picture's size and storage path.
     */
    private LinkedList<Integer> idList;
    private SQLiteDatabase dbh;
    /**
     * getView fills items only when this is -2; any other value returns the bare inflated layout.
     */
    private int mode;
    private boolean isNewDeficiency;
    private Deficiency deficiency;
    /**
     * When 2, the marker choice also depends on how many markers the current image view holds.
     */
    private int layoutMode;
    private Integer deficiencyListID;
    private PictureStorageManager psm;
    /**
     * Null when the location container has no section; sizes then come from the picture table and
     * paths from getPictureUri.
     */
    private DeficiencyListLocationSection locationSection;
    /**
     * Markers supplied by the caller; edit mode prefers them over stored markers when the
     * collection is non-empty.
     */
    private LocationMarkersCollection activeMarkerCollection;

    public BaseAdapterDeficiencyListPhoto(Context mContext, LinkedList<Integer> resourceIdList, ArrayList<Drawable> resList, SQLiteDatabase dbh, boolean isNewDeficiency,
                                          int mode, Integer deficiencyId, Integer deficiencyListID, Integer locationContainerId, int layoutMode, LocationMarkersCollection activeMarkerCollection) {
        this.mContext = mContext;
        this.idList = resourceIdList;
        this.resList = resList;
        this.dbh = dbh;
        this.isNewDeficiency = isNewDeficiency;
        this.mode = mode;
        this.layoutMode = layoutMode;
        // Edit mode checks this for null and a zero display id before loading its stored markers.
        this.deficiency = (Deficiency) new Deficiency(dbh).get(deficiencyId);
        this.deficiencyListID = deficiencyListID;
        this.psm = PictureStorageManager.getInstance(this.mContext);
        this.activeMarkerCollection = activeMarkerCollection;

        // The section is found through the location container; a null section id leaves
        // locationSection null.
        Integer sectionID = TB_DeficiencyListLocationContainer.getDeficiencyListLocationContainerSectionID(dbh, locationContainerId);

        if(sectionID != null) {
            locationSection = TB_DeficiencyListLocationSection.getSection(dbh, sectionID);
        }
    }

    @Override
    public int getCount() {
        return resList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every call without reusing convertView, so each call repeats
        // the image setup and replaces the activity's image view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.photolist_photogrid_item, null);

        // container for thumbnail
        ViewGroup thumbnailHolder = (ViewGroup) view.findViewById(R.id.photolist_thumbnail_holder);

        TextView textResourceType = (TextView) view.findViewById(R.id.deflist_resource_type);

        if (mode == -2) {
            if (isNewDeficiency) {
                view = getBlueprintItemND(view, null, textResourceType, position);
            } else {
                view = getBlueprintItemSD(view, null, textResourceType, position);
            }

            // The thumbnail holder is hidden because the picture is shown in the item's large
            // image view instead.
            thumbnailHolder.setVisibility(View.GONE);
        }

        return view;
    }

    // Blueprint item handler
    private View getBlueprintItemSD(View view, TextView textDeficiencyListLocationPictureId,
                                    TextView textResourceType, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.photolist_photogrid_image);
        imageView.setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.photolist_photogrid_id)).setText(idList.get(position).toString());
        // The resource type field is set to -2, the same value as the mode that leads here.
        textResourceType.setText(String.valueOf(-2));

        initializeBlueprintViewMode(imageView, position);

        return view;
    }

    public void initializeBlueprintViewMode(ImageView imageView, int position) {
        // The cast ties view mode to Deficiency_Activity; the previous image view is kept before
        // it is replaced so its markers can be reused.
        Deficiency_Activity mCallerActivity = ((Deficiency_Activity) mContext);
        GenericImageView previousView = mCallerActivity.getDeficiencyImageView();
        mCallerActivity.setDeficiencyImageView((GenericImageView) imageView);
        mCallerActivity.getDeficiencyImageView().setVisibility(View.VISIBLE);

        LocationMarkersCollection collection = TB_DeficiencyMarker.getActiveMarkers(dbh, this.deficiency);
        boolean meetsInsertMarkers = true;

        // In layout mode 2, markers carry over from the previous view only when it exists, has a
        // deficiency list and holds exactly one marker; all other cases, and all other layout
        // modes, load the stored active markers.
        if(layoutMode == 2) {
            if(previousView == null || previousView.isDeficiencyListNull()
                    || previousView.getDeficiencyMarkers().size() != 1) {
                meetsInsertMarkers = true;
            } else {
                meetsInsertMarkers = false;
            }
        }

        if (meetsInsertMarkers) {
            mCallerActivity.getDeficiencyImageView().initialize(collection, 8);
        } else {
            mCallerActivity.getDeficiencyImageView().initialize(previousView.getDeficiencyMarkers(), 8);
        }

        int objectId = idList.get(position);

        Pair<Integer, Integer> dimPair = getRealPictureSize(objectId, locationSection);

        mCallerActivity.getDeficiencyImageView().setOriginalLocationPictureWidth(dimPair.first);
        mCallerActivity.getDeficiencyImageView().setSectionData(locationSection);

        int screenWidth = Display.getScreenWidth(mContext);
        // The height keeps the picture's aspect ratio at full screen width; e.g. a 2000x1000
        // picture on a 1080 px screen gives 1000*1080/2000 = 540. A width of 0 means the size is
        // unknown, so the height falls back to WRAP_CONTENT.
        int screenHeight = dimPair.first != 0 ? ((dimPair.second * screenWidth) / dimPair.first)
                : LinearLayout.LayoutParams.WRAP_CONTENT;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth,
                screenHeight);

        mCallerActivity.getDeficiencyImageView().setLayoutParams(lp);

        Uri picUri;
        String downloadURL = null;
        File f;

        // With a section, the storage manager returns both the local URI and a download URL, built
        // from the list id, file id, section id, section timestamp and the file name pattern.
        if (locationSection != null) {
            Pair<Uri, String> pair = psm.getDeficiencyLocationSectionUris(String.valueOf(this.deficiencyListID),
                    objectId, locationSection.getID(), locationSection.getTimestamp(), "section.large.-!ts!-.-!sid!-.jpg");

            picUri = pair.first;
            downloadURL = pair.second;
            f = new File(picUri.getPath());
        } else {
            // Without a section, the path uses the deficiency's own list id, not the
            // deficiencyListID field.
            picUri = psm.getPictureUri(String.valueOf(this.deficiency.getDeficiencyListID()), objectId,
                    8);
            f = new File(picUri.getPath());
        }

        // If the local file is missing, the placeholder is shown and a download starts; with a
        // section it downloads from the URL, otherwise by list id and file id.
        if (!f.exists()) {
            mCallerActivity.getDeficiencyImageView().setImageDrawable(resList.get(position));

            if (downloadURL != null) {
                psm.downloadAndSetPicture(downloadURL, picUri, mContext, new Handler(), mCallerActivity.getDeficiencyImageView(), this);
            } else {
                psm.downloadAndSetPicture(String.valueOf(this.deficiency.getDeficiencyListID()), objectId,
                        8, mContext, new Handler(), mCallerActivity.getDeficiencyImageView(), this);
            }
        } else {
            // The local file is decoded at full size on the calling thread.
            Bitmap localImage = BitmapFactory.decodeFile(picUri.getPath());
            mCallerActivity.getDeficiencyImageView().setImageBitmap(localImage);
        }
    }


    private View getBlueprintItemND(View view, TextView textDeficiencyListLocationPictureId,
                                    TextView textResourceType, int position) {

        ImageView imageView = (ImageView) view.findViewById(R.id.photolist_photogrid_image);
        imageView.setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.photolist_photogrid_id)).setText(idList.get(position).toString());
        textResourceType.setText(String.valueOf(-2));

        initializeBlueprintEditMode(imageView, position);

        return view;
    }

    public void initializeBlueprintEditMode(ImageView imageView, int position) {
        // The cast ties edit mode to DeficiencyListNewDeficiency_Activity.
        DeficiencyListNewDeficiency_Activity mCallerActivity = ((DeficiencyListNewDeficiency_Activity) mContext);
        GenericImageView giv = mCallerActivity.getDeficiencyImageView();
        boolean insertMarkers = true;

        // If the current image view has a deficiency list, its markers move onto the new view, so
        // markers survive when the grid item is rebuilt.
        if (giv != null && !mCallerActivity.getDeficiencyImageView().isDeficiencyListNull()) {
            List<LocationMarker> markerCollection = mCallerActivity.getDeficiencyImageView().getDeficiencyMarkers();
            mCallerActivity.setDeficiencyImageView((GenericImageView) imageView);
            mCallerActivity.getDeficiencyImageView().setVisibility(View.VISIBLE);
            mCallerActivity.getDeficiencyImageView().initialize(markerCollection, 8);
        } else {
            mCallerActivity.setDeficiencyImageView((GenericImageView) imageView);
            mCallerActivity.getDeficiencyImageView().setVisibility(View.VISIBLE);

            // Stored markers are considered only for a loaded deficiency with a non-zero display
            // id.
            if(deficiency != null && deficiency.getDisplayID() != 0) {
                LocationMarkersCollection collection = TB_DeficiencyMarker.getActiveMarkers(dbh, this.deficiency);

                if (layoutMode == 2) {
                    // This reads the markers of the view just set, not those of the view it
                    // replaced.
                    if(mCallerActivity.getDeficiencyImageView().getDeficiencyMarkers().size() != 1) {
                        insertMarkers = true;
                    } else {
                        insertMarkers = false;
                    }
                }

                if (insertMarkers) {
                    // A non-empty caller collection keeps insertMarkers true so the caller's
                    // markers win; an empty one falls back to the stored markers.
                    if(activeMarkerCollection.size() > 0) {
                        insertMarkers = true;
                    } else {
                        insertMarkers = false;
                        mCallerActivity.getDeficiencyImageView().initialize(collection, 8);
                    }
                }
            }

            // This is also reached with insertMarkers still true when no deficiency is loaded; the
            // caller's markers are then used if given.
            if(insertMarkers) {
                if(activeMarkerCollection != null) {
                    mCallerActivity.getDeficiencyImageView().initialize(activeMarkerCollection, 8);
                }
            }
        }

        int objectId = idList.get(position);

        Pair<Integer, Integer> dimPair = getRealPictureSize(objectId, locationSection);

        mCallerActivity.getDeficiencyImageView().setOriginalLocationPictureWidth(dimPair.first);
        mCallerActivity.getDeficiencyImageView().setSectionData(locationSection);

        int screenWidth = Display.getScreenWidth(mContext);
        int screenHeight = dimPair.first != 0 ? ((dimPair.second * screenWidth) / dimPair.first)
                : LinearLayout.LayoutParams.WRAP_CONTENT;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth,
                screenHeight);
        mCallerActivity.getDeficiencyImageView().setLayoutParams(lp);

        Uri picUri;
        String downloadURL = null;
        File f;

        if (locationSection != null) {
            Pair<Uri, String> pair = psm.getDeficiencyLocationSectionUris(String.valueOf(this.deficiencyListID),
                    objectId, locationSection.getID(), locationSection.getTimestamp(), "section.large.-!ts!-.-!sid!-.jpg");

            picUri = pair.first;
            downloadURL = pair.second;
            f = new File(picUri.getPath());
        } else {
            // Unlike view mode, the path uses the deficiencyListID field.
            picUri = psm.getPictureUri(String.valueOf(this.deficiencyListID), objectId,
                    8);
            f = new File(picUri.getPath());
        }

        if (!f.exists()) {
            mCallerActivity.getDeficiencyImageView().setImageDrawable(resList.get(position));

            if (downloadURL != null) {
                psm.downloadAndSetPicture(downloadURL, picUri, mContext, new Handler(), mCallerActivity.getDeficiencyImageView(), this);
            } else {
                psm.downloadAndSetPicture(String.valueOf(this.deficiencyListID), objectId,
                        8, mContext, new Handler(), mCallerActivity.getDeficiencyImageView(), this);
            }
        } else {
            Bitmap localImage = BitmapFactory.decodeFile(picUri.getPath());
            mCallerActivity.getDeficiencyImageView().setImageBitmap(localImage);
        }
    }

    /**
     * Returns the original picture size. The size comes from the section when
     * present, otherwise from the picture row for this file id.
     */
    private Pair<Integer, Integer> getRealPictureSize(int objectId, DeficiencyListLocationSection locationSection) {
        int width = 0;
        int height = 0;

        if(locationSection != null) {
            width = locationSection.getWidth();
            height = locationSection.getHeight();
        } else {
            // The picture row is matched by file id, and only the first row's Width and Height are
            // read.
            String SQL = "Files_ID=" + objectId;
            Cursor c = dbh.query("DeficiencyListLocationPicture", null, SQL, null, null, null, null);
            c.moveToFirst();

            width = c.getInt(c.getColumnIndex("Width"));
            height = c.getInt(c.getColumnIndex("Height"));

            c.close();
        }

        // A zero in either dimension yields (0, 0), which both callers treat as an unknown size.
        return (width != 0 && height != 0) ? new Pair<Integer, Integer>(width, height) : new Pair<Integer, Integer>(0, 0);
    }
}
