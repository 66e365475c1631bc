/*
 * Supplies the pages of a fragment pager. Page 0 is an app list that targets the parent fragment,
 * pages 1 and 2 are vault galleries, and the page count comes from the caller.
 */
package org.aw.locker.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import org.aw.locker.ui.fragments.AppListFragment;
import org.aw.locker.ui.fragments.VaultGalleryFragment;

public class AppPagerAdapter extends FragmentStatePagerAdapter {

  int pageCount;
  Fragment parentFragment;
  private AppListFragment lockFragment;
  private VaultGalleryFragment galleryFragment;

  public VaultGalleryFragment getGalleryFragment() {
    return galleryFragment;
  }

  public AppListFragment getLockFragment() {
    return lockFragment;
  }

  public AppPagerAdapter(FragmentManager fm, Fragment parentFragment, int count) {
    super(fm);
    pageCount = count;
    this.parentFragment = parentFragment;
  }

  @Override
  public Fragment getItem(int position) {
    // A new fragment is made on every call, so the getters return the most recent instance for
    // pages 0 and 1. Page 2 is not kept, and any other position gives null.
    switch (position) {
      case 0:
        lockFragment = new AppListFragment();
        lockFragment.setTargetFragment(parentFragment);
        return lockFragment;
      case 1:
        galleryFragment = new VaultGalleryFragment();
        return galleryFragment;
      case 2:
        return new VaultGalleryFragment();
    }
    return null;
  }

  /**
   * Pages restored from the pager's saved state do not pass through getItem, so they are recorded
   * here as well.
   */
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Object item = super.instantiateItem(container, position);
    if (position == 0) {
      lockFragment = (AppListFragment) item;
    } else if (position == 1) {
      galleryFragment = (VaultGalleryFragment) item;
    }
    return item;
  }

  @Override
  public int getCount() {
    return pageCount;
  }
}
