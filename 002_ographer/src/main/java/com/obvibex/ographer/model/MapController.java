package com.obvibex.ographer.model;

import com.obvibex.ographer.data.FeatureDecoration;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.generator.city.CityDataGenerator;
import com.obvibex.ographer.map.LocationAndScale;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.MapLogic;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapLabel;
import com.obvibex.ographer.model.mapobjects.Note;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.ui.MapUI;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.undo.Point;
import com.obvibex.ographer.undo.UndoAction;
import com.obvibex.ographer.undo.UndoActionGroup;
import com.obvibex.ographer.undo.UndoRedoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.text.TextAlignment;
import javafx.util.Pair;

// Map-editing operations for placing, updating and deleting features, notes and terrain,
// plus a helper that merges two polygons along their shared edges.
public class MapController {
    final MapData mapData;
    final MapUI mapUI;
    final UndoRedoHandler undoRedoHandler;
    private final WLogger loggerUI;

    public MapController(MapData md, MapUI mu, WLogger loggerUI) {
        this.mapData = md;
        this.mapUI = mu;
        this.loggerUI = loggerUI;
        this.undoRedoHandler = new UndoRedoHandler(mapData, loggerUI);
    }

    /**
     * Joins two polygons that share one or more edges into one outline by dropping the shared
     * edges. Each polygon's points are a flat x,y list, and an edge counts as shared only when it
     * runs in the opposite direction, within 5 units per coordinate, as an edge of the other
     * polygon.
     */
    public static Polygon makeCombinedPolygon(Polygon a, Polygon b) {
        List<Line> linesa = new ArrayList<>();
        // Builds one edge per vertex from point i to the next point, and the modulo wraps the last
        // vertex back to the first. With 3 vertices (6 values) and i = 4, the edge ends at indices
        // 0 and 1.
        for (int i = 0; i < a.getPoints().size() - 1; i += 2) {
            linesa.add(new Line(a.getPoints().get(i), a.getPoints().get(i + 1), a.getPoints().get((i + 2) % a.getPoints().size()), a.getPoints().get((i + 3) % a.getPoints().size())));
        }
        List<Line> linesb = new ArrayList<>();
        for (int i = 0; i < b.getPoints().size() - 1; i += 2) {
            linesb.add(new Line(b.getPoints().get(i), b.getPoints().get(i + 1), b.getPoints().get((i + 2) % b.getPoints().size()), b.getPoints().get((i + 3) % b.getPoints().size())));
        }
        // The unmatched edges of a are rotated so that the run after the shared edges comes first
        // and the run before them is appended last. The outline of a then starts just past the
        // shared boundary and ends just before it.
        List<Line> linesbeforematcha = new ArrayList<>();
        List<Line> resultlinesa = new ArrayList<>();
        boolean ahadmatches = false;
        for (Line linea : linesa) {
            boolean match = false;
            for (Line lineb : linesb) {
                if (areLinesSame(linea, lineb)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                ahadmatches = true;
            }
            else {
                // Once a shared edge has been seen, later unmatched edges go straight into the
                // result. Edges seen before the first match wait in linesbeforematcha.
                if (ahadmatches) {
                    resultlinesa.add(linea);
                    continue;
                }
                linesbeforematcha.add(linea);
            }
        }
        // With no shared edges at all, resultlinesa is still empty here, so this adds every edge
        // of a in its original order.
        resultlinesa.addAll(linesbeforematcha);
        List<Line> linesbeforematchb = new ArrayList<>();
        List<Line> resultlinesb = new ArrayList<>();
        boolean bhadmatches = false;
        // The same rotation is applied to b, so that b's outline can be joined onto the end of
        // a's.
        for (Line lineb : linesb) {
            boolean match = false;
            for (Line linea : linesa) {
                if (areLinesSame(linea, lineb)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                bhadmatches = true;
            }
            else {
                if (bhadmatches) {
                    resultlinesb.add(lineb);
                    continue;
                }
                linesbeforematchb.add(lineb);
            }
        }
        resultlinesb.addAll(linesbeforematchb);
        // Only the start point of each kept edge is emitted. Each end point is the start of the
        // next edge, and the polygon closes implicitly.
        Polygon p = new Polygon();
        for (Line l : resultlinesa) {
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }
        for (Line l : resultlinesb) {
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }
        return p;
    }

    /**
     * Checks for the reverse direction only: a's start against b's end and a's end against b's
     * start. Two edges traced the same way never match. The tolerance is strictly under 5.0 on
     * each coordinate.
     */
    static boolean areLinesSame(Line a, Line b) {
        double diffx1 = Math.abs(a.getStartX() - b.getEndX());
        double diffx2 = Math.abs(a.getEndX() - b.getStartX());
        double diffy1 = Math.abs(a.getStartY() - b.getEndY());
        double diffy2 = Math.abs(a.getEndY() - b.getStartY());
        return diffx1 < 5.0 && diffx2 < 5.0 && diffy1 < 5.0 && diffy2 < 5.0;
    }

    public UndoRedoHandler getUndoRedoHandler() {
        return this.undoRedoHandler;
    }

    /**
     * Calls generateResources on every terrain cell of the given view level. A null cell in the
     * grid would throw.
     */
    public void regenerateResources(ViewLevel vl) {
        Terrain[][] t = this.mapData.getTerrain(vl);
        for (Terrain[] terrains : t) {
            for (Terrain terrain : terrains) {
                terrain.generateResources();
            }
        }
    }

    /**
     * Convenience overload that records everything the placement does in a new undo group and
     * pushes it as a single undo step.
     */
    public Feature placeFeature(ViewLevel vl, Point2D pt, String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer layer, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, double labelScaleFactor, String labeltags, FeatureDecoration[] fds, double labelScale) {
        UndoActionGroup uag = new UndoActionGroup();
        Feature f = placeFeature(uag, vl, pt, t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, labeldist, labelpos, tags, isworld, iscontinent, iskingdom, isprovince, layer, style, text, fontFace, labelcolor, outlineSize, outlineColor, backgroundColor, dropShadowColor, dropShadowRadius, dropShadowSpread, labelrotate, isWorld, isContinent, isKingdom, isProvince, isBold, isItalic, gmOnly, labelScaleFactor, labeltags, fds, labelScale);
        this.getUndoRedoHandler().push(uag);
        return f;
    }

    /**
     * Adds the new feature's actions to the caller's group without pushing it, so the caller
     * decides when the step is committed.
     */
    public Feature placeFeature(UndoActionGroup uag, ViewLevel vl, Point2D pt, String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer layer, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, double labelScaleFactor, String labeltags, FeatureDecoration[] fds, double labelScale) {
        Feature fclone = createFeature(vl, t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, labeldist, labelpos, tags, isworld, iscontinent, iskingdom, isprovince, layer, style, text, fontFace, labelcolor, outlineSize, outlineColor, backgroundColor, dropShadowColor, dropShadowRadius, dropShadowSpread, labelrotate, isWorld, isContinent, isKingdom, isProvince, isBold, isItalic, gmOnly, labelScaleFactor, labeltags, fds);
        // Any type starting with "structure", in any case, also gets a settlement-level note at
        // the same point, parented to the feature. The note is added before the feature so that
        // one undo removes both.
        if (t.toLowerCase().startsWith("structure")) {
            Note n = new Note(ViewLevel.SETTLEMENT, pt.getX(), pt.getY());
            n.setTitle(CityDataGenerator.getName(t));
            n.setDetails(MapLogic.createStructureNoteDetails(t, pt.getX(), pt.getY()));
            n.setParent(fclone);
            this.mapUI.getMapData().getNotes().add(n);
            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.NOTE, n, null, null, null, null, null));
        }
        this.mapData.addNewFeature(vl, uag, fclone, pt.getX(), pt.getY());
        // The label location is set from the feature's location only after addNewFeature, because
        // that is where the feature's location at this level is assigned.
        fclone.getLabel().setLocationAndScale(vl, new LocationAndScale(labelScale, fclone.getLocation(vl)));
        return fclone;
    }

