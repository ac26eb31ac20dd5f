package com.nordabex.myhomefit.Activity.ProgramList;

/**
 * Listeners of ProgramFavoriteAdapter implement this to receive favorite toggles by item position.
 */
public interface ProgramItemCallback {
    /**
     * Callback called when a view inside the ViewHolder has been clicked.
     *
     * @param position The position of the Item
     */
    void onFavoriteClickChange(int position);
}
