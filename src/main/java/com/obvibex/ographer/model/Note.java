/*
 * Holds a map annotation pinned to a view level and an x/y point, with a title and details that
 * start empty. getKey turns the level and point into a string identity, and the two generate
 * methods fill details with random picks from Information.props.
 */
package com.obvibex.ographer.model;

/**
 * A little sticky note used to annotate map features
 */
public class Note {
    private MapData.ViewLevel viewLevel;
    private double x;
    private double y;
    private Object parent;
    private String title;
    private String details;

    public String getKey() { //assume no two notes will share the same location.
        // The level's string form and both doubles are joined with commas, so x=3, y=4 gives a key
        // ending ",3.0,4.0"; notes at the same level and point get equal keys.
        return viewLevel+","+x+","+y;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDetails() {
        return details;
    }
    public void setDetails(String details) {
        this.details = details;
    }
    public Object getParent() {
        return parent;
    }
    public void setParent(Object parent) {
        this.parent = parent;
    }
    public MapData.ViewLevel getViewLevel() {
        return viewLevel;
    }
    public void setViewLevel(MapData.ViewLevel viewLevel) {
        this.viewLevel = viewLevel;
    }
    public double getX() {
        return x;
    }
    public void setX(double x) {
        this.x = x;
    }
    public double getY() {
        return y;
    }
    public void setY(double y) {
        this.y = y;
    }

    public Note(MapData.ViewLevel vl, double x, double y) {
        this.viewLevel = vl;
        this.x = x;
        this.y = y;
        this.title = "";
        this.details = "";
    }

    //properties for City generation.
    public void generateCityInfo() {
        String governments = Information.props.getProperty("City.Governments","");
        // Entries must be separated by comma plus space, since "A,B" stays one entry. The index
        // runs 0 to length-1, and the pick replaces any existing details.
        String[] govts = governments.split(", ");
        details = govts[(int)(Math.random()*govts.length)];
        System.out.println("generateCityInfo():"+details);
    }

    public void generateRuinsInfo() {
        String[] subbullets = Information.props.getProperty("Ruins", "").split(",");
        for (String sub:subbullets) {
            sub = sub.trim();
            // Unlike the city method, this appends one list item per sub-bullet to the existing
            // details. Names are trimmed, but items split on a bare comma keep any leading space.
            String[] items = Information.props.getProperty("Ruins."+sub, "").split(",");
            details += "<li>"+sub+":"+items[(int)(Math.random()*items.length)]+"</li>\n";
        }
        System.out.println("generateRuinsInfo():"+details);
    }

}
