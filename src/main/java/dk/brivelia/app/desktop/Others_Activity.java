/*
 * Shows a grid of file-area tiles (archives, user files, company files), rebuilt each time the
 * screen becomes visible, and opens the matching screen when a tile is tapped. Each tile carries
 * its item id in a hidden view, and onItemClick switches on that id to start Project_Activity with
 * a type extra, or the photo list or scribble screens for ids 8 and 10. The action bar's home item
 * closes the screen, and the settings menu item opens SettingsActivity.
 */
package dk.brivelia.app.desktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import dk.brivelia.app.desktop.database.TB_Constants;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.general.HelperFunc;

import java.util.ArrayList;
import java.util.List;

public class Others_Activity extends BaseActivity implements AdapterView.OnItemClickListener  {

    /**
     * Item ids are stored as each tile's "rowid" and read back in onItemClick, so a tile's id and
     * its switch case must match.
     */
    private static final int ITEM_ID_USER_FILES = 4;
    private static final int ITEM_ID_COMPANY_FILES = 5;
    private static final int ITEM_ID_ARCHIVES = 6;

    private static final int ITEM_ID_PHOTO_REGISTRATION = 8;

    private static final int ITEM_ID_SCRIBBLE = 10;

    static final String TAG = "Others_Activity";

    private DesktopApp appl;
    private AlertDialogFragment dialogFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);


        appl = ((DesktopApp)getApplication());

        ActionBar actionBar = this.getSupportActionBar();

        actionBar.setTitle(R.string.text_others);
        actionBar.setDisplayHomeAsUpEnabled(true);
        appl.getWriteableDatabase();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // The grid is rebuilt on every onStart, so it is built again after returning from any
        // opened screen.
        build();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        appl = ((DesktopApp)getApplication());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Log event
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId()));

        // Home closes this screen and returns to the one below it.
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;

        } else if (item.getItemId() == R.id.settings) {

                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("isLoggedIn", true);
                startActivity(intent);
                return  true;

        } else {
            // Just in case there are system menu items
            return super.onOptionsItemSelected(item);
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The id comes from the hidden id view that SimpleAdapter fills from the "rowid" key, so
        // it is the tile's item id, not its grid position.
        TextView tv_id = view.findViewById(R.id.GeneralListItem_Id);
        int key = Integer.parseInt(tv_id.getText().toString());


        switch (key) {
            case ITEM_ID_ARCHIVES:
                Log.i(TAG, "projects clicked");

                Intent prIntent = new Intent(this, Project_Activity.class);
                // The type extra selects what Project_Activity lists: 10 for archives, 9 for user
                // files and 11 for company files; the file types also pass id 0.
                prIntent.putExtra("type", 10);

                startActivity(prIntent);
                break;

            case ITEM_ID_PHOTO_REGISTRATION:
                Log.i(TAG, "Photo list clicked");

                //Always go to photolist
                SharedPreferences.Editor editor = getSharedPreferences("GenericListPreferences", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();

                Intent photoIntent = new Intent(this, PhotoList_Activity.class);
                photoIntent.putExtra("type", 21);
                photoIntent.putExtra("title", this.getString(R.string.text_photo_registration));

                startActivity(photoIntent);

                break;

            case ITEM_ID_USER_FILES:
                Log.i(TAG, "user files clicked");

                Intent intent2 = new Intent(this, Project_Activity.class);
                intent2.putExtra("type", 9);
                intent2.putExtra("id", 0);

                startActivity(intent2);
                break;

            case ITEM_ID_COMPANY_FILES:
                Log.i(TAG, "company files clicked");

                Intent intent3 = new Intent(this, Project_Activity.class);
                intent3.putExtra("type", 11);
                intent3.putExtra("id", 0);

                startActivity(intent3);
                break;


            case ITEM_ID_SCRIBBLE:
                Log.i(TAG, "Scribble clicked");

                //Show scribble how to slider page unless ShowScribbleHowTo = false in db

                //Open scribble activity
                SQLiteDatabase db = appl.getReadableDatabase();
                String value = "";
                Intent scribbleListIntent;

                // Defaults to true, so the guide is shown when the stored value is missing or the
                // lookup throws. Example: a stored "false" gives false and opens the scribble
                // list; Boolean.valueOf treats any text other than "true" as false.
                Boolean showHowToScribbles = true;
                try {
                    value = TB_Constants.getValue(db, "ShowScribbleHowTo");
                    showHowToScribbles = value != null ?Boolean.valueOf(value) : true;
                } catch (Exception npe) {
                    Log.i(TAG, "Showed Scribble Guide");

                }


                // On the first visit the guide opens and the flag is saved as "false", so later
                // taps go straight to the scribble list.
                if (showHowToScribbles) {
                    scribbleListIntent = new Intent(this, IllustrationSlider_Activity.class);
                    scribbleListIntent.putExtra("slider_type", 0);
                    //Don't show the guide again
                    TB_Constants.setValue(db,"ShowScribbleHowTo", "false");
                }  else scribbleListIntent = new Intent(this, ScribbleList_Activity.class);


                startActivity(scribbleListIntent);

                break;

            default:
                break;
        }

    }



    private void build() {


        GridView gw = (GridView) findViewById(R.id.GridView_projectModules);

        List items = new ArrayList<>();

        // Each row is a map from HelperFunc.createRow; its keys must match the "from" array below
        // for SimpleAdapter to bind it.
        items.add(HelperFunc.createRow(ITEM_ID_ARCHIVES, R.drawable.desktop_archives, getString(R.string.text_archives), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_USER_FILES, R.drawable.desktop_user_files, getString(R.string.text_user_files), "", "", this));
        items.add(HelperFunc.createRow(ITEM_ID_COMPANY_FILES, R.drawable.desktop_company_files, getString(R.string.text_company_files), "", "", this));




        // The keys and view ids are paired by position: rowid to the hidden id, icon to the image,
        // title to the title and data1 and data2 to the two text lines.
        SimpleAdapter itemlist = new SimpleAdapter(this, items, R.layout.general_grid_item,
                new String[]{"rowid", "icon", "title", "data1", "data2"},
                new int[]{R.id.GeneralListItem_Id, R.id.GeneralListItem_Image, R.id.GeneralListItem_Title, R.id.GeneralListItem_Data1, R.id.GeneralListItem_Data2}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // super.getView binds the row data; the card color and 15-pixel padding are then
                // set on every row, including recycled ones.
                View row = super.getView(position, convertView, parent);
                row.setBackgroundColor(getResources().getColor(R.color.desktop_card_background_color));
                row.setPadding(15, 15, 15, 15);

                return row;
            }

        };

        gw.setAdapter(itemlist);
        gw.setOnItemClickListener(this);
    }




}
