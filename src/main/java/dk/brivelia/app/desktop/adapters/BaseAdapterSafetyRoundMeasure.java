/*
 * Shows one safety-round measure as an editable single-row form. The form has spinners for area,
 * drawing, action level, status, measuring point and task delegation, text fields for remarks and
 * observations, a trade picker dialog, a blueprint image with markers, an attachment slider and a
 * deadline picker. The chained setters fill the lookup maps and lists that getView reads, so they
 * must all run before the list first draws; the constructor and the setters hold no view
 * references. getView stores the bound ViewHolder in uiModel. The spinner, text and click
 * callbacks then write user choices into a private copy of the measure, which getModel returns.
 * updateStatusModel, updateMarkersCollection, updateAttachmentsUI and the deadline getters work on
 * that stored holder, so they only work after getView has run.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.SafetyRoundMeasureStatusChangeActivity;
import dk.brivelia.app.desktop.TileViewSafetyRoundActivity;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMarker;
import dk.brivelia.app.desktop.database.TB_SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.TB_SafetyRoundTrade;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.app.desktop.database.entity.Entity;
import dk.brivelia.app.desktop.database.entity.SafetyRound;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawing;
import dk.brivelia.app.desktop.database.entity.SafetyRoundDrawingArea;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMarker;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasure;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasurePoint;
import dk.brivelia.app.desktop.database.entity.SafetyRoundMeasureTrade;
import dk.brivelia.app.desktop.database.entity.SafetyRoundProject;
import dk.brivelia.app.desktop.database.entity.SafetyRoundTrade;
import dk.brivelia.app.desktop.entity.SpinnerEntity;
import dk.brivelia.app.desktop.entity.SubmenuFragmentElement;
import dk.brivelia.app.desktop.fragments.SafetyRoundTradeDialogFragment;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.app.desktop.general.Display;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.app.desktop.io.Storage;
import dk.brivelia.app.desktop.io.ZipManager;
import dk.brivelia.general.AttachmentCollection;
import dk.brivelia.general.LocationMarkersCollection;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.DateTimeEdit;
import dk.brivelia.general.view.GenericImageView;
import dk.brivelia.general.view.ImageSlider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * One instance serves as the selection listener for every spinner and the click listener for the
 * blueprint and trade field. onItemSelected tells spinners apart by the integer tag each
 * update*FieldUI method sets, and onClick tells views apart by view ID.
 */
public class BaseAdapterSafetyRoundMeasure extends BaseAdapter implements AdapterView.OnItemSelectedListener, View.OnClickListener {

  private static final String CLASS_TAG = "BaseAdapterSafetyRoundMeasure";

  /**
   * Caches the views of R.layout.safetyround_measure_list_item. It is stored as the inflated
   * view's tag, so a recycled convertView is rebound without repeating the findViewById calls.
   */
  private class ViewHolder {
    TextView id;
    LinearLayout statusHolder;
    Spinner statusSpinner;
    TextView statusTitle;
    LinearLayout remarksHolder;
    EditText remarksEdit;
    LinearLayout areaSpinnerHolder;
    Spinner areaSpinner;
    LinearLayout levelSpinnerHolder;
    Spinner levelSpinner;
    EditText observationsEdit;
    LinearLayout tradeHolder;
    EditText tradeEdit;

    LinearLayout blueprintHolder;
    Spinner drawingSpinner;
    GenericImageView blueprint;

    LinearLayout attachmentHolder;
    ImageSlider attachmentsSlider;

    /**
     * getDeadline, getModel and isDeadlinePriorToday read the chosen date from this picker through
     * uiModel, not from the measure.
     */
    private DateTimeEdit uiDeadlineDate;
    private Button uiClearDate;

    Spinner measuringPointSpinner;
    LinearLayout measuringPointHolder;

    LinearLayout taskDelegationHolder;
    Spinner taskDelegationSpinner;
  }


  private SQLiteDatabase db;
  /**
   * Set by reuseListItem on every getView. Every method that touches views after binding goes
   * through this reference, and before the first getView it is null.
   */
  private ViewHolder uiModel;
  private Context context;
  private Resources res;
  private DesktopApp app;
  private LayoutInflater inflater;
  private SafetyRound safetyRound;
  private SafetyRoundProject safetyRoundProject;

  /**
   * The constructor makes a copy of the first list entry, so edits never reach the caller's
   * instance until getModel hands this copy back.
   */
  private SafetyRoundMeasure model;
  /**
   * The measuring point the measure refers to, or null when none is found. When it is inactive, it
   * is appended to the measuring point spinner as a hint entry.
   */
  private SafetyRoundMeasurePoint pointModel;
  /**
   * Maps a status ID to its position in the status spinner list. setSafetyRound fills it, and
   * showSafetyRoundMeasureItem and updateStatusModel use it to select a status by ID.
   */
  private SparseArray<Integer> statusHash;
  /**
   * Trade ID to trade. Used to render the trade text field and to prefill the trade dialog's
   * selection.
   */
  private SparseArray<SafetyRoundTrade> tradesHash;
  private SparseArray<SafetyRoundDrawingArea> areasHash;
  private SparseArray<SafetyRoundDrawing> drawingsHash;
  /**
   * Measuring point ID to point. Used to resolve parent names in setMeasurePoints and to find the
   * selected point's spinner position.
   */
  private SparseArray<SafetyRoundMeasurePoint> measurePointHash;

  /**
   * Each spinner carries one of these as its tag, because a single onItemSelected handles all six
   * spinners.
   */
  private final int SPINNER_TAG_AREAS = 1;
  private final int SPINNER_TAG_DRAWINGS = 2;
  private final int SPINNER_TAG_LEVELS = 3;
  private final int SPINNER_TAG_STATUS = 4;
  private final int SPINNER_TAG_MP = 5;
  private final int SPINNER_TAG_DELEGATE = 6;

  /**
   * A measureMode of 0 is treated as a photo task and shows the delegation spinner. A value of 1
   * enables status and measuring point preselection and single-select trades.
   */
  private Integer measureMode, taskMode;
  private List<SafetyRoundTrade> trades;
  private SafetyRoundMeasurePoint parentPoint;
  /**
   * Area ID to the IDs of its drawings, in the order setDrawings received them.
   * updateDrawingFieldUI uses it to limit the drawing spinner to the chosen area.
   */
  private SparseArray<List<Integer>> areaToDrawingHash = new SparseArray<List<Integer>>();

  private List<SafetyRoundDrawingArea> areas;
  private List<SafetyRoundDrawing> drawings;
  private List<SafetyRoundMeasureTrade> measureTrades;

