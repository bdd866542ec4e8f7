/*
 * Groups callbacks for a read-state update and for details, share and delete actions on the item
 * at a position. It also extends the menu-state listener.
 */
package com.drarirel.drarirel.shared.fragments.adapters.controllers;

import com.drarirel.drarirel.shared.customui.BothSideCoordinatorLayout;

public interface IAlertsFragmentAdapterController extends BothSideCoordinatorLayout.MenuStateListener {
    void onUpdateReadState();
    void onClickShowDetails(int position);
    void onClickShare(int position);
    void onClickDelete(int position);
}