    /**
     * Builds the feature and its centred label but does not add either to the map or to undo
     * history. Here the label's world, continent, kingdom, province and gm-only flags come from
     * the caller.
     */
    public Feature createFeature(ViewLevel vl, String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer layer, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, double adjustScaleFactor, String labeltags, FeatureDecoration[] fds) {
        MapLabel ml = MapLabel.builder().style(style).text(text).fontFace(fontFace).color(labelcolor).outlineSize(outlineSize).outlineColor(outlineColor).backgroundColor(backgroundColor).dropShadowColor(dropShadowColor).dropShadowRadius(dropShadowRadius).dropShadowSpread(dropShadowSpread).rotate(labelrotate).isWorld(isWorld).isContinent(isContinent).isKingdom(isKingdom).isProvince(isProvince).isBold(isBold).isItalic(isItalic).gmOnly(gmOnly).textAlignment(TextAlignment.CENTER).tags(labeltags).mapLayer(layer).build();
        Feature fclone = new Feature(t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, ml, labeldist, labelpos, tags, isworld, iscontinent, iskingdom, isprovince, layer);
        // Decorations are copied by index into the feature's own array. The fds array must be no
        // longer than that array.
        if (fds != null) {
            for (int index = 0; index < fds.length; ++index) {
                fclone.getFeatureDecorations()[index] = fds[index];
            }
        }
        return fclone;
    }

