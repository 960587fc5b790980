/*
 * Binds rows from a database cursor into one list-item layout, choosing the columns and look by
 * the view type fixed at construction: tenders, contracts, distribution folders or distribution
 * documents. newView inflates the layout and caches its child views in a ViewHolder stored as the
 * view's tag. bindView reads that tag back and fills the views from the cursor's current row. The
 * cursor must carry the columns the chosen type reads, and for documents also a "RowType" column.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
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
import dk.brivelia.app.desktop.TenderActivity;
import dk.brivelia.app.desktop.database.TB_DocListingFolder;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.database.TB_Tender;
import dk.brivelia.app.desktop.database.TB_TenderContract;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.view.DateTimeEdit;

public class CursorAdapterTenderList extends CursorAdapter {

    private LayoutInflater inflater;
    /**
     * Fixed for the adapter's lifetime, so every row takes the same branch in bindView and reads
     * the same table's columns.
     */
    private TenderActivity.TenderViewType viewType;
    /**
     * Only read for document rows, where it is passed on to HelperFunc.adaptViewTitles to decide
     * how title and subtitle are arranged.
     */
    private Integer fileListViewType;
    private Resources r;
    private DesktopApp app;

    public CursorAdapterTenderList(DesktopApp app,Context context, Cursor cursor, int flags,TenderActivity.TenderViewType viewType,Integer fileListViewType) {
        super(context, cursor, flags);
        this.app = app;
        this.viewType = viewType;
        this.fileListViewType = fileListViewType;
        inflater = LayoutInflater.from(context);
        r = context.getResources();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Relies on every bound view having been created by newView, which is the only place the
        // tag is set.
        ViewHolder holder = (ViewHolder) view.getTag();

        switch (viewType) {
            case TENDER_LIST:

                Integer serverId = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_SERVER_ID));
                Integer multipleContract = cursor.getInt(cursor.getColumnIndex(TB_Tender.COL_MULTIPLE_CONTRACTS));
                String name = cursor.getString(cursor.getColumnIndex(TB_Tender.COL_NAME));
                String startDateString = DateTimeEdit.getDateTimeString(cursor.getLong(cursor.getColumnIndex(TB_Tender.COL_START_DATE)),context);
                String endDateString = DateTimeEdit.getDateTimeString(cursor.getLong(cursor.getColumnIndex(TB_Tender.COL_END_DATE)),context);

		        holder.id.setText(serverId.toString());
		        // Any value other than 0 counts as multiple contracts, so a row with name "Bridge"
		        // and 0 shows "Bridge - " followed by the single-contract string.
		        holder.title.setText(name + " - " + (multipleContract == 0 ? r.getString(R.string.tender_single_contract) : r.getString(R.string.tender_multiple_contract)));
                // Builds a two-line subtitle, start date on the first line and end date on the
                // second, each prefixed by its localized label.
                holder.subtitle.setText(String.format("%s: %s\n%s: %s", r.getString(R.string.tender_start_date), startDateString, r.getString(R.string.tender_end_date), endDateString));
                // INVISIBLE rather than GONE keeps the icon's space in the layout while hiding it.
                holder.icon.setVisibility(View.INVISIBLE);
                break;
            case CONTRACT_LIST:
                serverId = cursor.getInt(cursor.getColumnIndex(TB_TenderContract.COL_SERVER_ID));
                name = cursor.getString(cursor.getColumnIndex(TB_TenderContract.COL_NAME));

                holder.id.setText(serverId.toString());
                holder.title.setText(name);
                // GONE collapses the subtitle. No branch here makes it visible again, which holds
                // because a contract adapter never binds any other kind of row.
                holder.subtitle.setVisibility(View.GONE);
                holder.icon.setImageDrawable(r.getDrawable(R.drawable.icon_tender_contract));

                break;
            case TENDER_DISTRIBUTION_FOLDERS:

                serverId = cursor.getInt(cursor.getColumnIndex(TB_DocListingFolder.COL_SERVER_ID));
                name = cursor.getString(cursor.getColumnIndex(TB_DocListingFolder.COL_NAME));

                holder.id.setText(serverId.toString());
                holder.title.setText(name);
                holder.subtitle.setVisibility(View.GONE);
                holder.icon.setImageDrawable(r.getDrawable(R.drawable.icon_folder_workspace));

                break;
            case TENDER_DISTRIBUTION_DOCS:

                Integer dataColumn;
                String idString, ext, data;
                String rowType;

                // Get id
                idString = String.valueOf(cursor.getInt(cursor.getColumnIndex(TB_File.COL_SERVER_ID)));

                // Get Ext
                ext = cursor.getString(cursor.getColumnIndex(TB_File.COL_TYPE));

                // Get name
                data = cursor.getString(cursor.getColumnIndex(TB_File.COL_NAME));	// Filename

                // Get modify date
                Long modDate;
                modDate = cursor.getLong(cursor.getColumnIndex(TB_File.COL_MDATE));

                // Get reference from template
                String reference;
                dataColumn = cursor.getColumnIndex(TB_File.COL_REFERENCE);
                // A null reference column is passed on as Java null rather than read as a string.
                reference = (!cursor.isNull(dataColumn)) ? cursor.getString(dataColumn) : null;

                // "RowType" is not one of the TB_File columns, so the query must add it. It must
                // be non-null, since equalsIgnoreCase is called on it.
                rowType = cursor.getString(cursor.getColumnIndex("RowType"));

                // The match ignores case, so "directory" also counts. Any other value is drawn as
                // a file.
                if (rowType.equalsIgnoreCase("Directory")) {
                    holder.id.setText(idString);
                    holder.icon.setImageDrawable(r.getDrawable(R.drawable.icon_folder_workspace));
                    holder.title.setText(data);
                    holder.subtitle.setVisibility(View.GONE);
                } else {
                    // Icon
                    if (app.iconExtensionDrawable.containsKey(ext)) {
                        holder.icon.setImageDrawable(app.iconExtensionDrawable.get(ext));
                    } else {
                        holder.icon.setImageDrawable(r.getDrawable(R.drawable.ext_xxx));
                    }

                    // Needed because a recycled view may last have shown a directory row, which
                    // set the subtitle to GONE.
                    holder.subtitle.setVisibility(View.VISIBLE);

                    // Set title/data according to view type..
                    Pair<String, String> formattedViews;
                    String dataString;

                    // The subtitle candidate is the localized "modified" label, a space, then the
                    // date formatted by HelperFunc.prettyDateLong.
                    dataString = r.getString(R.string.text_modified) + " "
                            + HelperFunc.prettyDateLong(r, modDate);
                    // The returned pair's first value becomes the title and its second the
                    // subtitle.
                    formattedViews = HelperFunc.adaptViewTitles(reference, data, dataString, fileListViewType);

                    holder.id.setText(idString);
                    holder.title.setText(formattedViews.first);
                    holder.subtitle.setText(formattedViews.second);

                }

                // Written for both directory and file rows, so the row's views always carry the
                // current type.
                holder.itemType.setText(rowType);
                break;
            default:
                break;
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with a null parent, so the layout root's own layout parameters are not applied.
        final View view = inflater.inflate(R.layout.tender_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.container = (LinearLayout) view.findViewById(R.id.LinearLayoutContainer);
        holder.id = (TextView) view.findViewById(R.id.GeneralListItem_Id);
        holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);
        holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data);
        holder.icon = (ImageView) view.findViewById(R.id.GeneralListItem_Icon);
        holder.itemType = (TextView) view.findViewById(R.id.GeneralListItem_Type);

        view.setTag(holder);

        return view;
    }

    /**
     * Caches the child views so that bindView does not look them up again on every bind.
     */
    static class ViewHolder {
        LinearLayout container;
        TextView id;
        TextView title;
        TextView subtitle;
        ImageView icon;
        TextView itemType;
    }
}
