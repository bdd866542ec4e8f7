package com.drarirel.drarirel.shared.fragments.adapters.controllers;

/**
 * Receives marker selection events from the dosage graph adapter.
 */
public interface IEnhancedDosageGraphAdapterController {

    /**
     * Called when a graph marker is selected.
     * @param index index of the selected marker
     */
    void onSelectMarker(int index);
}
