package com.nordabex.myhomefit.Activity.Tools;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * FragmentStatePagerAdapter that keeps a position-to-fragment map of the pages currently
 * instantiated, so callers can reach live page fragments.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    //  Sparse array to keep track of registered fragments in memory
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister at destroyItem method
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is removed before the fragment is destroyed, so the map never points to a
        // destroyed page.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        // Returns null for positions that are not instantiated or have already been destroyed.
        return registeredFragments.get(position);
    }
}