  private List<SafetyRoundMeasurePoint> measurePoints;
  /**
   * Drawing ID to the markers placed on that drawing. The blueprint preview and the full drawing
   * activity draw their markers from here.
   */
  private HashMap<Integer, List<SafetyRoundMarker>> markerHash;
  /**
   * Zero means nothing chosen. getModel writes these back into the measure only when they are
   * positive, so a zero never overwrites a stored area or drawing.
   */
  private Integer areaID = 0, drawingID = 0;
  /**
   * Forwarded to the attachment slider so slider actions can report back to whoever supplied it.
   */
  private ResultReceiver callback;
  private List<SafetyRoundMarker> markers;
  private AttachmentCollection attachmentCollection;
  private SafetyRoundMeasure parentMeasure;

  /**
   * Copies every keystroke in the remarks field into the measure's remarks.
   * showSafetyRoundMeasureItem detaches it while filling the field.
   */
  private TextWatcher remarksTextWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      model.setRemarks(s.toString());
      Log.w(CLASS_TAG, "remarksTextWatcher " + s.toString());
    }
  };

  /**
   * Copies every keystroke in the observations field into the measure's comment, detached the same
   * way during binding.
   */
  private TextWatcher observationsTextWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      model.setComment(s.toString());
      Log.w(CLASS_TAG, "observationsTextWatcher " + s.toString());
    }
  };

  /**
   * The context is cast to Activity and its application to DesktopApp, so it must be an activity
   * of that application. The lookup maps start empty and are filled by the setters.
   */
  public BaseAdapterSafetyRoundMeasure(Context context, SQLiteDatabase db,
                                       List<SafetyRoundMeasure> list, Integer measureMode,
                                       Integer taskMode, Boolean inSafetyRoundContext) {
    this.db = db;
    this.context = context;
    this.res = context.getResources();
    this.app = (DesktopApp) ((Activity) context).getApplication();
    this.inflater = LayoutInflater.from(context);
    this.statusHash = new SparseArray<Integer>();
    this.tradesHash = new SparseArray<SafetyRoundTrade>();
    this.areasHash = new SparseArray<SafetyRoundDrawingArea>();
    this.drawingsHash = new SparseArray<SafetyRoundDrawing>();
    this.measurePointHash = new SparseArray<SafetyRoundMeasurePoint>();
    // The list must hold at least one measure. Only the first is shown, which matches getCount
    // returning 1.
    SafetyRoundMeasure origModel = list.get(0);
    this.model = new SafetyRoundMeasure(db, origModel);
    // A lookup that finds nothing yields an entity with a null ID. The next line turns that into a
    // null pointModel, so later code can test for null.
    SafetyRoundMeasurePoint tmpPoint =
        (SafetyRoundMeasurePoint) new SafetyRoundMeasurePoint(db).get(this.model.getSafetyRoundMeasurePointID());
    this.pointModel = tmpPoint.getID() == null ? null : tmpPoint;

    this.measureMode = measureMode;
    this.taskMode = taskMode;
  }

  /**
   * Area and drawing are written back only when above 0; a cleared deadline picker leaves "" in
   * the model (setDeadline refuses null).
   */
  public SafetyRoundMeasure getModel() {
    if (areaID > 0) model.setAreaID(areaID);
    if (drawingID > 0) model.setDrawingID(drawingID);
    // Reads the picker through uiModel, so getModel must only be called after getView has bound
    // the form.
    model.setDeadline(getDeadline());
    return model;
  }

  /**
   * Loads the project of the round and records each status entry's spinner position. For example,
   * a status list with IDs 1, 2 and 5 gives statusHash {1→0, 2→1, 5→2}. A null round leaves the
   * project and the status map unset, and binding the view needs both.
   */
  public BaseAdapterSafetyRoundMeasure setSafetyRound(SafetyRound safetyRound) {
    this.safetyRound = safetyRound;
    if (safetyRound != null) {
      safetyRoundProject = (SafetyRoundProject) new SafetyRoundProject(db).get(this.safetyRound.getSafetyRoundProjectID());
      List<Entity> list =
          TB_SafetyRoundMeasure.getStatusList(db, context.getResources(), safetyRoundProject, model,
              !safetyRound.isDraft());
      for (Entity e : list) {
        SpinnerEntity se = (SpinnerEntity) e;
        statusHash.put(se.getID(), list.indexOf(e));
      }
    }
    return this;
  }

  /**
   * Keeps the list for the trade dialog and indexes it by ID. The dialog casts this list to
   * ArrayList, so callers must pass one.
   */
  public BaseAdapterSafetyRoundMeasure setTrades(List<SafetyRoundTrade> trades) {
    this.trades = trades;
    for (SafetyRoundTrade trade : trades) {
      tradesHash.put(trade.getID(), trade);
    }
    return this;
  }

  /**
   * A null area keeps the current areaID, which starts at 0, meaning none.
   */
  public BaseAdapterSafetyRoundMeasure setAreas(List<SafetyRoundDrawingArea> areas, Integer area) {
    this.areas = areas;
    for (SafetyRoundDrawingArea area2 : areas) {
      areasHash.put(area2.getID(), area2);
    }
    if (area != null) {
      areaID = area;
    }
    return this;
  }

  /**
   * Indexes drawings by ID and groups their IDs by area. For example, drawings 7 and 9 in area 2
   * and drawing 4 in area 3 give {2:[7,9], 3:[4]}. A null drawing argument keeps the current
   * drawingID.
   */
  public BaseAdapterSafetyRoundMeasure setDrawings(List<SafetyRoundDrawing> drawings,
                                                   Integer drawing) {
    this.drawings = drawings;
    Integer areaId;
    for (SafetyRoundDrawing drawing2 : drawings) {
      areaId = drawing2.getDrawingAreaID();
      // Creates the area's list on first sight so drawings of the same area are added in input
      // order.
      if (areaToDrawingHash.get(areaId) == null)
        areaToDrawingHash.put(areaId, new LinkedList<Integer>());
      drawingsHash.put(drawing2.getID(), drawing2);
      areaToDrawingHash.get(areaId).add(drawing2.getID());
    }
    if (drawing != null) {
      drawingID = drawing;
    }
    return this;
  }

  /**
   * All markers are filed under the drawing of the first marker. That drawing also overrides the
   * measure's drawing ID, so the form opens on the drawing the markers belong to. An empty list
   * leaves markerHash empty and the blueprint hidden.
   */
  public BaseAdapterSafetyRoundMeasure setMarkers(List<SafetyRoundMarker> markers) {
    this.markers = new LinkedList<SafetyRoundMarker>(markers);
    markerHash = new HashMap<Integer, List<SafetyRoundMarker>>();
    if (markers != null && markers.size() > 0) {
      SafetyRoundMarker marker = markers.get(0);
      if (marker.getDrawingID() != null) {

        model.setDrawingID(marker.getDrawingID());
        markerHash.put(marker.getDrawingID(), new LinkedList<SafetyRoundMarker>(markers));
      }
    }
    return this;
  }

  /**
   * Returns a copy, so callers can change it freely. An unknown drawing gives an empty list, never
   * null.
   */
  public List<SafetyRoundMarker> getMarkers(Integer drawingID_) {
    List<SafetyRoundMarker> outList = new LinkedList<SafetyRoundMarker>();
    if (markerHash.containsKey(drawingID_))
      outList = new LinkedList<SafetyRoundMarker>(markerHash.get(drawingID_));
    return outList;
  }

  public BaseAdapterSafetyRoundMeasure setMeasureTrades(List<SafetyRoundMeasureTrade> list) {
    this.measureTrades = list;
    return this;
  }

  /**
   * Runs two passes. The first indexes every point, so the second can resolve a parent that
   * appears later in the list. Only points with a positive parent ID get a full name. For example,
   * point "B" with parent 3 named "A" becomes "A / B", and with an unknown parent it becomes just
   * "B".
   */
  public BaseAdapterSafetyRoundMeasure setMeasurePoints(List<SafetyRoundMeasurePoint> list) {
    this.measurePoints = list;
    for (SafetyRoundMeasurePoint point : measurePoints) {
      measurePointHash.put(point.getID(), point);
    }
    for (SafetyRoundMeasurePoint point : measurePoints) {
      if (point.getSrMeasurePointID() > 0) {
        String fullName = "";
        if (measurePointHash.get(point.getSrMeasurePointID()) != null) {
          fullName += measurePointHash.get(point.getSrMeasurePointID()).getName() + " / ";
        }
        if (point.getName() != null) {
          fullName += point.getName();
        }
        point.setFullName(fullName);
      }
    }
    return this;
  }

  /**
   * When a parent measure with a comment is given, that comment becomes this measure's remarks,
   * replacing any remarks it had.
   */
  public BaseAdapterSafetyRoundMeasure setParentMeasurePoint(SafetyRoundMeasurePoint point,
                                                             SafetyRoundMeasure measure) {
    this.parentPoint = point;
    this.parentMeasure = measure;
    if (parentMeasure != null && model != null && parentMeasure.getComment() != null) {
      model.setRemarks(parentMeasure.getComment());
    }
    return this;
  }

  public BaseAdapterSafetyRoundMeasure setResultReceiver(ResultReceiver rr) {
    this.callback = rr;
    return this;
  }

  public BaseAdapterSafetyRoundMeasure setAttachmentCollection(AttachmentCollection ac) {
    this.attachmentCollection = ac;
    return this;
  }

  /**
   * The form always shows exactly one row, the measure from the constructor.
   */
  @Override
  public int getCount() {
    return 1;
  }

  @Override
  public Object getItem(int position) {
    // Returns the live edited copy whatever the position.
    return model;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Inflates and caches the views only on the first call. Every call then rebinds all fields from
   * the current state.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.safetyround_measure_list_item, null);

      holder = new ViewHolder();

      holder.id = (TextView) convertView.findViewById(R.id.GeneralListItem_Id);

      holder.remarksHolder =
          (LinearLayout) convertView.findViewById(R.id.title_remarks_holder);
      holder.remarksEdit = (EditText) convertView.findViewById(R.id.edit_remarks);

      holder.statusHolder =
          (LinearLayout) convertView.findViewById(R.id.title_status_holder);
      holder.statusSpinner = (Spinner) convertView.findViewById(R.id.spinner_status);
      holder.statusTitle = (TextView) convertView.findViewById(R.id.title_status);
      holder.measuringPointHolder =
          (LinearLayout) convertView.findViewById(R.id.title_measuring_point_holder);
      holder.measuringPointSpinner =
          (Spinner) convertView.findViewById(R.id.spinner_measuring_point);

      holder.observationsEdit = (EditText) convertView.findViewById(R.id.edit_observations);
      holder.tradeHolder = (LinearLayout) convertView.findViewById(R.id.trade_holder);
      holder.tradeEdit = (EditText) convertView.findViewById(R.id.edit_trade);

      holder.areaSpinner = (Spinner) convertView.findViewById(R.id.spinner_area);
      holder.areaSpinnerHolder =
          (LinearLayout) convertView.findViewById(R.id.title_area_holder);
      holder.drawingSpinner = (Spinner) convertView.findViewById(R.id.spinner_drawing);
      holder.levelSpinner = (Spinner) convertView.findViewById(R.id.spinner_level);
      holder.levelSpinnerHolder =
          (LinearLayout) convertView.findViewById(R.id.spinner_level_holder);
      holder.blueprintHolder =
          (LinearLayout) convertView.findViewById(R.id.blueprint_holder);
      holder.blueprint = (GenericImageView) convertView.findViewById(R.id.blueprint);

      holder.attachmentHolder =
          (LinearLayout) convertView.findViewById(R.id.title_attachments_holder);
      holder.attachmentsSlider = (ImageSlider) convertView.findViewById(R.id.image_slider);


      holder.uiDeadlineDate =
          (DateTimeEdit) convertView.findViewById(R.id.safetyround_single_reg_date_edit);
      holder.uiClearDate =
          (Button) convertView.findViewById(R.id.safetyround_single_reg_date_button);

      holder.taskDelegationHolder =
          (LinearLayout) convertView.findViewById(R.id.title_delegation_holder);
      holder.taskDelegationSpinner = (Spinner) convertView.findViewById(R.id.spinner_delegation);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Points uiModel at this holder before binding, because the update methods and the listeners
    // reach the views only through uiModel.
    reuseListItem(holder);
    // Binding reads from a fresh copy, while the listeners and helpers write to the field model.
    // Values typed since the last bind are therefore what gets shown again.
    showSafetyRoundMeasureItem(holder, new SafetyRoundMeasure(db, model), position);

    return convertView;
  }

  private void reuseListItem(ViewHolder item) {
    uiModel = item;
    uiModel.id.setText("");
  }

  /**
   * Decides editability, builds every spinner adapter, fills text, trades, blueprint, attachments
   * and deadline, and finally sets spinner selections. The selections come last because they index
   * into the adapters built earlier.
   */
  private void showSafetyRoundMeasureItem(ViewHolder holder, SafetyRoundMeasure model,
                                          final int position) {

    holder.id.setText(model.getID().toString());

    // Photo tasks show delegation and hide status and measuring point. Other tasks do the reverse.
    boolean isPhotoTask = measureMode == 0;

    boolean isTaskEditable;
    // Photo tasks can be edited only in a draft round by someone without observer access. Other
    // tasks defer to the project's canEditTask rule.
    if (isPhotoTask)
      isTaskEditable = safetyRound.isDraft() && !safetyRoundProject.hasObserverAccess();
    else
      isTaskEditable = safetyRoundProject.canEditTask(model);

    tooggleUI(holder, isTaskEditable);

    holder.statusHolder.setVisibility(isPhotoTask ? View.GONE : View.VISIBLE);
    holder.statusSpinner.setVisibility(isPhotoTask ? View.GONE : View.VISIBLE);

    holder.measuringPointHolder.setVisibility(isPhotoTask ? View.GONE : View.VISIBLE);
    holder.measuringPointSpinner.setVisibility(isPhotoTask ? View.GONE : View.VISIBLE);

    holder.taskDelegationHolder.setVisibility(isPhotoTask ? View.VISIBLE : View.GONE);
    holder.taskDelegationSpinner.setVisibility(isPhotoTask ? View.VISIBLE : View.GONE);

    // When the user may change only the status, every input is disabled and then the status
    // spinner alone is turned back on.
    if (!isTaskEditable && safetyRoundProject.canEditStatus(model)) {
      tooggleUI(holder, false);
      holder.statusSpinner.setEnabled(true);
    }

    updateAreaFieldUI(holder.areaSpinner);
    updateDrawingFieldUI(holder.drawingSpinner);
    updateActionLevelFieldUI(holder.levelSpinner);
    updateStatusFieldUI(holder);

    updateMeasurePointFieldUI(holder.measuringPointSpinner);
    updateTaskDelegationFieldUI(holder.taskDelegationSpinner);


    // The remarks row is always hidden, though its text is still filled and watched below.
    holder.remarksHolder.setVisibility(View.GONE);
    holder.remarksEdit.setVisibility(View.GONE);

    // Remarks come from the measure when they are non-empty, otherwise from the parent measure's
    // comment, otherwise "".
    String remarks =
        model.getRemarks() != null && model.getRemarks().length() > 0 ? model.getRemarks()
            : (parentMeasure == null ? "" : parentMeasure.getComment());

    // The measure's stored deadline wins. Otherwise the picker's current date is kept as a
    // millisecond string, or "" when the picker is empty.
    String deadline =
        model.getDeadline() != null ? model.getDeadline()
            : (holder.uiDeadlineDate.getDate() != null
                ? getDeadlineMillisecs(holder.uiDeadlineDate.getDate()) : "");

    // Text is set while the watchers are detached so filling the view does not write back into
    // the model.
    holder.remarksEdit.removeTextChangedListener(remarksTextWatcher);
    holder.observationsEdit.removeTextChangedListener(observationsTextWatcher);
    holder.remarksEdit.setText(remarks);
    holder.observationsEdit.setText(model.getComment());

    holder.remarksEdit.addTextChangedListener(remarksTextWatcher);
    holder.observationsEdit.addTextChangedListener(observationsTextWatcher);

    // Built from the trades selected for this measure, rendered through tradesHash.
    String tradeString = TB_SafetyRoundTrade.getTradesString(measureTrades, tradesHash);
    holder.tradeEdit.setText(tradeString);
    holder.tradeEdit.setOnClickListener(this);

    // With no markers there is nothing to place on a drawing, so the blueprint is hidden and the
    // drawing spinner locked.
    if (markers.size() == 0) {
      holder.blueprintHolder.setVisibility(View.GONE);
      holder.drawingSpinner.setEnabled(false);
    } else {
      holder.blueprintHolder.setVisibility(View.VISIBLE);
      // Shows the first marker's drawing, the same drawing setMarkers filed the markers under.
      Integer drawingID = markers.get(0).getDrawingID();
      LocationMarkersCollection markersCollection =
          TB_SafetyRoundMarker.getMarkersCollection(safetyRound.getSafetyRoundProjectID(), markers);
      updateDrawableFieldUI(markersCollection, drawingID, holder.blueprint);
    }

    updateAttachmentsUI(attachmentCollection);

    // The picker follows the signed-in user's date format and their 12 or 24 hour choice.
    TB_User u = this.app.getApplicationUser();
    String dateFormat = (String) u.getValue(TB_User.COL_DATEFORMAT);
    Boolean useAmPm = (Boolean) u.getValue(TB_User.COL_USE_AM_PM);

    holder.uiDeadlineDate.setDateFormat(dateFormat);
    holder.uiDeadlineDate.set24HoursSystem(!useAmPm);
    // Clearing the picker makes getDeadline return "", and getModel then stores "" as the
    // deadline.
    holder.uiClearDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        holder.uiDeadlineDate.clear();
      }
    });

    if (deadline != null && deadline.length() > 0) {

      holder.uiDeadlineDate.setDate(deadline);
    }

    int actionLevel = model.getActionLevel();

    int taskDelegationStatus = model.getTaskConvertStatus();


    // Chooses the measure's drawing, falling back to the first marker's drawing, and derives the
    // area from it. That drawing must have been passed to setDrawings, or the lookup returns null.
    if (markers.size() > 0) {
      Integer drawingID = 0;
      if (this.model.getDrawingID() != null) {
        drawingID = this.model.getDrawingID();
      } else {
        drawingID = markers.get(0).getDrawingID();
      }
      this.drawingID = drawingID;
      this.areaID = drawingsHash.get(this.drawingID).getDrawingAreaID();
    }

    // Adds 1 for the empty placeholder at index 0 of the area spinner. For example, areas [id 4,
    // id 6] with areaID 6 give position 2.
    int areaSelected = areaID > 0 ? areas.indexOf(areasHash.get(areaID)) + 1 : 0;

    // -1 leaves the spinner on its default. Status and measuring point are preselected only when
    // measureMode is 1.
    int statusSelected = -1;
    int measurePointSelected = -1;
    if (measureMode == 1) {
      SafetyRoundMeasurePoint mp = null;
      if (model.getSafetyRoundMeasurePointID() > 0) {
        mp = measurePointHash.get(model.getSafetyRoundMeasurePointID());
        // Adds 1 for the placeholder measuring point at index 0.
        measurePointSelected = measurePoints.indexOf(mp) + 1;
      }
      statusSelected = statusHash.get(model.getStatus());
    }

    // Any failure while selecting is printed, and the remaining selections in this block are
    // skipped.
    try {
      // Levels and delegation entries have IDs equal to their positions, so the stored value is
      // used directly as the spinner position.
      holder.levelSpinner.setSelection(actionLevel);
      holder.taskDelegationSpinner.setSelection(taskDelegationStatus);
      // Status 4 exists in the delegation list only when the measure already has it, and then it
      // can no longer be changed.
      if (taskDelegationStatus == 4) {
        holder.taskDelegationSpinner.setEnabled(false);
      }
      if (statusSelected > 0)
        holder.statusSpinner.setSelection(statusSelected);
      if (areaID > 0)
        holder.areaSpinner.setSelection(areaSelected);

      if (measurePointSelected > 0) {
        holder.measuringPointSpinner.setSelection(measurePointSelected);
      } else {
        if (pointModel != null && !pointModel.getActive()) {
          // The inactive point sits after the placeholder and all active points, at position size
          // + 1. This matches the list built in updateMeasurePointFieldUI.
          holder.measuringPointSpinner.setSelection(measurePoints.size() + 1);
        }
      }
      // With a single area there is nothing to choose. The spinner is hidden and that area is
      // applied directly, which also rebuilds the drawing spinner.
      if (areas.size() == 1) {
        holder.areaSpinner.setVisibility(View.GONE);
        holder.areaSpinnerHolder.setVisibility(View.GONE);
        areaSpinnerOnSelected(areas.get(0).getID());
      }
    } catch (IndexOutOfBoundsException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the markers of the current drawing and redraws the blueprint. It does nothing before
   * getView has bound the form.
   */
  public void updateMarkersCollection(List<SafetyRoundMarker> markers) {
    if (uiModel != null) {
      this.markers = new LinkedList<SafetyRoundMarker>(markers);
      markerHash.put(drawingID, new LinkedList<SafetyRoundMarker>(markers));
      List<SafetyRoundMarker> markerList = new LinkedList<SafetyRoundMarker>(markerHash.get(drawingID));
      updateDrawableFieldUI(
          TB_SafetyRoundMarker.getMarkersCollection(safetyRound.getSafetyRoundProjectID(), markerList), drawingID,
          uiModel.blueprint);
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The tag identifies the spinner, and the adapter turns the position into the entity ID shown
    // there.
    Integer tag = (Integer) parent.getTag();
    BaseAdapterSafetyRoundMeasureSpinner adapter =
        (BaseAdapterSafetyRoundMeasureSpinner) parent.getAdapter();
    Integer elementID = adapter.getSelectedElementID(position);

    switch (tag) {
      case SPINNER_TAG_AREAS: {
        areaSpinnerOnSelected(elementID);
        break;
      }
      case SPINNER_TAG_DRAWINGS: {
        drawingSpinnerOnSelected(elementID);
        break;
      }
      // Levels store the position itself and tint the level row with that level's color.
      case SPINNER_TAG_LEVELS: {
        uiModel.levelSpinnerHolder.setBackgroundColor(TB_SafetyRoundMeasure.getActionLevelColor(
            context.getResources(), position));
        model.setActionLevel(position);
        break;
      }
      case SPINNER_TAG_STATUS: {
        model.setStatus(elementID);
        break;
      }
      case SPINNER_TAG_MP: {
        model.setSafetyRoundMeasurePointID(elementID);
        break;
      }
      // Delegation also stores the position, which equals the entry ID in getTaskDelegationList.
      case SPINNER_TAG_DELEGATE: {
        model.setTaskConvertStatus(position);
        break;
      }
      default:
        break;
    }
  }

  /**
   * IDs 0 to 3 equal positions. Entry 0 has a label only for photo tasks and is blank otherwise.
   */
  private List<Entity> getLevelsList() {
    Log.w(CLASS_TAG, "getLevelsList");
    LinkedList<Entity> list = new LinkedList<Entity>();
    list.add(new SpinnerEntity(0, measureMode == 0 ? res.getString(R.string.sr_level_default)
        : ""));
    list.add(new SpinnerEntity(1, res.getString(R.string.sr_level_none)));
    list.add(new SpinnerEntity(2, res.getString(R.string.sr_level_moderate)));
    list.add(new SpinnerEntity(3, res.getString(R.string.sr_level_severe)));
    return list;
  }

  /**
   * Offers 0 to 3. Entry 4 is added only when the measure already has it, so it can be shown but
   * not chosen.
   */
  private List<Entity> getTaskDelegationList() {
    Log.w(CLASS_TAG, "getTaskDelegationList");

    LinkedList<Entity> list = new LinkedList<Entity>();
    list.add(new SpinnerEntity(0, res.getString(R.string.sr_task_convert_status_no)));
    list.add(new SpinnerEntity(1, res.getString(R.string.sr_task_convert_status_submit)));
    list.add(new SpinnerEntity(2, res.getString(R.string.sr_task_convert_status_draft)));
    list.add(new SpinnerEntity(3, res.getString(R.string.sr_task_convert_status_now)));

    if (model.getTaskConvertStatus().intValue() == 4) {
      list.add(new SpinnerEntity(4, res.getString(R.string.sr_task_convert_status_done)));
    }
    return list;
  }

  /**
   * Enables or disables every input in the form together. Callers re-enable single controls
   * afterwards where needed.
   */
  private void tooggleUI(ViewHolder holder, boolean toggle) {
    holder.remarksEdit.setEnabled(toggle);
    holder.statusSpinner.setEnabled(toggle);
    holder.measuringPointSpinner.setEnabled(toggle);
    holder.observationsEdit.setEnabled(toggle);
    holder.tradeEdit.setEnabled(toggle);
    holder.areaSpinner.setEnabled(toggle);
    holder.drawingSpinner.setEnabled(toggle);
    holder.levelSpinner.setEnabled(toggle);
    holder.uiDeadlineDate.setEnabled(toggle);
    holder.uiClearDate.setEnabled(toggle);
    holder.taskDelegationSpinner.setEnabled(toggle);
  }

  /**
   * Puts an empty area first, which is why area positions are offset by 1 elsewhere. Clearing the
   * touch listener undoes any earlier listener on a reused view.
   */
  private void updateAreaFieldUI(Spinner spinner) {

    List<Entity> list = new LinkedList<Entity>(areas);
    list.add(0, SafetyRoundDrawingArea.newEmptyDrawingArea());

    BaseAdapterSafetyRoundMeasureSpinner adapter =
        new BaseAdapterSafetyRoundMeasureSpinner(db, context,
            BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.AREA, list);

    spinner.setAdapter(adapter);
    spinner.setTag(SPINNER_TAG_AREAS);
    spinner.setOnItemSelectedListener(this);
    spinner.setOnTouchListener(null);
  }

  /**
   * Lists the placeholder and then only the drawings of the current area, and selects the current
   * drawing. For example, areaID 2 with drawings [7,9] and drawingID 9 gives [empty,7,9] and
   * position 2.
   */
  private void updateDrawingFieldUI(Spinner spinner) {
    List<Entity> list = new LinkedList<Entity>();
    List<Integer> drawingHashList;

    list.add(SafetyRoundDrawing.newEmptyDrawing());
    if (areaID > 0) {
      drawingHashList = areaToDrawingHash.get(areaID);
      if (drawingHashList != null)
        for (Integer drawingId : drawingHashList) {
          list.add(drawingsHash.get(drawingId));
        }
    }

    int selectedIdx = list.indexOf(drawingsHash.get(drawingID));

    BaseAdapterSafetyRoundMeasureSpinner adapter =
        new BaseAdapterSafetyRoundMeasureSpinner(db, context,
            BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.DRAWING, list);
    spinner.setAdapter(adapter);
    spinner.setTag(SPINNER_TAG_DRAWINGS);
    spinner.setOnItemSelectedListener(this);
    spinner.setOnTouchListener(null);
    spinner.setSelection(selectedIdx);
  }

  /**
   * Routes level choices through onItemSelected, which stores the position and tints the row.
   */
  private void updateActionLevelFieldUI(Spinner spinner) {
    Log.w(CLASS_TAG, "updateActionLevelFieldUI");

    BaseAdapterSafetyRoundMeasureSpinner adapter =
        new BaseAdapterSafetyRoundMeasureSpinner(db, context,
            BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.LEVEL, getLevelsList());
    spinner.setAdapter(adapter);
    spinner.setTag(SPINNER_TAG_LEVELS);
    spinner.setOnItemSelectedListener(this);
    spinner.setOnTouchListener(null);
  }

  /**
   * Restricted means a measure with a negative ID, or an admin viewing a measure with status 2 or
   * 3. canChange needs a positive ID, admin access and no selected trades. The spinner picks
   * status directly only when restricted and not changeable. Otherwise a touch opens the status
   * change activity. For example, ID 10, admin, status 2 and no trades gives restricted and
   * canChange both true, so a touch opens the activity.
   */
  private void updateStatusFieldUI(ViewHolder holder) {
    Log.w(CLASS_TAG, "updateStatusFieldUI");
    int id = model.getID();
    boolean restricted = id < 0 ? true : false;
    if (id >= 0
        && (model.getStatus().intValue() == 2 || model.getStatus().intValue() == 3)
        && safetyRoundProject.hasAdminAccess())
      restricted = true;

    boolean canChange =
        model.getID().intValue() > 0 && safetyRoundProject.hasAdminAccess()
            && measureTrades.size() == 0 ? true : false;

    BaseAdapterSafetyRoundMeasureSpinner adapter =
        new BaseAdapterSafetyRoundMeasureSpinner(db, context,
            BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.STATUS,
            TB_SafetyRoundMeasure.getStatusList(db, context.getResources(),
                safetyRoundProject, model, !safetyRound.isDraft()));

    if (restricted)
      holder.statusTitle.setText(R.string.sr_mode);

    // A pending status comment survives only while the sync status is 2 or 3. Otherwise it is
    // cleared each time the form is bound.
    if (model.getSyncStatus().intValue() != 3 && model.getSyncStatus().intValue() != 2) {
      model.setStatusComment("");
    }

    holder.statusSpinner.setAdapter(adapter);
    holder.statusSpinner.setTag(SPINNER_TAG_STATUS);
    if (restricted && !canChange) {
      holder.statusSpinner.setOnItemSelectedListener(this);
      holder.statusSpinner.setOnTouchListener(null);
    } else {
      // In this branch the spinner itself stores nothing, and the choice comes back from the
      // status activity instead.
      holder.statusSpinner.setOnItemSelectedListener(null);
      // status changes go through a separate activity instead of the spinner
      holder.statusSpinner.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_UP) {
            Intent intent = new Intent(context, SafetyRoundMeasureStatusChangeActivity.class);
            intent.putExtra("SafetyRoundProjectID", safetyRoundProject.getID());
            intent.putExtra("SafetyRoundMeasureID", model.getID());
            intent.putExtra("SRModelStatus", model.getStatus());
            intent.putExtra("SRModelComment", model.getStatusComment());
            intent.putExtra("SRModelAttachments", (Parcelable) model.getStatusCollection());
            ((Activity) context).startActivityForResult(intent, 9);
          }
          // Returning true consumes every touch, so the spinner's own dropdown never opens.
          return true;
        }
      });
    }
  }

  /**
   * Puts an empty point first. An inactive current point is appended last, and the adapter is told
   * to use that last entry as a hint.
   */
  private void updateMeasurePointFieldUI(Spinner spinner) {
    List<Entity> list = new LinkedList<Entity>(measurePoints);
    list.add(0, SafetyRoundMeasurePoint.newEmptyMeasurePoint());

    boolean inactive =
        pointModel == null || pointModel.getActive() ? false : true;
    if (inactive)
      list.add(pointModel);

    BaseAdapterSafetyRoundMeasureSpinner adapter =
        new BaseAdapterSafetyRoundMeasureSpinner(db, context,
            BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.MEASURING_POINT, list);
    if (inactive)
      adapter.useLastDataAsHint(true);

    spinner.setAdapter(adapter);
    spinner.setTag(SPINNER_TAG_MP);
    spinner.setOnItemSelectedListener(this);
    spinner.setOnTouchListener(null);
  }

  /**
   * Rebuilt on each bind because the list depends on the measure's current delegation status.
   */
  private void updateTaskDelegationFieldUI(Spinner spinner) {
    Log.w(CLASS_TAG, "updateTaskDelegationFieldUI");

    BaseAdapterSafetyRoundMeasureSpinner adapter =
        new BaseAdapterSafetyRoundMeasureSpinner(db, context,
            BaseAdapterSafetyRoundMeasureSpinner.SpinnerType.DELEGATION, getTaskDelegationList());

    spinner.setAdapter(adapter);
    spinner.setTag(SPINNER_TAG_DELEGATE);
    spinner.setOnItemSelectedListener(this);
    spinner.setOnTouchListener(null);
  }

  /**
   * Sizes the blueprint to the screen width, keeping the drawing's aspect ratio. For example, a
   * 2000×1000 drawing on a 1080-pixel-wide screen gets height 540 by integer division. The image
   * comes from local storage or, when the file is missing, is downloaded first and decoded in the
   * finish callback.
   */
  private void updateDrawableFieldUI(LocationMarkersCollection markersCollection, Integer drawingID,
                                     final GenericImageView blueprint) {

    final PictureStorageManager psm = PictureStorageManager.getInstance(context);

    SafetyRoundDrawing drawing = new SafetyRoundDrawing(db);
    drawing =
        (SafetyRoundDrawing) drawing.get(drawingID);
    int phoneWidth = Display.getScreenWidth(context);
    int scaledHeight =
        (drawing.getHeight() * phoneWidth) / drawing.getWidth();

    blueprint.setVisibility(View.VISIBLE);
    blueprint.setOriginalLocationPictureWidth(drawing.getWidth());
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(phoneWidth, scaledHeight);
    blueprint.setLayoutParams(layoutParams);
    blueprint.initialize(markersCollection, 8);
    blueprint.setOnClickListener(this);
    final Uri drawingUri = psm.getPictureUri(String.valueOf(safetyRound.getSafetyRoundProjectID()),
        drawing.getFilesID(), 24);
    File drawingFile = new File(drawingUri.getPath());
    if (!drawingFile.exists()) {
      // The bitmap is set only after the download callback runs, so the view stays blank until
      // then.
      psm.downloadPicture(String.valueOf(safetyRound.getSafetyRoundProjectID()),
          drawing.getFilesID(),
          24, context, new Handler(),
          new SynchronizeFinishRunnable() {
            @Override
            public void run() {
              Bitmap bmp = null;
              bmp = BitmapFactory.decodeFile(drawingUri.getPath());
              blueprint.setImageBitmap(bmp);
            }
          });
    } else
      blueprint.setImageBitmap(BitmapFactory.decodeFile(drawingUri.getPath()));
  }

  /**
   * Hides the attachment row when the collection is null or empty. Otherwise it rebuilds the
   * slider around this collection and the project's default status images.
   */
  public void updateAttachmentsUI(AttachmentCollection attachmentCollection) {
    Log.w(CLASS_TAG, "updateAttachmentsUI called");
    if (attachmentCollection == null || attachmentCollection.size() == 0) {
      uiModel.attachmentHolder.setVisibility(View.GONE);
      uiModel.attachmentsSlider.setVisibility(View.GONE);
    } else {
      if (uiModel.attachmentHolder == null) return;

      uiModel.attachmentHolder.setVisibility(View.VISIBLE);
      uiModel.attachmentsSlider.setVisibility(View.VISIBLE);

      uiModel.attachmentsSlider.addDefaultStatusDrawables(app,
          safetyRound.getSafetyRoundProjectID(), attachmentCollection)
          .addResultReceiver(callback)
          .setType(ImageSlider.ImageSliderType.REGULAR_FILES)
          .setGenericListID(safetyRound.getSafetyRoundProjectID())
          .initialize(db, attachmentCollection, true, 23);
    }
  }

  /**
   * Applies a status chosen elsewhere and moves the spinner to it. The status must be one of those
   * recorded in statusHash.
   */
  public void updateStatusModel(int status, String comment, AttachmentCollection attachments) {
    model.setStatus(status);
    model.setStatusComment(comment);
    model.setStatusCollection(attachments);
    int idx = statusHash.get(status);
    uiModel.statusSpinner.setSelection(idx);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Only the blueprint and the trade field register this listener.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.blueprint) blueprintOnClick();
    else if (v.getId() == R.id.edit_trade) tradeEditOnClick();
  }

  /**
   * Opens the full drawing, with toolbar mode 4 when editable and 3 otherwise. Here photo tasks
   * need a draft round and admin access, and tasks use canEditTask. The full drawing lives in a
   * "<filesID>_zip" folder. When it is missing, it is downloaded as an archive, unpacked and the
   * archive deleted before the activity starts with request code 5.
   */
  private void blueprintOnClick() {
    PictureStorageManager psm = PictureStorageManager.getInstance(context);
    final SafetyRoundDrawing drawing =
        (SafetyRoundDrawing) new SafetyRoundDrawing(db).get(drawingID);

    boolean isTaskMode = measureMode == 1;
    boolean isTaskEditable;
    if (isTaskMode)
      isTaskEditable = safetyRoundProject.canEditTask(model);
    else {
      isTaskEditable = safetyRound.isDraft() && safetyRoundProject.hasAdminAccess();
    }

    int mode = isTaskEditable ? 4 : 3;

    // Takes the current drawing's markers from markerHash, so a drawing must have an entry there.
    List<SafetyRoundMarker> markers = new LinkedList<SafetyRoundMarker>(markerHash.get(drawingID));
    LocationMarkersCollection markersCollection =
        TB_SafetyRoundMarker.getMarkersCollection(safetyRound.getSafetyRoundProjectID(), markers);

    Intent imageIntent = new Intent(context, TileViewSafetyRoundActivity.class);
    imageIntent.putExtra("Title", context.getString(R.string.text_drawing_details_title));
    imageIntent.putExtra("ToolbarMode", mode);
    imageIntent.putExtra("DrawingID", drawingID);
    imageIntent.putExtra("MeasureID", model.getID());
    imageIntent.putExtra("SafetyRoundID", safetyRound.getID());
    imageIntent.putExtra("ProjectID", safetyRound.getSafetyRoundProjectID());

    imageIntent.putExtra("markers", (Parcelable) markersCollection);
    String downloadPath =
        Storage.getRootFolder(context).getPath()
            + "/Android/data/dk.brivelia.app.desktop/downloads/PictureStorage/SafetyRound/"
            + safetyRound.getSafetyRoundProjectID();

    File completeDrawing = new File(downloadPath + "/" + drawing.getFilesID() + "_zip");
    if (!completeDrawing.exists()) {
      // The check returns true after showing an error dialog when offline, and then nothing is
      // opened.
      if (checkServerConnection(context))
        return;
      final ProgressDialog progressDialog = new ProgressDialog(context);
      progressDialog.setCancelable(false);
      progressDialog.setMessage(context.getResources().getText(
          R.string.loading_wait));
      progressDialog.show();
      psm.downloadPicture(String.valueOf(safetyRound.getSafetyRoundProjectID()), drawing.getFilesID(),
          26, context, new Handler(),
          new SynchronizeFinishRunnable() {
            @Override
            public void run() {
              // The progress dialog is dismissed first. An IllegalArgumentException from
              // dismissing is caught, so the drawing still opens.
              try {
                if (progressDialog != null && progressDialog.isShowing())
                  progressDialog.dismiss();
              } catch (IllegalArgumentException e) {
                e.printStackTrace();
              }
              File picture = new File(downloadPath + "/" + drawing.getFilesID() + ".zip");

              // Unpacks and deletes the archive only if it arrived. The activity is started either
              // way.
              if (picture.exists()) {
                try {
                  ZipManager.getInstance().unpackZip(downloadPath + "/", drawing.getFilesID(), "zip");
                } catch (IOException e) {
                  e.printStackTrace();
                }
                picture.delete();
              }
              ((Activity) context).startActivityForResult(imageIntent, 5);
            }
          });
    } else
      ((Activity) context).startActivityForResult(imageIntent, 5);
  }

  /**
   * Opens the trade dialog prefilled with the current selection, single-select when measureMode is
   * 1. A result code of 0 replaces measureTrades with the dialog's choice for this measure and
   * refreshes the text field.
   */
  private void tradeEditOnClick() {
    ResultReceiver rr = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == 0) {
          SafetyRoundMeasure m = new SafetyRoundMeasure(db, model);
          @SuppressWarnings({"unchecked", "rawtypes"})
          HashMap result =
              (HashMap) resultData.getSerializable("filterDialogDataTag");
          List<SafetyRoundMeasureTrade> selectedTrades;
          selectedTrades = TB_SafetyRoundTrade.fromFilterElementsHash(db, m.getID(), result);
          measureTrades = selectedTrades;
          String tradeString = TB_SafetyRoundTrade.getTradesString(measureTrades, tradesHash);
          uiModel.tradeEdit.setText(tradeString);
        }
      }
    };

    @SuppressWarnings("unchecked")
    HashMap<Integer, SubmenuFragmentElement> selectedTrades =
        TB_SafetyRoundTrade.toFilterElementsMap(measureTrades, tradesHash);

    SafetyRoundTradeDialogFragment newFragment = SafetyRoundTradeDialogFragment.newInstance();
    if (measureMode == 1)
      newFragment.disableMultiSelect();

    newFragment.setTradeName(context.getString(R.string.sr_trade)).setResultReceiver(rr)
        .setTradeOptions((ArrayList<SafetyRoundTrade>) trades).setFilterItems(selectedTrades)
        .show(((AppCompatActivity) context).getSupportFragmentManager(), "DialogTradeSelect");
  }

  /**
   * Returns true and shows an error dialog when there is no connection. It returns false when a
   * connection exists.
   */
  private boolean checkServerConnection(Context context) {
    if (!BO_ServerComm.isConnected(context)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.error).setMessage(R.string.file_unavailable);
      builder.setPositiveButton(R.string.alert_dialog_ok,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            }
          });
      builder.show();
      return true;
    } else
      return false;
  }

  /**
   * 216000000 / 1000 is integer division giving 216000 ms, so the result is true only for a date
   * more than 216 seconds before now. An empty picker gives false.
   */
  public boolean isDeadlinePriorToday() {

    return uiModel.uiDeadlineDate != null && uiModel.uiDeadlineDate.getDate() != null
        && uiModel.uiDeadlineDate.getDate().getTime() < new Date().getTime() - 216000000 / 1000 ? true
        : false;
  }

  /**
   * Returns "" when the picker has no date.
   */
  public String getDeadline() {

    return getDeadlineMillisecs(uiModel.uiDeadlineDate.getDate());
  }

  /**
   * For example, a Date of 1000 ms gives "1000", and null gives "".
   */
  public String getDeadlineMillisecs(Date date) {
    Long deadline = date == null ? null : date.getTime();
    return deadline == null ? "" : String.valueOf(deadline);
  }

  public Integer getArea() {
    return areaID;
  }

  public Integer getDrawing() {
    return drawingID;
  }

  public List<SafetyRoundMeasureTrade> getMeasureTrades() {
    return measureTrades;
  }

  /**
   * In a draft round, the blueprint shows only when an area is chosen, and the drawing spinner is
   * enabled only when there is an area and the area spinner is enabled. The drawing ID is kept,
   * the preview is redrawn when both IDs are set, and the drawing spinner is rebuilt for the new
   * area.
   */
  private void areaSpinnerOnSelected(Integer areaID) {
    this.areaID = areaID;
    Boolean areaSpinnerIsEnabled = uiModel.areaSpinner.isEnabled();
    boolean hasArea = areaID > 0;
    boolean hasDrawing = drawingID > 0;
    if (safetyRound.isDraft()) {
      uiModel.blueprintHolder.setVisibility(hasArea ? View.VISIBLE : View.GONE);
      uiModel.drawingSpinner.setEnabled(!hasArea || !areaSpinnerIsEnabled ? false : true);
      if (!hasArea)
        uiModel.blueprint.setImageBitmap(null);
    }

    if (hasDrawing && hasArea) {
      LocationMarkersCollection markersCollection =
          TB_SafetyRoundMarker.getMarkersCollection(safetyRound.getSafetyRoundProjectID(), markers);
      updateDrawableFieldUI(markersCollection, drawingID, uiModel.blueprint);
    }
    updateDrawingFieldUI(uiModel.drawingSpinner);
  }

  /**
   * In a draft round, the blueprint row follows whether a drawing is chosen, and choosing none
   * clears the image. A drawing with no markers yet gets an empty list, so the preview and
   * blueprintOnClick find an entry for it.
   */
  private void drawingSpinnerOnSelected(Integer elementID) {
    drawingID = elementID;
    boolean hasDrawing = drawingID > 0;
    boolean hasArea = areaID > 0;
    if (safetyRound.isDraft()) {
      uiModel.blueprintHolder.setVisibility(hasDrawing ? View.VISIBLE : View.GONE);
    }

    if (!hasDrawing)
      uiModel.blueprint.setImageBitmap(null);

    if (hasDrawing && hasArea) {
      if (!markerHash.containsKey(elementID)) markerHash.put(elementID, new LinkedList<SafetyRoundMarker>());
      List<SafetyRoundMarker> markers = new LinkedList<SafetyRoundMarker>(markerHash.get(elementID));
      updateDrawableFieldUI(
          TB_SafetyRoundMarker.getMarkersCollection(safetyRound.getSafetyRoundProjectID(), markers), elementID,
          uiModel.blueprint);
    }
  }

}
