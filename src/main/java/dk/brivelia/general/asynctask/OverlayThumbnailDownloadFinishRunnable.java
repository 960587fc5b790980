/*
 * Sets an ImageView's picture once a thumbnail download has finished, choosing the drawable by
 * overlay type. The video type draws a play icon over the picture at path, and the folder type
 * combines a folder icon with it. Any other type keeps the default framed shadow drawable.
 */
package dk.brivelia.general.asynctask;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.io.PictureStorageManager;

public class OverlayThumbnailDownloadFinishRunnable extends SynchronizeFinishRunnable
{

	public static final int OVERLAY_TYPE_VIDEO_THUMBNAIL = 0;
	public static final int OVERLAY_TYPE_DL_FOLDER = 1;
	
	private Context context;
	private ImageView view;
	private String path;
	private Integer overlayType;
	
	public OverlayThumbnailDownloadFinishRunnable(Context context, int overlayType, ImageView view, String path) 
	{
		this.context = context;
		this.overlayType = overlayType;
		this.view = view;
		this.path = path;
	}

	@Override
	public void run() 
	{
		// Loaded first as the fallback, so an unknown overlayType still gives the view an image.
		Drawable dw = context.getResources().getDrawable(R.drawable.shadow_project_160x120_framed);
		switch (overlayType) {
		case OVERLAY_TYPE_VIDEO_THUMBNAIL:
			dw = PictureStorageManager.getInstance(context).overlayPicture(context, path, R.drawable.icon_play_video);
			break;
		case OVERLAY_TYPE_DL_FOLDER:
			dw = PictureStorageManager.getInstance(context).overlayFolderPicture(context, R.drawable.icon_standard_folder, path);
		}
		view.setImageDrawable(dw);
	}

}
