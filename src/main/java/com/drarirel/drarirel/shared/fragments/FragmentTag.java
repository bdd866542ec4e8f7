/*
 * Enumerates the string tags used to register and look up fragments and dialogs in a
 * FragmentManager, as ProgDialogFragment does for the progress dialog. Each constant's value is
 * spelled the same as its name, so getValue returns the same text as name(), and a new constant
 * keeps that pairing only if it is written that way by hand.
 */
package com.drarirel.drarirel.shared.fragments;

public enum  FragmentTag {
    MoreFragment("MoreFragment"),
    DevicesFragment("DevicesFragment"),
    IndeterminateProgDialog("IndeterminateProgDialog"),
    ReadingLocationsFragment("ReadingLocationsFragment"),
    ReadingDetailsFragment("ReadingDetailsFragment"),
    ExpandedReadingDetailsFragment("ExpandedReadingDetailsFragment"),
    NowFragment("NowFragment"),
    WearersFragment("WearersFragment"),
    AlertsFragment("AlertsFragment"),
    BadgesFragment("BadgesFragment"),
    RegisterDialog("RegisterDialog"),
    ForgotPasswordDialog("ForgotPasswordDialog"),
    DeviceSelectionDialog("DeviceSelectionDialog"),
    ReportsFragment("ReportsFragment"),
    TabbedReportsFragment("TabbedReportsFragment"),
    TabbedReportsFragmentTab1("TabbedReportsFragmentTab1"),
    TabbedReportsFragmentTab2("TabbedReportsFragmentTab2");

    private String value;

    FragmentTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
