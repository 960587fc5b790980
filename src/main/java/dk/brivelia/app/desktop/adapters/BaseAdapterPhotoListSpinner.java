/*
 * Adapts a list of strings for a spinner and answers the SpinnerObservable callbacks. The closed
 * view shows the string at a position next to the adapter's field ID, a 1/0 system flag and the
 * system type in separate text views. The dropdown row shows only the string and carries the field
 * ID in its private IME options. addNewOption grows the string list and the parallel ID list
 * together, inserting before their last entries, and refresh redraws the spinner.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.general.view.SpinnerObserver;

import java.util.ArrayList;
import java.util.LinkedList;

public class BaseAdapterPhotoListSpinner extends BaseAdapter implements SpinnerObserver.SpinnerObservable
{
	private static final String TAG = "BaseAdapterPhotoListSpinner";

	private LayoutInflater inflater;
	/**
	 * Display strings; the constructor replaces this with the caller's list object, so inserts
	 * made by addNewOption land in that same list.
	 */
	private ArrayList<String> data = new ArrayList<String>();
	/**
	 * IDs kept parallel to data; addNewOption inserts into both at the same relative place.
	 */
	private LinkedList<String> ids = new LinkedList<String>();
	private Integer fieldID;
	private boolean isSystemField;
	private String systemType;
	private int dropdownLayoutId = 0;
	private int dropdownTextViewId = 0;

	public BaseAdapterPhotoListSpinner( Context context, int resourceID, ArrayList<String> data, Integer fieldID, boolean isSystemField,
	                                    String systemType, LinkedList<String> ids )
	{
		super();
		this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.data = data;
		this.ids = ids;
		this.fieldID = fieldID;
		this.isSystemField = isSystemField;
		this.systemType = systemType;

		dropdownLayoutId = R.layout.photolist_spinner_simple_dropdown_item;
		dropdownTextViewId = R.id.spinnerTextItem;

	}

	public boolean areAllItemsSelectable()
	{
		return false;
	}

	public synchronized int getCount()
	{
		return data.size();
	}

	public synchronized Object getItem( int position )
	{
		if ( position >= data.size() )
		{
			return null;
		}

		return data.get( position );
	}

	public synchronized long getItemId( int position )
	{
		// The row ID is the position itself, so IDs shift when an option is inserted.
		return Long.valueOf( position );
	}

	private static class ViewHolder
	{
		TextView fieldValue;
		TextView fieldListValue;
		TextView fieldIsSystem;
		TextView fieldSystemType;
	}

	public synchronized View getView( int position, View convertView, ViewGroup parent )
	{
		// A new row is inflated on every call and convertView is ignored, so no holder is stored
		// on the view.
		View v = inflater.inflate( R.layout.photolist_spinner_simple_item, null );
		ViewHolder holder = new ViewHolder();

		holder.fieldValue = (TextView) v.findViewById( R.id.photolist_spinner_value );
		holder.fieldListValue = (TextView) v.findViewById( R.id.photolist_spinner_mf );
		holder.fieldIsSystem = (TextView) v.findViewById( R.id.deflist_spinner_system );
		holder.fieldSystemType = (TextView) v.findViewById( R.id.deflist_spinner_field_system_type );

		// A position beyond data shows the first entry's text instead.
		try
		{
			holder.fieldValue.setText( data.get( position ) );
		}
		catch ( IndexOutOfBoundsException exception )
		{
			holder.fieldValue.setText( getItem( 0 ).toString() );
		}

		holder.fieldListValue.setText( String.valueOf( fieldID ) );
		// The system flag is written as 1 or 0, not as true or false.
		holder.fieldIsSystem.setText( String.valueOf( (isSystemField) ? 1 : 0 ) );
		holder.fieldSystemType.setText( systemType );
		return v;
	}

	public synchronized View getDropDownView( int position, View convertView, ViewGroup parent )
	{
		View v = inflater.inflate( dropdownLayoutId, null );
		ViewHolder holder = new ViewHolder();

		holder.fieldValue = (TextView) v.findViewById( dropdownTextViewId );

		try
		{
			holder.fieldValue.setText( data.get( position ) );
		}
		catch ( IndexOutOfBoundsException e )
		{
			holder.fieldValue.setText( getItem( 0 ).toString() );
		}

		// The field ID travels with the dropdown row in its private IME options text.
		holder.fieldValue.setPrivateImeOptions( String.valueOf( fieldID ) );

		return v;
	}

	public synchronized int getPosition( String value )
	{
		// indexOf returns the first matching entry, or -1 when the value is absent.
		return data.indexOf( value );
	}

	public synchronized int getFilteredPosition( int position )
	{
		return position;
	}

	public synchronized boolean updateDelayed( int masterFieldID, int masterValueID )
	{
		return false;
	}

	public synchronized int updateDependency( Integer masterFieldID, Integer masterValueID, int pos )
	{
		return -1;
	}

	public synchronized int addNewOption( Integer fieldID, Integer valueID, String newValue )
	{
		// Stays 0 when the list has fewer than two entries and nothing is inserted.
		int pos = 0;

		// Insert new value before the last entry
		synchronized ( data )
		{
			// Example: [A, B, C] becomes [A, B, new, C] and pos is 4 - 2 = 2, the index of the new
			// entry, so the last entry stays last.
			if ( data.size() >= 2 )
			{
				data.add( data.size() - 1, newValue );
				pos = data.size() - 2;
			}
		}

		// Insert new ID before the last entry
		if ( ids.size() >= 2 )
		{
			ids.add( ids.size() - 1, String.valueOf( valueID ) );
		}

		return pos;
	}

	@Override
	public void refresh()
	{
		this.notifyDataSetChanged();
	}

}