    /**
     * Creates a label when the feature has none, otherwise changes only the text of the existing
     * label. Every style argument is ignored when a label already exists.
     */
    public void createOrUpdateFeatureMapLabel(boolean undoEnabled, Feature f, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isBold, boolean isItalic, MapLayer layer) {
        MapLabel ml = f.getLabel();
        if (ml == null) {
            // With no layer given, the label goes on the "Features" layer. If that layer is
            // missing, it is created and inserted at index 1, so the layer list must already hold
            // at least one entry.
            if (layer == null) {
                layer = this.mapUI.getMapData().getMapLayer("Features");
                if (layer == null) {
                    layer = new MapLayer("Features");
                    this.mapUI.getMapData().getMapLayers().add(1, layer);
                }
            }
            ml = MapLabel.builder().style(style).text(text).fontFace(fontFace).color(labelcolor).outlineSize(outlineSize).outlineColor(outlineColor).backgroundColor(backgroundColor).dropShadowColor(dropShadowColor).dropShadowRadius(dropShadowRadius).dropShadowSpread(dropShadowSpread).rotate(labelrotate).isWorld(false).isContinent(false).isKingdom(false).isProvince(false).isBold(isBold).isItalic(isItalic).gmOnly(false).textAlignment(TextAlignment.CENTER).tags(null).mapLayer(layer).build();
            // The undo entry is pushed before setLabel runs. It carries the new label object
            // rather than the previous value.
            if (undoEnabled) {
                this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, f, ml, null, "text", null, null));
            }
            f.setLabel(ml);
        }
        else {
            if (undoEnabled) {
                this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, f, text, ml.getText(), "text", null, null));
            }
            ml.setText(text);
        }
    }

    /**
     * When uag is null, a new group is created and pushed here. Otherwise the caller owns pushing
     * the group.
     */
    public void deleteFeature(Feature f, UndoActionGroup uag) {
        boolean pushhere = false;
        if (uag == null) {
            uag = new UndoActionGroup();
            pushhere = true;
        }
        // Removes at most one child note. The break also matters because the list is changed while
        // it is being iterated.
        for (Note n : this.mapUI.getMapData().getNotes()) {
            if (n.getParent() == f) {
                uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.NOTE, n, null, null, null, null, null));
                this.mapUI.getMapData().getNotes().remove(n);
                break;
            }
        }
        this.mapData.getFeatures().remove(f);
        uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.FEATURE, f, null, null, null, null, null));
        if (pushhere) {
            this.getUndoRedoHandler().push(uag);
        }
    }

    /**
     * Unlike the other delete methods, uag must not be null, and nothing is pushed here.
     */
    public void deleteNote(Note n, UndoActionGroup uag) {
        this.mapData.getNotes().remove(n);
        uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.NOTE, n, null, null, null, null, null));
    }

    /**
     * Extra terrain on the base "Terrain Land" and "Terrain Water" layers is ignored. No undo
     * action is recorded for those layers, even when a group is given.
     */
    public void addExtraTerrain(Terrain terrain, MapLayer ml, Pair<Double, Double> modelCoords, UndoActionGroup uag) {
        if (ml.getName().equals("Terrain Land")) {
            return;
        }
        if (ml.getName().equals("Terrain Water")) {
            return;
        }
        boolean pushHere = false;
        if (uag == null) {
            uag = new UndoActionGroup();
            pushHere = true;
        }
        Pair<MapLayer, Point> mapLayerAndLocation = new Pair<MapLayer, Point>(ml, new Point(modelCoords.getKey(), modelCoords.getValue()));
        // The terrain keeps its own layer and location so that deleteTerrain can find its map
        // entry later.
        terrain.setMapLayerAndLocation(mapLayerAndLocation);
        Map<Point, Terrain> terrainOnLayer = this.mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
        if (terrainOnLayer == null) {
            terrainOnLayer = new HashMap<>();
            this.mapData.getExtraTerrainByLayer().put(mapLayerAndLocation.getKey(), terrainOnLayer);
        }
        // A terrain already at the same point on this layer is replaced, and the replaced terrain
        // gets no undo entry.
        terrainOnLayer.put(mapLayerAndLocation.getValue(), terrain);
        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.TERRAIN, terrain, null, null, mapLayerAndLocation, null, null));
        if (pushHere) {
            this.getUndoRedoHandler().push(uag);
        }
    }

    /**
     * Returns where the terrain was. If it is extra terrain, that is its stored layer and
     * location. If it is grid terrain, the cell is reset to "Border Only" and a "Temp" layer with
     * the grid coordinates is returned. If it is neither, the method returns null and changes
     * nothing.
     */
    public Pair<MapLayer, Point> deleteTerrain(Terrain terrain, UndoActionGroup uag) {
        boolean pushhere = false;
        if (uag == null) {
            uag = new UndoActionGroup();
            pushhere = true;
        }
        Pair<MapLayer, Point> mapLayerAndLocation = terrain.getMapLayerAndLocation();
        if (mapLayerAndLocation != null) {
            // This assumes the terrain's layer still has an entry in the map. A missing layer map
            // would throw.
            Map<Point, Terrain> locAndTerrain = this.mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
            locAndTerrain.remove(mapLayerAndLocation.getValue());
            uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.TERRAIN, terrain, null, null, mapLayerAndLocation, null, null));
        }
        else if (terrain.getGridTempX() >= 0 && terrain.getGridTempY() >= 0) {
            List<Terrain> terrainList = new ArrayList<>();
            terrainList.add(new Terrain("Border Only", true));
            Point2D coords = new Point2D(terrain.getGridTempX(), terrain.getGridTempY());
            // The cell is reset while its background colour, gm-only flag, icy flag, elevation and
            // resources are kept. Only the terrain type and icon are cleared.
            this.mapData.changeTerrain(uag, terrainList, coords, this.mapUI.viewLevel, this.mapUI.viewLevel, false, terrain.getBackgroundColor(), terrain.isGmOnly(), terrain.isIcy(), false, terrain.getElevation(), terrain.getExtraInfo().getResources());
            mapLayerAndLocation = new Pair<>(new MapLayer("Temp"), new Point(terrain.getGridTempX(), terrain.getGridTempY()));
        }
        if (pushhere) {
            this.getUndoRedoHandler().push(uag);
        }
        return mapLayerAndLocation;
    }

    public void updateFeatureTags(boolean undoEnabled, Feature f, String tags) {
        // Each update method clones the feature before and after the change. Undo gets both full
        // snapshots rather than a single field value.
        Feature old = f.clone();
        f.setTags(tags);
        if (undoEnabled) {
            this.mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    public void updateFeatureMapLayer(boolean undoEnabled, Feature f, MapLayer ml) {
        Feature old = f.clone();
        // Nothing changes and nothing is pushed if the layer is the same. A null current layer is
        // always replaced.
        if (old.getMapLayer() != null && old.getMapLayer().equals(ml)) {
            return;
        }
        f.setMapLayer(ml);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    public void updateFeatureHideTerrainIcon(boolean undoEnabled, Feature f, boolean selected) {
        Feature old = f.clone();
        f.setHideTerrainIcon(selected);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "hideterrainicon", null, null));
        }
    }

    public void updateFeaturePlaceFreely(boolean undoEnabled, Feature f, boolean selected) {
        Feature old = f.clone();
        f.setPlaceFreely(selected);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "placefreely", null, null));
        }
    }

    /**
     * This method and updateFeatureRingColor always record undo, because they take no undoEnabled
     * flag.
     */
    public void updateFeatureOverrideColor(Feature f, Color newval) {
        Feature old = f.clone();
        f.setOverrideColor(newval);
        this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
    }

    public void updateFeatureFillHexBottom(boolean undoEnabled, Feature f, boolean selected) {
        Feature old = f.clone();
        f.setFillHexBottom(selected);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "fillhexbottom", null, null));
        }
    }

    public void updateFeatureRingColor(Feature f, Color newval) {
        Feature old = f.clone();
        f.setRing(newval);
        this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "ring", null, null));
    }

    public void updateFeatureScale(boolean undoEnabled, Feature f, Double newval) {
        Feature old = f.clone();
        f.setScale(newval);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    public void updateFeatureScaleHt(boolean undoEnabled, Feature f, Double newval) {
        Feature old = f.clone();
        f.setScaleHt(newval);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    public void updateFeatureRotate(boolean undoEnabled, Feature f, Double newval) {
        Feature old = f.clone();

        f.setRotate(newval);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }
}
