/*
 * Feeds an expandable list in which each group is one list of MasterProjectApplication entries and
 * each child is one entry. Group headers are recycled through a GroupViewHolder, which is stored
 * as the view's tag. Each header is labelled from the application type of its group's first entry.
 * Child rows are inflated fresh on every call, and the child's own application type picks the
 * layout and the holder. A type-specific reuse method then blanks the holder's text and a show
 * method fills it. Capture and safety-round rows are filled by static helpers of
 * BaseAdapterDeficiencyList and BaseAdapterSafetyRoundProjects, which receive this adapter's
 * database, picture manager, context and maps.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.entity.DeficiencyList;
import dk.brivelia.app.desktop.database.entity.MasterProjectApplication;
import dk.brivelia.app.desktop.database.entity.Project;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.Tender;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.RoundLevelMarker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterMasterProjectApplications extends BaseExpandableListAdapter {
	private static final String TAG = "BaseAdapterMasterProjects";
	
	/**
	 * Obtained once from PictureStorageManager.getInstance and handed on to the capture and
	 * safety-round helpers.
	 */
	private PictureStorageManager psm;
	private final Context context;
	private LayoutInflater mInflater;
	/**
	 * The outer index is the group position and the inner index is the child position. The header
	 * reads only element 0 of an inner list, so a group mixing types would be labelled with its
	 * first entry's type.
	 */
	private List<LinkedList<MasterProjectApplication>> groupedData;
	/**
	 * Passed unchanged, together with deficiencyListIsUnsyncedMap, to
	 * BaseAdapterDeficiencyList.showDeficiencyListItem; this adapter reads neither map itself.
	 */
	private SparseArray<SparseIntArray> statusCountMap; 
	private HashMap<Integer, Integer> deficiencyListIsUnsyncedMap;
	private SQLiteDatabase db;
	
	/**
	 * Keeps references to the given list and maps rather than copies, so changes made to them are
	 * seen the next time views are requested.
	 */
	public BaseAdapterMasterProjectApplications(Context context, SQLiteDatabase db, List<LinkedList<MasterProjectApplication>> data, SparseArray<SparseIntArray> statusCountMap, HashMap<Integer, Integer> deficiencyListIsUnsyncedMap) {
		this.context = context;
		this.db = db;
		this.psm = PictureStorageManager.getInstance(context);
		this.mInflater = LayoutInflater.from(context);
		this.groupedData = data;
		this.statusCountMap = statusCountMap;
		this.deficiencyListIsUnsyncedMap = deficiencyListIsUnsyncedMap;
	}

	@Override
	public int getGroupCount() {
		return groupedData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupedData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupedData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupedData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		GroupViewHolder vHolder;
		// Only a freshly inflated header looks up its child views; a recycled header gets its
		// holder back from the tag set here.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.master_project_application_group_item, null);
			vHolder = new GroupViewHolder();
			vHolder.title = (TextView) convertView.findViewById(R.id.header_text);
			vHolder.icon = (ImageView) convertView.findViewById(R.id.header_icon);
			convertView.setTag(vHolder);
		}
		else {
			vHolder = (GroupViewHolder) convertView.getTag();
		}
		// Clears the title before the lookup, so if the lookup throws, a recycled header shows no
		// stale title. The icon background is not reset and keeps its last value in that case.
		reuseGroupListItem(vHolder);
		try {
			LinkedList<MasterProjectApplication> currentList = groupedData.get(groupPosition);
			// Both ids stay 0 for a type outside 0 to 3. Types 0 and 1 share the capture icon and
			// differ only in their title string.
			int resId = 0;
			int iconId = 0;
			// Application types: 0 capture, 1 safety round, 2 project, 3 tender
			switch (currentList.get(0).getApplicationType()) {
				case 0:	resId = R.string.master_project_capture;
						iconId = R.drawable.mp_capture;
						break;
															
				case 1:	resId = R.string.master_project_safety_round;
						iconId = R.drawable.mp_capture;
						break;
																
				case 2:	resId = R.string.master_project_project;
						iconId = R.drawable.mp_projects;
						break;
															
				case 3:	resId = R.string.master_project_tender;
						iconId = R.drawable.mp_tenders;
						break;
			}
			vHolder.title.setText(resId);
			vHolder.icon.setBackgroundResource(iconId);
		}
		catch (IndexOutOfBoundsException e) {
			// Reached when the group's list is empty, because get(0) on an empty LinkedList
			// throws; the header is still returned with its cleared title.
			e.printStackTrace();
		}
		catch (NullPointerException e) {
			// A null list or a null first entry ends here, with the same outcome as an empty list.
			e.printStackTrace();
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// Starts as convertView, which is returned as is when the type matches none of the four
		// cases. Every matched case replaces it with a new inflation, so child rows offered for
		// recycling are not reused.
		View rowView = convertView;
		ProjectChildViewHolder projectHolder = null;
		TenderChildViewHolder tenderHolder = null;
		BaseAdapterDeficiencyList.DeficiencyListViewHolder captureHolder = null;
		BaseAdapterSafetyRoundProjects.SafetyRoundProjectViewHolder safetyRoundHolder = null;
		// The child's own type chooses the layout, so rows in one group can be built with
		// different layouts.
		MasterProjectApplication currentApplication = groupedData.get(groupPosition).get(childPosition);
		switch (currentApplication.getApplicationType()) {
			// Capture rows use the deficiency-list layout and BaseAdapterDeficiencyList's holder,
			// so that adapter's static helper can fill them. The message icon and message text are
			// looked up inside the message holder, not in the whole row.
			case 0: 	rowView = mInflater.inflate(R.layout.deficiency_photo_lists_big_images, null);
						captureHolder = new BaseAdapterDeficiencyList.DeficiencyListViewHolder();
						captureHolder.id = (TextView) rowView.findViewById(R.id.GeneralListItem_Id);
						captureHolder.type = (TextView) rowView.findViewById(R.id.GeneralListItem_Type);
						captureHolder.title = (TextView) rowView.findViewById(R.id.GeneralListItem_Title);
						captureHolder.subtitle = (TextView) rowView.findViewById(R.id.GeneralListItem_Data);
						captureHolder.icon = (ImageView) rowView.findViewById(R.id.GeneralImageThumbnail);
						captureHolder.iconNoBorder = (ImageView) rowView.findViewById(R.id.GeneralImageThumbnail_NoBorder);
						captureHolder.notification = (TextView) rowView.findViewById(R.id.GeneralListItem_Notification);
						captureHolder.statusSummary = (TextView) rowView.findViewById(R.id.GeneralListItem_StatusSummary);
						captureHolder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
						captureHolder.parentFolderID = (TextView) rowView.findViewById(R.id.GeneralListItemParentFolderID);
						captureHolder.innerContainer = (LinearLayout) rowView.findViewById(R.id.GeneralListItem_Icon_InnerContainer);
						captureHolder.messageNotificationHolder = (LinearLayout) rowView.findViewById(R.id.GeneralListItem_MessageHolder);
						captureHolder.messageNotificationIcon = (ImageView) captureHolder.messageNotificationHolder.findViewById(R.id.icon);
						captureHolder.messageNotification = (TextView) captureHolder.messageNotificationHolder.findViewById(R.id.message);
						rowView.setTag(captureHolder);
						break;
			// Safety-round rows use BaseAdapterSafetyRoundProjects' holder, including its
			// RoundLevelMarker, so that adapter's helper can fill them.
			case 1:		rowView = mInflater.inflate(R.layout.safetyround_project_list_item, null);
						safetyRoundHolder = new BaseAdapterSafetyRoundProjects.SafetyRoundProjectViewHolder();
						safetyRoundHolder.id = (TextView) rowView.findViewById(R.id.GeneralListItem_Id);
						safetyRoundHolder.title = (TextView) rowView.findViewById(R.id.GeneralListItem_Title);
						safetyRoundHolder.subtitle = (TextView) rowView.findViewById(R.id.GeneralListItem_Data);
						safetyRoundHolder.notification = (TextView) rowView.findViewById(R.id.notification);
						safetyRoundHolder.roundMarkers = (RoundLevelMarker) rowView.findViewById(R.id.round_level);
						safetyRoundHolder.icon = (ImageView) rowView.findViewById(R.id.GeneralImageThumbnail);
						safetyRoundHolder.iconNoBorder = (ImageView) rowView.findViewById(R.id.GeneralImageThumbnail_NoBorder);
						rowView.setTag(safetyRoundHolder);
						break;
			// Project rows use the generic file-list layout with this adapter's own holder.
			case 2: 	rowView = mInflater.inflate(R.layout.file_list_item, null);
						projectHolder = new ProjectChildViewHolder();
						projectHolder.container = (LinearLayout) rowView.findViewById(R.id.LinearLayoutContainer);
						projectHolder.id = (TextView) rowView.findViewById(R.id.GeneralListItem_Id);
						projectHolder.title = (TextView) rowView.findViewById(R.id.GeneralListItem_Title);
						projectHolder.subtitle = (TextView) rowView.findViewById(R.id.GeneralListItem_Data);
						projectHolder.itemType = (TextView) rowView.findViewById(R.id.GeneralListItem_Type);
						projectHolder.icon = (ImageView) rowView.findViewById(R.id.GeneralListItem_Icon);
						rowView.setTag(projectHolder);
						break;	
					
			case 3: 	rowView = mInflater.inflate(R.layout.tender_list_item, null);
						tenderHolder = new TenderChildViewHolder();
						tenderHolder.id = (TextView) rowView.findViewById(R.id.GeneralListItem_Id);
						tenderHolder.title = (TextView) rowView.findViewById(R.id.GeneralListItem_Title);
						tenderHolder.subtitle = (TextView) rowView.findViewById(R.id.GeneralListItem_Data);
						tenderHolder.icon = (ImageView) rowView.findViewById(R.id.GeneralListItem_Icon);
						rowView.setTag(tenderHolder);
						break;
		}
		// At most one holder is non-null after the switch: the one built by the case taken, or
		// none for an unknown type. Each branch clears that holder's text before its show method
		// fills it.
		if (projectHolder != null) {
			reuseProjectListItem(projectHolder);
			showProjectApplicationItem(projectHolder, currentApplication);
		}
		else if (tenderHolder != null) {
			reuseTenderListItem(tenderHolder);
			showTenderApplicationItem(tenderHolder, currentApplication);
		}
		else if (captureHolder != null) {
			reuseCaptureListItem(captureHolder);
			showCaptureApplicationItem(captureHolder, currentApplication);
		}
		else if (safetyRoundHolder != null) {
			reuseSafetyRoundListItem(safetyRoundHolder);
			showSafetyRoundApplicationItem(safetyRoundHolder, currentApplication);
		}
		return rowView;	
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private class GroupViewHolder {
		public TextView title;
		public ImageView icon;
	}
	
	/**
	 * Views of a project row; showProjectApplicationItem pads the container and hides the
	 * subtitle.
	 */
	private class ProjectChildViewHolder {
		public TextView id;
		public TextView subtitle;
		public TextView itemType;
		public TextView title;
		public ImageView icon;
		public LinearLayout container;
	}	
	
	private class TenderChildViewHolder {
		public TextView id;
		public TextView subtitle;
		public TextView title;
		public ImageView icon;
	}
	
	/**
	 * Only the title is cleared; the icon background is overwritten whenever getGroupView gets
	 * past the type lookup.
	 */
	private void reuseGroupListItem(GroupViewHolder holder) {
		holder.title.setText("");
	}
	
	private void reuseProjectListItem(ProjectChildViewHolder holder) {
		holder.id.setText("");	
		holder.title.setText("");
		holder.subtitle.setText("");
		holder.itemType.setText("");
	}
	
	private void reuseTenderListItem(TenderChildViewHolder genericHolder) {
		genericHolder.id.setText("");	
		genericHolder.title.setText("");
		genericHolder.subtitle.setText("");
	}
	
	/**
	 * Blanks each text field of the capture holder; image views and layouts are not touched here.
	 */
	private void reuseCaptureListItem(BaseAdapterDeficiencyList.DeficiencyListViewHolder holder) {
		holder.id.setText("");
		holder.title.setText("");
		holder.subtitle.setText("");
		holder.type.setText("");
		holder.notification.setText("");
		holder.statusSummary.setText("");
		holder.parentFolderID.setText("");
		holder.messageNotification.setText("");
	}
	
	private void reuseSafetyRoundListItem(BaseAdapterSafetyRoundProjects.SafetyRoundProjectViewHolder holder) {
		holder.id.setText("");
		holder.title.setText("");
		holder.subtitle.setText("");
	}
	
	private void showProjectApplicationItem(ProjectChildViewHolder holder, MasterProjectApplication currentApplication) {
		// The cast requires a type-2 entry to carry a Project; any other object throws
		// ClassCastException.
		Project currentProject = (Project) currentApplication.getApplicationData();
		holder.id.setText(currentProject.getID().toString());
		holder.title.setText(currentProject.getProjectTitle());
		// These layout changes are not undone in reuseProjectListItem. This has no effect on other
		// rows, because getChildView inflates a new row on every call. setPadding takes pixels, so
		// the padding is 15 pixels at the top and at the bottom.
		holder.subtitle.setVisibility(View.GONE);
		holder.container.setPadding(0, 15, 0, 15);
		holder.itemType.setText(String.valueOf(4));
		holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_project));
	}
	
	private void showTenderApplicationItem(TenderChildViewHolder genericHolder, MasterProjectApplication currentApplication) {
		Resources r = context.getResources();
		Tender currentTender = (Tender) currentApplication.getApplicationData();
		String startDate = DateTimeEdit.getDateTimeString(Long.valueOf(currentTender.getStartDate()), context);
		String endDate = DateTimeEdit.getDateTimeString(Long.valueOf(currentTender.getEndDate()), context);
		genericHolder.id.setText(currentTender.getID().toString());
		
		// Build tender title
		StringBuilder title = new StringBuilder();
		// The title reads as the name, a dash, then a contract label. For example, with the name
		// "Harbour" and getMultipleContracts false, it is "Harbour - " followed by the
		// single-contract string.
		title.append(currentTender.getName());
		title.append(" - ");
		title.append(r.getString((currentTender.getMultipleContracts() ? R.string.tender_multiple_contract : R.string.tender_single_contract)));
		genericHolder.title.setText(title.toString());
	
		// Build tender date string
		genericHolder.subtitle.setText(String.format("%s: %s\n%s: %s", 
			r.getString(R.string.tender_start_date), 
			startDate, 
			r.getString(R.string.tender_end_date),
			endDate));
		// The subtitle above puts the start and the end on two lines, each as a label, a colon and
		// the formatted date. The icon is made INVISIBLE rather than GONE, so it still takes up
		// its space in the row.
		genericHolder.icon.setVisibility(View.INVISIBLE);
	}
	
	private void showCaptureApplicationItem(BaseAdapterDeficiencyList.DeficiencyListViewHolder captureHolder, MasterProjectApplication currentApplication) {
		Resources r = context.getResources();
		DeficiencyList currentCapture = (DeficiencyList) currentApplication.getApplicationData();

		// All filling is delegated, passing this adapter and both maps. The framed shadow drawable
		// is fetched from resources again on each call.
		BaseAdapterDeficiencyList.showDeficiencyListItem(db, psm, context, captureHolder, currentCapture, r.getDrawable(R.drawable.shadow_project_160x120_framed), this, statusCountMap, deficiencyListIsUnsyncedMap );
		// Runs after the helper, so the action icon ends up hidden whatever the helper set on it.
		captureHolder.actionIcon.setVisibility(View.GONE);
	}
	
	private void showSafetyRoundApplicationItem(BaseAdapterSafetyRoundProjects.SafetyRoundProjectViewHolder safetyHolder, MasterProjectApplication currentApplication) {
		Resources r = context.getResources();
		SafetyRoundProject currentSafetyRound = (SafetyRoundProject) currentApplication.getApplicationData();
		// The same delegation for safety rounds, but without the two maps.
		BaseAdapterSafetyRoundProjects.showSafetyRoundProjectItem(db, psm, context, safetyHolder, currentSafetyRound, r.getDrawable(R.drawable.shadow_project_160x120_framed), this);
	}
}
