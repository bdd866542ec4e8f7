package com.drarirel.drarirel.api;

import java.util.List;

/**
 * A month of grouped dose rates, split into the listed weeks.
 */
public class API2MonthDoseRate extends API2TimeGroupedDoseRate {
    
    private List<API2WeekDoseRate> weeks;

    public List<API2WeekDoseRate> getWeeks() {
        return weeks;
    }

    public void setWeeks(List<API2WeekDoseRate> weeks) {
        this.weeks = weeks;
    }
}
