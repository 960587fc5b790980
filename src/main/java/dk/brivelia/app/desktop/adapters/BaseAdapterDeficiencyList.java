/*
 * Binds a mixed list of deficiency-list folders and deficiency lists to rows that share one
 * layout. The constructor reads status counts per list and unsynced-deficiency counts per list
 * from the database. It then groups the unsynced lists by folder ID so that folder rows can total
 * them. getView recycles a row, clears it with reuseListItem, and passes it to the folder binder
 * or the list binder according to the entity's runtime type. The list binder is static and takes
 * all its state as arguments. Folder icons and list thumbnails come from local files when those
 * exist and are downloaded otherwise.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.DeficiencyList_Activity;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.SQL;
import dk.brivelia.app.desktop.database.TB_Deficiency;
import dk.brivelia.app.desktop.database.TB_DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.DeficiencyListFolder;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.asynctask.OverlayThumbnailDownloadFinishRunnable;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterDeficiencyList extends BaseAdapter{
	
	private final static String TAG = "BaseAdapterDeficiencyList";
	
	/**
	 * Written as text into each row's type field: folder rows get 0, list rows get 1.
	 */
	public final static int ELEMENT_TYPE_FOLDER = 0;
	public final static int ELEMENT_TYPE_LIST = 1;
	
	private final Context mContext;
	private Resources res;
	
	private SQLiteDatabase db;
	
	private Drawable iconDeficiencyList;
	
	private LayoutInflater mInflater; 
	private List<Entity> data;
	
	private PictureStorageManager psm;
	/**
	 * Status counts keyed by deficiency list ID, each inner array keyed by status;
	 * showDeficiencyListItem looks rows up here.
	 */
	private SparseArray<SparseIntArray> statusCountMap;
	
	/**
	 * Maps a deficiency list ID to its number of unsynced deficiencies. Lists with none are
	 * absent, and every reader treats absence as 0.
	 */
	private HashMap<Integer, Integer> deficiencyListIsUnsyncedMap;
	/**
	 * Maps a folder ID to the IDs of the unsynced lists placed in that folder; built in the
	 * constructor from the lists queried by the unsynced IDs.
	 */
	private SparseArray<List<Integer>> deficiencyFolderStructure;
	
	public BaseAdapterDeficiencyList(Context context, SQLiteDatabase db, List<Entity> data)
	{
		this.mContext = context;
		this.db = db;
		
		this.res = context.getResources();
		iconDeficiencyList = res.getDrawable(R.drawable.shadow_project_160x120_framed);
		
		mInflater = LayoutInflater.from(context);
		this.data = data;
		psm = PictureStorageManager.getInstance(context);
		statusCountMap = TB_Deficiency.getStatusMap(db);
		
		deficiencyListIsUnsyncedMap = new HashMap<Integer, Integer>();
		deficiencyFolderStructure = new SparseArray<List<Integer>>();
		
		// Each row gives a list ID and its unsynced count; a repeated ID overwrites the earlier
		// count. The cursor is closed once all rows are read.
		Cursor c = TB_Deficiency.getUnsyncedDeficiencies(db);
		while(c.moveToNext())
		{
			int defListID = c.getInt(c.getColumnIndex("DeficiencyList_ID"));
			int cnt = c.getInt(c.getColumnIndex("CNT"));
			
			deficiencyListIsUnsyncedMap.put(defListID, cnt);
		}
		c.close();
		
		// Find defList to folder:
		Cursor cc = TB_DeficiencyList.getDeficiencyLists(db, SQL.collectionToString(deficiencyListIsUnsyncedMap.keySet(), ","), 2);

		// Lists with a null Folder_ID are skipped, so only lists that sit in a folder feed the
		// folder totals. isNull is checked first because getInt on a null column returns 0, which
		// would look like a real folder ID.
		while(cc.moveToNext())
		{
			Integer defListID = cc.getInt(cc.getColumnIndex("ID"));
			
			 Integer folderID;
			 
			 if(cc.isNull(cc.getColumnIndex("Folder_ID")))
			 {
				 folderID = null;
			 }else{
				 folderID = cc.getInt(cc.getColumnIndex("Folder_ID"));
			 }

			if(folderID != null){
				if(deficiencyFolderStructure.get(folderID)==null)
				{
					// The list for a folder is created on its first list ID; e.g. lists 3 and 9,
					// both in folder 7, give {7: [3, 9]}.
					deficiencyFolderStructure.put(folderID, new LinkedList<Integer>());
				}
				
				deficiencyFolderStructure.get(folderID).add(defListID);
			}
		}
		cc.close();
		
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
		// The position doubles as the ID, so an ID no longer matches its item once data changes
		// order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
        DeficiencyListViewHolder holder;

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            // Inflated with a null parent, so layout parameters on the XML root are not applied.
            convertView = mInflater.inflate(R.layout.deficiency_photo_lists_big_images, null);

	        // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
	        holder = new DeficiencyListViewHolder();
	        
	        holder.id = (TextView)convertView.findViewById(R.id.GeneralListItem_Id);
	        holder.type = (TextView)convertView.findViewById(R.id.GeneralListItem_Type);
	        holder.title = (TextView)convertView.findViewById(R.id.GeneralListItem_Title);
	        holder.subtitle = (TextView)convertView.findViewById(R.id.GeneralListItem_Data);
	        holder.icon = (ImageView)convertView.findViewById(R.id.GeneralImageThumbnail);
	        holder.iconNoBorder = (ImageView)convertView.findViewById(R.id.GeneralImageThumbnail_NoBorder);
	        holder.notification = (TextView)convertView.findViewById(R.id.GeneralListItem_Notification);
	        holder.statusSummary = (TextView)convertView.findViewById(R.id.GeneralListItem_StatusSummary);
	        
	        holder.actionIcon = (ImageView)convertView.findViewById(R.id.action_icon);
	        holder.parentFolderID = (TextView)convertView.findViewById(R.id.GeneralListItemParentFolderID);
	        
	        holder.innerContainer = (LinearLayout)convertView.findViewById(R.id.GeneralListItem_Icon_InnerContainer);

	        holder.messageNotificationHolder = (LinearLayout)convertView.findViewById(R.id.GeneralListItem_MessageHolder);
	        holder.messageNotificationIcon = (ImageView)holder.messageNotificationHolder.findViewById(R.id.icon);
	        holder.messageNotification = (TextView)holder.messageNotificationHolder.findViewById(R.id.message);
	        
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the child views.
            holder = (DeficiencyListViewHolder) convertView.getTag();
        }

        // Runs before binding because a recycled row still carries the previous item's texts and
        // visible icons.
        reuseListItem(holder);
        
        Entity s = data.get(position);

        
        // Anything that is not a folder is cast to DeficiencyList, so data must hold only these
        // two types.
        if(s instanceof DeficiencyListFolder)
        {
        	showDeficiencyListFolderItem(holder, (DeficiencyListFolder)s);
        }else{
        	showDeficiencyListItem(db, psm, mContext, holder, (DeficiencyList)s, iconDeficiencyList, this, statusCountMap, deficiencyListIsUnsyncedMap);
        }
		
        return convertView;
	}
	
	/**
	 * Clears every text field and hides the action icon and message holder. The binders set the
	 * other visibilities themselves.
	 */
	private void reuseListItem(DeficiencyListViewHolder holder)
	{
        holder.id.setText("");
        holder.type.setText("");
        holder.title.setText("");
        holder.subtitle.setText("");
        holder.notification.setText("");
        holder.statusSummary.setText("");
        holder.parentFolderID.setText("");
        
        holder.actionIcon.setVisibility(View.GONE);
        holder.messageNotificationHolder.setVisibility(View.GONE);
	}
	
	/**
	 * Fills a folder row from the folder's own counts, the unsynced totals of its lists, its
	 * unread post count and its optional custom icon.
	 */
	private void showDeficiencyListFolderItem(DeficiencyListViewHolder holder, DeficiencyListFolder deficiencyListFolder)
	{
		String subtitle;
		
        holder.id.setText(String.valueOf(deficiencyListFolder.getID()));
        holder.type.setText(String.valueOf(ELEMENT_TYPE_FOLDER));
        holder.title.setText(deficiencyListFolder.getName());
        holder.parentFolderID.setText(deficiencyListFolder.getParentFolderIDStr());

        // E.g. 12 deficiencies with 8 visible gives "12/8 " plus the localized word; with 0
        // visible the "/8" part is left out.
        subtitle = deficiencyListFolder.getNumberOfDeficiencies() + (deficiencyListFolder.getNumberOfVisibleDeficiencies() > 0 ? "/" + deficiencyListFolder.getNumberOfVisibleDeficiencies():"") + " " + res.getString(R.string.deflist_deficiencies);
        holder.subtitle.setText(subtitle);
        
        // Status keys: 0 completed, 1 awaiting, 2 denied, 3 approved, 4 draft
        SparseIntArray statusCountSparseIntArray = new SparseIntArray();
        statusCountSparseIntArray.put(0, deficiencyListFolder.getNumberOfCompletedDeficiencies());
        statusCountSparseIntArray.put(1, deficiencyListFolder.getNumberOfAwaitingDeficiencies());
        statusCountSparseIntArray.put(2, deficiencyListFolder.getNumberOfDeniedDeficiencies());
        statusCountSparseIntArray.put(3, deficiencyListFolder.getNumberOfApprovedDeficiencies());
        statusCountSparseIntArray.put(4, deficiencyListFolder.getNumberOfDraftDeficiencies());
        
        // The summary uses the folder's own counts, not statusCountMap, and appears only when the
        // folder has deficiencies or visible deficiencies.
        if(deficiencyListFolder.getNumberOfDeficiencies() > 0 || deficiencyListFolder.getNumberOfVisibleDeficiencies() > 0)
        {
            String statusSummary = HelperFunc.getStatusSummaryText(this.mContext.getResources(), statusCountSparseIntArray);
            holder.statusSummary.setText(Html.fromHtml(statusSummary));
            holder.statusSummary.setVisibility(View.VISIBLE);
        }
        
  
        // Set unsynced notification:
        if(deficiencyFolderStructure.get(deficiencyListFolder.getID()) != null)
        {
	        // Sums the unsynced counts of the folder's lists, taking 0 for lists missing from the
	        // map. E.g. lists 3 and 9 with counts 2 and 5 give 7, which is shown through the
	        // plural string.
	        int cnt = 0;
	        
	        for(Integer c : deficiencyFolderStructure.get(deficiencyListFolder.getID()))
	        {
	        	cnt+= deficiencyListIsUnsyncedMap.containsKey(c) ? deficiencyListIsUnsyncedMap.get(c) : 0;
	        }
	        
	        if(cnt > 0)
	        {
	        	holder.notification.setVisibility(View.VISIBLE);
	        	holder.notification.setText(mContext.getResources().getQuantityString(R.plurals.sync_deflists_def_count, cnt, cnt));
	        }else{
	        	holder.notification.setVisibility(View.GONE);
	        }
        }
        
        // Message notification
        int countUnreadPosts = deficiencyListFolder.getNumberOfUnreadPosts();
        
        // The plural resource gets the count twice: once to choose the quantity form and once as
        // the format argument.
        if(countUnreadPosts > 0)
        {
        	holder.messageNotificationHolder.setVisibility(View.VISIBLE);
        	holder.messageNotificationIcon.setBackgroundResource(R.drawable.icon_chat_enabled);
        	holder.messageNotification.setText(mContext.getResources().getQuantityString(R.plurals.deficiency_message_unread, countUnreadPosts, countUnreadPosts));
        }else{
        	holder.messageNotificationHolder.setVisibility(View.GONE);
        }
        
        
        // Folder rows show the borderless icon in place of the framed thumbnail container that
        // list rows use.
        holder.innerContainer.setVisibility(View.GONE);
        holder.iconNoBorder.setVisibility(View.VISIBLE);
        
        // The standard folder icon is set first, so it shows while a custom picture is missing or
        // still downloading.
        holder.iconNoBorder.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_standard_folder));
        
        if(deficiencyListFolder.getFilesID() != null)
        {
        	// The folder-icons key, the files ID and 21 are passed unchanged to the download. The
        	// runnable is given this same path and iconNoBorder to overlay the picture once it
        	// arrives.
        	Uri uri = psm.getPictureUri("folder-icons", deficiencyListFolder.getFilesID(), 21);
	        File file = new File(uri.getPath());
	        
	        if(file.exists()){
	        	// Use overlay folder picture.
	        	
	        	Drawable bd = PictureStorageManager.getInstance(mContext).overlayFolderPicture(mContext, R.drawable.icon_standard_folder, uri.getPath());
	        	
	        	holder.iconNoBorder.setImageDrawable(bd);
	        }else{
	        	// Download picture:
		        psm.downloadPicture("folder-icons", deficiencyListFolder.getFilesID(), 21, mContext, new Handler(), new OverlayThumbnailDownloadFinishRunnable(mContext, 1, holder.iconNoBorder, uri.getPath()));
	        }
        }

	}
	
	/**
	 * Holds the child views of one row; it is stored as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	public static class DeficiencyListViewHolder {
		TextView id;
		TextView type;
		TextView title;
		TextView subtitle;
		TextView notification;
		TextView statusSummary;
		ImageView icon;
		ImageView iconNoBorder;
		
		ImageView actionIcon;
		TextView parentFolderID;
		LinearLayout innerContainer;
		
		LinearLayout messageNotificationHolder;
		ImageView messageNotificationIcon;
		TextView messageNotification;
		

	}
	
	/**
	 * Binds one deficiency list row. The caller supplies all state: the picture manager, a
	 * placeholder drawable, the object passed on to picture downloads, the status map and the
	 * unsynced map, which may be null. Each call also makes two database queries, for the list's
	 * access type and its status.
	 */
	public static void showDeficiencyListItem(final SQLiteDatabase db, PictureStorageManager psm, final Context mContext, DeficiencyListViewHolder holder, final DeficiencyList list, Drawable placeHolder, Object callbackInstance, SparseArray<SparseIntArray> statusCountMap, HashMap<Integer, Integer> unsyncedMap)
	{
		String subtitle;
		Resources res = mContext.getResources();
		
		String defList_ID_Str = String.valueOf(list.getID());
        String name = list.getName();
        Integer imageID = list.getImageID();
        Integer countUnreadPosts = list.getUnreadPosts();
        
        Boolean isWorkflow = list.isWorkflow();
        
        holder.iconNoBorder.setVisibility(View.GONE);
        holder.innerContainer.setVisibility(View.VISIBLE);
        
        // has picture?
        if(imageID != 0)
        {
            Uri uri = psm.getPictureUri(defList_ID_Str, imageID, 6);
	        File file = new File(uri.getPath());
	        
	        if(file.exists()){
		        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
		        holder.icon.setImageBitmap(bitmap);
	        }else{
	        	holder.icon.setImageDrawable(placeHolder);
	        	// Download picture:
	        	psm.downloadAndSetPicture(defList_ID_Str, imageID, 6, mContext, new Handler(), holder.icon, callbackInstance);
	        }
        }else{
        	holder.icon.setImageDrawable(placeHolder);
        }

        holder.id.setText(defList_ID_Str);
        holder.type.setText(String.valueOf(ELEMENT_TYPE_LIST));
        holder.title.setText(name);
        holder.parentFolderID.setText(list.getFolderIDStr());
        
        // The "/visible" part appears only for new capture lists; e.g. 10 and 4 give "10/4 " plus
        // the word. The value of getDN goes on a line above this text.
        subtitle = list.getNumberDeficiencies() + (list.isNewCaptureList() ? "/" + list.getNumberDeficienciesVisible() : "") + " " + res.getString(R.string.deflist_deficiencies);
        holder.subtitle.setText(list.getDN() + "\n" + subtitle);
        
        SparseIntArray statusCountSiArray = statusCountMap.get(list.getID());
        
        boolean showStatusSummary = false;
        
        // Status summary only for workflow lists with known status counts
       if (statusCountSiArray != null && isWorkflow ) {
           showStatusSummary = true;
       }
        
       if(showStatusSummary)
       {
            String statusSummary = HelperFunc.getStatusSummaryText(mContext.getResources(), statusCountSiArray);
            holder.statusSummary.setText(Html.fromHtml(statusSummary));
            holder.statusSummary.setVisibility(View.VISIBLE);
       }
       
       int unsyncedNotificationCount = 0;
       
       
        // A null map or a list ID missing from it counts as 0 unsynced deficiencies, which hides
        // the notification.
        if(unsyncedMap != null && unsyncedMap.containsKey(list.getID()))
        {
        	unsyncedNotificationCount = unsyncedMap.get(list.getID());
        }

       if(unsyncedNotificationCount> 0)
       {
    	   holder.notification.setVisibility(View.VISIBLE);
    	   holder.notification.setText(mContext.getResources().getQuantityString(R.plurals.sync_deflists_def_count, unsyncedNotificationCount, unsyncedNotificationCount));
       }else{
    	   holder.notification.setVisibility(View.GONE);
       }
        
        // Message notification
        if(countUnreadPosts > 0)
        {
        	holder.messageNotificationHolder.setVisibility(View.VISIBLE);
        	holder.messageNotificationIcon.setBackgroundResource(R.drawable.icon_chat_enabled);
        	holder.messageNotification.setText(mContext.getResources().getQuantityString(R.plurals.deficiency_message_unread, countUnreadPosts, countUnreadPosts));
        }else{
        	holder.messageNotificationHolder.setVisibility(View.GONE);
        }

        
            final int accessType = TB_DeficiencyList.getDeficiencyListAccessType(db, list.getID());
        	final int deficiencyListStatus = TB_DeficiencyList.getDeficiencyListStatus(db, list.getID());
		
			// The action icon shows only for access type 0 combined with a status other than 5.
			if(accessType == 0 && deficiencyListStatus != 5)
			{
			    holder.actionIcon.setVisibility(View.VISIBLE);
			}else{
				holder.actionIcon.setVisibility(View.GONE);
			}
            
             // Setup contextActions
		    holder.actionIcon.setOnClickListener(new View.OnClickListener() {

		        @Override
		        public void onClick(View view) {

		            // The click reaches DeficiencyList_Activity by casting the context; if the
		            // context is any other type, the exception is caught and only printed. The
		            // listener is attached even when the icon is hidden.
		            try
		            {
		                ((DeficiencyList_Activity)mContext).presentContextAction(list.getID(), accessType);
		                
		            }catch(Exception e)
		            {
		                e.printStackTrace();
		            }

		        }
		    });
		    
	}
}
