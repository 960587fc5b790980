/*
 * Fills the rows of a file-and-folder list from a cursor whose columns depend on the list type
 * given at construction. newView inflates one shared row layout and keeps its child views in a
 * ViewHolder stored as the view's tag. bindView picks a branch by type, reads that branch's
 * columns, and writes a title, subtitle, icon, server id and item-type code into the row. Rows of
 * types 7, 8 and 15 whose doclisting id is 0 are handed to bindFileView, which reads file columns
 * and the discontinued map. Version-set file rows (types 25 and 26) use the two header maps, the
 * only state carried from one bind to the next.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DistributionList;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListingFolder;
import dk.brivelia.app.desktop.database.TB_DocListing;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_VersionSet;
import dk.brivelia.app.desktop.database.TB_VersionSetFile;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.HelperFunc;

import java.util.HashMap;

public class CursorAdapterDirectoryFileList extends CursorAdapter {
	
	private static String TAG = "DirectoryFileListCursorAdapter";
	private Resources res;
	private DesktopApp app;	
	/**
	 * List type fixed at construction. It selects the bindView branch, which decides both the
	 * columns read from the cursor and the item-type code written into each row.
	 */
	private int type;
	
	/**
	 * Keyed by file server id and read by bindFileView for every row it binds, so it must hold an
	 * entry for each such id. Only the second constructor sets it.
	 */
	private  HashMap<Integer, Boolean> discontinuedHash;
	
	private Drawable iconProject;
	private Drawable iconArchive;
	private Drawable iconWorkspaceFolder;
	private Drawable iconPublicationFolder;
	private Drawable iconDocListing;
	private Drawable iconDistributionListReserved;
	private Drawable iconDistributionListOpen;
	private Drawable iconDocListingShortcut;
	private Drawable iconDocListingFolderShortcut;
	private Drawable iconFile;
	private Drawable iconVersionSet;
	
	/**
	 * Passed unchanged to HelperFunc.adaptViewTitles by every branch that lays out a file title
	 * and subtitle.
	 */
	private int fileViewType;
	
	/**
	 * Directory ids whose group header has already been shown since the last clear. A header
	 * appears on the first row bound for each id, and again whenever that same cursor position is
	 * bound (see headerPositionsHash). Call clearHeadersHash when the cursor changes.
	 */
	private HashMap<Integer, Boolean> headerGroupsHash;
	/**
	 * Both maps are emptied together so that no stored position from the old cursor can point at a
	 * row of the new one.
	 */
	public void clearHeadersHash(){ headerGroupsHash.clear(); headerPositionsHash.clear();}
	
	/**
	 * Cursor position of the row that shows the header for each directory id.
	 */
	private HashMap<Integer, Integer> headerPositionsHash;
	
	/**
	 * Caches the row's child lookups so binding does not call findViewById again. The id and
	 * itemType text views receive the row's server id and an item-type code as text.
	 */
	static class ViewHolder
	{
		ImageView icon;
		TextView id;
		TextView itemType;
		TextView title;
		TextView subtitle;
		LinearLayout container;
		LinearLayout headerHolder;
		TextView headerTitle;
	}
	
	private LayoutInflater mInflater;
	
	/**
	 * All icons are loaded once here, so binding a row only picks among ready drawables. The
	 * header maps start empty.
	 */
	public CursorAdapterDirectoryFileList(Context context, int type, Cursor cursor, DesktopApp app, int flags, int fileViewType) {
		super(context, cursor, flags);
		
		this.app = app;
		this.type = type;
		this.fileViewType = fileViewType;
		
		res = context.getResources();
		iconProject = res.getDrawable(R.drawable.icon_project);
		iconArchive = res.getDrawable(R.drawable.icon_archive);
		iconPublicationFolder = res.getDrawable(R.drawable.icon_folder_publicationspace);
		iconWorkspaceFolder = res.getDrawable(R.drawable.icon_folder_workspace);		
		iconDocListing = res.getDrawable(R.drawable.icon_doclist);
		iconDistributionListReserved = res.getDrawable(R.drawable.icon_distributionlist_reserved);
		iconDistributionListOpen = res.getDrawable(R.drawable.icon_distributionlist_open);
		iconDocListingShortcut = res.getDrawable(R.drawable.icon_doclist_shortcut);
		iconDocListingFolderShortcut = res.getDrawable(R.drawable.icon_folder_publicationspace_shortcut);
		iconFile = res.getDrawable(R.drawable.ext_xxx);
		iconVersionSet = res.getDrawable(R.drawable.icon_versionset);
		
		headerGroupsHash = new HashMap<Integer, Boolean>();
		headerPositionsHash = new HashMap<Integer, Integer>();
		
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Its tileLayoutType argument is stored as fileViewType. This is the only constructor that
	 * sets discontinuedHash, which bindFileView needs.
	 */
	public CursorAdapterDirectoryFileList(Context context, int type, Cursor cursor, DesktopApp app, int flags, int tileLayoutType, HashMap<Integer, Boolean> discontinuedHash) {
		this(context,type,cursor,app,flags,tileLayoutType);
		this.discontinuedHash = discontinuedHash;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.file_list_item, null);	
		ViewHolder holder = new ViewHolder();		
		holder.container = (LinearLayout) view.findViewById(R.id.LinearLayoutContainer);
		holder.id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
		holder.itemType = (TextView)view.findViewById(R.id.GeneralListItem_Type);
		holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);		
		holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data); 		
		holder.icon = (ImageView) view.findViewById(R.id.GeneralListItem_Icon);
		holder.headerHolder = (LinearLayout) view.findViewById(R.id.header_holder);
		holder.headerTitle = (TextView)view.findViewById(R.id.header_text);
		// bindView and bindFileView read the holder back from this tag, so every row view must
		// come from this method.
		view.setTag(holder);
		
		return view;
	}
	
	/**
	 * Binds a file row for list types 7, 8 and 15 when the row's doclisting id is 0. It reads
	 * TB_File columns from the same cursor. A discontinued file gets its subtitle prefixed with
	 * the discontinued text and a line break, a grayscale icon, and the grayscale text style on
	 * both lines.
	 */
	private void bindFileView(View view, Context context, Cursor c)
	{
		ViewHolder holder = (ViewHolder)view.getTag();
		
		String extension = c.getString(c.getColumnIndex(TB_File.COL_TYPE));
		String title = c.getString(c.getColumnIndex(TB_File.COL_NAME));
		long mdate = c.getLong(c.getColumnIndex(TB_File.COL_MDATE));
		// The server id is read as an int and kept as text. It becomes both the row's id text and,
		// through Integer.valueOf, the key into discontinuedHash.
		String fid = String.valueOf(c.getInt(c.getColumnIndex(TB_File.COL_SERVER_ID)));
		int refcol = c.getColumnIndex(TB_File.COL_REFERENCE);
		String ref = null;
		// A null reference column leaves ref null before it is passed to adaptViewTitles.
		if(!c.isNull(refcol)) ref = c.getString(refcol);
		String subtitle = res.getString(R.string.text_modified) + " " + HelperFunc.prettyDateLong(res, mdate);
		Pair<String,String> headerData = HelperFunc.adaptViewTitles(ref, title, subtitle, this.fileViewType);
		
		// Get icon
		boolean discontinued = discontinuedHash.get(Integer.valueOf(fid)).booleanValue();
		String subtitleText = headerData.second;
		// The icon is chosen by the file type column in the app's extension map, with the generic
		// file icon for types not in the map.
		Drawable extensionDrawable = iconFile;
		if(app.iconExtensionDrawable.containsKey(extension)) extensionDrawable = app.iconExtensionDrawable.get(extension);
		int textStyle = R.style.Style_ListItemFileText;
		if(discontinued){
			subtitleText = context.getString(R.string.files_discontinued) + "\n" + headerData.second;
			extensionDrawable = PictureStorageManager.getInstance(context).toGrayscale(context, extensionDrawable);
			textStyle = R.style.Style_ListItemFileText_Grayscaled;
		}
		
		// List types 7 and 8 map to item type 16 and 15 to 17. Any other list type leaves itemType
		// unchanged.
		if(type == 7 || type == 8)	holder.itemType.setText(String.valueOf(16));
		else if (type == 15) holder.itemType.setText(String.valueOf(17));
		
		// Made visible on every bind because a reused row may have hidden its subtitle in one of
		// the folder branches.
		holder.subtitle.setVisibility(View.VISIBLE);
		holder.id.setText(fid);
		holder.icon.setImageDrawable(extensionDrawable);		
		
		holder.title.setText(headerData.first);
		holder.subtitle.setText(subtitleText);
		// The style is set on every bind, so a reused row that showed a discontinued file does not
		// keep the grayscale look.
		holder.title.setTextAppearance(context, textStyle);
		holder.subtitle.setTextAppearance(context, textStyle);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)view.getTag();
		String name,title,ref,subtitle;
		int id;
		long mdate;
		
		// Project rows. An archive status of exactly 1 picks the archive icon, and any other value
		// the project icon. The subtitle shows the project number.
		if(type == 4)
		{
            title = cursor.getString(cursor.getColumnIndex(TB_Project.COL_PROJECTTITLE));
			id = cursor.getInt(cursor.getColumnIndex(TB_Project.COL_SERVER_ID));
			String projectNumber = cursor.getString(cursor.getColumnIndex(TB_Project.COL_PN));
			int archiveStatus = cursor.getInt(cursor.getColumnIndex(TB_Project.COL_ARCHIVE));
			holder.container.setPadding(0,15,0,15);
			holder.title.setText(title);
			holder.id.setText(String.valueOf(id));
			holder.itemType.setText(String.valueOf(4));
			
			Drawable p = (archiveStatus == 1?iconArchive:iconProject);
			holder.icon.setImageDrawable(p);
			
			
			holder.subtitle.setText(projectNumber);
		}
		else if(type == 3 
				|| type == 9
				|| type == 11)
		{
			// This cursor mixes directories and files, told apart by the RowType column being
			// "Directory". FileCount is optional: getColumnIndex returns -1 when it is absent, and
			// the count then stays 0.
			String rowType = cursor.getString(cursor.getColumnIndex("RowType"));
			String fileType = cursor.getString(cursor.getColumnIndex("FileType"));
			name = cursor.getString(cursor.getColumnIndex("Name"));
			int fileCount = 0;
			if(cursor.getColumnIndex("FileCount") >= 0){
				fileCount = cursor.getInt(cursor.getColumnIndex("FileCount"));
			}
			mdate = cursor.getLong(cursor.getColumnIndex("Mdate")); 
			id = cursor.getInt(cursor.getColumnIndex("ID"));
			int refcol = cursor.getColumnIndex(TB_File.COL_REFERENCE);
			ref = null;
			if(!cursor.isNull(refcol)) ref = cursor.getString(refcol);
			
			// A directory row hides its subtitle and keeps the list type itself as its item type.
			// Its title becomes, for example, "Drawings [12]" for a directory holding 12 files.
			if(rowType.equals("Directory"))
			{
				subtitle = "";
				
				
				holder.container.setPadding(0,15,0,15);					
				holder.icon.setImageDrawable(iconWorkspaceFolder);
				holder.subtitle.setVisibility(View.GONE);
				holder.itemType.setText(String.valueOf(type));
			}
			else
			{
				
				holder.container.setPadding(0,10,0,10);
				if(app.iconExtensionDrawable.containsKey(fileType)) holder.icon.setImageDrawable(app.iconExtensionDrawable.get(fileType));
				else holder.icon.setImageDrawable(iconFile);
				
				// File rows take the item type from the list type: 3 gives 5, 9 gives 19, and 11
				// gives 18.
				if(type == 3) holder.itemType.setText(String.valueOf(5));
				else if(type == 9) holder.itemType.setText(String.valueOf(19));
				else if(type == 11) holder.itemType.setText(String.valueOf(18));
				
				holder.subtitle.setVisibility(View.VISIBLE);
				String prettyDate = HelperFunc.prettyDateLong(res, mdate);				
				subtitle = res.getString(R.string.text_modified) + " "  + prettyDate; 
			}
			
			// This is computed for directory rows as well, but the two lines below use it only for
			// file rows.
			Pair<String, String> headerData = HelperFunc.adaptViewTitles(ref, name, subtitle, fileViewType);		
			holder.id.setText(String.valueOf(id));
			
			holder.title.setText(rowType.equals("Directory")?String.format("%s [%d]", name, fileCount):headerData.first);
			holder.subtitle.setText(rowType.equals("Directory")?"":headerData.second);
		}
		else if(type == 6)
		{  
			// Doc listings: the title shows the name with the file count in brackets, the item
			// type is 7, and the subtitle is hidden.
			name = cursor.getString(cursor.getColumnIndex(TB_DocListing.COL_NAME));
			id = cursor.getInt(cursor.getColumnIndex(TB_DocListing.COL_SERVER_ID));
			int fileCount = cursor.getInt(cursor.getColumnIndex(TB_DocListing.COL_FILE_COUNT));
			holder.title.setText(String.format("%s [%d]",name, fileCount));
			holder.id.setText(String.valueOf(id));
			holder.itemType.setText(String.valueOf(7));
			holder.icon.setImageDrawable(iconDocListing);
			
			holder.subtitle.setVisibility(View.GONE);
		}
		else if(type == 7)
		{
			name = cursor.getString(cursor.getColumnIndex(TB_DocListingFolder.COL_NAME));
			int fileCount = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_FILE_COUNT));
			id = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_SERVER_ID));
			int doclistId = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_DOCLISTING_ID));
			// A doclisting id of 0 marks a file row. bindFileView then fills it and sets item type
			// 16.
			if(doclistId == 0)
			{
				bindFileView(view, context, cursor);
			}
			else
			{
				// The title style is set again because a reused row may still carry a file text
				// style from bindFileView.
				holder.title.setTextAppearance(context, R.style.Style_ListItemFileTitle);
				holder.title.setText(String.format("%s [%d]",name, fileCount));
				holder.id.setText(String.valueOf(id));
				holder.itemType.setText(String.valueOf(8));
				holder.icon.setImageDrawable(iconPublicationFolder);
				
				holder.subtitle.setVisibility(View.GONE);
			}
		}
		else if(type == 8 || type == 15)
		{
			name = cursor.getString(cursor.getColumnIndex(TB_DocListingFolder.COL_NAME));			
			int fileCount = 0;
			// Type 15 shows the distributed file count instead of the folder's own file count. File
			// rows (search results) have no count.
			if(type == 8 && cursor.getColumnIndex(TB_DocListingFolder.COL_FILE_COUNT) >= 0)
				fileCount = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_FILE_COUNT));
			else if(type == 15 && cursor.getColumnIndex(TB_DistributionListDocListingFolder.COL_DISTRIBUTED_FILE_COUNT) >= 0)
				fileCount = cursor.getInt(cursor.getColumnIndex(TB_DistributionListDocListingFolder.COL_DISTRIBUTED_FILE_COUNT));
			
			id = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_SERVER_ID));
			int doclistId = 0;
			// doclistId starts at 0 and any failure while reading the column is swallowed, so such
			// a row is bound as a file row.
			try
			{
				doclistId = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_DOCLISTING_ID));
			}
			catch(Exception e)
			{}
			if(doclistId == 0)
			{
				bindFileView(view, context, cursor);
			}
			else
			{
				holder.title.setTextAppearance(context, R.style.Style_ListItemFileTitle);
				holder.title.setText(String.format("%s [%d]",name, fileCount));
				holder.id.setText(String.valueOf(id));
				// The folder row keeps the list type (8 or 15) as its item type. File rows in
				// these lists get 16 or 17 from bindFileView instead.
				holder.itemType.setText(String.valueOf(type));
				holder.icon.setImageDrawable(iconPublicationFolder);
				
				holder.subtitle.setVisibility(View.GONE);
			}
		}
		else if(type == 12)
		{
			// Distribution lists: an is-public value of exactly 1 shows the open icon, and any
			// other value shows the reserved icon. The item type is 13.
			name = cursor.getString(cursor.getColumnIndex(TB_DistributionList.COL_NAME));
			int fileCount = cursor.getInt(cursor.getColumnIndex(TB_DistributionList.COL_FILE_COUNT));
			id = cursor.getInt(cursor.getColumnIndex(TB_DistributionList.COL_SERVER_ID));
			int isPublic = cursor.getInt(cursor.getColumnIndex(TB_DistributionList.COL_IS_PUBLIC));
			holder.title.setText(String.format("%s [%d]", name, fileCount));
			holder.id.setText(String.valueOf(id));
			holder.itemType.setText(String.valueOf(13));
			if(isPublic == 1) holder.icon.setImageDrawable(iconDistributionListOpen);
			else holder.icon.setImageDrawable(iconDistributionListReserved);
			
			holder.subtitle.setVisibility(View.GONE);
		}
		
		else if(type == 13){
			// Doc listing shortcuts show the name with no count, under item type 14.
			name = cursor.getString(cursor.getColumnIndex(TB_DocListing.COL_NAME));
			id = cursor.getInt(cursor.getColumnIndex(TB_DocListing.COL_SERVER_ID));
			holder.title.setText(name);
			holder.id.setText(String.valueOf(id));
			holder.itemType.setText(String.valueOf(14));
			holder.icon.setImageDrawable(iconDocListingShortcut);
			
			holder.subtitle.setVisibility(View.GONE);
		}
		else if(type == 14){
			// Folder shortcuts show the name with the file count in brackets, under item type 15.
			name = cursor.getString(cursor.getColumnIndex(TB_DocListingFolder.COL_NAME));
			id = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_SERVER_ID));
			int fileCount = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_FILE_COUNT));
			holder.title.setText(String.format("%s [%d]", name, fileCount));
			holder.id.setText(String.valueOf(id));
			holder.itemType.setText(String.valueOf(15));
			holder.icon.setImageDrawable(iconDocListingFolderShortcut);
			
			holder.subtitle.setVisibility(View.GONE);
		}
		else if(type == 23)
		{		
			// Version sets show only the name, under item type 24.
			name = cursor.getString(cursor.getColumnIndex(TB_VersionSet.COL_NAME));			
			id = cursor.getInt(cursor.getColumnIndex(TB_VersionSet.COL_SERVER_ID));
		
			holder.container.setPadding(0,15,0,15);
			holder.title.setText(name);
			holder.id.setText(String.valueOf(id));
			holder.itemType.setText(String.valueOf(24));
			holder.icon.setImageDrawable(iconVersionSet);
			holder.subtitle.setVisibility(View.GONE);	
		}
		else if(type == 25 || type == 26)
		{
			// Expects TB_VersionSetFile data
			int fileId = cursor.getInt(cursor.getColumnIndex(TB_VersionSetFile.COL_FILES_ID));
			int versionSetId = cursor.getInt(cursor.getColumnIndex(TB_VersionSetFile.COL_VERSIONSET_ID));
			name = cursor.getString(cursor.getColumnIndex(TB_File.COL_NAME));
			String directoryPath = cursor.getString(cursor.getColumnIndex(TB_VersionSetFile.COL_DIRECTORY_PATH));
			// The directory id is boxed because it serves as the key into both header maps.
			Integer directoryId = cursor.getInt(cursor.getColumnIndex(TB_VersionSetFile.COL_DIRECTORY_ID));
			Integer version = cursor.getInt(cursor.getColumnIndex(TB_VersionSetFile.COL_VERSION));
			Integer versionCount = cursor.getInt(cursor.getColumnIndex("VersionCount"));
			mdate = cursor.getLong(cursor.getColumnIndex(TB_File.COL_MDATE));
			Drawable versionSetIcon = null;
			int refcol = cursor.getColumnIndex(TB_File.COL_REFERENCE);
			ref = null;
			if(!cursor.isNull(refcol)) ref = cursor.getString(refcol);
			
			// The subtitle has two lines. Version 3 of 5, for example, gives "<version label>: 3
			// (5)" followed by the modified date.
			subtitle = String.format("%s: %d (%d)\n%s", 
					context.getString(R.string.versionset_file_version), 
					version, 
					versionCount, 
					res.getString(R.string.text_modified) + " " + HelperFunc.prettyDateLong(res, mdate));
			
			// The extension is the text after the last dot, so "plan.pdf" gives "pdf". A name with
			// no dot gives the whole name, which normally matches no icon key and falls back to
			// the generic icon.
			String extensionType = name.substring(name.lastIndexOf('.') + 1);			
			Pair<String, String> headerData = HelperFunc.adaptViewTitles(ref, name, subtitle, fileViewType);
			if(app.iconExtensionDrawable.containsKey(extensionType))
				versionSetIcon = app.iconExtensionDrawable.get(extensionType);
			else
				versionSetIcon = iconFile;
			
			holder.id.setText(String.valueOf(fileId));
			// Extra row data kept as view tags: the version on the id view, and the version set id
			// as text on the item-type view.
			holder.id.setTag(version);
			holder.title.setText(headerData.first);
			holder.subtitle.setText(headerData.second);
			holder.icon.setImageDrawable(versionSetIcon);
			// List type 25 gives item type 27, and 26 gives 28.
			holder.itemType.setText(String.valueOf(type == 25?27:28));
			holder.itemType.setTag(String.valueOf(versionSetId));
			
			holder.container.setPadding(0,0,0,0);
			
			holder.title.setTextAppearance(context, R.style.Style_ListItemFileText);
			holder.subtitle.setTextAppearance(context, R.style.Style_ListItemFileText);
			
			// Add header
			if(!headerGroupsHash.containsKey(directoryId) || Integer.valueOf(cursor.getPosition()).equals(headerPositionsHash.get(directoryId))){
				holder.headerHolder.setVisibility(View.VISIBLE);
				holder.headerTitle.setText(directoryPath.toUpperCase());
				headerGroupsHash.put(directoryId, true);
				headerPositionsHash.put(directoryId, cursor.getPosition());
			}else{
				holder.headerHolder.setVisibility(View.GONE);
			}			
		}
		
	}

}
