/*
 * Lets a caller ask the implementer for its DosageGraphFilterMode.
 */
package com.drarirel.drarirel.shared.fragments.adapters.controllers;

public interface IDateFilteredController {
    DosageGraphFilterMode getGraphMode();
}
