/*
 * Declares one callback, onCloseAlertLocationFragment, for the fragment's owner to implement.
 */
package com.drarirel.drarirel.shared.fragments.adapters.controllers;

public interface IAlertLocationFragmentCallback {
    void onCloseAlertLocationFragment();
}
