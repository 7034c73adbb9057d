/*
 * Callback for opening a favorite item by its long id.
 */
package com.mellator.safeture;

public interface OnModifyFavoritesItemListener {
    void onOpenFavoriteItem(long id);
}
