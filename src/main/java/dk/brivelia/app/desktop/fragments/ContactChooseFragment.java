/*
 * Shows a non-cancelable dialog for browsing contacts level by level, through the lists built by
 * showMain, showCompanies, showProjects and showDeficiencyLists, down to lists of persons. From
 * there it either reports one chosen person to a ResultReceiver or e-mails a file to several
 * checked persons. The arguments Bundle holds the navigation state. TYPE_TAG is the current level,
 * CONTACT_TYPE_TAG is the person list that was opened, and ID_PARAMETER is the parent id. Item
 * clicks write these values and call pushContent to go down a level, and the Back key calls
 * popContent to go up one. ContactsAdapterFactory builds most lists and signals readiness through
 * a ResultReceiver, whose callback installs factory.getAdapter() into the one shared ListView.
 */
package dk.brivelia.app.desktop.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dk.brivelia.app.desktop.DesktopApp;
import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.adapters.ContactsAdapterFactory;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.general.communication.EmailHelper;

import java.util.ArrayList;

public class ContactChooseFragment extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Key under which handleSelection puts the chosen person's e-mail in the result Bundle sent to
	 * the receiver.
	 */
	public static final String EMAIL_PARAMETER = "email";
	
	public static final String NAME_PARAMETER = "name";

	/**
	 * Argument key for the current level; pushContent and popContent read it, and onItemClick and
	 * popContent overwrite it.
	 */
	private static final String TYPE_TAG = "type";
	
	/**
	 * Argument key for the choice mode: 0 for single choice with a receiver, or
	 * ListView.CHOICE_MODE_MULTIPLE for e-mailing.
	 */
	private static final String CHOICE_MODE_TAG = "choiceMode";
	
	private static final String RECEIVER_TAG = "receiver";

	private static final String ID_TAG = "id";

	/**
	 * The same key "id" serves two purposes: in the arguments it holds the parent id of the level
	 * shown, and in the result Bundle it holds the selected person's id as a String.
	 */
	public static final String ID_PARAMETER = "id";

	private static final String TITLE_TAG = "title";

	private static final String FILEPATH_TAG = "filepath";

	private static final String SEARCH_TAG = "search";

	/**
	 * Remembers which person-list type was pushed, so popContent knows which parent level to
	 * return to.
	 */
	private static final String CONTACT_TYPE_TAG = "contactType";

	/**
	 * When true, handleSelection dismisses the dialog after sending its one result.
	 */
	private static final String SINGLE_ACTION_TAG = "single";

	private static final String TAG = "ContactChooseFragment";

	/**
	 * Argument key for the checked positions saved by onSaveInstanceState and re-applied when a
	 * persons list finishes loading.
	 */
	private static final String CHECKED_TAG = "checked";

	/**
	 * The one list in the dialog; each level swaps its adapter instead of creating a new view.
	 */
	private ListView contentView;

	/**
	 * Created in onCreateDialog before pushContent runs, because every show method except showMain
	 * goes through it.
	 */
	private ContactsAdapterFactory factory;

	/**
	 * Each setter writes into getArguments(), so it only works on an instance made by newInstance,
	 * which sets the arguments. Each returns this so calls can be chained.
	 */
	public ContactChooseFragment setID(int i) {
		this.getArguments().putInt(ID_PARAMETER, i);
		return this;
	}

	public ContactChooseFragment setTitle(int i) {
		this.getArguments().putInt(TITLE_TAG, i);
		return this;
	}

	public ContactChooseFragment setFilepath(String filepath) {
		this.getArguments().putString(FILEPATH_TAG, filepath);
		return this;
	}

	public ContactChooseFragment setSearch(String search) {
		this.getArguments().putString(SEARCH_TAG, search);
		return this;
	}

	public ContactChooseFragment setSingleAction(boolean b) {
		this.getArguments().putBoolean(SINGLE_ACTION_TAG, b);
		return this;
	}
	
	/**
	 * Single choice: the selected person is sent to the receiver.
	 */
	public static ContactChooseFragment newSingleChoiceInstance(int action, ResultReceiver receiver) {
		// Choice mode 0 marks single choice. The receiver is kept in the arguments so that
		// handleSelection can find it later.
		ContactChooseFragment f = newInstance(action, 0);
		f.getArguments().putParcelable(RECEIVER_TAG, receiver);
		return f;
	}

	/**
	 * Multiple choice: the file is e-mailed to the selected persons.
	 */
	public static ContactChooseFragment newMultiChoiceInstance(int action) {
		// No receiver is stored here, so results leave this mode only through the OK button and
		// sendEmails.
		return newInstance(action, ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * @see #newSingleChoiceInstance
	 * @see #newMultiChoiceInstance
	 */
	private static ContactChooseFragment newInstance(int type, int choiceMode) {
		ContactChooseFragment f = new ContactChooseFragment();
		Bundle args = new Bundle();
		args.putInt(TYPE_TAG, type);
		args.putInt(CHOICE_MODE_TAG, choiceMode);
		f.setArguments(args);
		// Back and outside taps therefore cannot close the dialog on their own; Back is routed to
		// popContent by the key listener in onCreateDialog.
		f.setCancelable(false);
		return f;
	}

	private void pushContent() {
		final int action = getArguments().getInt(TYPE_TAG);
		// Types 2, 5, 11, 12, 14 and 16 all open a persons list, types 1, 3, 4 and 6 open category
		// lists, and 15 opens search results. Any other type leaves the current adapter in place.
		switch (action) {
		case 1:
			this.showMain(false);
			break;
		case 2:
		case 5:
		case 11:
		case 12:
		case 14:
		case 16:
			// Recorded so popContent can tell which category the persons list was opened from
			// after TYPE_TAG changes.
			getArguments().putInt(CONTACT_TYPE_TAG, action);
			this.showPersons(action, getArguments().getInt(ID_PARAMETER));
			break;
		case 15:
			this.showPersonsSearchResult(getArguments().getInt(ID_PARAMETER), getArguments().getString(SEARCH_TAG));
			break;
		case 3:
			this.showCompanies(false);
			break;
		case 4:
			this.showProjects(false);
			break;
		case 6:
			this.showDeficiencyLists(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Goes one level back, or closes the dialog when at the top level.
	 */
	private void popContent() {
		final int type = getArguments().getInt(TYPE_TAG);
		switch (type) {
		// At the top level Back closes the dialog; at a category level it returns to the main
		// list.
		case 1:
			this.getDialog().dismiss();
			break;
		case 3:
		case 4:
		case 6:
			this.showMain(false);
			getArguments().putInt(TYPE_TAG, 1);
			break;
		default:
			// Example trace: in companies (3), a row of type 11 sets TYPE_TAG and CONTACT_TYPE_TAG
			// to 11. Back then reaches this branch, shows the companies again and restores
			// TYPE_TAG to 3.
			final int contactType = getArguments().getInt(CONTACT_TYPE_TAG);
			switch (contactType) {
			case 2:
			case 5:
				this.showMain(false);
				getArguments().putInt(TYPE_TAG, 1);
				break;
			case 11:
				this.showCompanies(false);
				getArguments().putInt(TYPE_TAG, 3);
				break;
			case 14:
				this.showDeficiencyLists(false);
				getArguments().putInt(TYPE_TAG, 6);
				break;
			case 12:
				this.showProjects(false);
				getArguments().putInt(TYPE_TAG, 4);
				break;
			case 15:
				this.showPersonsSearchResult(getArguments().getInt(ID_PARAMETER), getArguments().getString(SEARCH_TAG));
				break;
			}
			break;
		}
	}

	/**
	 * Looks up the person's e-mail and full name by id in TB_User and sends them with RESULT_OK.
	 * This needs a receiver in the arguments, which only newSingleChoiceInstance stores.
	 */
	private void handleSelection(int id) {
		SQLiteDatabase db = ((DesktopApp) this.getActivity().getApplication()).getReadableDatabase();
		final String email = TB_User.getUserEmail(db, String.valueOf(id));
		final String name = TB_User.getUserFullName(db, String.valueOf(id));
		final Bundle resultData = new Bundle();
		resultData.putString(ID_PARAMETER, String.valueOf(id));
		resultData.putString(NAME_PARAMETER, name);
		resultData.putString(EMAIL_PARAMETER, email);
		((ResultReceiver)this.getArguments().getParcelable(RECEIVER_TAG)).send(Activity.RESULT_OK, resultData);
		if (getArguments().getBoolean(SINGLE_ACTION_TAG)) {
			this.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// inflate the dialog content
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The root is null because AlertDialog supplies the parent when setView attaches the view.
		View view = li.inflate(R.layout.capture_contactschoose, null);
		this.contentView = (ListView) view.findViewById(R.id.ListView_Companies);
		this.contentView.setOnItemClickListener(this);
		DesktopApp application = (DesktopApp) getActivity().getApplication();
		SQLiteDatabase db = application.getReadableDatabase();
		LoaderManager lm = getActivity().getLoaderManager();
		this.factory = new ContactsAdapterFactory(getActivity(), db, lm, application.getUserID());
		// Runs before the title and buttons are set, so the first level starts loading as soon as
		// the dialog is built.
		this.pushContent();

		final int choiceMode = getArguments().getInt(CHOICE_MODE_TAG);
		// Multiple choice gets the send title, and single choice (0) gets the invite title.
		int title = R.string.text_send;
		if (choiceMode == 0) {
			title = R.string.scribble_invite;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity()).setTitle(title)
				.setView(view)
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
					}
				});

		// optional custom title
		title = getArguments().getInt(TITLE_TAG, 0);
		// A title given through setTitle(int) replaces the default; 0 means none was set.
		if (title != 0) {
			builder.setTitle(title);
		}

		// ok button sends the e-mails
		if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {
					// The list is only switched to multiple choice once showPersons runs, so
					// pressing OK at a category level sends nothing.
					if (contentView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
						sendEmails();
					}
				}
			});
		}

		Dialog d = builder.create();
		d.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				// Only the key-down half of Back moves up a level, so one press moves exactly one
				// level. Returning true for every key keeps the dialog from handling Back itself.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						popContent();
					}
				}
				return true; // Do not dismiss
			}
		});
		return d;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The positions are saved into the arguments rather than outState, because the showPersons
		// callback reads them from there.
		if (this.contentView != null) {
			SparseBooleanArray stateArray = this.contentView.getCheckedItemPositions();
			if (stateArray != null) {
				int[] checked = new int[stateArray.size()];
				for (int i = 0; i < stateArray.size(); i++) {
					// Unchecked entries are stored as -1 so the array keeps its size; for example,
					// {2: true, 5: false} becomes [2, -1].
					checked[i] = stateArray.valueAt(i) ? stateArray.keyAt(i) : -1;
				}
				getArguments().putIntArray(CHECKED_TAG, checked);
			}
		}
		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Each row carries its id and type in two TextViews; parseInt throws if either holds text
		// that is not a number.
		TextView idText = (TextView) view.findViewById(R.id.GeneralListItem_Id);
		TextView typeText = (TextView) view.findViewById(R.id.GeneralListItem_Type);
		final int selectedId = Integer.parseInt(idText.getText().toString());
		final int selectedType = Integer.parseInt(typeText.getText().toString());
		// Types 2 through 6 and 11, 12 and 14 go one level down with the row's id as parent; types
		// 10 and 16 are persons and are reported. Other types do nothing.
		switch (selectedType) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 11:
		case 12:
		case 14:
			getArguments().putInt(TYPE_TAG, selectedType);
			getArguments().putInt(ID_PARAMETER, selectedId);
			this.pushContent();
			break;
		case 10:
		case 16:
			this.handleSelection(selectedId);
			break;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the parent id kept in the arguments when the dialog closes.
		getArguments().remove(ID_PARAMETER);
		super.onDismiss(dialog);
	}

	private void sendEmails() {
		EmailHelper helper = new EmailHelper();
		SparseBooleanArray checked = this.contentView.getCheckedItemPositions();
		StringBuilder inStatement = new StringBuilder();
		ArrayList<String> serverIds = new ArrayList<String>();
		// Each checked position is resolved to the adapter's Cursor row to read its server id, so
		// the adapter must be backed by a Cursor.
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				Cursor item = (Cursor) this.contentView.getAdapter().getItem(checked.keyAt(i));
				String serverId = item.getString(item.getColumnIndex(TB_User.COL_SERVER_ID));
				if (inStatement.length() > 0) {
					inStatement.append(",");
				}
				// ids are bound as parameters; a missing id never matches
				if (serverId == null) {
					inStatement.append("NULL");
				} else {
					inStatement.append("?");
					serverIds.add(serverId);
				}
			}
		}
		// With nothing checked no query runs and no e-mail is started.
		if (inStatement.length() == 0) {
			return;
		}
		final String sql = "SELECT " + TB_User.TABLENAME + "." + TB_User.COL_EMAIL + " FROM " + TB_User.TABLENAME
				+ " WHERE " + TB_User.TABLENAME + "." + TB_User.COL_SERVER_ID + " IN(" + inStatement.toString() + ");";
		final String[] selectionArgs = serverIds.toArray(new String[0]);
		SQLiteDatabase db = ((DesktopApp) this.getActivity().getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery(sql, selectionArgs);
		ArrayList<String> emails = new ArrayList<String>();
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop adds
		// nothing.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			emails.add(c.getString(c.getColumnIndex(TB_User.COL_EMAIL)));
			c.moveToNext();
		}
		helper.addRecipients(emails);
		// The attachment comes from the path set by setFilepath; the e-mail is then handed to the
		// activity with the collected recipients.
		helper.attach(Uri.parse(getArguments().getString(FILEPATH_TAG)));
		helper.email(getActivity());
		c.close();
	}

	protected void showMain(boolean reverse) {
		this.contentView.setAdapter(this.factory.newContactsCategoriesAdapter(this.getActivity()));
	}

	protected void showPersons(int type, int id) {
		int choiceMode = 0;
		// Maps the dialog's choice mode to the code passed to the factory: 13 with multiple choice
		// on the list, or 10 for single choice. Any other value passes 0.
		switch (getArguments().getInt(CHOICE_MODE_TAG)) {
		case ListView.CHOICE_MODE_MULTIPLE:
			choiceMode = ListView.CHOICE_MODE_MULTIPLE;
			this.contentView.setChoiceMode(choiceMode);
			// persons list for e-mailing
			choiceMode = 13;
			break;
		case 0:
			// persons list for inviting
			choiceMode = 10;
			break;
		}
		this.factory.newPersonsListAdapter(type, id, choiceMode, new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				// The new adapter is installed first because setItemChecked applies to positions
				// in the current adapter.
				contentView.setAdapter(factory.getAdapter());

				// checked
				int[] checked = getArguments().getIntArray(CHECKED_TAG);
				if (checked != null) {
					for (int i = 0; i < checked.length; i++) {
						// Entries of -1 from onSaveInstanceState are skipped, so only positions
						// that were checked get checked again.
						if (checked[i] >= 0) {
							contentView.setItemChecked(checked[i], true);
						}
					}
				}
			}

		});
	}

	protected void showPersonsSearchResult(Integer teamID, String criteria) {
		// The team id comes from ID_PARAMETER and the criteria from setSearch, as passed in by
		// pushContent and popContent.
		this.factory.newPersonSearchListAdapter(teamID, criteria, new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				contentView.setAdapter(factory.getAdapter());
			}

		});
	}

	protected void showCompanies(boolean reverse) {
		this.factory.newCompaniesContactsAdapter(new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				contentView.setAdapter(factory.getAdapter());
			}

		});
	}

	protected void showProjects(boolean reverse) {
		this.factory.newProjectContactsAdapter(new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				contentView.setAdapter(factory.getAdapter());
			}

		});
	}
	
	protected void showDeficiencyLists(boolean reverse) {
		this.factory.newDeficiencyListContactsAdapter(new ResultReceiver(null) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				contentView.setAdapter(factory.getAdapter());
			}

		});
	}

}
