/*
 * Holds a map note: its title, free text details, named tables, colour, a position for each view
 * level, and flags for which levels show it. The four-argument constructor sets the level the note
 * was placed at; the key methods, getXMLString and clone all read that level's position, so they
 * need a note built that way. generateNoteInfo fills in details, and for structures also tables
 * and sometimes a title, by calling the city and world generators. getXMLString writes the whole
 * note, with tables as tab-separated rows and every stored position. getTableDataHTMLString
 * renders the same tables. clone copies positions and tables so edits to the copy stay separate
 * from the original.
 */
package com.obvibex.ographer.model.mapobjects;

import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.generator.world.WorldAndNameData;
import com.obvibex.ographer.map.MapDataIO;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.NoteTable;
import com.obvibex.ographer.model.TableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

public class Note extends MapObject {
    /**
     * Set only by the four-argument constructor; the key strings and clone look up the position
     * stored for this level.
     */
    private ViewLevel originalViewLevel;
    private Feature parent;

    private String title;
    private String filename;
    private String details;
    private boolean isWorld;
    private boolean isContinent;
    private boolean isKingdom;
    private boolean isProvince;
    private Color color = Color.YELLOW;
    /**
     * Random for each instance, so a clone gets a new value; getXMLString does not write it.
     */
    public final UUID uuid = UUID.randomUUID();
    /**
     * Only levels given to setLocation have an entry; getLocation returns null for any other
     * level.
     */
    private Map<ViewLevel, Point2D> location = new HashMap<>();
    /**
     * A TreeMap, so the XML and HTML output list tables in natural string order of their keys.
     */
    private final Map<String, NoteTable> tableData = new TreeMap<>();

    /**
     * Joins the level's string form with the raw coordinates, e.g. a level printed as WORLD at
     * (12.7, 3.0) gives "WORLD,12.7,3.0".
     */
    public String getKey() {
        return originalViewLevel + "," + location.get(originalViewLevel).getX() + "," + location.get(originalViewLevel).getY();
    }
    /**
     * Casts each coordinate to int, which truncates toward zero: the same note gives "WORLD-12-3",
     * and -0.5 becomes 0.
     */
    public String getKeyInt() {
        return originalViewLevel + "-" + (int)location.get(originalViewLevel).getX() + "-" + (int)location.get(originalViewLevel).getY();
    }

    public String getTitle() { return title; }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Rebuilds details from string values, joined with no separator in the map's iteration order.
     * NoteTable values are added to tableData under their key, replacing a table with the same key
     * but keeping all others. Values of any other type are dropped. An empty map leaves details as
     * "".
     */
    public void setDetails(Map<String, Object> map) {
        StringBuilder s = new StringBuilder();
        for (String k: map.keySet()) {
            var val = map.get(k);
            if (val instanceof String) {
                s.append(val);
            } else if (val instanceof NoteTable) {
                tableData.put(k, (NoteTable) map.get(k));
            }
        }
        details = s.toString();
    }

    public String getFilename() { return filename; }

    public void setFilename(String filename) { this.filename = filename; }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public boolean isWorld() { return isWorld; }

    public void setWorld(boolean world) { isWorld = world; }

    public boolean isContinent() {
        return isContinent;
    }

    public void setContinent(boolean continent) {
        isContinent = continent;
    }

    public boolean isKingdom() {
        return isKingdom;
    }

    public void setKingdom(boolean kingdom) {
        isKingdom = kingdom;
    }

    public boolean isProvince() {
        return isProvince;
    }

    public void setProvince(boolean province) {
        isProvince = province;
    }

    public Feature getParent() {
        return parent;
    }

    public void setParent(Feature parent) {
        this.parent = parent;
    }

    public Point2D getLocation(ViewLevel vl){
        return location.get(vl);
    }

    public void setLocation(ViewLevel vl, Point2D pt){
        location.put(vl, pt);
    }

    public ViewLevel getOriginalViewLevel() {
        return originalViewLevel;
    }

    public Map<String, NoteTable> getTableData(){
        return tableData;
    }

