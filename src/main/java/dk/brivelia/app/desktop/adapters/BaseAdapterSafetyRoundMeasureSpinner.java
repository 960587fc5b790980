/*
 * Adapts safety-round entities for a spinner, where a SpinnerType decides which entity class each
 * item is cast to when its name or ID is read. Rows are built from the list given to the
 * four-argument constructor, and the hash map mode chosen by listData affects only getCount and
 * getItem. Level spinners colour each row from the item's ID taken as an action level, and
 * measuring-point dropdown rows indent subpoints. useLastDataAsHint drops the last list entry from
 * the count, and the SpinnerObservable update methods return fixed values.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.entity.SpinnerEntity;
import dk.brivelia.general.view.SpinnerObserver;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BaseAdapterSafetyRoundMeasureSpinner extends BaseAdapter implements SpinnerObserver.SpinnerObservable
{
    private static final String TAG = "BaseAdapterSafetyRoundMeasureSpinner";

    private LayoutInflater inflater;
    /**
     * Read only when listData is false, looked up by position.
     */
    private HashMap<Integer, ? extends Entity> hashData = new HashMap<>();
    private List<? extends Entity> data = new LinkedList<>();
    /**
     * True once the four-argument constructor supplies a list; it selects between data and
     * hashData in getCount and getItem.
     */
    private Boolean listData = false;
    private SpinnerType type;
    private int dropdownLayoutId = 0;
    private int dropdownTextViewId = 0;
    /**
     * When set, getCount leaves out the last entry, so it stays in data but is not counted as a
     * row.
     */
    private boolean useLastDataAsHint = false;
    private SQLiteDatabase db;
    private Context context;

    public enum SpinnerType{
        AREA,
        DRAWING,
        LEVEL,
        STATUS,
        MEASURING_POINT,
        DELEGATION;
    }

    /**
     * This constructor stores the type but no list data; listData stays false until the
     * four-argument constructor sets it.
     */
    public BaseAdapterSafetyRoundMeasureSpinner(SQLiteDatabase db, Context context, SpinnerType type )
    {
        super();
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.type = type;
        this.db = db;
        this.context = context;

        dropdownLayoutId = R.layout.photolist_spinner_simple_dropdown_item;
        dropdownTextViewId = R.id.spinnerTextItem;

        Log.i(TAG, "Created");

    }

    public void useLastDataAsHint(boolean useLastDataAsHint){
        this.useLastDataAsHint = useLastDataAsHint;
    }

    public BaseAdapterSafetyRoundMeasureSpinner( SQLiteDatabase db, Context context, SpinnerType type, List<? extends Entity> data )
    {
        // Runs the three-argument setup first, then attaches the list and switches to list mode.
        this( db, context, type );

        this.data = data;
        this.type = type;
        this.listData = true;

        Log.w(TAG, "Spinner type = " + type);
    }

    public synchronized int getCount()
    {
        int count = 0;

        // An empty source still reports one row, so the spinner has a row for the fallback text in
        // getView.
        if (listData){
            if (data.size()>0){
                count = data.size();
            }else{
                count = 1;
            }
        }else{
            if (hashData.size()>0){
                count = hashData.size();
            }else{
                count = 1;
            }
        }

        // Example: four entries with the hint flag give 3 rows, while one entry stays at 1 because
        // the count is only reduced above one.
        if (count>1 && useLastDataAsHint){
            count -= 1;
        }

        return count;
    }

    public synchronized Object getItem( int position )
    {
        Log.w(TAG, "getItem position = " + position );

        // Out-of-range positions return null instead of throwing.
        if ( position >= ( (listData)? data.size() : hashData.size() ) )
        {
            return null;
        }

        if ( listData){
            return data.get( position );
        }else{
            // hashData.get looks the position up as an Integer key.
            return hashData.get( position );
        }
    }

    public synchronized long getItemId( int position )
    {
        return Long.valueOf( position );
    }

    private String getItemName(Entity item){
        String result = "";

        try{
            // Every SpinnerType has a case; a wrong entity class for the type is logged and leaves
            // the name empty.
            switch(type){
                case AREA:
                    result = ((SafetyRoundDrawingArea) item).getName();
                    break;
                case DRAWING:
                    result = ((SafetyRoundDrawing) item).getName();
                    break;
                case STATUS:
                case LEVEL:
                    result = ((SpinnerEntity) item).getName();
                    break;
                case MEASURING_POINT:
                    // Measuring points use the full name here, which getView and getPosition rely
                    // on, while the dropdown may replace it with the short name.
                    result = ((SafetyRoundMeasurePoint) item).getFullName();
                    break;
                case DELEGATION:
                    result = ((SpinnerEntity) item).getName();
                    break;
            }
        }catch (ClassCastException e){
            e.printStackTrace();
            Log.e(TAG, "Failed to cast a class in SR_SpinnerAdapter");
        }

        return result;
    }

    private Integer getItemID(Entity item){
        Integer result = 0;

        try{
            // On a failed cast the ID stays 0.
            switch(type){
                case AREA:
                    result = ((SafetyRoundDrawingArea) item).getID();
                    break;
                case DRAWING:
                    result = ((SafetyRoundDrawing) item).getID();
                    break;
                case STATUS:
                case LEVEL:
                    result = ((SpinnerEntity) item).getID();
                    break;
                case DELEGATION:
                    result = ((SpinnerEntity) item).getID();
                    break;
                case MEASURING_POINT:
                    result = ((SafetyRoundMeasurePoint) item).getID();
                    break;
            }
        }catch (ClassCastException e){
            e.printStackTrace();
            Log.e(TAG, "Failed to cast a class in SR_SpinnerAdapter");
        }

        return result;
    }

    private int getTextColor(Entity item){
        // The item's ID is passed as the action level, so for LEVEL spinners an entity's ID must
        // be its action level.
        return TB_SafetyRoundMeasure.getActionLevelTextColor(context.getResources(),getItemID(item));
    }

    private int getBackgroundColor(Entity item){
        return TB_SafetyRoundMeasure.getActionLevelColor(context.getResources(), getItemID(item));
    }

    public Integer getSelectedElementID(int index)
    {
        // Reads data directly, so an index outside it throws IndexOutOfBoundsException whatever
        // getCount reports.
        Entity item = data.get(index);
        return getItemID(item);
    }

    static private class ViewHolder
    {
        LinearLayout itemHolder;
        LinearLayout spinnerItemHolder;

        TextView fieldValue;

        TextView fieldListValue;
    }

    public synchronized View getView( int position, View convertView, ViewGroup parent )
    {
        // A fresh view is inflated on each call, and convertView is not reused.
        View v = inflater.inflate( R.layout.photolist_spinner_simple_item, null );
        ViewHolder holder = new ViewHolder();

        holder.fieldValue = (TextView) v.findViewById( R.id.photolist_spinner_value );
        holder.fieldListValue = (TextView) v.findViewById( R.id.photolist_spinner_mf );

        // With an empty list getCount still reports one row: data.get(0) throws, getItem(0)
        // returns null, and the row shows an empty string.
        try
        {
            Entity item = data.get(position);
            Log.w(TAG, "getView position = " + position);

            holder.fieldValue.setText( getItemName(item) );
            // Only LEVEL spinners recolour the text; other types keep the layout's colour.
            if ( type == SpinnerType.LEVEL )
            {
                holder.fieldValue.setTextColor( getTextColor(item) );
            }
        }
        catch ( IndexOutOfBoundsException exception )
        {
            Object first = getItem( 0 );
            holder.fieldValue.setText( first != null ? first.toString() : "" );
        }

        return v;

    }

    public synchronized View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        View v = inflater.inflate( dropdownLayoutId, null );

        ViewHolder holder = new ViewHolder();

        holder.itemHolder = (LinearLayout) v.findViewById( R.id.spinnerTextItemHolder );
        holder.fieldValue = (TextView) v.findViewById( dropdownTextViewId );

        try
        {
            Entity item = data.get(position);

            holder.fieldValue.setText( getItemName(item) );

            // LEVEL rows colour both the background and the text from the item's action level.
            if ( type == SpinnerType.LEVEL )
            {
                holder.itemHolder.setBackgroundColor( getBackgroundColor(item) );
                holder.fieldValue.setTextColor( getTextColor(item) );
            }
            else if ( type == SpinnerType.MEASURING_POINT)
            {
                SafetyRoundMeasurePoint srPoint = (SafetyRoundMeasurePoint) item;
                // When the parent ID is set, the text becomes the short name, prefixed by five
                // spaces only when that ID is above zero; a null parent ID keeps the full name
                // from getItemName.
                if ( srPoint.getSrMeasurePointID() != null )
                {
                    // indent subpoints
                    String padding = srPoint.getSrMeasurePointID().intValue() > 0 ? "     " : "";
                    holder.fieldValue.setText(padding + srPoint.getName());
                }
            }
        }
        catch ( IndexOutOfBoundsException exception )
        {
            Object first = getItem( 0 );
            holder.fieldValue.setText( first != null ? first.toString() : "" );
        }

        return v;
    }

    public synchronized int getPosition( String value )
    {
        // Matches by display name from getItemName, so measuring points are found by full name;
        // the first match wins, and a null value returns -1.
        for ( int i = 0; i < data.size(); i++ )
        {
            if ( value != null && value.equals( getItemName( data.get( i ) ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 for every position, since this adapter keeps no filtered view of its list.
     */
    public int getFilteredPosition( int position )
    {
        return 0;
    }

    public synchronized boolean updateDelayed( int masterFieldID, int masterValueID )
    {
        return false;
    }

    public int updateDependency( Integer masterFieldID, Integer masterValueID, int pos )
    {
        // Returns 0 without changing the list.
        return 0;
    }

    public synchronized int addNewOption( Integer fieldID, Integer valueID, String newValue )
    {
        // Returns 0 and adds nothing to data.
        return 0;
    }

    @Override
    public void refresh()
    {
        // notifyDataSetChanged makes the spinner request its count and rows again.
        this.notifyDataSetChanged();
    }


    public int getElementPosition( Integer elementID )
    {
        // Returns 0 for any element ID.
        return 0;
    }
}
