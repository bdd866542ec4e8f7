/*
 * Plain holder for one theme choice: a name, a picture-or-colour flag with its resource id, and
 * colour resource ids for the graph area and plot. Getters and setters read and write the fields
 * directly with no checks. The int fields are 0 and the name is null until set.
 */
package com.drarirel.drarirel.shared.customui;

public class ThemeSettings {
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPicture() {
        return isPicture;
    }

    public void setIsPicture(boolean isPicture) {
        this.isPicture = isPicture;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getGraphAreaColorId() {
        return graphAreaColorId;
    }

    public void setGraphAreaColorId(int graphAreaColorId) {
        this.graphAreaColorId = graphAreaColorId;
    }

    public int getGraphPlotColorId() {
        return graphPlotColorId;
    }

    public void setGraphPlotColorId(int graphPlotColorId) {
        this.graphPlotColorId = graphPlotColorId;
    }

    private String name;
    private boolean isPicture; // if false then this record contains color otherwise picture
    private int resourceId;

    private int graphAreaColorId;
    private int graphPlotColorId;
}