    /**
     * Clears the current tables, then copies each one: new heading and row objects and a new
     * observable list. Later edits to the source tables therefore do not reach this note.
     */
    public void setTableData(Map<String, NoteTable> t){
        tableData.clear();
        for (String tablekey: t.keySet()){
            NoteTable oldnt = t.get(tablekey);
            TableData newheadings = new TableData(
                    oldnt.getHeadings().getA(), oldnt.getHeadings().getB(), oldnt.getHeadings().getC(), oldnt.getHeadings().getD(),
                    oldnt.getHeadings().getE(), oldnt.getHeadings().getF(), oldnt.getHeadings().getG(), oldnt.getHeadings().getH()
            );
            List<TableData> data = new ArrayList<>();
            for (TableData olddata: oldnt.getData()){
                data.add(new TableData(olddata.getA(), olddata.getB(), olddata.getC(), olddata.getD(), olddata.getE(),
                        olddata.getF(), olddata.getG(), olddata.getH()));
            }

            tableData.put(tablekey, new NoteTable(newheadings, FXCollections.observableArrayList(data)));
        }
    }

    /**
     * All four level flags start true, and the text fields start as empty strings rather than
     * null.
     */
    public Note(ViewLevel vl, double x, double y){
        originalViewLevel = vl;
        setLocation(vl, new Point2D(x, y));
        title = "";
        details = "";
        filename="";
        isWorld = true;
        isContinent = true;
        isKingdom = true;
        isProvince = true;
    }

    /**
     * Leaves the original level and position unset; getKey, getKeyInt, getXMLString and clone need
     * them.
     */
    public Note(){}

    public void generateNoteInfo(ViewLevel vl, String featurename){
        generateNoteInfo(vl, featurename, null);
    }

    /**
     * Feature names that start with "structure", in any case, get generated structure details for
     * this level's position. Other names replace details with world feature text and leave the
     * tables as they are.
     */
    public void generateNoteInfo(ViewLevel vl, String featurename, String specificInfo){
        if (featurename.toLowerCase().startsWith("structure")){
            if (getTitle().equals("")){
                // An existing title is kept; a random one is generated only when the title is
                // empty.
                setTitle(CityDataGenerator.getName(featurename)); //use random name only if no name already
            }
            Point2D loc = getLocation(vl);
            Map<String, Object> newDetails = MapLogic.createStructureNoteDetails(featurename, loc.getX(), loc.getY());

            if (specificInfo!=null){
                // Keeps just the entry with this key. If the generated map has no such key,
                // details become "" and no tables are added.
                newDetails.keySet().removeIf(key -> !key.equals(specificInfo));
            }
            setDetails(newDetails);
        } else{
            details = WorldAndNameData.generateFeatureNoteData(featurename);
        }
    }

    /**
     * Writes one note element. The key, level, file name, parent UUID (or "" when there is no
     * parent), colour, flags and title are attributes. Details go in a CDATA notetext element,
     * followed by one table element per stored table.
     */
    public String getXMLString(){
        StringBuilder sb = new StringBuilder("<note key=\"" + getKey() + "\"");
        sb.append(" originalViewLevel=\"").append(originalViewLevel).append("\" filename=\"").append(MapDataIO.toEscapedXML(filename)).append("\" parent=\"").append(parent!=null? getParent().getUUID(): "").append("\"");
        // Yellow, the default colour, is written as "1.0,1.0,0.0,1.0" (red, green, blue, opacity).
        if (getColor() != null) {   //color components as javafx 0-1 values
            sb.append(" color=\"").append(getColor().getRed()).append(",").append(getColor().getGreen()).append(",").append(getColor().getBlue()).append(",").append(getColor().getOpacity()).append("\"");
        }
        sb.append(" isWorld=\"").append(isWorld()).append("\" isContinent=\"").append(isContinent()).append("\" isKingdom=\"").append(isKingdom()).append("\" isProvince=\"").append(isProvince()).append("\"");
        sb.append(" title=\"").append(MapDataIO.toEscapedXML(title)).append("\">\n");
        sb.append("<notetext><![CDATA[").append(MapDataIO.toEscapedXML(details, false)).append("]]></notetext>");
        for (String k: tableData.keySet()){
            NoteTable nt = tableData.get(k);
            // Table keys and the headings are escaped into attributes.
            sb.append("\n<table key=\"").append(MapDataIO.toEscapedXML(k)).append("\" headingA=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getA())).append("\" headingB=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getB())).append("\" headingC=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getC())).append("\" headingD=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getD())).append("\" headingE=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getE())).append("\" headingF=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getF())).append("\" headingG=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getG())).append("\" headingH=\"").append(MapDataIO.toEscapedXML(nt.getHeadings().getH())).append("\">");
            sb.append("<![CDATA[");
            for (TableData tdata: nt.getData()){
                // Each row becomes one line of eight tab-separated values. Unlike the headings,
                // these values are written without escaping.
                sb.append(tdata.getA()).append("\t").append(tdata.getB()).append("\t").append(tdata.getC()).append("\t").append(tdata.getD()).append("\t").append(tdata.getE()).append("\t").append(tdata.getF()).append("\t").append(tdata.getG()).append("\t").append(tdata.getH()).append("\n");
            }
            sb.append("]]></table>");
        }
        // Positions are written in this fixed level order, and only for the levels that have one.
        appendLocationXML(sb, ViewLevel.COSMIC);
        appendLocationXML(sb, ViewLevel.WORLD);
        appendLocationXML(sb, ViewLevel.CONTINENT);
        appendLocationXML(sb, ViewLevel.KINGDOM);
        appendLocationXML(sb, ViewLevel.PROVINCE);
        appendLocationXML(sb, ViewLevel.SETTLEMENT);
        appendLocationXML(sb, ViewLevel.BATTLEMAT);
        sb.append("</note>\n");
        return sb.toString();
    }

