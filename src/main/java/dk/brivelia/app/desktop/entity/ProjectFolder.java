/*
 * Describes a document folder for pick lists, built from values or from cursor rows through
 * getList. getList puts a pseudo folder for all files, with ALL_FILES_ID, ahead of the rows.
 * contractorID is set only by the three-argument constructor and newContractorLink, so other
 * folders report 0.
 */
package dk.brivelia.app.desktop.entity;

import android.content.Context;
import android.database.Cursor;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_DistributionListDocListing;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;

import java.util.LinkedList;

public class ProjectFolder
{
	public static final int ALL_FILES_ID = -1; 
	private int id;
	
	public int getId()
	{
		return id;
	}

	private String title;
	private int contractorID;
	
	public String getTitle()
	{
		return title;
	}

	public int getContractorID()
	{
		return contractorID;
	}

	public ProjectFolder(int id, String title)
	{
		this.id = id;
		this.title = title;
	}
	
	public ProjectFolder(int id, String title, int contractorID)
	{
		this(id, title);
		this.contractorID = contractorID;
	}
	
	public static ProjectFolder allFiles(Context context)
	{
		String allFilesTitle = context.getResources().getString(R.string.publication_distribution_list_all_files);
		return new ProjectFolder(ALL_FILES_ID, allFilesTitle);
	}
	
	/**
	 * Unboxes both Integers into the int constructor, so a null argument throws a
	 * NullPointerException.
	 */
	public static ProjectFolder newContractorLink(Integer folderID, String folderName, Integer contractorID)
	{
		return new ProjectFolder(folderID, folderName, contractorID);
	}
	
	/**
	 * Reads from the first row to the last and then closes the cursor, so the caller must not use
	 * it afterwards. A distributed file count column, when present, is appended to the name, as in
	 * "Plans [5]". Otherwise a file count column is appended if present, and without either only
	 * the name is used. An empty cursor gives just the all-files entry.
	 */
	public static LinkedList<Object> getList(Context context, Cursor folders)
    {
		LinkedList<Object> mList = new LinkedList<Object>();		
		// Добавляем "Все файлы"
		mList.add(ProjectFolder.allFiles(context));			
		
		folders.moveToFirst();
		while(!folders.isAfterLast())
        {
			String folderName = folders.getString(folders.getColumnIndex(TB_DocListingFolder.COL_NAME));
			int folderID = folders.getInt(folders.getColumnIndex(TB_DocListingFolder.COL_SERVER_ID));
			if(folders.getColumnIndex(TB_DistributionListDocListing.COL_DISTRIBUTED_FILE_COUNT) >= 0)
			{
				int filesCount = folders.getInt(folders
						.getColumnIndex(TB_DistributionListDocListing.COL_DISTRIBUTED_FILE_COUNT));
				mList.add(new ProjectFolder(folderID, String.format("%s [%d]", folderName, filesCount)));
			}
			else if(folders.getColumnIndex(TB_DocListingFolder.COL_FILE_COUNT) >= 0)
			{
				int filesCount = folders.getInt(folders
						.getColumnIndex(TB_DocListingFolder.COL_FILE_COUNT));
				mList.add(new ProjectFolder(folderID, String.format("%s [%d]", folderName, filesCount)));
			}
			else
				mList.add(new ProjectFolder(folderID, folderName));				
			folders.moveToNext();
		}
		folders.close();
		return mList;
    }
	

	
}
