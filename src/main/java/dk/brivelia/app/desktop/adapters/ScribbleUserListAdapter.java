/*
 * Lists the users of a scribble, each row showing a color swatch and a name; when the name is
 * missing the email is shown, plus a waiting note if the user is not activated. Tapping a row
 * opens a permission dialog for draw and invite rights, gated by the active user. Owners can edit
 * other users, while their own entry opens read-only. Non-owners can open only their own entry,
 * and only read-only. On OK, when connected and editable, BO_Scribble.editPermissions sends the
 * change; its callback then updates the in-memory user and the TB_ScribbleUser row.
 */
package dk.brivelia.app.desktop.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.brivelia.app.desktop.R;
import dk.brivelia.app.desktop.database.TB_ScribbleUser;
import dk.brivelia.app.desktop.entity.ScribbleUser;
import dk.brivelia.app.desktop.general.BO_Scribble;
import dk.brivelia.app.desktop.general.BO_ServerComm;
import dk.brivelia.general.asynctask.SynchronizeFinishRunnable;
import dk.brivelia.general.view.ScribbleUserListColorPreview;

import java.util.LinkedList;

/*
 * Custom Getview adapter, General lists..
 */
public class ScribbleUserListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	/**
	 * Used only by being passed to BO_Scribble.editPermissions and
	 * TB_ScribbleUser.updateUserPermissions.
	 */
	private SQLiteDatabase db;
	private Context context;
	private String server;
	private LinkedList<ScribbleUser> data;
	/**
	 * The user whose owner flag and id decide which rows can be opened and whether the dialog can
	 * be edited.
	 */
	private ScribbleUser activeUser;

	public ScribbleUserListAdapter(Context context, String server, SQLiteDatabase db, LinkedList<ScribbleUser> data,
			ScribbleUser user) {
		this.context = context;
		this.server = server;
		this.db = db;
		this.data = data;
		this.activeUser = user;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return this.data.get(position).getId();
	}

	/**
	 * Stored in each row's tag, so recycled rows reuse the looked-up child views instead of
	 * calling findViewById again.
	 */
	private class ViewHolder {
		protected ScribbleUserListColorPreview icon;
		protected TextView title;
		protected TextView subtitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		LayoutInflater inflater = LayoutInflater.from(this.context);

		ViewHolder holder;

		try {
			// if its null we need to create it.
			if (convertView == null) {
				view = inflater.inflate(R.layout.file_list_item, null);

				holder = new ViewHolder();
				holder.icon = (ScribbleUserListColorPreview) view.findViewById(R.id.ScribbleUserListItem_Icon);
				holder.icon.setVisibility(View.VISIBLE);
				holder.title = (TextView) view.findViewById(R.id.GeneralListItem_Title);
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setTextAppearance(this.context, R.style.Style_ListItemScribbleUserTitle);
				holder.subtitle = (TextView) view.findViewById(R.id.GeneralListItem_Data);

				// Disable focus
				holder.title.setFocusable(false);
				holder.icon.setFocusable(false);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// make subtitle invisible
			holder.subtitle.setVisibility(View.GONE);

			ScribbleUser entry = this.data.get(position);

			String name = entry.getName();

			if (name == null) {
				if (entry.isActivated() == false) {
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setTextAppearance(this.context, R.style.Style_ListItemScribbleUserSubtitle);
					holder.subtitle.setText(R.string.scribble_invite_waiting_for_user);
				}
				name = entry.getEmail();
			}

			holder.title.setText(name);

			// getColor must be bare hex digits, e.g. "3366FF" becomes "#3366FF". A
			// NumberFormatException from bad digits is caught below, and the row is returned with
			// whatever was set before the failure.
			holder.icon.setColorFromHex(Color.parseColor("#" + entry.getColor()));
			holder.icon.invalidate();

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		// Setup permission
		boolean readonly = false;
		// Read-only when the active user is not an owner, or when the tapped row is the active
		// user's own entry, even for an owner.
		if (this.activeUser.isOwner() == false || ((this.activeUser.getId() == this.data.get(position).getId()) ? true : false)) {
			readonly = true;
		}

		// Do not allow permissions on non alloed (non owners)
		if (this.data.get(position).getId() != this.activeUser.getId() && this.activeUser.isOwner() == false) {
			// A non-owner tapping anyone else's row gets no dialog at all.
			return;
		}

		// build dialog
		Dialog dialog = this.buildPermissionDialog(position, readonly);
		dialog.show();

	}

	private Dialog buildPermissionDialog(final int position, final boolean readonly) {
		final ScribbleUser selectedUser = this.data.get(position);
		View permissionView = LayoutInflater.from(this.context).inflate(
				R.layout.scribble_edit_permissions_dialog, null);

		final CheckBox allowDraw = (CheckBox) permissionView.findViewById(R.id.scribble_edit_permissions_allow_draw);
		final CheckBox allowInvite = (CheckBox) permissionView.findViewById(R.id.scribble_edit_permissions_allow_invite);
		final TextView username = (TextView) permissionView.findViewById(R.id.scribble_edit_permissions_username);
		final TextView userEmail = (TextView) permissionView.findViewById(R.id.scribble_edit_permissions_user_email);

		// setup data
		allowDraw.setChecked(selectedUser.isAllowDraw());
		allowInvite.setChecked(selectedUser.isAllowInvite());
		username.setText(selectedUser.getName());
		userEmail.setText(selectedUser.getEmail());

		// If user not allowed to edit settings... this will disable them..
		if (readonly) {
			allowDraw.setEnabled(false);
			allowInvite.setEnabled(false);
		}

		AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
		// Not cancelable, so only the OK or Cancel buttons close the dialog.
		alert.setCancelable(false);
		alert.setTitle(R.string.scribble_invite_permissions)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// If we got connection... try to send to server
						if (BO_ServerComm.isConnected(context) && !readonly) {

							// The permission values sent are the checkbox states at the moment OK
							// is tapped.
							BO_Scribble.editPermissions(ScribbleUserListAdapter.this.context,
													ScribbleUserListAdapter.this.server,
													ScribbleUserListAdapter.this.db,
													new Handler(),
													new SynchronizeFinishRunnable() {
														// Runs after the server call finishes, re-reading
														// the checkboxes at that point. Memory and the
														// database are only changed here, never before the
														// server step.
														public void run() {

															// Update data in list
															selectedUser.setPermissions(allowDraw.isChecked(),
																	allowInvite.isChecked());

															// The table stores the flags as integers, 1 for
															// checked and 0 for unchecked.
															TB_ScribbleUser.updateUserPermissions(db,
																	selectedUser.getId(),
																	allowDraw
																			.isChecked() ? 1
																			: 0,
																	allowInvite
																			.isChecked() ? 1
																			: 0);

														}
													}, activeUser, selectedUser, allowDraw
															.isChecked(), allowInvite
															.isChecked());

						}
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		alert.setView(permissionView);

		return alert.create();
	}
}