    private void appendLocationXML(StringBuilder sb, ViewLevel vl){
        if (getLocation(vl)!=null){
            Point2D loc = getLocation(vl);
            sb.append("<location viewLevel=\"").append(vl.name()).append("\" x=\"").append(loc.getX()).append("\" y=\"").append(loc.getY()).append("\" />");
        }
    }

    /**
     * One h3 heading per table key, followed by a table with a heading row and one row per data
     * entry. The text is inserted as is, without HTML escaping.
     */
    public String getTableDataHTMLString(){
        StringBuilder sb = new StringBuilder();
        for (String k: tableData.keySet()){
            NoteTable nt = tableData.get(k);
            sb.append("<h3>").append(k).append("</h3>\n<table>\n<tr>\n");
            String[] headings = new String[]{
                    nt.getHeadings().getA(), nt.getHeadings().getB(), nt.getHeadings().getC(), nt.getHeadings().getD(),
                    nt.getHeadings().getE(), nt.getHeadings().getF(), nt.getHeadings().getG(), nt.getHeadings().getH()
            };
            for (String h: headings){
                sb.append("<th>").append(h).append("</th>");
            }
            sb.append("</tr>\n");
            for (TableData tdata: nt.getData()){
                sb.append("<tr><td>").append(tdata.getA()).append("</td><td>")
                        .append(tdata.getB()).append("</td><td>")
                        .append(tdata.getC()).append("</td><td>")
                        .append(tdata.getD()).append("</td><td>")
                        .append(tdata.getE()).append("</td><td>")
                        .append(tdata.getF()).append("</td><td>")
                        .append(tdata.getG()).append("</td><td>")
                        .append(tdata.getH()).append("</td></tr>\n");
            }
            sb.append("</table>\n");
        }
        return sb.toString();
    }

    @Override
    public MapObject clone(){
        // The constructor sets the original level and resets the flags, so the flags are copied
        // again below.
        Note n = new Note(originalViewLevel, location.get(originalViewLevel).getX(), location.get(originalViewLevel).getY());
        n.setTitle(title);
        // Colour and parent are shared with the copy; only positions and tables get new objects.
        n.setColor(color);
        n.setParent(parent);
        for (ViewLevel vl: location.keySet()){
            n.setLocation(vl, new Point2D(location.get(vl).getX(), location.get(vl).getY()));
        }
        n.setFilename(filename);
        n.setDetails(details);
        // setTableData gives the copy its own table and row objects.
        n.setTableData(tableData);
        n.setWorld(isWorld);
        n.setContinent(isContinent);
        n.setKingdom(isKingdom);
        n.setProvince(isProvince);
        return n;
    }
}
