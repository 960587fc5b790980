/*
 * Binds a list of project folders or files to rows of one shared layout, choosing by the type
 * given at construction. Types 7 and 13 expect ProjectFolder items, and types 8 and 14 expect
 * TB_File items. Each row gets an id, a numeric item-type code, a title, an optional subtitle and
 * an icon. Icons used across rows are loaded once in the constructor, while file icons come from
 * the app's extension map.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_File;
import dk.brivelia.app.desktop.entity.ProjectFolder;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.HelperFunc;

import java.util.Date;
import java.util.List;

public class BaseAdapterDirectoryFileList extends BaseAdapter {

    private DesktopApp app;
    private LayoutInflater inflater;
    /**
     * Mixed list whose element class must match type, since getView casts without checking.
     */
    private List<Object> items;
    /**
     * Selects both the element class and the item-type code written to each row.
     */
    private int type;
    /**
     * Passed to HelperFunc.adaptViewTitles to arrange file titles and subtitles.
     */
    private int fileViewType;
    private Context context;
    private Resources resources;

    /**
     * Loaded once here and shared by all rows.
     */
    private Drawable iconFile;
    private Drawable iconPublicationFolder;
    private Drawable iconDocListingShortcut;
    private Drawable iconDistributionShortcut;

    private static class ViewHolder {
        TextView id;
        TextView itemType;
        TextView title;
        TextView subtitle;
        ImageView icon;
    }


    public List<Object> getItems() {
        return items;
    }

    public BaseAdapterDirectoryFileList(Context context, DesktopApp app, List<Object> items, int type, int fileViewType) {
        this.app = app;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resources = context.getResources();
        this.items = items;
        this.type = type;
        this.fileViewType = fileViewType;

        iconFile = resources.getDrawable(R.drawable.ext_xxx);
        iconPublicationFolder = resources.getDrawable(R.drawable.icon_folder_publicationspace);
        iconDocListingShortcut = resources.getDrawable(R.drawable.icon_doclist_shortcut);
        iconDistributionShortcut = resources.getDrawable(R.drawable.icon_distributionlist_reserved);
    }


    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public long getItemId(int i) {

        // Always 0; rows have no stable ids.
        return 0;
    }

    @Override
    public Object getItem(int i) {

        return items.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.file_list_item, null);
            holder = new ViewHolder();

            holder.id = (TextView) convertView.findViewById(R.id.GeneralListItem_Id);
            holder.itemType = (TextView) convertView.findViewById(R.id.GeneralListItem_Type);
            holder.title = (TextView) convertView.findViewById(R.id.GeneralListItem_Title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.GeneralListItem_Data);
            holder.icon = (ImageView) convertView.findViewById(R.id.GeneralListItem_Icon);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Any type other than 7, 8, 13 or 14 returns the row without setting its fields.
        switch (type) {
            case 7:
            case 13:
                ProjectFolder pf = (ProjectFolder) items.get(position);
                holder.title.setText(pf.getTitle());
                holder.id.setText(String.valueOf(pf.getId()));
                // The contractor id is kept as the id view's tag, next to the folder id text.
                holder.id.setTag(String.valueOf(pf.getContractorID()));
                // Folder rows have no subtitle; file rows turn it back on when they reuse such a
                // view.
                holder.subtitle.setVisibility(View.GONE);

                switch (type) {
                    case 7:
                        // Folder rows get code 8 for type 7 and code 14 for type 13.
                        holder.itemType.setText(String.valueOf(8));
                        holder.icon.setImageDrawable(iconPublicationFolder);
                        break;
                    case 13:
                        holder.itemType.setText(String.valueOf(14));
                        holder.icon.setImageDrawable(iconDocListingShortcut);
                        break;
                }

                // Checked after the type icon, so a folder with a contractor shows the
                // distribution icon whatever its type.
                if (pf.getContractorID() > 0) {
                    // Folders distributed to a contractor get the distribution icon
                    holder.icon.setImageDrawable(iconDistributionShortcut);
                }
                break;

            case 8:
            case 14:
                TB_File file = (TB_File) items.get(position);

                // This local shadows the field type, which is why the item-type code below reads
                // this.type; here it holds the file type key used for the icon map.
                String type = String.valueOf(file.getValue(TB_File.COL_TYPE));
                String title = String.valueOf(file.getValue(TB_File.COL_NAME));
                // These casts require COL_MDATE to hold a Date and COL_DISCONTINUED a Boolean.
                long mDate = ((Date) file.getValue(TB_File.COL_MDATE)).getTime();
                String id = String.valueOf(file.getValue(TB_File.COL_SERVER_ID));
                boolean isDiscontinued = (Boolean) file.getValue(TB_File.COL_DISCONTINUED);
                Object reference = file.getValue(TB_File.COL_REFERENCE);
                // A null reference stays null instead of becoming the text null.
                String refStr = reference == null ? null : String.valueOf(reference);

                int itemType = 0;
                Drawable d;
                // Unknown file types fall back to the generic file icon.
                if (app.iconExtensionDrawable.containsKey(type)) {
                    d = app.iconExtensionDrawable.get(type);
                } else {
                    d = iconFile;

                }
                // Type 8 gives code 21; type 14 gives 22.
                itemType = this.type == 8 ? 21 : 22;
                holder.itemType.setText(String.valueOf(itemType));

                // Title and subtitle adapted to the file view type
                String modified = this.context.getResources().getString(R.string.text_modified) + " " + HelperFunc.prettyDateLong(this.context.getResources(), mDate);
                // The pair's first element becomes the title and its second the subtitle.
                Pair p = HelperFunc.adaptViewTitles(refStr, title, modified, fileViewType);
                String subtitle = (String) p.second;


                int labelStyle = R.style.Style_ListItemFileText;
                if (isDiscontinued) {
                    // Discontinued files get a notice line above the subtitle, a grayscale copy of
                    // the icon and the grayscale text style.
                    subtitle = context.getString(R.string.files_discontinued) + "\n" + (String) p.second;
                    d = PictureStorageManager.getInstance(this.context).toGrayscale(context, d);
                    labelStyle = R.style.Style_ListItemFileText_Grayscaled;

                }

                holder.id.setText(id);
                holder.icon.setImageDrawable(d);
                holder.title.setText((CharSequence) p.first);
                holder.subtitle.setText(subtitle);
                holder.subtitle.setVisibility(View.VISIBLE);

                // The style is set on every bind, so a recycled row from a discontinued file does
                // not keep gray text.
                holder.title.setTextAppearance(this.context, labelStyle);
                holder.subtitle.setTextAppearance(this.context, labelStyle);

                break;
        }

        return convertView;
    }
}
