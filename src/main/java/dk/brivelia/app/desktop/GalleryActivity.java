/*
 * Shows a swipeable gallery of the pictures named in the launching intent, with menu actions to
 * page, share, delete and, for deficiency pictures, open the photo location on a map. getContent
 * turns the "content" strings into file Uris according to "pictureType". For type 5 it also loads
 * one DeficiencyFile per picture into files, in the same order as pictures, so one pager index
 * addresses both lists. The pager opens at the "position" extra, and the current page is saved and
 * restored under "n".
 */
package dk.brivelia.app.desktop;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dk.brivelia.app.desktop.adapters.GalleryAdapter;
import dk.brivelia.app.desktop.database.TB_DeficiencyFile;
import dk.brivelia.app.desktop.database.entity.DeficiencyFile;
import dk.brivelia.app.desktop.fragments.AlertDialogFragment;
import dk.brivelia.app.desktop.io.PictureStorageManager;
import dk.brivelia.general.HelperFunc;
import dk.brivelia.general.gallery.TouchViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GalleryActivity extends BaseActivity {
    private static final String TAG = "GalleryActivityextends";
    /**
     * Result code returned to the caller when the single picture shown is deleted.
     */
    public static final int RESULT_DELETED = 2;
    private static final String DELETE_FILE_CONFIRM_TAG = "DeletedDialogConfirmTag";

    private GalleryAdapter pagerAdapter;
    private TouchViewPager viewPager;
    private DesktopApp app;
    /**
     * Filled only for picture type 5, with one record per picture in pager order; the map action
     * indexes it with the pager position.
     */
    private List<DeficiencyFile> files;
    private List<Uri> pictures;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        getSupportActionBar().setTitle(R.string.text_photo_details_title);

        String[] content = getIntent().getStringArrayExtra("content");
        int position = getIntent().getIntExtra("position", 0);

        app = (DesktopApp) getApplication();
        files = new LinkedList<DeficiencyFile>();

        // getContent must run before the adapter is built, because it also fills files.
        pictures = getContent(app.getReadableDatabase(), content, position);

        pagerAdapter = new GalleryAdapter(getSupportFragmentManager(), pictures);

        viewPager = findViewById(R.id.gallery_pager);
        viewPager.setAdapter(pagerAdapter);
        // Opens at the "position" extra, or 0 when it is absent.
        viewPager.setCurrentItem(position);

        Log.i(TAG, "Created");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("n", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onRestoreInstanceState runs after onCreate, so a saved page replaces the page taken from
        // the intent.
        int n = savedInstanceState.getInt("n", 0);
        viewPager.setCurrentItem(n);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide next and previous buttons if there is only one picture,
        // delete button if the pictures cannot be deleted, and map button
        // if no picture type was given.
        MenuItem next = menu.findItem(R.id.next);
        MenuItem previous = menu.findItem(R.id.previous);
        MenuItem delete = menu.findItem(R.id.delete);
        MenuItem map = menu.findItem(R.id.map);

        int pictureType = getIntent().getIntExtra("pictureType", -1);
        // Counts the raw "content" extra, so that extra must still be on the intent when the menu
        // is prepared.
        int pictureCount = getIntent().getStringArrayExtra("content").length;
        if (pictureCount < 2) {
            next.setVisible(false);
            previous.setVisible(false);
        }
        if (!getIntent().getBooleanExtra("delete", false))
            delete.setVisible(false);
        // Only type 5 loads file records with a location, so only it shows the map button.
        map.setVisible(pictureType == 5);
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the item title as the analytics event, or the numeric id when the item has no
        // title.
        String menuItem = item.getTitle() != null ? item.getTitle().toString() : String.valueOf(item.getItemId());
        HelperFunc.logFirebaseAnalyticsEvent(this, TAG, menuItem);
        int idx = viewPager.getCurrentItem();
        if (item.getItemId() == R.id.next) {
            // Moves one page with smooth scrolling; both paging buttons are hidden when there are
            // fewer than two pictures.
            viewPager.setCurrentItem(idx + 1, true);
            return true;
        }
        else if (item.getItemId() == R.id.previous) {
            viewPager.setCurrentItem(idx -1, true);
            return  true;
        }
        else if (item.getItemId() == R.id.share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            Uri uri = pictures.get(viewPager.getCurrentItem());
            if (Build.VERSION.SDK_INT >= 24) {
                File imageFile = new File(uri.getPath());
                uri = FileProvider.getUriForFile(this.getApplicationContext(),"dk.brivelia.fileprovider", imageFile);
            }
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, getString(R.string.menu_share)));

            return true;
        }
        else if (item.getItemId() == R.id.delete) {
            // Asks for confirmation and gets the answer through the ResultReceiver. When the
            // gallery holds exactly one picture, confirming returns RESULT_DELETED with the
            // launching intent and closes the gallery.
            AlertDialogFragment dialog = AlertDialogFragment.newConfirmInstance(
                    getString(R.string.photo_reg_delete_confirm_text),
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            if (resultCode == Activity.RESULT_OK) {
                                if (pictures.size() == 1) {
                                    setResult(RESULT_DELETED, getIntent());
                                    finish();
                                }
                            }
                        }
                    });
            dialog.show(getSupportFragmentManager(), DELETE_FILE_CONFIRM_TAG);

            return true;
        }
        else if (item.getItemId() == R.id.map) {
            // files has one entry per page only for picture type 5, which is the only type that
            // shows the map item.
            DeficiencyFile f = files.get(idx);

            if (f.getLatitudeLongitude() != null) {
                /* Open a map at the position of f */
                try {
                    // The location is stored as "lat;lng". For example, "55.6;12.5" gives
                    // geo:55.6,12.5?q=55.6,12.5(...). A value without ';' has one element,
                    // and the resulting index error is caught and logged.
                    String[] latlng = f.getLatitudeLongitude().split(";");
                    Uri geo = Uri.parse("geo:"+latlng[0]+","+latlng[1]+"?q="+latlng[0]+","+latlng[1]+"(Photo was taken at)");
                    Intent gmapIntent = new Intent(Intent.ACTION_VIEW, geo);
                    startActivity(gmapIntent);
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Failed to open map with "+f.getLatitudeLongitude());
                }
            }
            else {
                // With no stored location, a long toast is shown instead of a map.
                Toast.makeText(this, R.string.deficiency_file_no_location, Toast.LENGTH_LONG).show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each content string into a file Uri. Types 1, 5 and 22 parse the string as a picture
     * id and ask PictureStorageManager for the file name under the project id from a type-specific
     * extra, which is 0 when absent. Any other type, including a missing one, uses the string as a
     * path. For example, type 1 with photoListID 12 and content {"4","9"} resolves
     * getFullFileName("12", 4, 1) and getFullFileName("12", 9, 1). A non-numeric string throws
     * NumberFormatException in the three typed cases.
     */
    private List<Uri> getContent(SQLiteDatabase db, String[] content, int position) {
        List<Uri> ret = new ArrayList<Uri>();
        PictureStorageManager storageManager = PictureStorageManager.getInstance(this);

        String projID = null;
        String picID = null;

        int pictureType = getIntent().getIntExtra("pictureType", -1);
        for (int j = 0; j < content.length; j++) {
            String path;
            // Picture types: 1 = photo registration, 5 = deficiency, 22 = safety round illustration
            switch (pictureType) {
                case 1:
                    projID = String.valueOf(getIntent().getIntExtra("photoListID", 0));
                    picID = content[j];
                    path = storageManager.getFullFileName(projID, Integer.valueOf(picID), 1);
                    break;
                case 5:
                    // For deficiencies, the content value is also passed to getFileID to find the
                    // DeficiencyFile record to load; the path still uses the content value itself.
                    int filesID = Integer.valueOf(content[j]);
                    int defFileID = TB_DeficiencyFile.getFileID(db, filesID);

                    projID = String.valueOf(getIntent().getIntExtra("deficiencyListID", 0));
                    picID = content[j];

                    path = storageManager.getFullFileName(projID, Integer.valueOf(picID), 5);

                    files.add((DeficiencyFile) new DeficiencyFile(db).get(defFileID));
                    break;
                case 22:
                    projID = String.valueOf(getIntent().getIntExtra("safetyRoundProjectID", 0));
                    picID = content[j];
                    path = storageManager.getFullFileName(projID, Integer.valueOf(picID), 22);
                    break;
                default:
                    path = content[j];
            }

            Uri uri = Uri.fromFile(new File(path));
            ret.add(uri);
        }

        return ret;
    }
}
