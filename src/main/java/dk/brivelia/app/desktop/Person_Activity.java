/*
 * Shows a contact screen for one user, loaded from the local database by the server id passed in
 * the intent extra "id". onCreate loads the user row into tb_user, then initializeAdapter reads
 * that row and its company, project and deficiency-list data to fill two lists: an action list
 * (call, SMS, e-mail, map) and an info list (address, projects, deficiency lists). Tapping an
 * action row reads the row's type and data back from its views and launches the matching system
 * intent. The options menu toggles the user as a favorite, and favoriteClick then refreshes the
 * menu and rebuilds both lists.
 */
package dk.brivelia.app.desktop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import dk.brivelia.app.desktop.database.TB_Company;
import dk.brivelia.app.desktop.database.TB_DeficiencyListUser;
import dk.brivelia.app.desktop.database.TB_Favorite;
import dk.brivelia.app.desktop.database.TB_Project;
import dk.brivelia.app.desktop.database.TB_ProjectCompany;
import dk.brivelia.app.desktop.database.TB_ProjectUser;
import dk.brivelia.app.desktop.database.TB_User;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.view.NonScrollList;
import dk.brivelia.general.view.OnNonScrollItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Person_Activity extends BaseActivity implements OnNonScrollItemClickListener {
	private static final String TAG = "Person";
	private NonScrollList listview_actionList = null;
	private NonScrollList listview_infoList = null;
	private TB_Company tb_company;
	private TB_User tb_user;
	/**
	 * Refreshed from TB_Favorite in both onPrepareOptionsMenu and initializeAdapter; favoriteClick
	 * relies on it to choose between delete and insert.
	 */
	private boolean isFavorite; 	// This record is in favorite list
	private int userID;
	private String email;
	/**
	 * Single-line "street, city zip, country" form, used as the map search query for the type 4
	 * action row.
	 */
	private String companyAddress;
	private DesktopApp appl;
	
    public Person_Activity() {
        super();
    }
  	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		appl = (DesktopApp) getApplication();
        Log.i(TAG, "onCreate");
    	setContentView(R.layout.person);
    	// Get id from calling intent
		Bundle extras = getIntent().getExtras();
		// The calling intent must carry extras; getInt returns 0 when the "id" key is absent.
		userID = extras.getInt("id");
		tb_user = new TB_User();
		tb_user.setValue(TB_User.COL_SERVER_ID, userID);
		// tb_user must be loaded here before initializeAdapter, which reads its company id, phones
		// and e-mail.
		tb_user.get(appl.getReadableDatabase());
		String firstname = (String) tb_user.getValue(TB_User.COL_FIRSTNAME);
		String lastname = (String) tb_user.getValue(TB_User.COL_LASTNAME);
		getSupportActionBar().setTitle(firstname + " " + lastname);
		initializeAdapter(userID);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.person_details_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check if this is a favorite
		isFavorite = (TB_Favorite.isFavorite(appl.getReadableDatabase(), userID));
		MenuItem selectFavoriteActionAdd = menu.findItem(R.id.favorite_add);
		MenuItem selectFavoriteActionRemove = menu.findItem(R.id.favorite_remove);
		if (isFavorite)
			selectFavoriteActionAdd.setVisible(false);
		else
			selectFavoriteActionRemove.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item title becomes the analytics label, with the numeric item id as the fallback
		// when no title is set.
		String button = "";
		if (item.getTitle() != null) {
			button = item.getTitle().toString();
		} else {
			button = String.valueOf(item.getItemId());
		}
		HelperFunc.logFirebaseAnalyticsEvent(Person_Activity.this, "Person", button);
		switch (item.getItemId()) {
		// Add and remove share one handler because favoriteClick decides the direction from
		// isFavorite.
		case R.id.favorite_add:
		case R.id.favorite_remove:
			favoriteClick(userID);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Builds one list row as string values for SimpleAdapter; the icon resource id is stored as
	 * its decimal string, which SimpleAdapter parses back to an int when binding an ImageView, and
	 * type is read back from its TextView in onNonScrollItemClick.
	 */
	public static Map<String, String> createRow(int type, int rowid, int icon, String title, String data) {
		Map<String, String> item = new HashMap<String, String>();
		item.put("type", String.valueOf(type));
		item.put("rowid", String.valueOf(rowid));
		item.put("icon", String.valueOf(icon));
		item.put("title", title);
		item.put("data", data);
		return item;
	}
	
	public void onNonScrollItemClick(View parent, View v, int position, long id) {
		TextView listview_thisItemType = (TextView) v.findViewById(R.id.ProjectListItem_Type);
		TextView listview_dataItem = (TextView) v.findViewById(R.id.ProjectListItem_Data);
		String type = listview_thisItemType.getText().toString();
		String data = listview_dataItem.getText().toString();
		// Type codes are 1 call, 2 SMS, 3 e-mail, 4 map; info rows use 0, which matches no branch,
		// so tapping them does nothing. The parse succeeds because createRow always writes an int.
		int typeId = Integer.parseInt(type);
		
		if (typeId == 1) {	// Call
			try {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + data));
				startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) { 
				Toast.makeText(this, "It seems that you device doesn't  phone calls", Toast.LENGTH_SHORT).show();
				activityException.printStackTrace();
			}
		} else if (typeId == 2) { // Send SMS
			try {
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+data));
				startActivity(smsIntent);
			} catch (ActivityNotFoundException activityException) {
				Toast.makeText(this, "It seems that your device doesn't support SMS", Toast.LENGTH_SHORT).show();
				activityException.printStackTrace();
			}
		} else if (typeId == 4) { // Start geo
			// The geo URI with 0,0 and a q parameter asks the map app to search for the address;
			// z=4 is the zoom level. For example, a data value of "Street 1, Town 1234, Land"
			// gives "geo:0,0?q=Street 1, Town 1234, Land&z=4".
			Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + data + "&z=4");
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			try {
				startActivity(mapIntent);
			} catch (ActivityNotFoundException activityException) {
				Toast.makeText(this, "It seems that your device doesn't support maps", Toast.LENGTH_SHORT).show();
				activityException.printStackTrace();
			}
		} else if (typeId == 3) { //Open email
            // The message/rfc822 type limits the chooser to apps that handle e-mail, and
            // EXTRA_EMAIL takes an array of recipient addresses.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{data});
            i.setType("message/rfc822");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException activityException) {
                Toast.makeText(this, "It seems that your device doesn't support e-mail", Toast.LENGTH_SHORT).show();
                activityException.printStackTrace();
            }
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Build the action list and info list for the user.
	 * 
	 * @param userid Id of the user
	 */
	private void initializeAdapter(int userid) {
		// Recomputed here as well because favoriteClick calls this method again after changing the
		// favorite row.
		isFavorite = (TB_Favorite.isFavorite(appl.getReadableDatabase(), userid));
		String mobilephone = "", companyphone="";
		String company = "", street = "", city = "", zip = "", country = "", phone = "";
		int companyid;
		
		// Get user info
		companyid = (Integer) tb_user.getValue(TB_User.COL_COMPANY_ID);
		tb_company = new TB_Company();
		tb_company.setValue(TB_Company.COL_SERVER_ID, companyid);
		tb_company.get(appl.getReadableDatabase());
		mobilephone = (String) tb_user.getValue(TB_User.COL_MOBILEPHONE);
		companyphone = (String) tb_user.getValue(TB_User.COL_COMPANYPHONE);
		email = (String) tb_user.getValue(TB_User.COL_EMAIL);
		// Get company info
		company = (String) tb_company.getValue(TB_Company.COL_COMPANY);
		street = (String) tb_company.getValue(TB_Company.COL_STREET);
		city = (String) tb_company.getValue(TB_Company.COL_CITY);
		zip = (String) tb_company.getValue(TB_Company.COL_ZIP);
		country = (String) tb_company.getValue(TB_Company.COL_COUNTRY);
		phone = (String) tb_company.getValue(TB_Company.COL_PHONE);
		// For example, street "Street 1", city "Town", zip "1234" and country "Land" give "Street
		// 1, Town 1234, Land".
		companyAddress = street + ", " + city + " " + zip + ", " + country;
		// Projects are found in three steps: the user's project-user links give project-company
		// ids, those give project ids, and those give the project rows.
		List<TB_ProjectUser> projectusers = TB_ProjectUser.getProjectUsers(appl.getReadableDatabase(), userid);
		ListIterator<TB_ProjectUser> listIterProjectUser = projectusers.listIterator();
		List<Integer> projectCompanyIds = new ArrayList<Integer>();
		TB_ProjectUser projectuser;
		while (listIterProjectUser.hasNext()) {
			projectuser = listIterProjectUser.next();
			int projectCompanyID = (Integer) projectuser.getValue(TB_ProjectUser.COL_PROJECTCOMPANY_ID);
			projectCompanyIds.add(projectCompanyID);
		}
		List<TB_ProjectCompany> tb_projectcompanies = TB_ProjectCompany.getProjectCompanies(appl.getReadableDatabase(), projectCompanyIds);
		TB_ProjectCompany projectcompany;
		ListIterator<TB_ProjectCompany> listProjectCompanies = tb_projectcompanies.listIterator();
		List<Integer> projectIds = new ArrayList<Integer>();
		while (listProjectCompanies.hasNext()) {
			projectcompany = listProjectCompanies.next();
			int projectId = (Integer) projectcompany.getValue(TB_ProjectCompany.COL_PROJECT_ID);
			projectIds.add(projectId);
		}

		List<TB_Project> tb_projects = TB_Project.getProjects(appl.getReadableDatabase(), projectIds);
		TB_Project project;
		
		// Display First part
		listview_actionList = (NonScrollList) findViewById(R.id.ListView_personAction);
		listview_actionList.setOnNonScrollItemClickListener(Person_Activity.this);
		List<Map<String, String>> actionlistData = new ArrayList<Map<String, String>>();
		
		// Rows appear in a fixed order (mobile call, work call, SMS, e-mail, map), and each
		// contact row is added only when its value is non-empty. SMS uses the mobile number only.
		if (mobilephone != null && mobilephone.length() > 0)
			actionlistData.add(Person_Activity.createRow(1, 0, R.drawable.icon_contact_call, getString(R.string.text_user_mobile_call), mobilephone));
		if (companyphone != null && companyphone.length() > 0)
			actionlistData.add(Person_Activity.createRow(1, 0, R.drawable.icon_company_call, getString(R.string.text_user_work_call), companyphone));
		if (mobilephone != null && mobilephone.length() > 0)
			actionlistData.add(Person_Activity.createRow(2, 0, R.drawable.icon_send_sms, getString(R.string.text_send_sms), mobilephone));
		if (email!= null && email.length() > 0)
			actionlistData.add(Person_Activity.createRow(3, 0, R.drawable.icon_send_email, getString(R.string.text_send_email), email));
		// The map row is always added, even when the company fields are empty.
		actionlistData.add(Person_Activity.createRow(4, 0, R.drawable.icon_company_map, getString(R.string.text_show_company_location), companyAddress));

		// The key array and the view-id array are matched by position, so the five keys fill the
		// type, id, image, title and data views in that order.
		SimpleAdapter actionlistAdapter = new SimpleAdapter(this, actionlistData, R.layout.project_list_item, 
				new String[] { "type", "rowid", "icon", "title", "data" },
				new int[] { R.id.ProjectListItem_Type, R.id.ProjectListItem_Id, R.id.ProjectListItem_Image, R.id.ProjectListItem_Title,R.id.ProjectListItem_Data});		
		// Set adapter to listview
		listview_actionList.setAdapter(actionlistAdapter);

		// Add info
		listview_infoList = (NonScrollList) findViewById(R.id.ListView_personInfo);
		List<Map<String, String>> infolistData = new ArrayList<Map<String, String>>();
		// Multi-line form of the same company fields for display, with the company phone on the
		// last line, unlike the one-line companyAddress used for the map query.
		String addressInfo = street + "\n" + zip + " " + city + "\n" + country + "\n" + phone; 
		infolistData.add(Person_Activity.createRow(0, 0, R.drawable.icon_contact_company, HelperFunc.asciiToString(company), HelperFunc.asciiToString(addressInfo)));		

		// Get projects
		ListIterator<TB_Project> listProjects = tb_projects.listIterator();
		String projectList = "";
		// Each title is followed by a newline, so the text ends with one; it stays empty only when
		// the user has no projects, which hides the projects row.
		while (listProjects.hasNext()) {
			project = listProjects.next();
			projectList +=  (String) project.getValue(TB_Project.COL_PROJECTTITLE) + "\n";
		}
		if (projectList.length() > 0)
			infolistData.add(Person_Activity.createRow(0, 0, R.drawable.icon_contact_project, getString(R.string.text_projects), HelperFunc.asciiToString(projectList)));
		// Display deficiencies for this user 
		String defList = TB_DeficiencyListUser.getDeficiencyListContactInfo(appl.getReadableDatabase(), userid);
		// The deficiency-list row is added only when the lookup returns non-empty text.
		if (defList.length() > 0)
			infolistData.add(Person_Activity.createRow(0, 0, R.drawable.icon_deficiencylist_location, getString(R.string.text_capture), HelperFunc.asciiToString(defList)));
		SimpleAdapter infolistAdapter = new SimpleAdapter(this, infolistData, R.layout.project_list_item, 
				new String[] { "type", "rowid", "icon", "title", "data" },
				new int[] { R.id.ProjectListItem_Type, R.id.ProjectListItem_Id, R.id.ProjectListItem_Image, R.id.ProjectListItem_Title,R.id.ProjectListItem_Data});		
		// Set adapter to listview
		listview_infoList.setAdapter(infolistAdapter);
	}	
	
	/**
	 * rowID is the user id. The favorite row is looked up by user id; doDelete removes it when the
	 * user is a favorite, otherwise doUpdate writes it. The toast texts follow the same branch.
	 */
	private void favoriteClick(int rowID) {
		// Check if already added
		TB_Favorite tb = new TB_Favorite();
		tb.setValue(TB_Favorite.COL_USER_ID, rowID);
		tb.get(appl.getReadableDatabase());
		if (isFavorite) {
			tb.doDelete(appl.getWriteableDatabase(), this);
			Toast.makeText(this, getString(R.string.text_favorite_removed), Toast.LENGTH_SHORT).show();
		} else { 
	        tb.doUpdate(appl.getWriteableDatabase());
	        Toast.makeText(this, getString(R.string.text_favorite_added), Toast.LENGTH_SHORT).show();
		}
		// Triggers onPrepareOptionsMenu, which re-reads the favorite state so the add and remove
		// items swap.
		invalidateOptionsMenu();
		// Update listview
		initializeAdapter(userID);
	}	

}
