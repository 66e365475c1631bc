/*
 * Holds off showing MediaFragment until read access to external storage is granted. On API 23 and
 * up, onCreate requests READ_EXTERNAL_STORAGE when it is not yet held; otherwise it shows the
 * fragment right away. onRequestPermissionsResult, matched on request code 0, shows the fragment
 * once access is granted. On denial it either asks again or finishes the activity.
 */
package org.aw.locker.ui.gallery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.aw.applock.fingerprint.app.locker.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

/**
 * Simple entry activity that asks for permission and shows the media fragment.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class MainActivity extends FragmentActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_activity);
    // HIGH raises the memory cache and bitmap pool of the app's Glide instance above their default
    // size.
    Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
    // Below API 23 storage permission is granted at install time, so the fragment is shown
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      requestStoragePermission();
    } else {
      showMediaFragment();
    }
  }

  private void requestStoragePermission() {
    // Request code 0 is the value onRequestPermissionsResult checks for.
    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
  }

  private void showMediaFragment() {
    Fragment fragment = new MediaFragment();
    // replace swaps out whatever is in fragment_container, so the container holds a single
    // MediaFragment.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, fragment)
        .commit();
  }

  @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 0) {
      // An empty result array, which occurs when the request is interrupted, is treated as a
      // denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showMediaFragment();
      } else {
        Toast.makeText(this, "Storage permission is required", Toast.LENGTH_LONG).show();
        // Asks again while the system still shows the prompt; once the user chose not to be asked
        // again, every request is denied at once, so the activity closes instead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
          requestStoragePermission();
        } else {
          finish();
        }
      }
    }
  }
}
