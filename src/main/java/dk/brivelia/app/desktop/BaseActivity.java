/*
 * Common base for the app's activities. It enables the action-bar Up button, which finish()
 * answers, and keeps a small Bundle of helper values that survives recreation under the "data"
 * key. It can lay out a bottom app bar so its menu items share the screen width, and it sends a
 * long Back press to Main_Activity. Its permission helper records which permissions were asked
 * for, points the user to app settings when a recorded permission is refused without a rationale,
 * and shows a toast for each result.
 */
package dk.brivelia.app.desktop;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomappbar.BottomAppBar;

import dk.brivelia.app.desktop.fragments.AlertDialogFragment;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {

  /**
   * Request codes passed through hasRuntimePermission to requestPermissions and returned to
   * onRequestPermissionsResult; this class only passes them along, so subclasses give each its
   * meaning.
   */
  public final static int REQUEST_PERMISSION_ACCESS_LOCATION = 0;
  public static final int REQUEST_PERMISSION_CAMERA_PHOTO = 1;
  public static final int REQUEST_PERMISSION_CAMERA_VIDEO = 2;
  public static final int REQUEST_PERMISSION_CALL_PHONE = 3;
  public static final int REQUEST_PERMISSION_READ_LOGS = 4;
  public static final int REQUEST_PERMISSION_RECORD_AUDIO = 5;
  public static final int REQUEST_PERMISSION_STORAGE_PHOTO = 6;
  public static final int REQUEST_PERMISSION_STORAGE_VIDEO = 7;
  public static final int REQUEST_PERMISSION_CAMERA_EDIT = 8;
  private static final String PERMISSION_REMINDER_DIALOG_TAG = "PermissionReminder";

  /**
   * Null unless a subclass assigns it, and setupBottomAppBar does nothing while it is null.
   */
  protected BottomAppBar bottomAppBar;

  /**
   * Helper values reached through get and the put methods. They are saved in onSaveInstanceState
   * and copied back in onCreate, so they must be types a Bundle can hold.
   */
  private Bundle data;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Enabling implicitly the Home button in ActionBar
    getSupportActionBar().setHomeButtonEnabled(true);

    // Enabling the home button visibility.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Copies the keys of the nested "data" bundle, so helper values are available from here on.
    data = new Bundle();
    // On first launch, or without a saved bundle, data stays empty and get returns null for every
    // key until a put method runs.
    if (savedInstanceState != null && savedInstanceState.getBundle("data") != null)
      data.putAll(savedInstanceState.getBundle("data"));

  }

  protected void onStart() {
    super.onStart();
  }

  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /* helper functions */
  public Object get(String key) {
    // Returns null both for a missing key and for a missing bundle.
    if (data == null)
      return null;
    return data.get(key);
  }

  public void putString(String key, String value) {
    // Recreated on demand, since data may still be null.
    if (data == null)
      data = new Bundle();
    data.putString(key, value);
  }

  public void putParcelable(String key, Parcelable value) {
    if (data == null)
      data = new Bundle();

    data.putParcelable(key, value);
  }

  public void putSerializable(String key, Serializable value) {
    if (data == null)
      data = new Bundle();

    data.putSerializable(key, value);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return super.onContextItemSelected(item);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // This is called when the Home (Up) button is pressed
        // in the Action Bar.
        finish();
        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  /* (non-Javadoc)
   * @see androidx.appcompat.app.AppCompatActivity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored under the same "data" key that onCreate and onRestoreInstanceState read back.
    outState.putBundle("data", data);
  }

  /* (non-Javadoc)
   * @see androidx.appcompat.app.AppCompatActivity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Keeps the bundle onCreate already built; the saved one is taken only while data is still
    // null.
    if (data == null)
      data=savedInstanceState.getBundle("data");
  }

  public void setupBottomAppBar(int menuResId, Toolbar.OnMenuItemClickListener menuItemClickListener) {
    // Subclasses must assign bottomAppBar before calling; otherwise the menu is not set up at all.
    if (bottomAppBar == null) return;
   
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);
    
    bottomAppBar.replaceMenu(menuResId);
    bottomAppBar.setOnMenuItemClickListener(menuItemClickListener);
    bottomAppBar.setContentInsetsAbsolute(10, 10);

    // Set the width of the item equally
    int count = bottomAppBar.getChildCount();
    // Each ViewGroup child, such as the menu view, gets the full screen width, and each of its
    // menu items gets an equal share of it.
    int width=dm.widthPixels;
    Toolbar.LayoutParams lp = new Toolbar.LayoutParams(width, Toolbar.LayoutParams.WRAP_CONTENT);
    for (int i = 0; i < count; i++) {
      View child = bottomAppBar.getChildAt(i);
      if (child instanceof ViewGroup) {
        child.setLayoutParams(lp);

        ViewGroup menuView = (ViewGroup) child;
        int menuItemsCount = menuView.getChildCount();
        // Integer division drops the remainder: a 1080-pixel screen with 4 items gives 270 pixels
        // each, and with 7 items gives 154 each, leaving 2 pixels unassigned.
        ActionMenuView.LayoutParams lpMenuItem = new ActionMenuView.LayoutParams(width / menuItemsCount, Toolbar.LayoutParams.WRAP_CONTENT);
        for (int j = 0; j < menuItemsCount; j++) {
          View menuItemView = menuView.getChildAt(j);
          // Only ActionMenuItemView children are resized; other children of the menu view keep
          // their own layout.
          if (menuItemView instanceof ActionMenuItemView) {
            menuItemView.setLayoutParams(lpMenuItem);
          }
        }
      }
    }
  }
  
  @Override
  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
     switch(keyCode) {
        // Home leaves the switch for the default handling; only Back is consumed here.
        case KeyEvent.KEYCODE_HOME:
          break;
        case KeyEvent.KEYCODE_BACK:
          Intent mainActivity = new Intent(this,Main_Activity.class);
          // If a Main_Activity is already in the task, CLEAR_TOP closes the activities above it
          // instead of stacking another copy.
          mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(mainActivity);
          return true;
     }

     return super.onKeyLongPress(keyCode, event);
  }  
  
  public boolean hasRuntimePermission(String permission, int requestCode) {
    return hasRuntimePermission(new String[] {permission},requestCode);
  }
  
  /**
   * Returns true only when every listed permission is granted; WRITE_EXTERNAL_STORAGE is skipped
   * on API 33 and later, and an empty array counts as granted. The missing ones are requested
   * together under requestCode. Example: with CAMERA granted and RECORD_AUDIO not, it returns
   * false and requests RECORD_AUDIO only.
   */
  public boolean hasRuntimePermission(String[] permissions, int requestCode) {
    SharedPreferences sp=getSharedPreferences("DeficiencyListGenericPreferences", MODE_APPEND);

    boolean rt=true;
    List<String> permissionsUnknown = new LinkedList<String>();
    for(String permission:permissions) {
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
        continue; // No permission required to write external storage

      if (ActivityCompat.checkSelfPermission(this, permission)!= PackageManager.PERMISSION_GRANTED) {
        rt=false;
        // A permission that was asked for before and now needs no rationale is taken as a lasting
        // refusal, so a confirm dialog offers the app's settings page. The request below is still
        // sent, and each permission gets its own dialog tag.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && sp.contains(permission)) {
          AlertDialogFragment.newConfirmInstance(getString(R.string.permission_settings,getPermissionText(permission)),new ResultReceiver(null) {

          /* (non-Javadoc)
           * @see android.os.ResultReceiver#onReceiveResult(int, android.os.Bundle)
           */
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            // If clicked OK
            if (resultCode==DialogInterface.BUTTON_POSITIVE) {
              // A package: URI for this app opens the details-settings screen on this app's own
              // entry.
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", getPackageName(), null);
              intent.setData(uri);
              startActivity(intent);
            }
          }
          }).setTitle(getString(R.string.permission_title)).show(getSupportFragmentManager(),PERMISSION_REMINDER_DIALOG_TAG+"_"+permission);
        }
        // The empty value only marks the permission as asked; commit writes it at once, so the
        // next call already sees the mark.
        sp.edit().putString(permission,"").commit();
        permissionsUnknown.add(permission);
      }
    }
    if (!rt)
      ActivityCompat.requestPermissions(this, permissionsUnknown.toArray(new String[permissionsUnknown.size()]), requestCode);
    
    return rt;    
  }
  
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // permissions and grantResults are parallel arrays, so one toast per permission shows its name
    // and whether it was granted or denied.
    for (int i=0; i<permissions.length; i++) {
      Toast.makeText(this, getString(R.string.permission_result, getPermissionText(permissions[i]),(grantResults[i]==PackageManager.PERMISSION_GRANTED) ? getString(R.string.permission_granted) : getString(R.string.permission_denied)), Toast.LENGTH_LONG).show();
    }
  }

  private String getPermissionText(String permission) {

    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) 
      return  getString(R.string.permission_location); 
    if (permission.equals(Manifest.permission.CAMERA)) 
      return  getString(R.string.permission_camera); 
    if (permission.equals(Manifest.permission.CALL_PHONE)) 
      return  getString(R.string.permission_phone); 
    if (permission.equals(Manifest.permission.READ_LOGS)) 
      return  getString(R.string.permission_logs); 
    if (permission.equals(Manifest.permission.RECORD_AUDIO)) 
      return  getString(R.string.permission_audio); 
    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
      return  getString(R.string.permission_storage); 

    // Permissions not listed above give an empty name, so the settings and result texts show no
    // permission name for them.
    return "";
  }
}
