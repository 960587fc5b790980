/*
 * Feeds a safety-round list that shows the measures of one selected measure point followed by
 * measure points, each row bound through a recycled ViewHolder. The constructor flattens both
 * kinds into one list of integers and marks measures with a negative ID, so getView can tell them
 * apart by sign. Measure rows show a name, a comment, an action-level icon and a sync notice.
 * Point rows query their subpoints from the database, gather the measures of the point and of
 * those subpoints, and show the combined action-level colour and observation count.
 */
package dk.brivelia.app.desktop.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BaseAdapterSafetyRoundMeasurePoints extends BaseAdapter
{
	private static final String TAG = "BaseAdapterSafetyRoundMeasurePoints";

	private final Context context;
	/**
	 * Measure points keyed by ID; iteration follows insertion order, which sets the order of the
	 * point rows.
	 */
	private LinkedHashMap<Integer, SafetyRoundMeasurePoint> points;
	/**
	 * Measures per measure point ID; a point gets a row only if it has an entry here, even an
	 * empty list.
	 */
	private SparseArray<List<SafetyRoundMeasure>> measures;
	/**
	 * Row order: the current point's measures first, as negated IDs, then point IDs.
	 */
	private List<Integer> listElementID;

	private LayoutInflater mInflater;
	private Resources res;

	private SQLiteDatabase db;

	private Integer currentMeasurePointID;

	public BaseAdapterSafetyRoundMeasurePoints( Context context, SQLiteDatabase db, Integer currentMeasurePointID,
			LinkedHashMap<Integer, SafetyRoundMeasurePoint> points,
			SparseArray<List<SafetyRoundMeasure>> measures )
	{
		this.db = db;

		this.context = context;
		this.res = context.getResources();

		mInflater = LayoutInflater.from( context );
		this.currentMeasurePointID = currentMeasurePointID;
		this.points = points;
		this.measures = measures;

		// initialize the element list
		listElementID = new LinkedList<Integer>();

		// if a measure point is selected - add measures of this SafetyRoundMeasurePoint to the list
		if ( currentMeasurePointID != null )
		{
			// When currentMeasurePointID is set, measures must hold a list for it, or the loop
			// fails with a NullPointerException; a measure with ID 7 is stored as -7, and one
			// already negative, such as -3, is kept as is.
			for ( SafetyRoundMeasure measure : measures.get( currentMeasurePointID ) )
			{
				// for all measures a negative ID is used (to differentiate them from measure points)
				listElementID.add( ( measure.getID() >= 0 ) ? -measure.getID() : measure.getID() );
			}
		}
		// add measure points to the list
		for ( Map.Entry<Integer, SafetyRoundMeasurePoint> point : points.entrySet() )
		{
			Integer pointID = point.getKey();
			if ( measures.get( pointID ) != null )
			{
				listElementID.add( pointID );
			}
		}
	}

	@Override
	public int getCount()
	{
		return listElementID.size();
	}

	@Override
	public Object getItem( int position )
	{
		return listElementID.get( position );
	}

	@Override
	public View getView( int position, View view, ViewGroup parent )
	{
		ViewHolder holder;

		// use the object to bind the data to the views.
		if ( view == null )
		{
			// The view is not a view we can reuse so inflate the layout
			view = mInflater.inflate( R.layout.safetyround_point_list_item, null );

			holder = new ViewHolder();

			// General list item
			holder.id = (TextView) view.findViewById( R.id.GeneralListItem_Id );
			holder.title = (TextView) view.findViewById( R.id.GeneralListItem_Title );
			holder.subtitle = (TextView) view.findViewById( R.id.GeneralListItem_Data );
			holder.notification = (TextView) view.findViewById( R.id.GeneralListItem_Notification );

			// specific measure point attributes
			holder.position = (TextView) view.findViewById( R.id.measure_point_position );
			holder.hasSubpoints = (TextView) view.findViewById( R.id.measure_point_has_subpoints );
			holder.observationsCount = (TextView) view.findViewById( R.id.measure_point_observations_count );
			holder.levelIndicator = (ImageView) view.findViewById( R.id.levelIndicator );
			holder.levelIndicatorIcon = (ImageView) view.findViewById( R.id.levelIndicatorIcon );

			// The holder is stored on the view so that a recycled view skips the findViewById
			// lookups.
			view.setTag( holder );
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// Bind view information (from dataset to views)
		reuseListItem( holder );

		Integer id = listElementID.get( position );

		// Negative IDs are measures, and their position indexes the current point's measure list
		// directly, which holds because measures fill the first rows in that list's order.
		// Example: with two measures and three points, positions 0 and 1 are measures and 2 to 4
		// are points.
		if ( id < 0 )
		{
			// measure
			showSafetyRoundMeasureItem( holder, measures.get( currentMeasurePointID ).get( position ), position );
		}
		else
		{
			// measure point
			showSafetyRoundMeasurePointItem( holder, points.get( id ), measures.get( id ), position );
		}

		return view;
	}

	/**
	 * A recycled view still carries the previous row's texts and colours, so they are cleared
	 * before either show method fills them.
	 */
	private void reuseListItem( ViewHolder holder )
	{
		// Reset fields before reusing the view, we cannot guarantee its the right fields to be shown
		holder.id.setText( "" );
		holder.title.setText( "" );
		holder.subtitle.setText( "" );
		holder.subtitle.setVisibility( View.VISIBLE );
		holder.notification.setText( "" );
		holder.hasSubpoints.setText( "" );

		holder.levelIndicator.setBackgroundColor( res.getColor( android.R.color.white ) );
		holder.levelIndicatorIcon.setBackgroundColor( res.getColor( android.R.color.white ) );
	}

	private void showSafetyRoundMeasureItem( ViewHolder holder, SafetyRoundMeasure measure, int position )
	{
		holder.levelIndicator.setVisibility( View.GONE );
		holder.levelIndicatorIcon.setVisibility( View.VISIBLE );

		holder.id.setText( measure.getID().toString() );
		holder.title.setText( measure.getDn() );
		holder.subtitle.setText( measure.getComment() );
		holder.position.setText( String.valueOf( position ) );
		// A subpoint count of -1 marks this row as a measure rather than a point.
		holder.hasSubpoints.setText( String.valueOf( -1 ) );

		int resid = TB_SafetyRoundMeasure.getActionLevelIcon( res, measure.getActionLevel() );
		holder.levelIndicatorIcon.setBackgroundResource( resid );

		// The subtitle is hidden for a null or empty comment.
		if (measure.getComment() == null)
			holder.subtitle.setVisibility( View.GONE );
		else
			holder.subtitle.setVisibility( (measure.getComment().length() > 0 ) ? View.VISIBLE : View.GONE);

		// Any non-zero sync status counts as not yet synced and shows the awaiting-sync notice.
		if ( measure.getSyncStatus() != 0 )
		{
			holder.notification.setVisibility( View.VISIBLE );
			holder.notification.setText( R.string.sr_awaiting_sync );
		}
		else
		{
			holder.notification.setVisibility( View.GONE );
		}
	}

	private void showSafetyRoundMeasurePointItem( ViewHolder holder, SafetyRoundMeasurePoint point,
			List<SafetyRoundMeasure> measures, int position )
	{
		holder.levelIndicator.setVisibility( View.VISIBLE );
		holder.levelIndicatorIcon.setVisibility( View.GONE );

		holder.id.setText( point.getID().toString() );
		holder.title.setText( point.getName() );
		holder.position.setText( String.valueOf( position ) );

		// count all measures of this measure point and its subpoints
		List<SafetyRoundMeasure> allMeasures = new LinkedList<SafetyRoundMeasure>();
		List<SafetyRoundMeasurePoint> pointChildren = new LinkedList<SafetyRoundMeasurePoint>();
		int measuresCount = 0;

		// A subpoint returned by the query counts only if this.measures has an entry for it; its
		// measures join allMeasures for the level, and its count joins measuresCount. The
		// parameter measures holds this point's own list, while this.measures is the full map.
		Cursor c = db.rawQuery( TB_SafetyRoundMeasurePoint.getMeasurePointSubpoints( db, point.getID() ), null );
		while ( c.moveToNext() )
		{
			SafetyRoundMeasurePoint p = (SafetyRoundMeasurePoint) new SafetyRoundMeasurePoint( db ).fetch( c );

			if ( this.measures.get( p.getID() ) != null )
			{
				pointChildren.add( p );
				allMeasures.addAll( this.measures.get( p.getID() ) );
				measuresCount += this.measures.get( p.getID() ).size();
			}
		}
		c.close();

		// The point's own measures join those of its subpoints, so the level reflects all of them.
		allMeasures.addAll( measures );

		int pointLevel = TB_SafetyRoundMeasure.getMeasureActionLevel( this.db, allMeasures );
		int levelColor = TB_SafetyRoundMeasure.getActionLevelColor( res, pointLevel );
		holder.levelIndicator.setBackgroundColor( levelColor );
		// A negative level hides the bar but keeps its space, because INVISIBLE does not collapse
		// the layout.
		holder.levelIndicator.setVisibility( (pointLevel >= 0 ) ? View.VISIBLE : View.INVISIBLE );

		holder.hasSubpoints.setText( String.valueOf( pointChildren.size() ) );

		// Both branches end with the subpoint measures plus the point's own; for example,
		// subpoints holding 3 and 2 measures plus one own measure give 5 + 1 = 6, while no
		// subpoint measures and two own give 2.
		if ( measuresCount > 0 )
		{
			measuresCount += measures.size();
		}
		else
		{
			measuresCount = measures.size();
		}

		holder.observationsCount.setText( String.valueOf( measuresCount ) );

		// getQuantityString picks the plural form for measuresCount and formats the count into it.
		String measureCountPlural = context.getResources().getQuantityString( R.plurals.sr_observation_plural, measuresCount, measuresCount );
		holder.subtitle.setText( measureCountPlural );
	}

	@Override
	public long getItemId( int position )
	{
		// The row ID is the position, not the element ID that getItem returns.
		return position;
	}

	private class ViewHolder
	{
		TextView id;
		TextView title;
		TextView subtitle;
		TextView notification;

		ImageView levelIndicator;
		ImageView levelIndicatorIcon;
		TextView observationsCount;
		TextView hasSubpoints;
		TextView position;
	}
}
