/*
 * Supplies location containers to rows that each show a title and a drawing view holding the
 * container's picture. For a container tied to a location section, the section is read from the
 * database. Its picture path is then built from a file-name template that carries the section
 * timestamp and section ID; other containers use a plain picture path. A cached file is decoded at
 * once. A missing file shows a blank drawable while it downloads, and the row is refreshed
 * afterwards.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DeficiencyListLocationSection;
import dk.brivelia.app.desktop.database.entity.DeficiencyListLocationSection;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.LocationContainerAdapter;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.DeficiencyDrawingViewSimple;

import java.io.File;
import java.util.ArrayList;

public class BaseAdapterDeficiencyListDrawings extends BaseAdapter {
	private final static String TAG = "BaseAdapterDeficiencyListDrawings";
	
	private LayoutInflater mInflater;
	private ArrayList<LocationContainerAdapter> data;
	
	private PictureStorageManager psm;
	
	private SQLiteDatabase db;
	private int deficiencyListID;
	private Context context;

    private Drawable blank;
	
	public BaseAdapterDeficiencyListDrawings(Context context, SQLiteDatabase db, int deficiencyListID, ArrayList<LocationContainerAdapter> data)
	{
		this.data = data;
		this.db = db;
		mInflater = LayoutInflater.from(context);
		this.psm = PictureStorageManager.getInstance(context);
		
		this.deficiencyListID = deficiencyListID;
		this.context = context;

        blank = context.getResources().getDrawable(R.drawable.thumbnail_large_blank);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the container ID rather than the position, so the ID follows the item.
		return data.get(position).getContainerId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
        	convertView = mInflater.inflate(R.layout.deficiencylist_drawing_list, null);
        	
	        // Creates a ViewHolder and store references to the two children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.deflist_blueprint_title);
            holder.drawing = (DeficiencyDrawingViewSimple)convertView.findViewById(R.id.deflist_blueprint_drawing);
            
            // Disable focus on widgets
            holder.title.setFocusable(false);
            holder.drawing.setFocusable(false);
            
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (ViewHolder) convertView.getTag();
        }

        LocationContainerAdapter locationContainer = data.get(position);

        // setData runs on every bind, before the picture is set, so a recycled drawing view always
        // holds the current container.
        holder.drawing.setData(locationContainer);
        
        holder.title.setText(locationContainer.getTitle());
        
        int filesID = locationContainer.getFilesId();
        
        Uri uri;
        File file;
        
        DeficiencyListLocationSection section = null;
        
        if(locationContainer.getLocationSectionID() != null)
        {
        	section = TB_DeficiencyListLocationSection.getSection(db, locationContainer.getLocationSectionID());

        	// The section's timestamp and ID fill the "-!ts!-" and "-!sid!-" slots of the
        	// template, and the first element of the returned pair is used as the picture URI.
        	uri = psm.getDeficiencyLocationSectionUris(String.valueOf(deficiencyListID), filesID, locationContainer.getLocationSectionID(), section.getTimestamp(), "section.large.-!ts!-.-!sid!-.jpg").first;
            file = new File(uri.getPath());
            
            // Set data
            holder.drawing.setDeficiencySectionData(section);
            
        }else{
        	uri = psm.getPictureUri(String.valueOf(deficiencyListID), filesID, 8);
            file = new File(uri.getPath());
            
            // Set data
            holder.drawing.setDeficiencySectionData(null);
        }
        
        Bitmap bitmap = null;
        // Kept in its own variable so the download callback can read it.
        Uri locationsUri = uri;
        
        if(file.exists())
        {
        	bitmap = BitmapFactory.decodeFile(uri.getPath());
        	holder.drawing.setImageBitmap(bitmap);
        }else{

            Log.i(TAG, "Downloading...");
            holder.drawing.setImageDrawable(blank);

            if(section != null)
            {
                // Fills the same template that produced the URI: section ID 42 gives
                // "section.large.<timestamp>.42.jpg".
                String filename = "section.large.-!ts!-.-!sid!-.jpg".replace("-!ts!-", section
                        .getTimestamp());
                filename = filename.replace("-!sid!-", section.getID().toString());

                // A final copy so the anonymous callback can reach this row's views.
                final ViewHolder cHolder = holder;

                psm.downloadAndSetDeficiencyAttachment(locationsUri, String.valueOf(deficiencyListID), locationContainer.getFilesId(), filename, context, new Handler(), new SynchronizeFinishRunnable(){
                    @Override
                    public void run() {
                        // After the download, the image is reloaded from the URI and the view is
                        // invalidated, then notifyDataSetChanged makes the list bind its rows
                        // again.
                        cHolder.drawing.setImageURI(locationsUri);
                        cHolder.drawing.invalidate();


                        // Notify data set change.
                        BaseAdapterDeficiencyListDrawings.this.notifyDataSetChanged();
                    }
                });
            }else{
                // Plain pictures use code 8, the same value that built the URI, and the adapter
                // itself is handed over as the callback object.
                psm.downloadAndSetPicture(String.valueOf(deficiencyListID), filesID, 8, context, new Handler(), holder.drawing, this);
            }
        }


		
		return convertView;
	}
	
	 private class ViewHolder {
		 protected TextView title;
		 protected DeficiencyDrawingViewSimple drawing;
	 }
}
