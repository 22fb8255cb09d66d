/*
 * Applies map edits for features, notes, labels, shapes, terrain tiles and layers to the map
 * model, and records each change as an UndoAction or UndoActionGroup on one UndoRedoHandler. Most
 * mutators follow one sequence: clone the object, change it, clone it again, and push a MODIFY
 * action holding the new and old snapshots. That action goes either straight to the handler or
 * into a group the caller supplies, so several edits undo as one step. Geometry helpers build
 * tile-shaped polygons, merge or subtract polygons along shared edges, insert vertices into
 * polygons and paths, and widen a path into a tapered polygon. Terrain painting covers single
 * tiles, a wide-area brush, flood fill, whole-map replacement and colour matching from an underlay
 * image, all through the map data's changeTerrain.
 */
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
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.typesstyles.TextureType;
import com.obvibex.ographer.ui.Worldographer;
import com.obvibex.ographer.undo.PointInt;
import java.util.Iterator;
import java.util.TreeMap;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import com.obvibex.ographer.data.HexOrientation;
import javafx.scene.image.Image;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Arc;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;
import com.obvibex.ographer.undo.Undoable;
import com.obvibex.ographer.undo.UndoAction.Action;
import com.obvibex.ographer.undo.UndoAction.Thing;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import com.obvibex.ographer.model.typesstyles.ResourceType;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.transform.Scale;


// Map-editing operations for placing, updating and deleting features, notes and terrain,
// plus a helper that merges two polygons along their shared edges.
public class MapController {
    /**
     * Map model that most edits read and change. Some methods reach the model through
     * mapUI.getMapData() instead, and the two are used side by side throughout.
     */
    final MapData mapData;
    /**
     * Editor view that supplies the current view level, the current selection, canvas geometry,
     * the drag state and the curve control points kept between clicks.
     */
    final MapUI mapUI;
    /**
     * Created in the constructor. Every undo push in this class ends up on this handler, whether
     * it is reached directly or through mapUI.getController().
     */
    final UndoRedoHandler undoRedoHandler;
    /**
     * Receives progress lines while selected shapes are being joined.
     */
    private final WLogger loggerUI;

    /**
     * Keeps the given model, view and logger, and creates the undo handler from the same model and
     * logger.
     */
    public MapController(MapData md, MapUI mu, WLogger loggerUI) {
        this.mapData = md;
        this.mapUI = mu;
        this.loggerUI = loggerUI;
        this.undoRedoHandler = new UndoRedoHandler(mapData, loggerUI);
    }

    /**
     * Merges two polygons that touch along one or more edges into one outline. Each flat point
     * list is turned into closed edges. An edge of a counts as shared when some edge of b runs the
     * opposite way over it (see areLinesSame), and shared edges are dropped from both polygons.
     * The start points of the remaining edges of a, then of b, form the new polygon.
     */
    public static Polygon makeCombinedPolygon(Polygon a, Polygon b) {
        List<Line> linesa = new ArrayList<>();
        // The pair at i, i+1 starts an edge that ends at the next pair. The modulo wraps the last
        // vertex back to the first, so n vertices give n edges and the outline is closed.
        for (int i = 0; i < a.getPoints().size() - 1; i += 2) {
            linesa.add(new Line(a.getPoints().get(i), a.getPoints().get(i + 1), a.getPoints().get((i + 2) % a.getPoints().size()), a.getPoints().get((i + 3) % a.getPoints().size())));
        }
        List<Line> linesb = new ArrayList<>();
        // Builds b's edges the same way and in b's own vertex order. Unlike subtractPolygon, b is
        // not reversed here, so a match means the two polygons traverse the shared edge in
        // opposite directions, as two neighbours with the same winding do.
        for (int i = 0; i < b.getPoints().size() - 1; i += 2) {
            linesb.add(new Line(b.getPoints().get(i), b.getPoints().get(i + 1), b.getPoints().get((i + 2) % b.getPoints().size()), b.getPoints().get((i + 3) % b.getPoints().size())));
        }
        List<Line> linesbeforematcha = new ArrayList<>();
        List<Line> resultlinesa = new ArrayList<>();
        boolean ahadmatches = false;
        // Scans a's edges in order. Shared edges are dropped. Unshared edges before the first
        // shared one are held back, and unshared edges after it go straight to the result, which
        // rotates a's outline so it begins just after the seam.
        for (Line linea : linesa) {
            boolean match = false;
            for (Line lineb : linesb) {
                if (areLinesSame(linea, lineb)) {
                    match = true;
                    break;
                }
            }
            // One match is enough to switch every later unmatched edge into the result list
            // directly.
            if (match) {
                ahadmatches = true;
            }
            else {
                if (ahadmatches) {
                    resultlinesa.add(linea);
                    continue;
                }
                linesbeforematcha.add(linea);
            }
        }
        // Appending the held-back edges completes the rotation, so a's kept edges form one
        // continuous chain. If a shares no edge, every edge is held back and a keeps its original
        // order.
        resultlinesa.addAll(linesbeforematcha);
        List<Line> linesbeforematchb = new ArrayList<>();
        List<Line> resultlinesb = new ArrayList<>();
        boolean bhadmatches = false;
        // Applies the same rotation to b, matching against a's full edge list, so b's kept chain
        // starts just after its own seam.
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
        // Only edge start points are emitted, because each kept edge ends where the next one
        // starts, except at the seams where the two chains meet. Example: a =
        // (0,0),(10,0),(10,10),(0,10) and b = (10,0),(20,0),(20,10),(10,10). a keeps edges
        // starting at (10,10), (0,10) and (0,0), and b keeps edges starting at (10,0), (20,0) and
        // (20,10). The result is the 20 by 10 rectangle, with (10,10) and (10,0) remaining as
        // collinear vertices.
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
     * Treats two edges as the same edge traversed in opposite directions. a's start must be near
     * b's end and a's end near b's start, with each coordinate within 5 units. Example: a from
     * (10,0) to (10,10) and b from (12,11) to (9,2) match, since the differences are 1, 2, 2 and
     * 1. The same b with its ends swapped does not match. Edges that run the same way only match
     * when a caller reverses one polygon first, as subtractPolygon does.
     */
    static boolean areLinesSame(Line a, Line b) {
        double diffx1 = Math.abs(a.getStartX() - b.getEndX());
        double diffx2 = Math.abs(a.getEndX() - b.getStartX());
        double diffy1 = Math.abs(a.getStartY() - b.getEndY());
        double diffy2 = Math.abs(a.getEndY() - b.getStartY());
        // The test is strict and applied to each axis separately, so a difference of exactly 5 on
        // any coordinate fails.
        return diffx1 < 5.0 && diffx2 < 5.0 && diffy1 < 5.0 && diffy2 < 5.0;
    }

    /**
     * Lets callers push their own actions and groups onto the same stack this controller uses.
     */
    public UndoRedoHandler getUndoRedoHandler() {
        return this.undoRedoHandler;
    }

    /**
     * Calls generateResources on every tile of the level's grid in turn. The grid for vl must
     * exist, because the array is iterated without a check.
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
     * Places one feature as a single undo step. A fresh group collects everything the grouped
     * overload records, including a structure note, and is pushed once after placement finishes.
     */
    public Feature placeFeature(ViewLevel vl, Point2D pt, String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer layer, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, double labelScaleFactor, String labeltags, FeatureDecoration[] fds, double labelScale) {
        UndoActionGroup uag = new UndoActionGroup();
        Feature f = placeFeature(uag, vl, pt, t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, labeldist, labelpos, tags, isworld, iscontinent, iskingdom, isprovince, layer, style, text, fontFace, labelcolor, outlineSize, outlineColor, backgroundColor, dropShadowColor, dropShadowRadius, dropShadowSpread, labelrotate, isWorld, isContinent, isKingdom, isProvince, isBold, isItalic, gmOnly, labelScaleFactor, labeltags, fds, labelScale);
        this.getUndoRedoHandler().push(uag);
        return f;
    }

    /**
     * Builds the feature with createFeature, may attach a structure note, adds the feature to the
     * model at pt through mapData.addNewFeature, and then positions its label. Actions go into the
     * caller's group and nothing is pushed here, so callers such as the dynamic terrain fill can
     * batch many placements. t must be non-null because it is lowercased for the structure check.
     */
    public Feature placeFeature(UndoActionGroup uag, ViewLevel vl, Point2D pt, String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer layer, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, double labelScaleFactor, String labeltags, FeatureDecoration[] fds, double labelScale) {
        Feature fclone = createFeature(vl, t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, labeldist, labelpos, tags, isworld, iscontinent, iskingdom, isprovince, layer, style, text, fontFace, labelcolor, outlineSize, outlineColor, backgroundColor, dropShadowColor, dropShadowRadius, dropShadowSpread, labelrotate, isWorld, isContinent, isKingdom, isProvince, isBold, isItalic, gmOnly, labelScaleFactor, labeltags, fds);
        // Any type starting with "structure", in any case, also gets a note at the same level and
        // point, parented to the feature. The note is added before the feature so that one undo
        // removes both.
        if (t.toLowerCase().startsWith("structure")) {
            // The note sits at the feature's point on the same level. Its title and details come
            // from the city generator and the map logic helpers, using type t and these
            // coordinates.
            Note n = new Note(vl, pt.getX(), pt.getY());
            n.setTitle(CityDataGenerator.getName(t));
            n.setDetails(MapLogic.createStructureNoteDetails(t, pt.getX(), pt.getY()));
            // Linking the note to the feature lets deleteFeature find it by parent identity and
            // remove it along with the feature.
            n.setParent(fclone);
            this.mapUI.getMapData().getNotes().add(n);
            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.NOTE, n, null, null, null, null, null));
        }
        // Adds the feature at the point's coordinates and records its ADD action in the same
        // group, after the note's action.
        this.mapData.addNewFeature(vl, uag, fclone, pt.getX(), pt.getY());
        // The label's location and scale at vl come from the feature's location as it stands after
        // addNewFeature, scaled by labelScale. No other view level of the label is set here.
        fclone.getLabel().setLocationAndScale(vl, new LocationAndScale(labelScale, fclone.getLocation(vl)));
        return fclone;
    }

    /**
     * Builds an unplaced feature and its label without touching the model or the undo stack. The
     * label is always centre-aligned. Its level flags, GM-only flag, tags and layer come from the
     * label arguments, which are separate from the feature's own flags and tags.
     */
    public Feature createFeature(ViewLevel vl, String t, boolean placefreely, boolean hideterrainicon, boolean isgmonly, boolean fillhexbottom, Color ring, double rotate, Color overridecolor, double scale, double scaleHt, boolean hflip, boolean vflip, int labeldist, double labelpos, String tags, boolean isworld, boolean iscontinent, boolean iskingdom, boolean isprovince, MapLayer layer, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, double adjustScaleFactor, String labeltags, FeatureDecoration[] fds) {
        MapLabel ml = MapLabel.builder().style(style).text(text).fontFace(fontFace).color(labelcolor).outlineSize(outlineSize).outlineColor(outlineColor).backgroundColor(backgroundColor).dropShadowColor(dropShadowColor).dropShadowRadius(dropShadowRadius).dropShadowSpread(dropShadowSpread).rotate(labelrotate).isWorld(isWorld).isContinent(isContinent).isKingdom(isKingdom).isProvince(isProvince).isBold(isBold).isItalic(isItalic).gmOnly(gmOnly).textAlignment(TextAlignment.CENTER).tags(labeltags).mapLayer(layer).build();
        Feature fclone = new Feature(t, placefreely, hideterrainicon, isgmonly, fillhexbottom, ring, rotate, overridecolor, scale, scaleHt, hflip, vflip, ml, labeldist, labelpos, tags, isworld, iscontinent, iskingdom, isprovince, layer);
        // Decorations are stored slot by slot into the feature's own array, so fds may be shorter
        // than that array but not longer. A null fds leaves the array as the constructor made it.
        // The same decoration objects are stored, not copies.
        if (fds != null) {
            for (int index = 0; index < fds.length; ++index) {
                fclone.getFeatureDecorations()[index] = fds[index];
            }
        }
        return fclone;
    }

    /**
     * Ensures the feature has a label with the given text. If there is no label yet, a new one is
     * built from the style arguments. Otherwise only the text changes and every style argument is
     * ignored. Each branch pushes its own MODIFY_LABEL action when undoEnabled.
     */
    public void createOrUpdateFeatureMapLabel(boolean undoEnabled, Feature f, String style, String text, String fontFace, Color labelcolor, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double labelrotate, boolean isBold, boolean isItalic, MapLayer layer) {
        MapLabel ml = f.getLabel();
        if (ml == null) {
            // A new label needs a layer. Without one, the layer named Features is looked up; if it
            // is missing, it is created and inserted at index 1 of the layer list, which therefore
            // must already hold at least one layer.
            if (layer == null) {
                layer = this.mapUI.getMapData().getMapLayer("Features");
                if (layer == null) {
                    layer = new MapLayer("Features");
                    this.mapUI.getMapData().getMapLayers().add(1, layer);
                }
            }
            // A fresh label starts on no view level, not GM-only and untagged, whatever the
            // feature's own flags are.
            ml = MapLabel.builder().style(style).text(text).fontFace(fontFace).color(labelcolor).outlineSize(outlineSize).outlineColor(outlineColor).backgroundColor(backgroundColor).dropShadowColor(dropShadowColor).dropShadowRadius(dropShadowRadius).dropShadowSpread(dropShadowSpread).rotate(labelrotate).isWorld(false).isContinent(false).isKingdom(false).isProvince(false).isBold(isBold).isItalic(isItalic).gmOnly(false).textAlignment(TextAlignment.CENTER).tags(null).mapLayer(layer).build();
            if (undoEnabled) {
                // The undo action carries the new label as its new value and null as its old
                // value. It is recorded before setLabel attaches the label.
                this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, f, ml, null, "text", null, null));
            }
            f.setLabel(ml);
        }
        else {
            if (undoEnabled) {
                // Records the new and old text so undo can restore the existing label's previous
                // text.
                this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_LABEL, UndoAction.Thing.FEATURE, f, text, ml.getText(), "text", null, null));
            }
            ml.setText(text);
        }
    }

    /**
     * Removes a feature and its note. With a null group, a new group is made and pushed at the
     * end. With a caller's group, the actions are only added, so the caller decides when the whole
     * deletion becomes one undo step.
     */
    public void deleteFeature(Feature f, UndoActionGroup uag) {
        boolean pushhere = false;
        if (uag == null) {
            uag = new UndoActionGroup();
            pushhere = true;
        }
        // Only the first note whose parent is this exact feature object is removed. The loop
        // breaks right after the removal, which also stops the for-each iterator from continuing
        // over the list it just modified.
        for (Note n : this.mapUI.getMapData().getNotes()) {
            if (n.getParent() == f) {
                uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.NOTE, n, null, null, null, null, null));
                this.mapUI.getMapData().getNotes().remove(n);
                break;
            }
        }
        // The note's REMOVE action is recorded before the feature's, so the group lists them in
        // the order they were removed.
        this.mapData.getFeatures().remove(f);
        uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.FEATURE, f, null, null, null, null, null));
        if (pushhere) {
            this.getUndoRedoHandler().push(uag);
        }
    }

    /**
     * Removes the note from the model and records it in the caller's group. uag must be non-null,
     * and nothing is pushed here.
     */
    public void deleteNote(Note n, UndoActionGroup uag) {
        this.mapData.getNotes().remove(n);
        uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.NOTE, n, null, null, null, null, null));
    }

    /**
     * Puts a terrain piece on an extra layer at model coordinates. The two base layers, Terrain
     * Land and Terrain Water, are rejected and nothing is recorded for them. A null group means
     * this call makes and pushes its own group.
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
        // The model coordinates become a Point key from the undo package, allowing one terrain per
        // point on each layer.
        Pair<MapLayer, Point> mapLayerAndLocation = new Pair<MapLayer, Point>(ml, new Point(modelCoords.getKey(), modelCoords.getValue()));
        // The layer and point are stored on the terrain itself so deleteTerrain can find the right
        // map entry later without searching.
        terrain.setMapLayerAndLocation(mapLayerAndLocation);
        Map<Point, Terrain> terrainOnLayer = this.mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
        // Each layer's point map is created the first time a piece is placed on that layer.
        if (terrainOnLayer == null) {
            terrainOnLayer = new HashMap<>();
            this.mapData.getExtraTerrainByLayer().put(mapLayerAndLocation.getKey(), terrainOnLayer);
        }
        // A terrain already stored at the same point on this layer is replaced by this one.
        terrainOnLayer.put(mapLayerAndLocation.getValue(), terrain);
        // The ADD action carries the layer-and-point pair so undo knows where the piece lived.
        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.TERRAIN, terrain, null, null, mapLayerAndLocation, null, null));
        if (pushHere) {
            this.getUndoRedoHandler().push(uag);
        }
    }

    /**
     * Removes a terrain and reports where it was. A piece on an extra layer is taken out of its
     * layer map and a REMOVE action is recorded. A base-grid tile, recognised by non-negative
     * temporary grid coordinates, is instead repainted as Border Only terrain. Returns the stored
     * layer and point, a Temp layer with the grid point for a base tile, or null when neither case
     * applies.
     */
    public Pair<MapLayer, Point> deleteTerrain(Terrain terrain, UndoActionGroup uag) {
        boolean pushhere = false;
        if (uag == null) {
            uag = new UndoActionGroup();
            pushhere = true;
        }
        Pair<MapLayer, Point> mapLayerAndLocation = terrain.getMapLayerAndLocation();
        if (mapLayerAndLocation != null) {
            // Relies on the layer's point map that addExtraTerrain created when the piece was
            // placed.
            Map<Point, Terrain> locAndTerrain = this.mapData.getExtraTerrainByLayer().get(mapLayerAndLocation.getKey());
            locAndTerrain.remove(mapLayerAndLocation.getValue());
            uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.TERRAIN, terrain, null, null, mapLayerAndLocation, null, null));
        }
        else if (terrain.getGridTempX() >= 0 && terrain.getGridTempY() >= 0) {
            // The base tile is replaced with Border Only terrain that keeps the old tile's
            // background colour, GM-only and icy flags, elevation and resources. changeTerrain is
            // given uag for whatever actions it records.
            List<Terrain> terrainList = new ArrayList<>();
            terrainList.add(new Terrain("Border Only", true));
            Point2D coords = new Point2D(terrain.getGridTempX(), terrain.getGridTempY());
            // The current view level is passed as both the target level and the original level.
            this.mapData.changeTerrain(uag, terrainList, coords, this.mapUI.viewLevel, this.mapUI.viewLevel, false, terrain.getBackgroundColor(), terrain.isGmOnly(), terrain.isIcy(), false, terrain.getElevation(), terrain.getExtraInfo().getResources());
            // The Temp layer only carries the grid point back to the caller. It is not added to
            // the map's layer list here.
            mapLayerAndLocation = new Pair<>(new MapLayer("Temp"), new Point(terrain.getGridTempX(), terrain.getGridTempY()));
        }
        if (pushhere) {
            this.getUndoRedoHandler().push(uag);
        }
        return mapLayerAndLocation;
    }

    /**
     * Uses the snapshot pattern: clone before the change, apply it, clone after, and push MODIFY
     * with the new snapshot first and the old one second. Here the handler is reached through
     * mapUI.getController().
     */
    public void updateFeatureTags(boolean undoEnabled, Feature f, String tags) {
        Feature old = f.clone();
        f.setTags(tags);
        if (undoEnabled) {
            this.mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    /**
     * Changes the feature's layer unless it already equals ml. A feature whose current layer is
     * null always proceeds.
     */
    public void updateFeatureMapLayer(boolean undoEnabled, Feature f, MapLayer ml) {
        Feature old = f.clone();
        if (old.getMapLayer() != null && old.getMapLayer().equals(ml)) {
            return;
        }
        f.setMapLayer(ml);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    /**
     * The string passed to the undo action names the changed property. Later updaters pass other
     * names or null.
     */
    public void updateFeatureHideTerrainIcon(boolean undoEnabled, Feature f, boolean selected) {
        Feature old = f.clone();
        f.setHideTerrainIcon(selected);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "hideterrainicon", null, null));
        }
    }

    /**
     * Same snapshot pattern as above, with the placefreely modifier.
     */
    public void updateFeaturePlaceFreely(boolean undoEnabled, Feature f, boolean selected) {
        Feature old = f.clone();
        f.setPlaceFreely(selected);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "placefreely", null, null));
        }
    }

    /**
     * Always pushes an undo action, because this updater has no undoEnabled switch. The colour is
     * stored exactly as given.
     */
    public void updateFeatureOverrideColor(Feature f, Color newval) {
        Feature old = f.clone();
        f.setOverrideColor(newval);
        this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
    }

    /**
     * Same snapshot pattern, with the fillhexbottom modifier.
     */
    public void updateFeatureFillHexBottom(boolean undoEnabled, Feature f, boolean selected) {
        Feature old = f.clone();
        f.setFillHexBottom(selected);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "fillhexbottom", null, null));
        }
    }

    /**
     * Also always undoable, recorded with the ring modifier.
     */
    public void updateFeatureRingColor(Feature f, Color newval) {
        Feature old = f.clone();
        f.setRing(newval);
        this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "ring", null, null));
    }

    /**
     * Same snapshot pattern with no modifier. The scale is passed to the setter unchanged.
     */
    public void updateFeatureScale(boolean undoEnabled, Feature f, Double newval) {
        Feature old = f.clone();
        f.setScale(newval);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    /**
     * Height-scale counterpart of updateFeatureScale.
     */
    public void updateFeatureScaleHt(boolean undoEnabled, Feature f, Double newval) {
        Feature old = f.clone();
        f.setScaleHt(newval);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }

    /**
     * Rotation counterpart of updateFeatureScale.
     */
    public void updateFeatureRotate(boolean undoEnabled, Feature f, Double newval) {
        Feature old = f.clone();

        f.setRotate(newval);
        if (undoEnabled) {
            this.getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
        }
    }
	/**
	 * Horizontal flip, recorded only through the before and after snapshots.
	 */
	public void updateFeatureFlipHorizontal(boolean undoEnabled, Feature f, boolean selected) {
		Feature old = f.clone();
		f.setHorizontalFlip(selected);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
	}

	/**
	 * Vertical flip, recorded the same way.
	 */
	public void updateFeatureFlipVertical(boolean undoEnabled, Feature f, boolean selected) {
		Feature old = f.clone();
		f.setVerticalFlip(selected);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, null, null, null));
	}
	/**
	 * Sets the GM-only flag on each object and pushes one MODIFY per object rather than a group,
	 * so undoing a multi-selection takes one step per object. The undo Thing follows the runtime
	 * type: Terrain, MapShape and MapLabel get their own kinds, and anything else, including
	 * features, is recorded as FEATURE.
	 */
	public void updateGMOnly(boolean undoEnabled, List<MapObject> mapobjects, boolean selected) {
		for(MapObject mo : mapobjects) {
			MapObject old = mo.clone();
			mo.setGmOnly(selected);

			UndoAction.Thing thing = UndoAction.Thing.FEATURE;
			if(mo instanceof Terrain) {
				thing = UndoAction.Thing.TERRAIN;
			} else if (mo instanceof MapShape) {
				thing = UndoAction.Thing.MAP_SHAPE;
			} else if (mo instanceof MapLabel) {
				thing = UndoAction.Thing.LABEL;
			}
			if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, thing, mo, mo.clone(), old, null, null, null));
		}
	}

	/**
	 * Passes the level and its modifier name to updateFeatureLevel. The next three methods do the
	 * same for the other levels.
	 */
	public void updateFeatureWorld(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.WORLD, selected, "world");
	}

	public void updateFeatureContinent(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.CONTINENT, selected, "continent");
	}

	public void updateFeatureKingdom(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.KINGDOM, selected, "kingdom");
	}

	public void updateFeatureProvince(boolean undoEnabled, Feature f, boolean selected) {
		updateFeatureLevel(undoEnabled, f, ViewLevel.PROVINCE, selected, "province");
	}

	/**
	 * Turns one view-level flag on or off. When a level other than the viewed one is turned on and
	 * that level has a terrain grid, the feature's position is converted from the viewed level so
	 * it stays at the same place. Turning a level off leaves its stored location alone. The undo
	 * action carries the location at that level before and after.
	 */
	private void updateFeatureLevel(boolean undoEnabled, Feature f, ViewLevel level, boolean selected, String modifier) {
		Feature old = f.clone();
		// Captured before any change so undo can restore the exact previous location at this
		// level, which may be null.
		Point2D oldloc = f.getLocation(level);
		setFeatureLevelFlag(f, level, selected);
		if (selected && mapUI.viewLevel != level && mapUI.getMapData().getTerrain(level) != null) {
			//Attempt to sync gui viewlvl coords to update coord for this map to maintain its position in space
			Point2D here = f.getLocation(mapUI.viewLevel);
			// A feature with no location at the viewed level keeps whatever location it already
			// has at the target level.
			if (here != null) {
				f.setLocation(level, mapUI.getMapData().calculateCoordinateAtNewLevel(mapUI.viewLevel, level, here));
			}
		}
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, modifier, oldloc, f.getLocation(level) ));
	}

	/**
	 * Maps the level to its flag setter. Any other ViewLevel value matches no case and changes
	 * nothing.
	 */
	private static void setFeatureLevelFlag(Feature f, ViewLevel level, boolean selected) {
		switch (level) {
			case WORLD -> f.setWorld(selected);
			case CONTINENT -> f.setContinent(selected);
			case KINGDOM -> f.setKingdom(selected);
			case PROVINCE -> f.setProvince(selected);
		}
	}
	/**
	 * Label distance update, recorded with the distance modifier.
	 */
	public void updateFeatureLabelDistance(boolean undoEnabled, Feature f, int newValue) {
		Feature old = f.clone();
		f.setLabelDistance(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "distance", null, null ));
	}

	/**
	 * Label position update, recorded with the position modifier.
	 */
	public void updateFeatureLabelPosition(boolean undoEnabled, Feature f, Double newValue) {
		Feature old = f.clone();
		f.setLabelPosition(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "position", null, null ));
	}
	/**
	 * Returns without recording anything when the feature has no label. Otherwise the rotation
	 * goes onto the label and the whole feature is snapshotted.
	 */
	public void updateFeatureLabelRotation(boolean undoEnabled, Feature f, Double newValue) {
		if(f.getLabel() == null) return;
		Feature old = f.clone();
		f.getLabel().setRotate(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, "label rotation", null, null ));
	}

	/**
	 * Sets or clears one decoration slot, and index must lie inside the feature's decoration
	 * array. A non-null decoration is copied into a new object, so later changes to fd do not
	 * reach the feature. The slot index is passed as the undo modifier.
	 */
	public void updateFeatureDecoration(boolean undoEnabled, Feature f, int index, FeatureDecoration fd) {
		Feature old = f.clone();
		if (fd == null) {
			f.getFeatureDecorations()[index] = null;
		} else {
		f.getFeatureDecorations()[index] = new FeatureDecoration(fd.getText(), fd.getColor(), fd.getLocation());
		}
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	/**
	 * Edits the text of an existing decoration in place. The slot at index must already be
	 * non-null.
	 */
	public void updateFeatureDecorationString(boolean undoEnabled, Feature f, int index, String newValue) {
		Feature old = f.clone();
		f.getFeatureDecorations()[index].setText(newValue);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	/**
	 * Edits an existing decoration's location in place, with the same non-null slot requirement.
	 */
	public void updateFeatureDecorationLocation(boolean undoEnabled, Feature f, int index, Double loc) {
		Feature old = f.clone();
		f.getFeatureDecorations()[index].setLocation(loc);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	/**
	 * Edits an existing decoration's colour in place, with the same non-null slot requirement.
	 */
	public void updateFeatureDecorationColor(boolean undoEnabled, Feature f, int index, Color color) {
		Feature old = f.clone();
		f.getFeatureDecorations()[index].setColor(color);
		if(undoEnabled) getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.FEATURE, f, f.clone(), old, index, null, null ));
	}

	/**
	 * Moves each selected feature to the end of the features list in selection order, so the last
	 * one processed ends up last. Objects that are not features are ignored. Returns true and
	 * pushes one group only when the selection contained at least one feature.
	 */
	public boolean moveFeatureTop(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				// The old index is read before removal so undo can put the feature back where it
				// was.
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				mapUI.getMapData().getFeatures().remove(feature);
				mapUI.getMapData().getFeatures().add(feature);
				uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	/**
	 * Moves each selected feature to index 0 in selection order, so the last one processed ends up
	 * first in the list.
	 */
	public boolean moveFeatureBottom(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				mapUI.getMapData().getFeatures().remove(feature);
				mapUI.getMapData().getFeatures().add(0, feature);
				uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	/**
	 * Moves each selected feature just below the nearest earlier feature whose footprint overlaps
	 * it, or to index 0 when none does. The footprint is a rectangle around the feature's location
	 * at the current view level. It extends 1.5 times the scale to each side horizontally, and
	 * vertically 1.5 times the height scale, or the scale when the height scale is not positive.
	 * Example: location (100,100) with scale 20 and height scale 0 gives the square from (70,70)
	 * to (130,130).
	 */
	public boolean moveFeatureDown(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				Point2D pt = feature.getLocation(mapUI.viewLevel);
				double x = pt.getX() - feature.getScaleFallbackType() * 1.5;
				double y = pt.getY() - (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				double oppx = pt.getX() + feature.getScaleFallbackType() * 1.5;
				double oppy = pt.getY() + (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				Polygon featureshape = new Polygon();
				featureshape.getPoints().addAll(
						x, y,
						oppx, y,
						oppx, oppy,
						x, oppy);

				// Removed first so the scan sees the list without it. Index oldindex-1 still holds
				// the feature that sat just before it.
				mapUI.getMapData().getFeatures().remove(feature);

				boolean readded = false;
				// Walks down from the neighbour just below. It builds the same rectangle for each
				// candidate and tests the moving feature's rectangle against the candidate's local
				// bounds.
				for (int i = oldindex - 1; i >= 0; i--) {
					Feature f = mapUI.getMapData().getFeatures().get(i);
					Point2D fpt = f.getLocation(mapUI.viewLevel);
					double fx = fpt.getX() - f.getScaleFallbackType() * 1.5;
					double fy = fpt.getY() - (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					double foppx = fpt.getX() + f.getScaleFallbackType() * 1.5;
					double foppy = fpt.getY() + (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					Polygon fshape = new Polygon();
					fshape.getPoints().addAll(
							fx, fy,
							foppx, fy,
							foppx, foppy,
							fx, foppy);
					if (featureshape.intersects(fshape.getBoundsInLocal())) {
						// Inserting at i places the feature just before the first overlapping one.
						// Example: [A,B,C,D] with D moving and B the nearest overlap gives
						// [A,D,B,C].
						mapUI.getMapData().getFeatures().add(Math.min(mapUI.getMapData().getFeatures().size(), i), feature);
						uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
						readded = true;
						break;
					}
				}
				// With no overlapping feature below it, the feature goes to the very start of the
				// list.
				if (!readded) {
					mapUI.getMapData().getFeatures().add(0, feature);
					uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
				}
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	/**
	 * Mirror of moveFeatureDown. After removal the scan starts at oldindex, which now holds the
	 * feature that sat just above. The moving feature is inserted just after the first overlapping
	 * one, or appended to the end when none overlaps.
	 */
	public boolean moveFeatureUp(List<MapObject> mapobjects) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapobjects) {
			if (mo instanceof Feature) {
				Feature feature = (Feature) mo;
				int oldindex = mapUI.getMapData().getFeatures().indexOf(feature);
				Point2D pt = feature.getLocation(mapUI.viewLevel);
				double x = pt.getX() - feature.getScaleFallbackType() * 1.5;
				double y = pt.getY() - (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				double oppx = pt.getX() + feature.getScaleFallbackType() * 1.5;
				double oppy = pt.getY() + (feature.getScaleHtFallbackType() > 0 ? feature.getScaleHtFallbackType() * 1.5 : feature.getScaleFallbackType() * 1.5);
				Polygon featureshape = new Polygon();
				featureshape.getPoints().addAll(
						x, y,
						oppx, y,
						oppx, oppy,
						x, oppy);

				mapUI.getMapData().getFeatures().remove(feature);

				boolean readded = false;
				for (int i = oldindex; i < mapUI.getMapData().getFeatures().size(); i++) {
					Feature f = mapUI.getMapData().getFeatures().get(i);
					Point2D fpt = f.getLocation(mapUI.viewLevel);
					double fx = fpt.getX() - f.getScaleFallbackType() * 1.5;
					double fy = fpt.getY() - (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					double foppx = fpt.getX() + f.getScaleFallbackType() * 1.5;
					double foppy = fpt.getY() + (f.getScaleHtFallbackType() > 0 ? f.getScaleHtFallbackType() * 1.5 : f.getScaleFallbackType() * 1.5);
					Polygon fshape = new Polygon();
					fshape.getPoints().addAll(
							fx, fy,
							foppx, fy,
							foppx, foppy,
							fx, foppy);
					if (featureshape.intersects(fshape.getBoundsInLocal())) {
						// Example: [A,B,C,D] with A moving and C the first overlap. After removal
						// the list is [B,C,D], C is at index 1, and A goes in at 2, giving
						// [B,C,A,D].
						int newindex = Math.min(mapUI.getMapData().getFeatures().size(), i + 1);
						mapUI.getMapData().getFeatures().add(newindex, feature);
						uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, newindex, oldindex, null, null, null));
						readded = true;
						break;
					}
				}
				if (!readded) {
					mapUI.getMapData().getFeatures().add(feature);
					uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.FEATURE, feature, mapUI.getMapData().getFeatures().indexOf(feature), oldindex, null, null, null));
				}
			}
		}
		if(uag.getActions().size() > 0) {
			getUndoRedoHandler().push(uag);
			return true;
		}
		return false;
	}

	/**
	 * Renames the layer and records a MODIFY action holding the new and old names.
	 */
	public void renameLayer(MapLayer mapLayer, String newName) {
		UndoActionGroup uag = new UndoActionGroup();
		String oldName = mapLayer.getName();
		mapLayer.setName(newName);
		getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LAYER, mapLayer, newName, oldName, null, null, null));
		getUndoRedoHandler().push(uag);
	}

	/**
	 * Builds a label from the style arguments and adds it to the model through addNewMapLabel,
	 * with its anchor point, two control points, end point and scale. Then it pushes an ADD
	 * action. A null layer falls back to the Labels layer, which is created and inserted at index
	 * 1 when missing.
	 */
	public MapLabel placeMapLabel(ViewLevel vl, String style, String text, String fontFace, Color color, double outlineSize, Color outlineColor, Color backgroundColor, Color dropShadowColor, double dropShadowRadius, double dropShadowSpread, double rotate, boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, boolean isBold, boolean isItalic, boolean gmOnly, TextAlignment textAlign, double adjustScaleFactor, String tags, MapLayer layer, Point2D pt, Point2D controlPt1, Point2D controlPt2, Point2D endPt, double scale) {
		if(layer == null) {
			layer = mapUI.getMapData().getMapLayer("Labels");
			if (layer == null) {
				layer = new MapLayer("Labels");
				mapUI.getMapData().getMapLayers().add(1, layer);
			}
		}
		MapLabel ml = MapLabel.builder().style(style).text(text).fontFace(fontFace).color(color).outlineSize(outlineSize).outlineColor(outlineColor).backgroundColor(backgroundColor).dropShadowColor(dropShadowColor).dropShadowRadius(dropShadowRadius).dropShadowSpread(dropShadowSpread).rotate(rotate).isWorld(isWorld).isContinent(isContinent).isKingdom(isKingdom).isProvince(isProvince).isBold(isBold).isItalic(isItalic).gmOnly(gmOnly).textAlignment(textAlign).tags(tags).mapLayer(layer).build();
		mapData.addNewMapLabel(mapUI.getViewLevel(), ml, pt, controlPt1, controlPt2, endPt, scale);
		getUndoRedoHandler().push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LABEL, ml, null, null, null, null, null));
		return ml;
	}

	/**
	 * Removes the label from the model and pushes its REMOVE action as its own undo entry.
	 */
	public void deleteLabel(MapLabel label) {
		mapUI.getMapData().getMapLabels().remove(label);
		getUndoRedoHandler().push(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL, label, null, null, null, null, null));
	}

	/**
	 * Label edits share one pattern: clone the label, apply the change, and when undoEnabled push
	 * MODIFY with a fresh clone as the new value and the earlier clone as the old value.
	 */
	public void updateLabelColor(boolean undoEnabled, MapLabel label, Color newValue) {
		MapLabel old = label.clone();
		label.setColor(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(), old, null, null, null));
	}

	/**
	 * Outline size update using the shared label pattern.
	 */
	public void updateLabelOutlineSize(boolean undoEnabled, MapLabel label, Double newValue) {
		MapLabel old = label.clone();
		label.setOutlineSize(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(),old, null, null, null));
	}

	/**
	 * Line spacing update using the shared label pattern.
	 */
	public void updateLabelLineSpacing(boolean undoEnabled, MapLabel label, Double newValue) {
		MapLabel old = label.clone();
		label.setLineSpacing(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(),old, null, null, null));
	}
	/**
	 * Outline colour update using the shared label pattern.
	 */
	public void updateLabelOutlineColor(boolean undoEnabled, MapLabel label, Color newValue) {
		MapLabel old = label.clone();
		label.setOutlineColor(newValue);
		if (undoEnabled)
			getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL, label, label.clone(),old, null, null, null));
	}

    /**
     * Changes the label's scale at the current view level only. The old snapshot has oldValue
     * written into it instead of the label's current scale, so undo returns to the value the
     * caller names. Returns without recording anything when the label has no location at that
     * level.
     */
    public void updateLabelScale(final boolean undoEnabled, MapLabel label, final Double oldValue, final Double newValue) {
        final LocationAndScale current = label.getLocationAndScaleByViewLevel().get(mapUI.viewLevel);
        if (current == null) {
            return;
        }
        final MapLabel old = label.clone();
        old.getLocationAndScaleByViewLevel().get(mapUI.viewLevel).setScale(oldValue);
        current.setScale(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Bold flag update using the shared label pattern.
     */
    public void updateLabelBold(final boolean undoEnabled, MapLabel label, final boolean isBold) {
        final MapLabel old = label.clone();
        label.setBold(isBold);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Italic flag update using the shared label pattern.
     */
    public void updateLabelItalic(final boolean undoEnabled, MapLabel label, final boolean isItalic) {
        final MapLabel old = label.clone();
        label.setItalic(isItalic);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Background colour update, recorded with the background modifier.
     */
    public void updateLabelBackgroundColor(final boolean undoEnabled, MapLabel label, final Color newValue) {
        final MapLabel old = label.clone();
        label.setBackgroundColor(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, "background", null, null));
        }
    }

    /**
     * Drop-shadow colour update, recorded with the dropShadowColor modifier.
     */
    public void updateLabelDropShadowColor(final boolean undoEnabled, MapLabel label, final Color newValue) {
        final MapLabel old = label.clone();
        label.setDropShadowColor(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, "dropShadowColor", null, null));
        }
    }

    /**
     * Drop-shadow radius update using the shared label pattern.
     */
    public void updateLabelDropShadowRadius(final boolean undoEnabled, MapLabel label, final Double newValue) {
        final MapLabel old = label.clone();
        label.setDropShadowRadius(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Drop-shadow spread update using the shared label pattern.
     */
    public void updateLabelDropShadowSpread(final boolean undoEnabled, MapLabel label, final Double newValue) {
        final MapLabel old = label.clone();
        label.setDropShadowSpread(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Font face update using the shared label pattern.
     */
    public void updateLabelFontFace(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setFontFace(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Text update. Unlike createOrUpdateFeatureMapLabel, it records whole-label snapshots rather
     * than text values.
     */
    public void updateLabelText(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setText(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * The old snapshot's rotation is set from oldValue, so undo restores the value the caller
     * passes rather than whatever the label holds at call time.
     */
    public void updateLabelRotate(final boolean undoEnabled, MapLabel label, final double newValue, final double oldValue) {
        final MapLabel old = label.clone();
        old.setRotate(oldValue);
        label.setRotate(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Alignment update, pushed through mapUI.getController().
     */
    public void updateLabelTextAlignment(final boolean undoEnabled, MapLabel label, final TextAlignment newValue) {
        final MapLabel old = label.clone();
        label.setTextAlignment(newValue);
        if (undoEnabled) {
            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }


    /**
     * On a real change the new layer is set and snapshots are recorded through
     * mapUI.getController().
     */
    public void updateLabelLayer(final boolean undoEnabled, MapLabel label, final MapLayer newValue) {
        //Don't do anything on null or unchanged layer
        if (newValue == null || (newValue.equals(label.getMapLayer()))) {
            return;
        }
        final MapLabel old = label.clone();
        label.setMapLayer(newValue);
        if (undoEnabled) {
            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Style name update using the shared label pattern.
     */
    public void updateLabelStyle(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setStyle(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Passes the level and its modifier name to updateLabelLevel. The next three methods do the
     * same for the other levels.
     */
    public void updateLabelProvince(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.PROVINCE, selected, "province");
    }

    public void updateLabelKingdom(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.KINGDOM, selected, "kingdom");
    }

    public void updateLabelContinent(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.CONTINENT, selected, "continent");
    }

    public void updateLabelWorld(final boolean undoEnabled, MapLabel label, final boolean selected) {
        updateLabelLevel(undoEnabled, label, ViewLevel.WORLD, selected, "world");
    }

    /**
     * Turning a level on computes the label's location there from the viewed level, but only when
     * the label has no location there yet, the level differs from the one being viewed, and that
     * level has a terrain grid. Turning a level off clears the label's location and scale at that
     * level. The flag itself is set afterwards, and the undo action carries the level name as its
     * modifier.
     */
    private void updateLabelLevel(final boolean undoEnabled, MapLabel label, ViewLevel level, final boolean selected, String modifier) {
        final MapLabel old = label.clone();
        if (selected) {
            if (label.getLocation(level) == null
                    && mapUI.viewLevel != level
                    && mapUI.getMapData().getTerrain(level) != null) {
                mapUI.getMapData().updateMapLabelLocationNewLevel(mapUI.viewLevel, level, label);
            }
        } else {
            label.setLocationAndScale(level, null);
        }
        // Any ViewLevel outside these four leaves the flags untouched.
        switch (level) {
            case WORLD -> label.setWorld(selected);
            case CONTINENT -> label.setContinent(selected);
            case KINGDOM -> label.setKingdom(selected);
            case PROVINCE -> label.setProvince(selected);
        }
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, modifier, null, null));
        }
    }

    //This basically deals with changes to the label if the map's ViewLevels change
    public void updateLabelScaleFactor(boolean undoEnabled, MapLabel label, Double newValue, ViewLevel currentVL, UndoActionGroup uag) {
        // Keeps only the current level's location and scale, then rebuilds the other levels from
        // those that exist. For each ordered pair of distinct levels that both have terrain grids,
        // label.updateLocation converts from the first to the second. With all four grids present
        // that is twelve calls, with source levels taken in world, continent, kingdom, province
        // order.
        MapLabel old = label.clone();
        label.clearOtherLocationsAndScales(currentVL);
        ViewLevel[] cLevels = {ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};
        ViewLevel[] nLevels = {ViewLevel.WORLD, ViewLevel.CONTINENT, ViewLevel.KINGDOM, ViewLevel.PROVINCE};
        for (ViewLevel cl : cLevels) {
            for (ViewLevel nl : nLevels) {
                if (cl != nl) {
                    if (mapData.getTerrain(cl) != null && mapData.getTerrain(nl) != null) {
                        label.updateLocation(cl, nl, mapData);
                    }
                }
            }
        }
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    public void updateLabelTags(final boolean undoEnabled, MapLabel label, final String newValue) {
        final MapLabel old = label.clone();
        label.setTags(newValue);
        if (undoEnabled) {
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.LABEL,
                    label, label.clone(),
                    old, null, null, null));
        }
    }

    /**
     * Handles one click of the shape tool. With nothing selected, a new shape is created and
     * selected. Each selected shape then takes the click in one of three ways: as a whole tile in
     * tile-border mode on a polygon, as edges along tile vertices in edge mode, or as one new
     * point, snapped when the shape snaps to vertices.
     */
    public void placeShapeOrAddPoints(Point2D modelpt, final Point2D snapmodelpt, final boolean isAltDown, boolean useMoveTo,
                                      final Shape shape, final MapShape.CreationType creationtype, final MapShape.StrokeType stroketype,
                                      final boolean gmonly, final String tags, final double extraListDistance, final double extraLineLength, final double extraLineWidth, final double extraLineSeparation,
                                      final boolean isWorld, final boolean isContinent, final boolean isKingdom, final boolean isProvince,
                                      final MapLayer layer, final double strokewidth, final double opacity,
                                      final boolean snapvertices, final boolean matchtileborders, final boolean dropshadow,
                                      final Color dropshadowcolor, final double dropshadowoffsetx, final double dropshadowoffsety,
                                      final double dropshadowspread, final double dropshadowradius, final boolean innershadow,
                                      final Color innercolor, final double inneroffsetx, final double inneroffsety,
                                      final double innerchoke, final double innerradius, final boolean boxblur,
                                      final double boxblurwidth, final double boxblurheight, final int boxbluriters,
                                      final StrokeLineCap strokelinecap, final StrokeLineJoin strokelinejoin,
                                      final boolean iscolorfill, final Color colorfill, final boolean istexturefill,
                                      final TextureType texturetype, final boolean iscolorstroke, final Color strokecolor,
                                      final boolean istexturestroke, final TextureType texturestroke, boolean isFractal,
                                      double arcStart, double arcExtent, ArcType arcType) {
        UndoActionGroup uag = new UndoActionGroup();
        // The group is pushed first and filled afterwards, so actions added later in this call
        // land in the entry already on the stack, including on the early return paths.
        getUndoRedoHandler().push(uag);

        //Create new MapShape if none are present to build upon
        if (mapUI.getCurrentObjects().size() == 0) {
            // The new shape takes every style argument at once through createNewCurrentShape and
            // starts at the current view level.
            MapShape ms = createNewCurrentShape(mapUI.viewLevel,  shape, creationtype, stroketype, gmonly,  tags,  extraListDistance,  extraLineLength,  extraLineWidth,  extraLineSeparation,
                     isWorld,  isContinent,  isKingdom,  isProvince,
                     layer,  strokewidth,  opacity,
                     snapvertices,  matchtileborders,  dropshadow,
                     dropshadowcolor,  dropshadowoffsetx,  dropshadowoffsety,
                     dropshadowspread,  dropshadowradius,  innershadow,
                     innercolor,  inneroffsetx,  inneroffsety,
                     innerchoke,  innerradius,  boxblur,
                     boxblurwidth,  boxblurheight,  boxbluriters,  strokelinecap,
                     strokelinejoin,  iscolorfill,  colorfill,  istexturefill,
                     texturetype,  iscolorstroke,  strokecolor,  istexturestroke,
                     texturestroke);
            if (ms != null) {
                mapData.getShapes().add(ms);
            }
            // Selecting the new shape makes the loop below apply this same click to it.
            mapUI.getCurrentObjects().add(ms);

            //Add an undo for the initial creation of the shape
            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE,
                    ms, ms, null, null, null, null));
        }

        //Apply the click to each current shape
        for (MapObject mo : mapUI.getCurrentObjects()) {

            if (mo instanceof MapShape ms) {

                // Tile mode works only on polygons. Other shapes, and every shape when tile mode
                // is off, fall through to the point-adding branch.
                if (matchtileborders && (ms.getShape() instanceof Polygon)) {

                    // The clicked point is mapped to its tile, and the tile's top-left corner is
                    // computed at a 300 by 300 tile size, the same size getPolygonMatchingTile
                    // uses for the outline.
                    PointInt terrainloc = mapUI.getTerrainFromModelPt(modelpt.getX(), modelpt.getY());
                    Point2D pt = mapUI.canvas.calculateTerrainPointXY(terrainloc.getX(), terrainloc.getY(), 0.0, 0.0, 300.0, 300.0);
                    Polygon p = getPolygonMatchingTile(pt.getX(), pt.getY());

                    //If selected by polygon, remove the Tile's piece OR, if no pts, create the shape as the hexagon
                    Paint fill = ms.getShape().getFill();
                    ms.getShape().setFill(Color.ALICEBLUE); //So contains works.
                    boolean containsmodelpt = ms.getShape().contains(modelpt);
                    // The original fill, including null, is put back right after the containment
                    // test.
                    ms.getShape().setFill(fill);

                    //If shape is a Path (IE created as one), turn it into a polygon quickly
                    if (ms.getShape() instanceof Path) {
                        // ds has one extra pair that repeats the first point, so a path of 3
                        // points becomes 8 values that end where they began. The converted polygon
                        // keeps the path's fill.
                        List<Point2D> pts = ms.getShapePoints();
                        double[] ds = new double[pts.size() * 2 + 2];
                        int count = 0;
                        for (Point2D ptd : pts) {
                            ds[count] = ptd.getX();
                            count++;
                            ds[count] = ptd.getY();
                            count++;
                        }
                        ds[ds.length - 2] = ds[0];
                        ds[ds.length - 1] = ds[1];
                        Polygon p2 = new Polygon(ds);
                        p2.setFill(ms.getShape().getFill());
                        ms.setShape(p2);
                    }

                    // Snapshot for the whole-shape MAP_SHAPE action added after the branch,
                    // separate from the action each branch records for the point change.
                    MapShape oldms = ms.clone();
                    // A click inside the shape carves the tile out of it. A click on an empty
                    // shape makes the tile the shape. A click outside a non-empty shape merges the
                    // tile only when it overlaps the shape.
                    if (containsmodelpt) {

                        Shape oldshape = ms.getShape();
                        // subtractPolygon drops the edges the tile shares with the shape and walks
                        // the tile's remaining edges backwards. The result is a new polygon, and
                        // the old one is left as it was for undo.
                        ms.setShape(subtractPolygon((Polygon) oldshape, p));

                        // Styles are reapplied because the subtracted polygon is a new shape
                        // without the old one's fill, stroke and effects.
                        updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                                dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety,
                                dropshadowspread, dropshadowradius, innershadow, innercolor, inneroffsetx, inneroffsety,
                                innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                                strokelinecap, strokelinejoin, iscolorfill, colorfill, istexturefill, texturetype,
                                iscolorstroke, strokecolor, istexturestroke, texturestroke);

                        //After subtracting the tile from the shape, add an undo
                        uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.SHAPE_PTS,
                                ms, ms.getShape(), oldshape, null, null, null));
                        // continue skips the whole-shape snapshot below for this shape.
                        continue;
                    } else if (ms.getShapePoints().size() == 0) {
                        // An empty shape takes the tile outline directly, styled the same way as
                        // in the other branches.
                        ms.setShape(p);

                        updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                                dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety,
                                dropshadowspread, dropshadowradius, innershadow, innercolor, inneroffsetx, inneroffsety,
                                innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                                strokelinecap, strokelinejoin, iscolorfill, colorfill, istexturefill, texturetype,
                                iscolorstroke, strokecolor, istexturestroke, texturestroke);

                        // The empty shape gaining its first outline is recorded as an ADD action.
                        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE,
                                ms, ms, null, null, null, null));
                    } else {
                        //else clicking on empty space, combine the shape with this shape
                        //TODO consider doing a final union on the entire shape when complete
                        boolean shapefillwasnull = false;
                        Shape oldshape = ms.getShape();
                        // A shape with no fill is given an opaque white fill for the overlap test
                        // below.
                        if (oldshape.getFill() == null) {
                            shapefillwasnull = true;
                            oldshape.setFill(new Color(1, 1, 1, 1));
                        }
                        //Stop if they don't intersect
                        Shape intersect = Shape.intersect(ms.getShape(), p);
                        // Shape.intersect returns a Path, and a path with no elements means the
                        // shape and the tile do not overlap.
                        if (intersect instanceof Path && ((Path) intersect).getElements().size() != 0) {
                            // makeCombinedPolygon joins the tile to the shape along their shared
                            // edges. The cast requires a Polygon here, which the path conversion
                            // above ensures.
                            ms.setShape(makeCombinedPolygon((Polygon) oldshape, p));
                            // Once the merged polygon has replaced it, the old shape's fill goes
                            // back to null, so the undo copy looks as it did.
                            if (shapefillwasnull) {
                                oldshape.setFill(null);
                            }

                            updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                                    dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety,
                                    dropshadowspread, dropshadowradius, innershadow, innercolor, inneroffsetx, inneroffsety,
                                    innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                                    strokelinecap, strokelinejoin, iscolorfill, colorfill, istexturefill, texturetype,
                                    iscolorstroke, strokecolor, istexturestroke, texturestroke);

                            //After combining the tile with the shape, add an undo
                            uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.SHAPE_PTS,
                                    ms, ms.getShape(), oldshape, null, null, null));
                        } else {
                            //Don't do anything
                            return;
                        }
                    }

                    // Whole-shape snapshot recorded for the empty-shape and merge cases. The carve
                    // case skipped it with continue.
                    uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE,
                            ms, ms.clone(),
                            oldms, null, null, null));

                } else {
                    //Use the snapped point when the shape snaps to vertices
                    if (ms.isSnapVertices()) {
                        // Reassigns the parameter, so once one shape snaps, later selected shapes
                        // in this call also receive the snapped point.
                        modelpt = snapmodelpt;
                    }

                    //If inserting edges instead of last point.
                    if (Worldographer.getWorldographer() != null &&
                            (Worldographer.getWorldographer().worldographerMenuBar.addEdgesToShapesItem.isSelected())) {
                        // Edge mode builds the clicked tile's outline and adds its vertices
                        // nearest the click, so new edges follow tile borders.
                        PointInt terrainloc = mapUI.getTerrainFromModelPt(modelpt.getX(), modelpt.getY());
                        Point2D pt = mapUI.canvas.calculateTerrainPointXY(terrainloc.getX(), terrainloc.getY(), 0.0, 0.0, 300.0, 300.0);
                        Polygon p = getPolygonMatchingTile(pt.getX(), pt.getY());

                        //Sort points by distance
                        TreeMap<Double, Point2D> pointsSortedByDistance = new TreeMap<>();
                        // Vertices are keyed by distance in a TreeMap, so iteration runs from
                        // nearest to farthest.
                        for (int i = 0; i < p.getPoints().size(); i += 2) {
                            double distance = modelpt.distance(p.getPoints().get(i), p.getPoints().get(i + 1));
                            // An equal distance would overwrite the earlier vertex stored under
                            // that key. Instead the key is nudged by up to one millionth either
                            // way.
                            if (pointsSortedByDistance.containsKey(distance)) {
                                //randomize, so don't end up with same value. Might need better solution later if
                                //larger numbers
                                distance = distance - 0.000001 + Math.random() * 0.000002;
                            }
                            pointsSortedByDistance.put(distance, new Point2D(p.getPoints().get(i), p.getPoints().get(i + 1)));
                        }

                        //Get the closest tile point(s) to the clicked point
                        List<Point2D> shapePoints = ms.getShapePoints();
                        // An empty shape gets the two nearest tile vertices as its first edge. A
                        // tile has at least four vertices, so the second next() always has a
                        // value.
                        if (shapePoints.size() == 0) {
                            Iterator<Point2D> it = pointsSortedByDistance.values().iterator();
                            if (it != null && it.hasNext()) {
                                addPointToShape(ms, uag, mapUI.viewLevel, it.next(), isAltDown, useMoveTo, -1, true, isFractal, arcStart, arcExtent, arcType);
                                addPointToShape(ms, uag, mapUI.viewLevel, it.next(), isAltDown, useMoveTo, -1, true, isFractal, arcStart, arcExtent, arcType);
                            }
                        } else if (ms.getShape() instanceof Path) {
                            //Take the two closest tile points; if one of them lies on the first or last point
                            //of the path, add the other one at that end
                            Iterator<Point2D> it = pointsSortedByDistance.values().iterator();
                            // For a path, the two nearest vertices are compared with the path's
                            // first and last points using a 0.1 tolerance. Whichever of the two is
                            // not already an endpoint is the one added.
                            Point2D closestNewPossiblePt = it.next();
                            Point2D closestNewPossiblePt2 = it.next();
                            double distance;
                            Point2D ptToAdd = null;
                            int position = -1;

                            //1. closest point matches point0: add the second closest at the start
                            distance = shapePoints.get(0).distance(closestNewPossiblePt);
                            if (distance < 0.1) {
                                ptToAdd = closestNewPossiblePt2;
                                // Position 0 later makes addPointToShape insert at the front. The
                                // end cases leave position at -1 and append.
                                position = 0;
                            }
                            //2. second closest matches point0: add the closest at the start
                            else {
                                distance = shapePoints.get(0).distance(closestNewPossiblePt2);
                                if (distance < 0.1) {
                                    ptToAdd = closestNewPossiblePt;
                                    position = 0;
                                }
                                //3. [shape]lastpoint[shape], consider intersection at the end
                                else {
                                    //TODO what if they close a shape?
                                    //TODO what if selected edge is wrong one?
                                    distance = shapePoints.get(shapePoints.size() - 1).distance(closestNewPossiblePt2);
                                    if (distance < 0.1) {
                                        ptToAdd = closestNewPossiblePt;
                                    } else {
                                        //4. closest point matches the last point: add the second closest at the end
                                        distance = shapePoints.get(shapePoints.size() - 1).distance(closestNewPossiblePt);
                                        if (distance < 0.1) {
                                            ptToAdd = closestNewPossiblePt2;
                                        }
                                        //TODO else what if point not found?
                                    }
                                }
                            }

                            if (ptToAdd != null) {
                                // position == 0 doubles as the insert flag, so a front addition
                                // goes through insertPointInPath while an end addition is appended
                                // as usual.
                                addPointToShape(ms, uag, mapUI.viewLevel, ptToAdd, position == 0, useMoveTo, position, true, isFractal, arcStart, arcExtent, arcType);
                            }
                        }
                        // Returns after the first selected shape, so edge mode changes one shape
                        // per click.
                        return;

                    } else {
                        //If for some reason there is a draggingObject and not using insert Edge... don't change it
                        if (mapUI.draggingObject == null) {
                            // The point is added at the current view level with no fixed position,
                            // so polygons and paths append it unless alt is held.
                            addPointToShape(ms, uag, mapUI.viewLevel, modelpt, isAltDown, useMoveTo, -1, true, isFractal, arcStart, arcExtent, arcType);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a tile outline whose bounding box is 300 by 300 from the given top-left corner,
     * matching the map's orientation. COLUMNS gives a hexagon with points at left and right, ROWS
     * one with points at top and bottom, and any other orientation a square. Example for COLUMNS
     * at (0,0): (0,150), (75,300), (225,300), (300,150), (225,0), (75,0).
     */
    private Polygon getPolygonMatchingTile(double basex, double basey) {
        Polygon p;
        double w = 300.0;
        double h = 300.0;
        if (mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
            // Some coordinates are cast to int, which truncates. With basey 10.7, the first
            // vertex's y becomes 160 and the second's 310, while the third stays 310.7.
            double[] pts = {
                    basex, (int)(basey + (h / 2)),
                    basex + (w / 4), (int)(basey + h),
                    basex + (w * 3 / 4), basey + h,
                    basex + w, basey + (h / 2),
                    basex + (w * 3 / 4), basey,
                    basex + (w / 4), basey
                    };
            p = new Polygon(pts);
        } else if (mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
            // Most ROWS coordinates are cast, and the +.5 rounds the quarter heights to whole
            // units. Example at (0,0): (150,300), (300,225), (300,75), (150,0), (0,75), (0,225).
            double[] pts = {
                    (int)(basex + (w / 2)), (int)(basey + h),
                    (int)(basex + w), (int)(basey + (h * 3 / 4) + .5),
                    (int)(basex + w), (int)(basey + (h / 4) + .5),
                    (int)(basex + (w / 2)), basey,
                    basex, (int)(basey + (h / 4) + .5),
                    basex, (int)(basey + (h * 3 / 4) + .5) };
            p = new Polygon(pts);
        } else { //default to square
            // Corners are listed top-left, bottom-left, bottom-right, top-right.
            double[] pts = {
                    basex, basey,
                    basex, basey + h,
                    basex + w, basey + h,
                    basex + w, basey };
            p = new Polygon(pts);
        }
        return p;
    }

    /**
     * Adds a finished shape to the model and pushes its ADD action as its own undo entry.
     */
    public void addShapeComplete(MapShape ms) {
        mapUI.getMapData().getShapes().add(ms);
        getUndoRedoHandler().push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.MAP_SHAPE, ms, null, null, null, null, null));
    }

    /**
     * Creates a shape at view level vl, passed as both level arguments of MapShape, and applies
     * the full style set through updateCurrentShapeSettings. Nothing is added to the model or the
     * undo stack here.
     */
    public MapShape createNewCurrentShape(ViewLevel vl, Shape shape, MapShape.CreationType creationtype,
                                          MapShape.StrokeType linetype, boolean gmonly, String tags,
                                          double extraLineDistance, double extraLineLength, double extraLineWidth, double extraLineSeparation,
                                          boolean isWorld, boolean isContinent, boolean isKingdom, boolean isProvince, MapLayer layer, double strokewidth, double opacity,
                                          boolean snapvertices, boolean matchtileborders,
                                          boolean dropshadow, Color dropshadowcolor, double dropshadowoffsetx, double dropshadowoffsety, double dropshadowspread, double dropshadowradius,
                                          boolean innershadow, Color innercolor, double inneroffsetx, double inneroffsety, double innerchoke, double innerradius, boolean boxblur, double boxblurwidth, double boxblurheight, int boxbluriters,
                                          StrokeLineCap strokelinecap, StrokeLineJoin strokelinejoin,
                                          boolean iscolorfill, Color colorfill, boolean istexturefill, TextureType texturetype,
                                          boolean iscolorstroke, Color strokecolor, boolean istexturestroke, TextureType texturestroke
    ) {
        MapShape ms = new MapShape(vl, vl, shape, creationtype, linetype, gmonly, tags, extraLineDistance, extraLineLength, extraLineWidth, extraLineSeparation, isWorld, isContinent, isKingdom, isProvince, layer);
        updateCurrentShapeSettings(ms, strokewidth, opacity, snapvertices, matchtileborders,
                dropshadow, dropshadowcolor, dropshadowoffsetx, dropshadowoffsety, dropshadowspread, dropshadowradius,
                innershadow, innercolor, inneroffsetx, inneroffsety, innerchoke, innerradius, boxblur, boxblurwidth, boxblurheight, boxbluriters,
                strokelinecap, strokelinejoin,
                iscolorfill, colorfill, istexturefill, texturetype,
                iscolorstroke, strokecolor, istexturestroke, texturestroke
        );
        return ms;
    }
    /**
     * Copies the style arguments onto a shape. Stroke width, opacity, fill and stroke go on the
     * shape obtained for the current view level, and the effect settings go on the MapShape.
     * Colour fill wins over texture fill, and with neither the fill is cleared. Colour stroke wins
     * over texture stroke, but with neither the stroke is left as it was.
     */
    public void updateCurrentShapeSettings(MapShape ms, double strokewidth, double opacity, boolean snapvertices, boolean matchtileborders,
                                           boolean dropshadow, Color dropshadowcolor, double dropshadowoffsetx, double dropshadowoffsety, double dropshadowspread, double dropshadowradius,
                                           boolean innershadow, Color innercolor, double inneroffsetx, double inneroffsety, double innerchoke, double innerradius, boolean boxblur, double boxblurwidth, double boxblurheight, int boxbluriters,
                                           StrokeLineCap strokelinecap, StrokeLineJoin strokelinejoin,
                                           boolean iscolorfill, Color colorfill, boolean istexturefill, TextureType texturetype,
                                           boolean iscolorstroke, Color strokecolor, boolean istexturestroke, TextureType texturestroke
    ) {
        if (ms == null || ms.getShape() == null) { //nothing to update without a shape
            return;
        }

        // Changes nothing in the model or on the undo stack; callers record undo themselves.
        ms.getShape(mapData,mapUI.viewLevel).setStrokeWidth(strokewidth);
        ms.getShape(mapData,mapUI.viewLevel).setOpacity(opacity);
        ms.setSnapVertices(snapvertices);
        ms.setMatchTileBorders(matchtileborders);
        ms.setDropShadow(dropshadow);
        ms.setDsColor(dropshadowcolor);
        ms.setDsOffsetX(dropshadowoffsetx);
        ms.setDsOffsetY(dropshadowoffsety);
        ms.setDsSpread(dropshadowspread);
        ms.setDsRadius(dropshadowradius);
        ms.setInnerShadow(innershadow);
        ms.setInsColor(innercolor);
        ms.setInsOffsetX(inneroffsetx);
        ms.setInsOffsetY(inneroffsety);
        ms.setInsChoke(innerchoke);
        ms.setInsRadius(innerradius);
        ms.setBoxBlur(boxblur);
        ms.setBbWidth(boxblurwidth);
        ms.setBbHeight(boxblurheight);
        ms.setBbIterations(boxbluriters);

        // Cap and join are set on getShape() without the level argument, unlike the width and
        // opacity above.
        ms.getShape().setStrokeLineCap(strokelinecap);
        ms.getShape().setStrokeLineJoin(strokelinejoin);

        //Color Fill
        if (iscolorfill) {
            ms.getShape(mapData,mapUI.viewLevel).setFill(colorfill);
        //Texture Fill
        } else if (istexturefill && texturetype != null){
            Image fillicon = texturetype.getIcon();
            // The fill texture repeats once per tile width and height in absolute map units, since
            // proportional is false. A texture flag with a null texture type falls through to no
            // fill.
            ms.getShape(mapData,mapUI.viewLevel).setFill(new ImagePattern(fillicon, 0, 0, mapData.getTileWidth(), mapData.getTileHeight(), false));
            ms.setFillTexture(texturetype);
        //No Fill
        } else {
            ms.getShape(mapData,mapUI.viewLevel).setFill(null);
        }

        //Color Stroke
        if (iscolorstroke) {
            ms.getShape(mapData,mapUI.viewLevel).setStroke(strokecolor);
            //Texture Stroke
        } else if (istexturestroke && texturestroke != null) {
            // Stroke textures repeat every 50 by 25 units, the same size the other stroke-texture
            // setter in this class uses.
            ms.getShape(mapData,mapUI.viewLevel).setStroke(new ImagePattern(texturestroke.getIcon(), 0, 0, 50,25, false));
            ms.setStrokeTexture(texturestroke);
        }
    }


    /**
     * Removes a vertex and records before and after snapshots of the whole shape, pushed through
     * mapUI.getController() when undoEnabled.
     */
    public void deletePointFromShape(boolean undoEnabled, MapShape ms, Point2D pt) {
        MapShape oldms = ms.clone();
        ms.removePoint(pt);
        MapShape newms = ms.clone();
        if (undoEnabled)
            mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, newms, oldms, null, null, null));
    }

    /**
     * Adds one clicked point according to the shape's geometry, with the shape fetched for level
     * vl. Polygons and straight paths insert near the nearest vertex when alt is held or a
     * position is given, fractalize when isFractal, and otherwise append. Arcs use clicks to set
     * the centre, then the radii. Curve paths collect two control points before each cubic
     * segment. LINE_PT actions go into uag only when undoable.
     */
    private void addPointToShape(MapShape ms, UndoActionGroup uag, ViewLevel vl, Point2D modelpt, boolean isAltDown, boolean useMoveTo, int position, boolean undoable, boolean isFractal, double arcStart, double arcExtent, ArcType arcType) {
        if (ms.getShape(mapData,vl) instanceof Polygon) {
            if (isAltDown || position >= 0) {
                Polygon p = ((Polygon)ms.getShape(mapData,vl));
                insertPointInPolygon(modelpt, p, position, ms, undoable);
            } else if (isFractal) {
                ms.fractalize(uag, modelpt, 50, 8);
            } else {
                Polygon p = ((Polygon) ms.getShape(mapData,vl));
                // Appending puts the new vertex after the last one, so the closing edge now runs
                // from it back to the first vertex. The LINE_PT action holds the point.
                p.getPoints().addAll(modelpt.getX(), modelpt.getY());
                if (undoable)
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, modelpt, null, null, null, null));
            }
        } if (ms.getShape(mapData,vl) instanceof Arc) {
            // The arc's start, length and type are refreshed from the arguments on every click.
            Arc a = ((Arc)ms.getShape(mapData,vl));
            a.setStartAngle(arcStart);
            a.setLength(arcExtent);
            a.setType(arcType);
            Point2D origcenter = new Point2D(a.getCenterX(), a.getCenterY());
            Point2D origradius = new Point2D(a.getRadiusX(), a.getRadiusY());
            // A centre at (0,0) is taken as not yet placed. The first click sets the centre, and
            // later clicks set the radii as the absolute x and y distances from it. Example:
            // centre (100,100) and click (160,70) give radii 60 and 30.
            if (a.getCenterX() == 0 && a.getCenterY() == 0) {
                a.setCenterX(modelpt.getX());
                a.setCenterY(modelpt.getY());
            } else {
                double x = modelpt.getX() - a.getCenterX();
                double y = modelpt.getY() - a.getCenterY();
                a.setRadiusX(Math.abs(x));
                a.setRadiusY(Math.abs(y));
            }
            // The action holds the new and previous centre and the new and previous radii.
            if (undoable)
                uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms,
                        new Point2D(a.getCenterX(), a.getCenterY()), origcenter,
                        new Point2D(a.getRadiusX(), a.getRadiusY()), origradius, null));
        } if (ms.getShape(mapData,vl) instanceof Path) {
            Path p = ((Path)ms.getShape(mapData,vl));
            // An empty path must begin with a MoveTo, so the first click always places one,
            // whatever the creation type.
            if (p.getElements().size() == 0) {
                MoveTo moveTo = new MoveTo();
                moveTo.setX(modelpt.getX());
                moveTo.setY(modelpt.getY());
                p.getElements().add(moveTo);
                if (undoable)
                    uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, moveTo, null, p.getElements().indexOf(moveTo), null, null));
            } else if (ms.getCreationType() == MapShape.CreationType.CURVE) {
                if (isAltDown) { //Alt inserts a straight line segment
                    LineTo lineTo = new LineTo();
                    lineTo.setX(modelpt.getX());
                    lineTo.setY(modelpt.getY());
                    insertPointInPath(modelpt, p, lineTo, position, ms, undoable);
                } else {
                    // Curve drawing takes three clicks. The first two are stored on mapUI as
                    // control points, and the third becomes the end of a cubic segment from the
                    // path's current end. Both stored points are then cleared for the next
                    // segment.
                    if (mapUI.curveTo1 != null && mapUI.curveTo2 != null) {
                        CubicCurveTo cubicTo = new CubicCurveTo();
                        cubicTo.setControlX1(mapUI.curveTo1.getX());
                        cubicTo.setControlY1(mapUI.curveTo1.getY());
                        cubicTo.setControlX2(mapUI.curveTo2.getX());
                        cubicTo.setControlY2(mapUI.curveTo2.getY());
                        cubicTo.setX(modelpt.getX());
                        cubicTo.setY(modelpt.getY());
                        p.getElements().add(cubicTo);
                        if (undoable)
                            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, cubicTo, null, p.getElements().indexOf(cubicTo), null, null));
                        mapUI.curveTo1 = null; //Formation of Curve complete, clear out partial points.
                        mapUI.curveTo2 = null;
                    } else if (mapUI.curveTo1 == null) {
                        mapUI.curveTo1 = modelpt; //Set curve control point #1
                    } else {
                        mapUI.curveTo2 = modelpt; //Set curve control point #2
                    }
                }
            } else {
                // useMoveTo starts a new sub-path at the click instead of drawing a line to it.
                if (useMoveTo) {
                    MoveTo moveTo = new MoveTo();
                    moveTo.setX(modelpt.getX());
                    moveTo.setY(modelpt.getY());
                    p.getElements().add(moveTo);
                    if (undoable)
                        uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, moveTo, null, p.getElements().indexOf(moveTo), null, null));
                } else {
                    LineTo lineTo = new LineTo();
                    lineTo.setX(modelpt.getX());
                    lineTo.setY(modelpt.getY());
                    if (isAltDown) {
                        System.out.println("adding line to path:" + position);
                        insertPointInPath(modelpt, p, lineTo, position, ms, undoable);
                    } else if (isFractal) {
                        ms.fractalize(uag, modelpt, 50, 8);
                    } else {
                        // The element's index in the path is recorded with the LINE_PT action.
                        p.getElements().add(lineTo);
                        if (undoable)
                            uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LINE_PT, ms, lineTo, null, p.getElements().indexOf(lineTo), null, null));
                    }
                }
            }
        }
    }

    /**
     * Finds the closest vertex of the polygon and inserts the point next to it,
     * on the side of the nearer neighbouring vertex, unless a position is given.
     */
    public void insertPointInPolygon(Point2D modelpt, Polygon p, int position, MapShape ms, boolean undoable) {
        // closestindex is an index into the flat coordinate list and is always even. The
        // neighbours on both sides are found with modulo, so the first and last vertices count as
        // adjacent. Example: square (0,0),(10,0),(10,10),(0,10) and click (9,4). The nearest
        // vertex is (10,0) at index 2, the next vertex (10,10) at 6.08 is nearer than the prior
        // (0,0) at 9.85, so the point goes in at index 4, between (10,0) and (10,10).
        double mindistance = Double.MAX_VALUE;
        int closestindex = -1;

        // A given position is used directly as the flat index, so it must be even and no larger
        // than the list size.
        if (position >= 0) {
            closestindex = position;
        } else {
            for (int i = 0; i < p.getPoints().size(); i = i + 2) {
                double distance = modelpt.distance(p.getPoints().get(i), p.getPoints().get(i + 1));
                if (distance < mindistance) {
                    mindistance = distance;
                    closestindex = i;
                }
            }

            double priordistance = modelpt.distance(p.getPoints().get((p.getPoints().size() + closestindex - 2) % p.getPoints().size()),
                    p.getPoints().get((p.getPoints().size() + closestindex - 1) % p.getPoints().size()));
            double nextdistance = modelpt.distance(p.getPoints().get((closestindex + 2) % p.getPoints().size()),
                    p.getPoints().get((closestindex + 3) % p.getPoints().size()));
            if (nextdistance < priordistance) {
                closestindex = closestindex + 2;
            }
        }

        MapShape msold = ms.clone();
        // Y is inserted first and X at the same index, which shifts Y one place right and leaves
        // the pair in x, y order.
        p.getPoints().add(closestindex, modelpt.getY());
        p.getPoints().add(closestindex, modelpt.getX());
        MapShape msnew = ms.clone();
        // Pushed straight to the handler as its own entry, not into any group the caller holds.
        if (undoable)
            getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
    }

    /**
     * Inserts a point into a path next to the element whose end point is nearest the click, or at
     * the given position. At the start, the point becomes the new MoveTo with a line to the old
     * start. At the last element, it goes just ahead of that element. Elsewhere it goes before or
     * after the nearest element, whichever neighbour is closer. Each case pushes a MODIFY with
     * before and after snapshots and the index used.
     */
    public void insertPointInPath(Point2D modelpt, Path p, LineTo lineTo, int position, MapShape ms, boolean undoable) {
        double mindistance = Double.MAX_VALUE;
        int closestindex = -1;

        if (position >= 0) {
            closestindex = position;
        } else {
            int count = 0;
            // Only MoveTo, LineTo and CubicCurveTo end points are compared. Other element kinds
            // still advance the count, so indices match the element list.
            for (PathElement pe : p.getElements()) {
                if (pe instanceof LineTo) {
                    double distance = modelpt.distance(((LineTo) pe).getX(), ((LineTo) pe).getY());
                    if (distance < mindistance) {
                        mindistance = distance;
                        closestindex = count;
                    }
                } if (pe instanceof CubicCurveTo) {
                    double distance = modelpt.distance(((CubicCurveTo) pe).getX(), ((CubicCurveTo) pe).getY());
                    if (distance < mindistance) {
                        mindistance = distance;
                        closestindex = count;
                    }
                } else if (pe instanceof MoveTo) {
                    double distance = modelpt.distance(((MoveTo) pe).getX(), ((MoveTo) pe).getY());
                    if (distance < mindistance) {
                        mindistance = distance;
                        closestindex = count;
                    }
                }
                count++;
            }
        }
        if (closestindex == 0) { //If at start of the path, add line to the front
            MapShape msold = ms.clone();
            PathElement oldStart = p.getElements().get(0);
            Point2D oldPt = null;
            // Only a MoveTo or LineTo start is replaced. Any other first element leaves the path
            // as it was, though the undo entry is still pushed.
            if (oldStart instanceof MoveTo) {
                MoveTo oldStartMoveTo = (MoveTo) oldStart;
                oldPt = new Point2D(oldStartMoveTo.getX(), oldStartMoveTo.getY());
            } else if (oldStart instanceof LineTo) {
                LineTo oldStartLineTo = (LineTo) oldStart;
                oldPt = new Point2D(oldStartLineTo.getX(), oldStartLineTo.getY());
            }
            // Example: path M(0,0) L(10,0) and a click at (-5,0). The start is removed, and
            // M(-5,0) is put in front, followed by the reused lineTo moved to (0,0), giving
            // M(-5,0) L(0,0) L(10,0).
            if (oldPt != null) {
                p.getElements().remove(0); //Remove the old Start point
                MoveTo newStart = new MoveTo();
                newStart.setX(lineTo.getX()); //Add new start point using the modelpt from lineTo
                newStart.setY(lineTo.getY());
                lineTo.setX(oldPt.getX()); //Change the lineTo to the oldStart
                lineTo.setY(oldPt.getY());
                p.getElements().addFirst(lineTo); //add the old Start lineTo
                p.getElements().addFirst(newStart); //add the new Start to the very front
            }
            MapShape msnew = ms.clone();
            if (undoable)
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
        } else if (closestindex == p.getElements().size() - 1) {
            // When the nearest element is the last one, the new line is inserted at its index,
            // ahead of it, so the existing end point stays the last element.
            MapShape msold = ms.clone();
            p.getElements().add(closestindex, lineTo);
            MapShape msnew = ms.clone();
            if (undoable)
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
        } else {
            // Compares the nearest element with the one after it. When the next one is closer, the
            // new element goes between them; otherwise it goes between the nearest element and its
            // predecessor.
            MapShape msold = ms.clone();
            PathElement priorpe = p.getElements().get(closestindex);
            double priordistance = Double.MAX_VALUE;
            if (priorpe instanceof LineTo) {
                priordistance = modelpt.distance(((LineTo) priorpe).getX(), ((LineTo) priorpe).getY());
            } else if (priorpe instanceof CubicCurveTo) {
                priordistance = modelpt.distance(((CubicCurveTo) priorpe).getX(), ((CubicCurveTo) priorpe).getY());
            }else if (priorpe instanceof MoveTo) {
                priordistance = modelpt.distance(((MoveTo) priorpe).getX(), ((MoveTo) priorpe).getY());
            }

            PathElement nextpe = p.getElements().get(closestindex+1);
            double nextdistance = Double.MAX_VALUE;
            if (nextpe instanceof LineTo) {
                nextdistance = modelpt.distance(((LineTo) nextpe).getX(), ((LineTo) nextpe).getY());
            } else if (nextpe instanceof CubicCurveTo) {
                nextdistance = modelpt.distance(((CubicCurveTo) nextpe).getX(), ((CubicCurveTo) nextpe).getY());
            } else if (nextpe instanceof MoveTo) {
                nextdistance = modelpt.distance(((MoveTo) nextpe).getX(), ((MoveTo) nextpe).getY());
            }

            if (nextdistance < priordistance) {
                closestindex = closestindex + 1;
            }

            // In a curve path the new segment is a cubic ending at the point, with control points
            // 150 units up-left and down-right of it.
            if (ms.getCreationType() == MapShape.CreationType.CURVE) {
                CubicCurveTo cubicTo = new CubicCurveTo();
                cubicTo.setControlX1(modelpt.getX() - 50 * 3);
                cubicTo.setControlY1(modelpt.getY() - 50 * 3);
                cubicTo.setControlX2(modelpt.getX() + 50 * 3);
                cubicTo.setControlY2(modelpt.getY() + 50 * 3);
                cubicTo.setX(modelpt.getX());
                cubicTo.setY(modelpt.getY());
                p.getElements().add(closestindex, cubicTo);
            } else {
                p.getElements().add(closestindex, lineTo);
            }
            MapShape msnew = ms.clone();
            if (undoable)
                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, msnew, msold, closestindex, null, null));
        }
    }

    /**
     * Subtract the later shape from the first shape.
     * This consisted of finding the shared lines in both shapes so that they can be dropped.
     * But the shape1's points from the start up til the first common line
     * plus the shape2's points starting at the first common line then going all the way around back to the common line
     * must be part of the resulting shape.
     *
     * Note: currently only supports polygons with an outer contour only
     */
    Polygon subtractPolygon(Polygon a, Polygon b)
    {
        // a's edges are built forwards. b's edges are built from its last vertex down, each with
        // reversed endpoints, so an edge both polygons list in the same direction satisfies
        // areLinesSame. Shared edges are dropped from both. a's kept edges are rotated to start
        // after its first shared edge, then b's kept edges follow, starting from the one that
        // begins where a's chain ends.
        List<Line> linesa = new ArrayList<>();
        for (int i = 0; i < a.getPoints().size() - 1;i+=2)
        {
            linesa.add(new Line(a.getPoints().get(i),a.getPoints().get(i+1),a.getPoints().get((i+2)%a.getPoints().size()),a.getPoints().get((i+3)%a.getPoints().size())));
        }

        List<Line> linesb = new ArrayList<>();
        // Each edge runs from vertex i+1 to vertex i, tracing b's outline in reverse. Example: b =
        // (0,0),(10,0),(10,10) gives (0,0)→(10,10), (10,10)→(10,0), (10,0)→(0,0).
        for (int i = b.getPoints().size() - 2; i >= 0;i-=2)
        {
            linesb.add(new Line(b.getPoints().get((i+2)%b.getPoints().size()),b.getPoints().get((i+3)%b.getPoints().size()),b.getPoints().get(i),b.getPoints().get(i+1)));
        }

        List<Line> linesbeforematcha = new ArrayList<>();
        List<Line> resultlinesa = new ArrayList<>();
        List<Line> removefromb = new ArrayList<>();
        boolean ahadmatches = false;
        for (Line linea : linesa)
        {
            boolean match = false;
            for (Line lineb : linesb)
            {
                if (areLinesSame(linea,lineb))
                {
                    match = true;
                    // Matched edges of b are collected so they can be dropped from b's chain after
                    // the scan.
                    removefromb.add(lineb);
                    break;
                }
            }
            if (match)
            {
                ahadmatches = true;
            }
            else
            {
                if (ahadmatches)
                {
                    resultlinesa.add(linea);
                }
                else
                {
                    linesbeforematcha.add(linea);
                }
            }
        }

        // removeAll drops the matched edges, leaving the rest of b's reversed outline to close the
        // result.
        linesb.removeAll(removefromb);

        Polygon p = new Polygon();
        for (Line l : resultlinesa)
        {
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }

        for (Line l : linesbeforematcha)
        {
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }

        //using b's lines, find the last line in b which starts where a's lines end
        Point2D endpt;
        // The join point is the end of a's last kept edge: the last held-back edge when there is
        // one, otherwise the last edge after the seam. At least one of a's edges must be unshared
        // for this lookup to have an edge.
        if (linesbeforematcha.size() > 0)
        {
            endpt = new Point2D(linesbeforematcha.get(linesbeforematcha.size()-1).getEndX(), linesbeforematcha.get(linesbeforematcha.size()-1).getEndY());
        }
        else
        {
            endpt = new Point2D(resultlinesa.get(resultlinesa.size()-1).getEndX(), resultlinesa.get(resultlinesa.size()-1).getEndY());
        }
        int start = 0;
        // The loop keeps the last b edge whose start lies within 1 unit of the join point. With
        // none, b's chain starts at index 0.
        for (int i = 0; i < linesb.size();i++)
        {
            if (Math.abs(linesb.get(i).getStartX() - endpt.getX()) < 1 && Math.abs(linesb.get(i).getStartY() - endpt.getY())<1)
            {
                start = i;
            }
        }

        // b's remaining edges are emitted cyclically from that start, each adding only its start
        // point, as was done for a.
        for (int i = 0; i < linesb.size(); i++)
        {
            Line l = linesb.get((i + start) % linesb.size());
            p.getPoints().add(l.getStartX());
            p.getPoints().add(l.getStartY());
        }

        return p;
    }

    /**
     * Records the removal, into the caller's group when one is given or as its own entry
     * otherwise, then drops the shape from the selection and the model. The old value is a clone
     * taken before removal.
     */
    public void deleteShape(MapShape ms, UndoActionGroup uag)
    {
        //Remove from data model and undo stack
        Undoable oldval = ms.clone();
        UndoAction undoaction = new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.MAP_SHAPE, ms, null, oldval, null, null, null);
        if (uag != null)
            uag.addAction(undoaction);
        else
            getUndoRedoHandler().push(undoaction);

        //Remove from UI
        mapUI.getCurrentObjects().remove(ms);
        mapData.getShapes().remove(ms);
    }

    /**
     * Deletes the listed shapes as one undo step, then clears the whole selection, including
     * selected objects that were not in the list.
     */
    public void deleteShapes(List<MapShape> todeletelist)
    {
        //Remove from data model and undo stack
        UndoActionGroup uag = new UndoActionGroup();

        for (MapShape todelete : todeletelist )
        {
            deleteShape(todelete, uag);
        }

        //Remove from UI
        mapUI.getCurrentObjects().clear();

        getUndoRedoHandler().push(uag);
    }

    /**
     * Moves each selected shape just above the first later shape it overlaps, or to the end when
     * none does. Overlap tests the shape's geometry against the other shape's local bounding box.
     * Example: [A,B,C,D] with B moving, C not overlapping and D overlapping. After removal the
     * list is [A,C,D], D at index 2 matches, and B goes in at 3, giving [A,C,D,B]. The group is
     * pushed even when no shape was selected.
     */
    public void moveShapeUp(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                // This local variable shadows the field and reads the model through mapUI.
                MapData mapData = mapUI.getMapData();
                int oldindex = mapData.getShapes().indexOf(ms);
                mapData.getShapes().remove(ms);
                boolean moved = false;
                for (int i = oldindex; i < mapData.getShapes().size(); i++ )
                {
                    if (ms.getShape().intersects(mapData.getShapes().get(i).getShape().getBoundsInLocal()))
                    {
                        mapData.getShapes().add(Math.min(mapData.getShapes().size(),i + 1),ms);
                        uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                        moved = true;
                        break;
                    }
                }
                if (!moved)
                {
                    mapData.getShapes().add(ms);
                    uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                }
            }
        }
        getUndoRedoHandler().push(uag);
    }

    /**
     * Mirror of moveShapeUp, scanning downward from the shape just below. Example: [A,B,C,D] with
     * C moving and B overlapping. After removal the list is [A,B,D], B at index 1 matches, and C
     * goes in at 1, giving [A,C,B,D]. With no overlap the shape goes to index 0.
     */
    public void moveShapeDown(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapData mapData = mapUI.getMapData();
                int oldindex = mapData.getShapes().indexOf(ms);
                mapData.getShapes().remove(ms);
                boolean moved = false;
                for (int i = oldindex - 1; i >= 0; i-- )
                {
                    if (ms.getShape().intersects(mapData.getShapes().get(i).getShape().getBoundsInLocal()))
                    {
                        mapData.getShapes().add(Math.min(mapData.getShapes().size(),i),ms);
                        uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                        moved = true;
                        break;
                    }
                }
                if (!moved)
                {
                    mapData.getShapes().add(0,ms);
                    uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapData.getShapes().indexOf(ms), oldindex, null, null, null));
                }
            }
        }
        getUndoRedoHandler().push(uag);
    }

    /**
     * Moves each selected shape to index 0 in selection order, so the last one processed ends up
     * first.
     */
    public void moveShapeBottom(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                int oldindex = mapUI.getMapData().getShapes().indexOf(ms);
                mapUI.getMapData().getShapes().remove(ms);
                (mapUI.getMapData().getShapes()).add(0,ms);
                uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapUI.getMapData().getShapes().indexOf(ms), oldindex, null, null, null));
            }
        }
        getUndoRedoHandler().push(uag);
    }

    /**
     * Moves each selected shape to the end of the list in selection order.
     */
    public void moveShapeTop(List<MapObject> shapes)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : shapes)
        {
            if (mo instanceof MapShape ms)
            {
                int oldindex = mapUI.getMapData().getShapes().indexOf(ms);
                mapUI.getMapData().getShapes().remove(ms);
                (mapUI.getMapData().getShapes()).add(ms);
                uag.addAction(new UndoAction(UndoAction.Action.REORDER, UndoAction.Thing.MAP_SHAPE, ms, mapUI.getMapData().getShapes().indexOf(ms), oldindex, null, null, null));
            }
        }
        getUndoRedoHandler().push(uag);
    }

    /**
     * Unions every other selected shape into the first selected shape, when there are at least two
     * selections and the first is a shape. The first shape's stroke, stroke width, cap, join, fill
     * and opacity are captured once and reapplied to each union result. Each merged shape is
     * deleted into the same group, which then gets a final MODIFY of the first shape from its
     * original geometry to the joined one.
     */
    public void joinShapes(boolean undoEnabled)
    {
        if (mapUI.getCurrentObjects().size() > 1 && mapUI.getCurrentObjects().get(0) instanceof MapShape orig)
        {
            loggerUI.addLogText("joining shapes", false);

            UndoActionGroup uag = new UndoActionGroup();

            // The clone keeps the geometry from before the join, used as the undo action's old
            // value.
            MapShape dupe = orig.clone();
            Paint fill = orig.getShape().getFill();
            Paint stroke = orig.getShape().getStroke();
            double width = orig.getShape().getStrokeWidth();
            StrokeLineCap lineCap = orig.getShape().getStrokeLineCap();
            StrokeLineJoin lineJoin = orig.getShape().getStrokeLineJoin();
            double opacity = orig.getShape().getOpacity();

            Shape newShape = null;
            for (int i = 1; i < mapUI.getCurrentObjects().size(); i++)
            {
                if(mapUI.getCurrentObjects().get(i) instanceof MapShape)
                {
                    Shape s = ((MapShape)mapUI.getCurrentObjects().get(i)).getShape();
                    // Shape.union builds a new shape from the outline accumulated so far plus the
                    // next one, so after several merges the first shape holds the union of all.
                    newShape = Shape.union(orig.getShape(),s);
                    orig.setShape(newShape);
                    // Restore the original shape's properties, which the union does not carry over
                    newShape.setStroke(stroke);
                    newShape.setStrokeWidth(width);
                    newShape.setStrokeLineCap(lineCap);
                    newShape.setStrokeLineJoin(lineJoin);
                    newShape.setFill(fill);
                    newShape.setOpacity(opacity);
                    // Delete the shape that was merged in
                    mapUI.getController().deleteShape((MapShape)mapUI.getCurrentObjects().get(i),uag);
                    // deleteShape also removes the merged shape from the selection, which moves
                    // the next item into index i. Stepping i back makes the loop's increment land
                    // on that item. Example: [A,B,C] merges B at index 1 and becomes [A,C]; i goes
                    // to 0 and then 1, so C is merged next.
                    i--;
                    loggerUI.addLogText("joined shapes", false);
                }
            }
            // The view is redrawn once after the loop, whether or not undo is enabled.
            mapUI.draw();
            // With undo disabled, the delete actions collected in uag are not pushed either.
            if (newShape != null && undoEnabled)
            {
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, orig, newShape, dupe.getShape(), null, null, null));
                getUndoRedoHandler().push(uag);
            }
        }
    }

    /**
     * Turns each selected path into a filled polygon that tapers from mouthWidth to endWidth. The
     * widths are scaled by 1.5 and applied on both sides of the path. The new polygon is filled
     * and stroked with the path's stroke paint, and each conversion pushes its own MODIFY_SHAPE
     * action. A path containing any curve segment ends the method, so shapes after it in the list
     * are not converted.
     */
    public void updateShapeToRiver(List<MapObject> mapShapes, Double mouthWidth, Double endWidth, String mouthEnd)
    {
        for (MapObject mo : mapShapes)
        {
            if (mo instanceof MapShape ms && ms.getShape() instanceof Path)
            {
                //A path with curve segments stops the whole conversion
                for (PathElement pe: ((Path)ms.getShape()).getElements())
                {
                    if (pe instanceof CubicCurveTo)
                        return;
                }

                Shape oldShape = ms.getShape();

                List<Point2D> pts = ms.getShapePoints();
                List<Point2D> ptsOut = new ArrayList<>();
                double width = mouthWidth;
                // The step is the total narrowing divided by the point count, and it is subtracted
                // before each point is used, so the last processed point gets endWidth. Example:
                // mouth 20, end 10, five points gives a step of 2 and widths 18, 16, 14, 12, 10.
                // After the 1.5 factor the offsets run from 27 down to 15.
                double widthAdjustment = (mouthWidth - endWidth)/ pts.size();

                // Processing runs from the last point when the mouth lies at the last point's end.
                // That is Right when x grows from the first point to the last, Left when x
                // shrinks, Bottom when y grows, and Top when y shrinks. Otherwise it runs from the
                // first point.
                if (    (pts.get(0).getX() < pts.get(pts.size()-1).getX() && "Right".equals(mouthEnd)) ||
                        (pts.get(0).getX() > pts.get(pts.size()-1).getX() && "Left".equals(mouthEnd)) ||
                        (pts.get(0).getY() < pts.get(pts.size()-1).getY() && "Bottom".equals(mouthEnd)) ||
                        (pts.get(0).getY() > pts.get(pts.size()-1).getY() && "Top".equals(mouthEnd))
                )
                {
                    //loop in reverse
                    for (int i = pts.size() -1; i >= 0; i--)
                    {
                        width -= widthAdjustment;
                        convertLineToPolygonHelper(pts, ptsOut, i, width * 1.5);
                    }
                }
                else
                {
                    for (int i = 0; i < pts.size(); i++)
                    {
                        width -= widthAdjustment;
                        convertLineToPolygonHelper(pts, ptsOut, i, width * 1.5);
                    }
                }

                // convertLineToPolygonHelper appended one side's points and prepended the other's,
                // so this flat list already runs along one side and back along the other as a
                // closed outline.
                Double[] ptsoutarray = new Double[ptsOut.size() * 2];
                for (int i = 0; i < ptsOut.size(); i++)
                {
                    ptsoutarray[i * 2] = ptsOut.get(i).getX();
                    ptsoutarray[i * 2 + 1] = ptsOut.get(i).getY();
                }

                Polygon p = new Polygon();
                p.getPoints().addAll(ptsoutarray);
                // Fill and stroke both take the path's stroke paint, and a stroke width of zero
                // leaves only the fill visible.
                p.setFill(ms.getShape().getStroke());
                p.setStroke(ms.getShape().getStroke());
                p.setStrokeWidth(0);
                p.setStrokeLineCap(StrokeLineCap.ROUND);
                p.setStrokeLineJoin(StrokeLineJoin.ROUND);
                ms.setShape(p);

                getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY_SHAPE, UndoAction.Thing.MAP_SHAPE, ms, p, oldShape, null, null, null));
            }
        }
    }

    /**
     * The change applies to every selected shape either way. The group collecting the actions is
     * pushed only when undoEnabled, and most shape updaters below follow the same rule.
     */
    public void updateShapeStrokeType(boolean undoEnabled, List<MapObject> mapshapes, MapShape.StrokeType newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms) {
                MapShape old = ms.clone();
                ms.setStrokeType(newValue);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeStrokeWidth(boolean undoEnabled, List<MapObject> mapshapes, Double newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms) {
                MapShape old = ms.clone();
                // The incoming value is in hundredths, so 250 becomes a stroke width of 2.5.
                ms.getShape().setStrokeWidth(newValue / 100);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "strokewidth", null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    public void updateShapeColorStroke(boolean undoEnabled, List<MapObject> mapshapes, Color newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                // Colour stroke update, recorded with the strokecolor modifier.
                ms.getShape().setStroke(newValue);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "strokecolor", null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);

    }

    public void updateShapeTextureStroke(boolean undoEnabled, List<MapObject> mapshapes, TextureType newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms) {
                MapShape old = ms.clone();
                // One pattern is built per shape and also passed to the undo action. It repeats
                // every 50 by 25 units in absolute coordinates.
                final ImagePattern newtexture = new ImagePattern(newValue.getIcon(), 0, 0, 50, 25, false);
                ms.setStrokeTexture(newValue);
                ms.getShape(mapUI.getMapData(), mapUI.viewLevel).setStroke(newtexture);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "strokecolor", newtexture, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * Clears both the stored fill texture and the visible fill on the shape for the current view
     * level.
     */
    public void updateShapeNoFill(boolean undoEnabled, List<MapObject> mapshapes)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                ms.setFillTexture(null);
                ms.getShape(mapUI.getMapData(), mapUI.viewLevel).setFill(null);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * Applies the colour through the single-shape overload, collecting all actions into one group.
     */
    public void updateShapeColorFill(boolean undoEnabled, List<MapObject> mapshapes, Color newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                updateShapeColorFill(undoEnabled, uag, ms, newValue);
            }
        }

        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * With a group, the action is added whatever undoEnabled says. Without a group, it is pushed
     * on its own only when undoEnabled.
     */
    public void updateShapeColorFill(boolean undoEnabled, UndoActionGroup uag, MapShape ms, Color newValue)
    {
        MapShape old = ms.clone();
        ms.getShape().setFill(newValue);
        UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null);

        if (uag != null)
        {
            uag.addAction(ua);
        }
        else
        {
            if (undoEnabled) getUndoRedoHandler().push(ua);
        }
    }

    /**
     * Applies the texture through the single-shape overload, collecting all actions into one
     * group.
     */
    public void updateShapeTextureFill(boolean undoEnabled, List<MapObject> mapshapes, TextureType newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();
        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                updateShapeTextureFill(undoEnabled, uag, ms, newValue);
            }
        }

        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * The pattern here repeats every 50 by 25 units, unlike the tile-sized fill that
     * updateCurrentShapeSettings applies. The group-or-push rule matches the colour fill overload.
     */
    public void updateShapeTextureFill(boolean undoEnabled, UndoActionGroup uag, MapShape ms, TextureType newValue)
    {
        MapShape old = ms.clone();
        final ImagePattern newtexture = new ImagePattern(newValue.getIcon(), 0, 0, 50, 25, false);
        ms.setFillTexture(newValue);
        ms.getShape(mapUI.getMapData(), mapUI.viewLevel).setFill(newtexture);
        UndoAction ua = new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, "fillcolor", newtexture, null);

        if (uag != null)
        {
            uag.addAction(ua);
        }
        else
        {
            if (undoEnabled) getUndoRedoHandler().push(ua);
        }
    }

    /**
     * Opacity arrives as a percentage, so 75 becomes 0.75.
     */
    public void updateShapeOpacity(boolean undoEnabled, List<MapObject> mapshapes, Double newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                ms.getShape().setOpacity(newValue / 100);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * Tag update on each selected shape, using the snapshot pattern.
     */
    public void updateShapeTags(boolean undoEnabled, List<MapObject> mapshapes, String newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                MapShape old = ms.clone();
                ms.setTags(newValue);
                uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }

    /**
     * Delegates each shape to the single-shape overload with one shared group.
     */
    public void updateShapeWorld(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue)
    {
        UndoActionGroup uag = new UndoActionGroup();

        for (MapObject mo : mapshapes)
        {
            if (mo instanceof MapShape ms)
            {
                updateShapeWorld(undoEnabled, ms, newValue, uag);
            }
        }
        if (undoEnabled) getUndoRedoHandler().push(uag);
    }
	
	/**
	 * Adds to the given group only when undoEnabled, so uag may be null when undo is off. The flag
	 * changes either way.
	 */
	public void updateShapeWorld(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();	
		ms.setWorld(newValue);		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "world", null, null));
		}
	}
	
	/**
	 * Continent counterpart of updateShapeWorld, with the same group rules.
	 */
	public void updateShapeContinent(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				updateShapeContinent(undoEnabled,ms,newValue,uag);
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Adds the continent action only when undoEnabled.
	 */
	public void updateShapeContinent(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();		
		ms.setContinent(newValue);
		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "continent", null, null));
		}
	}
	
	/**
	 * Kingdom counterpart of updateShapeWorld, with the same group rules.
	 */
	public void updateShapeKingdom(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				updateShapeKingdom(undoEnabled,ms,newValue,uag);
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Adds the kingdom action only when undoEnabled.
	 */
	public void updateShapeKingdom(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();	
		ms.setKingdom(newValue);		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "kingdom", null, null));
		}
	}
	
	/**
	 * Province counterpart of updateShapeWorld, with the same group rules.
	 */
	public void updateShapeProvince(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				updateShapeProvince(undoEnabled,ms,newValue,uag);
			}
		}		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Adds the province action only when undoEnabled.
	 */
	public void updateShapeProvince(boolean undoEnabled, MapShape ms, boolean newValue, UndoActionGroup uag) {
		MapShape old = ms.clone();		
		ms.setProvince(newValue);		
		if(undoEnabled) {
			uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "province", null, null));
		}
	}
	
	/**
	 * Skips shapes already on the target layer and does nothing for a null layer. The group is
	 * pushed only when undo is enabled and at least one shape moved.
	 */
	public void updateShapeMapLayer(boolean undoEnabled, List<MapObject> mapshapes, MapLayer layer) {
		UndoActionGroup uag = new UndoActionGroup();		
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();
				
				if(layer != null && !layer.equals(old.getMapLayer())) { 
					ms.setMapLayer(layer);
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
				}	
			}
		}
		
		if(undoEnabled && !uag.getActions().isEmpty()) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Snap-to-vertices flag update. The group is filled either way and pushed only when
	 * undoEnabled.
	 */
	public void updateShapeSnap(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();
				ms.setSnapVertices(newValue);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Match-tile-borders flag update, with the same group rule.
	 */
	public void updateShapeMatchTileBorder(boolean undoEnabled, List<MapObject> mapshapes, boolean newValue) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();
				ms.setMatchTileBorders(newValue);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Line cap update, recorded with the linecap modifier.
	 */
	public void updateShapeStrokeLineCap(boolean undoEnabled, List<MapObject> mapshapes, StrokeLineCap lineCap) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();	
				ms.getShape().setStrokeLineCap(lineCap);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "linecap", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	/**
	 * Line join update, recorded with the linejoin modifier.
	 */
	public void updateShapeStrokeLineJoin(boolean undoEnabled, List<MapObject> mapshapes, StrokeLineJoin lineJoin) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				MapShape old = ms.clone();	
				ms.getShape().setStrokeLineJoin(lineJoin);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "linejoin", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Only shapes whose current geometry is an Arc are changed; others are skipped without any
	 * action.
	 */
	public void updateShapeArcStart(boolean undoEnabled, List<MapObject> mapshapes, Double start) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape && ((MapShape)mo).getShape() instanceof Arc) {
				MapShape ms = (MapShape) mo;
				Arc arc = (Arc) ms.getShape();
				MapShape old = ms.clone();	
				arc.setStartAngle(start);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Arc extent update, limited to Arc geometry as above.
	 */
	public void updateShapeArcExtent(boolean undoEnabled, List<MapObject> mapshapes, Double extent) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape && ((MapShape)mo).getShape() instanceof Arc) {
				MapShape ms = (MapShape) mo;
				Arc arc = (Arc) ms.getShape();
				MapShape old = ms.clone();	
				arc.setLength(extent);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Arc closure type update, limited to Arc geometry as above.
	 */
	public void updateShapeArcType(boolean undoEnabled, List<MapObject> mapshapes, ArcType type) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape && ((MapShape)mo).getShape() instanceof Arc) {
				MapShape ms = (MapShape) mo;
				Arc arc = (Arc) ms.getShape();
				MapShape old = ms.clone();	
				arc.setType(type);
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * @param detail "width" "distance" "length" or "separation";
	 * 		any other value returns without changes.
	 */
	public void updateExtraLineDetail(boolean undoEnabled, List<MapObject> mapshapes, double newVal, String detail) {
		// The detail string is matched exactly and is case-sensitive. Every listed shape gets the
		// same value, and each gets one MODIFY action in the shared group.
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				
				if(detail.equals("width")) {
					ms.setExtraLineWidth(newVal);
				} else if(detail.equals("distance")) {
					ms.setExtraLineDistance(newVal);
				} else if(detail.equals("length")) {
					ms.setExtraLineLength(newVal);
				} else if(detail.equals("separation")) {
					ms.setExtraLineSeparation(newVal);
				} else {
					return;
				}
				
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Sets all drop-shadow values at once on every selected shape, with one action per shape.
	 */
	public void updateShapeDropShadow(boolean undoEnabled, List<MapObject> mapshapes, Boolean enabled, Color c,
			double xOff, double yOff, double spread, double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDropShadow(enabled);
				ms.setDsColor(c);
				ms.setDsOffsetX(xOff);
				ms.setDsOffsetY(yOff);
				ms.setDsSpread(spread);
				ms.setDsRadius(radius);
				
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Drop-shadow spread update, recorded with the spread modifier.
	 */
	public void updateShapeDropShadowSpread(boolean undoEnabled, List<MapObject> mapshapes, Double spread) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsSpread(spread);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "spread", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Drop-shadow radius update, recorded with the radius modifier.
	 */
	public void updateShapeDropShadowRadius(boolean undoEnabled, List<MapObject> mapshapes, Double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsRadius(radius);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "radius", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Drop-shadow x offset update, recorded with the offsetx modifier.
	 */
	public void updateShapeDropShadowOffsetX(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsOffsetX(offset);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsetx", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	/**
	 * Drop-shadow y offset update, recorded with the offsety modifier.
	 */
	public void updateShapeDropShadowOffsetY(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsOffsetY(offset);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsety", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	
	/**
	 * Drop-shadow colour update, pushed through mapUI.getController().
	 */
	public void updateShapeDropShadowColor(boolean undoEnabled, List<MapObject> mapshapes, Color c) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setDsColor(c);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "dscolor", null, null));
			}
		}
		
		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(uag);
		}
	}

	/**
	 * Here each action is added only when undoEnabled, unlike the drop-shadow setters, which fill
	 * the group either way.
	 */
	public void updateShapeBoxBlur(boolean undoEnabled, List<MapObject> mapshapes, 
			Boolean enabled, Double width, Double height, Integer iterations) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setBoxBlur(enabled);
				ms.setBbWidth(width);
				ms.setBbHeight(height);
				ms.setBbIterations(iterations);
				
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
				}
			}
		}
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Sets every inner-shadow value at once, adding actions only when undoEnabled.
	 */
	public void updateShapeInnerShadow(boolean undoEnabled, List<MapObject> mapshapes, 
			Boolean enabled, Color c, double xOff, double yOff, double choke, double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInnerShadow(enabled);
				ms.setInsColor(c);
				ms.setInsOffsetX(xOff);
				ms.setInsOffsetY(yOff);
				ms.setInsChoke(choke);
				ms.setInsRadius(radius);
				
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, null, null, null));
				}
			}
		}
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Inner-shadow choke update, recorded with the choke modifier.
	 */
	public void updateShapeInnerShadowChoke(boolean undoEnabled, List<MapObject> mapshapes, Double choke) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsChoke(choke);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "choke", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Inner-shadow radius update, recorded with the radius modifier.
	 */
	public void updateShapeInnerShadowRadius(boolean undoEnabled, List<MapObject> mapshapes, Double radius) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsRadius(radius);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "radius", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Inner-shadow x offset update, recorded with the offsetx modifier.
	 */
	public void updateShapeInnerShadowOffsetX(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsOffsetX(offset);
			
				uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsetx", null, null));
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Inner-shadow y offset update. The action is added only when undoEnabled.
	 */
	public void updateShapeInnerShadowOffsetY(boolean undoEnabled, List<MapObject> mapshapes, Double offset) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsOffsetY(offset);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "offsety", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Inner-shadow colour update. The action is added only when undoEnabled.
	 */
	public void updateShapeInnerShadowColor(boolean undoEnabled, List<MapObject> mapshapes, Color c) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setInsColor(c);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "color", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Box-blur width update. The action is added only when undoEnabled.
	 */
	public void updateShapeBBWidth(boolean undoEnabled, List<MapObject> mapshapes, Double width) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setBbWidth(width);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "width", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Box-blur height update, with the same rule.
	 */
	public void updateShapeBBHeight(boolean undoEnabled, List<MapObject> mapshapes, Double height) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setBbHeight(height);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "height", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}
	
	/**
	 * Box-blur iteration count update, with the same rule.
	 */
	public void updateShapeBBIterations(boolean undoEnabled, List<MapObject> mapshapes, Integer iterations) {
		UndoActionGroup uag = new UndoActionGroup();
		for(MapObject mo : mapshapes) {
			if(mo instanceof MapShape) {
				MapShape ms = (MapShape) mo;
				
				MapShape old = ms.clone();
				ms.setBbIterations(iterations);
			
				if(undoEnabled) {
					uag.addAction(new UndoAction(Action.MODIFY, Thing.MAP_SHAPE, ms, ms.clone(), old, "iterations", null, null));
				}
			}
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}

	/**
	 * Gradient-edge flag update. The action is added only when undoEnabled.
	 */
	public void updateShapeGradientEdge(boolean undoEnabled, List<MapObject> mapshapes, boolean selected) {
		UndoActionGroup uag = new UndoActionGroup();
		for (MapObject mo : mapshapes) {
			if (mo instanceof MapShape ms) {
				MapShape old = ms.clone();
				ms.setGradientEdge(selected);
				if (undoEnabled)
					uag.addAction(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.MAP_SHAPE, ms, ms.clone(),
							old, null, null, null));
			}
		}
		if (undoEnabled) {
			getUndoRedoHandler().push(uag);
		}
	}


	/**
	 * Paints terrain at a screen point. The clicked tile is always changed first. Then the
	 * wide-area brush repaints its neighbours, or the paint bucket spreads over matching tiles,
	 * and in the single-tile path a dynamic setting may scatter features on the tile. Returns
	 * whether the clicked tile changed, or for the wide brush whether any tile changed. A null
	 * terrain list does nothing and returns false.
	 */
	public boolean placeTerrain(double x, double y, List<Terrain> terrain, boolean isWideArea, boolean isPaintBucket, boolean isDynamic,
  									  byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP,
									  boolean terrainGMOnlyCB, boolean terrainIcyCB, boolean terrainOverrideValues, int elevation, boolean changeAllMatchingTerrain) {
		boolean anychanged = false;
		Point2D coords;
		if (terrain != null) {
			// Scene coordinates become grid indices, truncated to int below. They must lie within
			// the current level's grid.
			coords = mapUI.getTerrainFromScenePt(x, y);
			// The old type name and icy flag are read before painting, because the paint bucket
			// spreads only into tiles that matched the clicked tile before the change.
			String oldType = mapData.getTerrain(mapUI.getViewLevel())[(int) coords.getX()][(int) coords.getY()].getTypeName();
			boolean origIcy = mapData.getTerrain(mapUI.getViewLevel())[(int) coords.getX()][(int) coords.getY()].isIcy();
			// When the wide-area brush and the bucket are both on, the bucket branch is taken.
			if (isWideArea && !isPaintBucket) {
				UndoActionGroup uag = new UndoActionGroup();
				anychanged = changeTerrain(uag, terrain, coords, mapUI.getViewLevel(),  mapUI.getViewLevel(), terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
				boolean changed = changeWideAreaTerrain(uag, (int) coords.getX(), (int) coords.getY(), terrain, terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
				if (changed)
					anychanged = true;

				// The wide-area group is pushed whether or not anything changed.
				getUndoRedoHandler().push(uag);
			}
			else {
				UndoActionGroup uag = new UndoActionGroup();
				anychanged = changeTerrain(uag, terrain, coords, mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
				if (isPaintBucket) {
					Set<String> terrainChangedCoords = new HashSet<>();
					terrainChangedCoords.add((int) coords.getX() + ":" + (int) coords.getY());
					// The bucket's changes go into the same group, but they do not affect
					// anychanged, so the group is pushed below only when the clicked tile itself
					// changed.
					changeAdjacentTerrain(uag, (int)coords.getX(), (int)coords.getY(), oldType, terrain, origIcy, terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation, changeAllMatchingTerrain);
				}

				if (anychanged) {
					if (isDynamic) {
						//TODO: Move this code to mapUI for terrain getOrCreateTerrain()
						Map<String, Integer> featureTypeNamesToPoints = new HashMap<>();

						// Read after painting, so the type name is the new one.
						Terrain changed = mapData.getTerrain(mapUI.getViewLevel())[(int) coords.getX()][(int) coords.getY()];
						int maxValuePts = 0;
						String changedTypeName  = changed.getTypeName();
						// Only the part after the last slash is matched, so a type named a/b is
						// matched as b.
						if(changedTypeName.contains("/"))
							changedTypeName = changedTypeName.substring(changedTypeName.lastIndexOf('/')+1);
						// Every setting whose name contains the type name overwrites maxValuePts
						// and adds its filters. With several matches, the budget that remains is
						// that of the last one in the map's iteration order.
						for (String dynamicTerrainName : mapUI.dynamicTerrainSettingMap.keySet()) {
							if (dynamicTerrainName.contains(changedTypeName)) {
								maxValuePts = mapUI.dynamicTerrainSettingMap.get(dynamicTerrainName).getMaxPts();
								Map<String, Integer> featureNamePartsToMatch = mapUI.dynamicTerrainSettingMap.get(dynamicTerrainName).getFeatureFilters();
								for (String ftName : Feature.featureTypes.keySet()) {
									for (String featureNameParts : featureNamePartsToMatch.keySet()) {
										if (featureNameParts.trim().equals("")) {
											continue; //No key/text or Filter/Point Value entered
										}
										// A filter is a list of space-separated words compared in
										// lower case. Each plain word must occur in the feature
										// type name, and each word starting with a minus must not.
										// Example: tree -dead matches Tree Oak but not Dead Tree.
										String[] parts = featureNameParts.toLowerCase().split(" ");
										boolean matchAll = true;
										for (String part : parts) {
											if (part.startsWith("-")) {
												//NOT Filter Part
												if (ftName.toLowerCase().contains(part.substring(1))) {
													matchAll = false;
													break;
												}
											}
											else if (!ftName.toLowerCase().contains(part)) {
												matchAll = false;
												break;
											}
										}
										if (matchAll) {
											// A feature type matched by several filters keeps the
											// point value of the last filter that matched it.
											featureTypeNamesToPoints.put(ftName, featureNamePartsToMatch.get(featureNameParts));
										}
									}
								}
							}
						}

						// The matching type names are copied into a list so random indices can
						// pick among them.
						List matchingFeatureNames = Arrays.asList(featureTypeNamesToPoints.keySet().toArray());

						// Scattered features go on the Above Terrain Y-Ordered layer, which the
						// map data fetches or creates.
						MapLayer ml = mapData.getOrCreateMapLayer("Above Terrain Y-Ordered", "Terrain Land");
						Point2D modelCoords = mapUI.getModelCoordsFromScreenPt(x, y);
						// Seeding from the model coordinates makes the scatter repeat for the same
						// spot. For example, (350,120) gives seed 350 + 120 × 1000 = 120350.
						Random r = new Random((long) modelCoords.getX() + (long) modelCoords.getY() * 1_000);
						int tries = 0;
						int valuePoints = 0;
						if (featureTypeNamesToPoints.size() > 0) {
							List<Point> priorLocations = new ArrayList<>();
							// At most 15 attempts, stopping early once the budget is used. A pick
							// whose value would exceed the budget is skipped but still uses an
							// attempt. Example: with a budget of 5 and every type worth 2, two
							// features fit for 4 points, and later picks are rejected until the
							// tries run out.
							while (tries < 15 && valuePoints < maxValuePts) {
								tries++;
								String t = (String) matchingFeatureNames.get(r.nextInt(featureTypeNamesToPoints.size()));
								int numValuePts = featureTypeNamesToPoints.get(t);
								if (valuePoints + numValuePts <= maxValuePts) {
									// Offsets fall in [0,200) and are shifted by 100 below, so
									// features land within 100 units of the clicked model point on
									// each axis.
									double ptx = 200 * r.nextDouble();
									double pty = 200 * r.nextDouble();
									//TODO: Going to need to adjust for Hex adjustment - Also needs switch/case cleanup
									//TODO: Update for Pt

									//Ensure that there is sufficient space for multi-point Features
									boolean overlaps = false;
									// A candidate is rejected when its x or its y lies within 15
									// units per value point of a prior location, so features worth
									// more points need more room.
									for (Point pt : priorLocations) {
										if (Math.abs(pt.getX() - ptx) < (numValuePts * 15)) {
											overlaps = true;
											break;
										}
										else if (Math.abs(pt.getY() - pty) < (numValuePts * 15)) {
											overlaps = true;
											break;
										}
									}
									if (!overlaps) {
										valuePoints += numValuePts;

										Point2D pt = new Point2D(modelCoords.getX() - 100 + ptx, modelCoords.getY() - 100 + pty);
										// Placed through the grouped overload with the terrain
										// group, so the painting and the scattered features undo
										// together.
										mapUI.getController().placeFeature(uag, mapUI.getViewLevel(), pt,
												t, true, false, false, false,
												null, 0, null, -1, -1, false, false,
												0, 180, "", true, true, true,
												true, ml, "", "", null, null, 0,
												null, null, null, 0, 0, 0, true,
												true, true, true, false, false,
												false, 1, "", null, 1);
									}
								}
							}
						}
					}
					getUndoRedoHandler().push(uag);
				}
			}
		}
		return anychanged;
	}

	/**
	 * Repaints up to six hex neighbours of (x,y), each with terrain picked at random from the
	 * list, through changeTerrain into the caller's group. The centre tile is left to the caller.
	 * Orientations other than COLUMNS and ROWS add no neighbours.
	 */
	private boolean changeWideAreaTerrain(UndoActionGroup uag, Integer x, Integer y, List<Terrain> terrain, byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP, boolean terrainGMOnlyCB, boolean terrainIcyCB, boolean terrainOverrideValues, int elevation) {
		boolean anychanged = false;
		Terrain t[][] = mapUI.getMapData().getTerrain(mapUI.viewLevel);
		List<Pair<Terrain, Point2D>> needToChange = new ArrayList<>();
		needToChange.add(new Pair<>(terrain.get((int) (Math.random() * terrain.size())), new Point2D(x, y)));
		Pair<Terrain, Point2D> thisterrain = needToChange.remove(0); //The central tile is changed by the caller; only its neighbours are collected below

		//TODO: Replace with single level run for below but also add in account for 3D
		//***************       WIDE AREA BRUSH         ************
		if (mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
			// In column layout, the tiles above and below in the same column are always
			// neighbours. The side neighbours depend on column parity: an even column pairs with
			// rows y and y-1 in the adjacent columns, an odd column with rows y and y+1. Example:
			// (4,6) gives (4,5), (4,7), (3,6), (3,5), (5,6), (5,5).
			if (thisterrain.getValue().getY() > 0)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() - 1)));
			if (thisterrain.getValue().getY() < t[0].length - 1)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() + 1)));

			if (thisterrain.getValue().getX() % 2 == 0) {
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() - 1)));
			} else {
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() + 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY())));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() + 1)));
			}

		} else if (mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
			// In row layout, the left and right tiles in the same row are neighbours. An even row
			// adds x-1 and x in the rows above and below, and an odd row adds x and x+1. Example:
			// (3,2) gives (2,2), (4,2), (2,1), (3,1), (2,3), (3,3).
			if (thisterrain.getValue().getX() > 0)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY())));
			if (thisterrain.getValue().getX() < t[0].length - 1)
				needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY())));

			if (thisterrain.getValue().getY() % 2 == 0) {
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getY() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getX() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() - 1, thisterrain.getValue().getY() + 1)));
				if (thisterrain.getValue().getY() < t[0].length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() + 1)));
			} else {
				if (thisterrain.getValue().getY() > 0)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() - 1)));
				if (thisterrain.getValue().getY() < t[0].length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX(), thisterrain.getValue().getY() + 1)));
				if (thisterrain.getValue().getX() < t.length - 1)
					needToChange.add(new Pair(terrain.get((int) (Math.random() * terrain.size())), new Point2D(thisterrain.getValue().getX() + 1, thisterrain.getValue().getY() + 1)));
			}
		}

		// Each neighbour is changed with a one-item list, so it gets exactly the terrain picked
		// for it.
		for (Pair<Terrain, Point2D> ter : needToChange) {
			//Possibly need to get the id of the terrain object for 3d maps should not prevent changes, but output a warning
			List<Terrain> tl = new ArrayList<>();
			tl.add(ter.getKey());
			boolean changed = changeTerrain(uag, tl, ter.getValue(), mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
			if (changed) {
				anychanged = true;
			}
		}

		return anychanged;
	}

	/**
	 * Spreads new terrain, picked at random from terrainList, from the given hex to the adjacent hexes of the old type
	 * (or to every hex of the old type when changeAllMatchingTerrain is set).
	 */
	private void changeAdjacentTerrain(UndoActionGroup uag, Integer x, Integer y, String oldtype, List<Terrain> terrainList, boolean origicy,
			byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP, boolean terrainGMOnlyCB,
			boolean terrainIcyCB, boolean terrainOverrideValues, int elevation, boolean changeAllMatchingTerrain) {
		// In flood mode a queue starts at the clicked tile, which is treated as already painted.
		// Each tile taken from the queue whose icy flag matches origicy is painted, then queues
		// its in-grid neighbours whose type equals oldtype. The neighbour pattern follows the
		// orientation: six neighbours for COLUMNS and ROWS, eight for squares.
		Terrain[][] t = mapUI.getMapData().getTerrain(mapUI.viewLevel);
		boolean initial = true;
		HashMap<Point2D, Terrain> needToChange = new HashMap<Point2D, Terrain>();
		HashMap<Point2D, Terrain> alreadyChanged = new HashMap<Point2D, Terrain>();
		// Each tile's new terrain is drawn at random from the list when the tile is queued, so a
		// list of several types gives a mixed fill.
		needToChange.put(new Point2D(x, y), terrainList.get((int)(Math.random() * terrainList.size())));

		// Whole-map mode ignores adjacency. Every tile with the old type and the same icy flag is
		// queued, including the clicked tile, and each is painted once.
		if(changeAllMatchingTerrain) {
			for(int i=0; i<t.length; i++) {
				for(int j=0; j<t[i].length; j++) {
					Terrain aTerrain = t[i][j];
					if(origicy == aTerrain.isIcy() && aTerrain.getTypeName().equals(oldtype)) {
						Point2D newPt = new Point2D(i, j);
						needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
					}
				}
			}
		
			for(Point2D pt : needToChange.keySet()) {
				List<Terrain> tl = new ArrayList<>();
				tl.add(needToChange.get(pt));
				changeTerrain(uag, tl, pt, mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, 
						autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
			}

		} else {
		while(needToChange.size()>0) {
			// Any queued point may come out next, so the fill order is not fixed. A HashMap keyed
			// by Point2D, which compares by coordinates, also merges duplicate entries for the
			// same tile.
			Point2D pt = needToChange.keySet().stream().findAny().get();
			Terrain aTerrain = needToChange.remove(pt);

			// Tiles whose icy flag differs from the clicked tile's original flag are skipped and
			// not expanded, so icy and non-icy tiles of the same type fill separately.
			if(!initial && origicy != t[(int)pt.getX()][(int)pt.getY()].isIcy()) {
				continue;
			}

			//the starting hex is not changed here, only its neighbours
			boolean changed;
			if(initial) {
				initial = false;
				changed = true;
			} else {
				List<Terrain> tl = new ArrayList<>();
				tl.add(aTerrain);
				// Marked before painting, so neighbours found later do not queue this tile again.
				alreadyChanged.put(pt, aTerrain);
				changed = changeTerrain(uag, tl, pt, mapUI.getViewLevel(), mapUI.getViewLevel(), terrainResources, 
						autoUpdateOtherLevelsItem, overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation);
			}

			if(changed) {
				// A neighbour is queued when it lies inside the grid, its type equals oldtype or
				// oldtype is null, and it has not already been painted in this fill.
				if(mapUI.getMapData().getTileOrientation() == HexOrientation.COLUMNS) {
					//add up, down, adjacent if they match
					if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getX() % 2 == 0) {
						// Column parity chooses the diagonal rows as in changeWideAreaTerrain:
						// rows y and y-1 for even columns.
						if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() > 0 &&  pt.getY() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && pt.getY() > 0 && (t[(int)pt.getX()+1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					} else {
						// Odd columns reach rows y and y+1 in the adjacent columns.
						if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() > 0 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()-1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()+1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					}
				} else if(mapUI.getMapData().getTileOrientation() == HexOrientation.ROWS) {
					//add up, down, adjacent if they match
					if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						// Row layout queues the left and right tiles, then the rows above and
						// below, chosen by row parity.
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}if(pt.getY() % 2 == 0) {
						// Even rows reach columns x-1 and x in the rows above and below.
						if(pt.getX() > 0 &&  pt.getY() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}if(pt.getX() > 0 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()-1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()-1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					} else {
						// Odd rows reach columns x and x+1 in the rows above and below.
						if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 &&  pt.getY() > 0 && (t[(int)pt.getX()+1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()-1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
						if(pt.getX() < t.length-1 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()+1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
							Point2D newPt = new Point2D(pt.getX()+1, pt.getY()+1);
							if(!alreadyChanged.containsKey(newPt)) {
								needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
							}
						}
					}
				} else {
					//any other orientation: add all eight surrounding tiles if they match
					if(pt.getX() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						// Square layout queues all eight surrounding tiles, diagonals included.
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() < t.length-1 && (t[(int)pt.getX()+1][(int)pt.getY()].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY());
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() > 0 && pt.getY() > 0 && (t[(int)pt.getX()-1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() < t.length-1 && pt.getY() > 0 && (t[(int)pt.getX()+1][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getY() > 0 && (t[(int)pt.getX()][(int)pt.getY()-1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()-1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() < t.length-1 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()+1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()+1, pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getX() > 0 && pt.getY() < t[0].length-1 && (t[(int)pt.getX()-1][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX()-1, pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
					if(pt.getY() < t[0].length-1 && (t[(int)pt.getX()][(int)pt.getY()+1].getTypeName().equals(oldtype) || oldtype == null)) {
						Point2D newPt = new Point2D(pt.getX(), pt.getY()+1);
						if(!alreadyChanged.containsKey(newPt)) {
							needToChange.put(newPt, terrainList.get((int)(Math.random() * terrainList.size())));
						}
					}
				}
			}
		}
		}
	}
	
	/**
	 * Thin wrapper over the map data's changeTerrain that moves the resources to the last
	 * argument, as that method takes them. The return value says whether the tile changed.
	 */
	public boolean changeTerrain(UndoActionGroup uag, List<Terrain> terrain, Point2D coords, ViewLevel vl, ViewLevel origviewlevel,
			byte[] terrainResources, boolean autoUpdateOtherLevelsItem, Color overrideTerrainBGCP, boolean terrainGMOnlyCB, 
			boolean terrainIcyCB, boolean terrainOverrideValues, int elevation) {
		
		return mapUI.getMapData().changeTerrain(uag, terrain, coords, vl, origviewlevel, autoUpdateOtherLevelsItem,
				overrideTerrainBGCP, terrainGMOnlyCB, terrainIcyCB, terrainOverrideValues, elevation, terrainResources);
	}
	
	/**
	 * Update a terrain's background color; add an undo operation to the undo/redo stack
	 */
	public void updateTerrainBackgroundColor(boolean undoEnabled, Terrain t, Color c) {
		// Background colour update using the snapshot pattern, pushed through
		// mapUI.getController().
		Terrain old = t.clone();
		t.setBackgroundColor(c);
		
		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}

	/**
	 * Elevation update using the snapshot pattern, pushed through mapUI.getController().
	 */
	public void updateTerrainElevation(boolean undoEnabled, Terrain t, int newval) {
		Terrain old = t.clone();
		t.setElevation(newval);

		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}

	/**
	 * Moves a terrain piece to another layer as one undo step. deleteTerrain takes it off its
	 * current layer, or repaints a base tile as Border Only, and returns its point;
	 * addExtraTerrain then stores the same terrain at that point on newLayer. Moving onto Terrain
	 * Land or Terrain Water is refused before anything changes. With undoEnabled false, the
	 * changes still happen but the group is not pushed.
	 */
	public void updateExtraTerrainMapLayer(boolean undoEnabled, Terrain t, MapLayer newLayer) {
		if(newLayer.getName().equals("Terrain Land") || newLayer.getName().equals("Terrain Water")) {
			//not supported, cannot change to regular Land or Water layer
			return;
		}
		
		//move the terrain from its current layer to the new one
		UndoActionGroup uag = new UndoActionGroup();
		Pair<MapLayer, Point> mapLayerAndPoint = deleteTerrain(t, uag);
		if(mapLayerAndPoint != null) { //if successful, add terrain to new layer
			// The returned point's coordinates become the model coordinates on the new layer. For
			// a base tile these are its grid indices.
			Pair<Double, Double> pt = new Pair<Double, Double>(mapLayerAndPoint.getValue().getX(), mapLayerAndPoint.getValue().getY());
			addExtraTerrain(t, newLayer, pt, uag);
		}
		
		if(undoEnabled) {
			getUndoRedoHandler().push(uag);	
		}
	}

	/**
	 * index selects a resource slot and must lie within the resources array.
	 */
	public void updateTerrainResource(boolean undoEnabled, Terrain t, byte newval, int index) {
		Terrain old = t.clone();
		t.getExtraInfo().getResources()[index] = newval;

		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}

	/**
	 * Icy flag update using the snapshot pattern.
	 */
	public void updateTerrainIcy(boolean undoEnabled, Terrain t, boolean newval) {
		Terrain old = t.clone();
		t.setIcy(newval);

		if(undoEnabled) {
			mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.MODIFY, UndoAction.Thing.TERRAIN, t, t.clone(), old, null, null, null));
		}
	}
	
	
	/**
	 * Paints the current level's tiles from the underlay image. The image is rendered at its
	 * on-map size, the pixel at each tile's centre is sampled, and the tile gets the selected
	 * terrain whose type background colour is nearest by summed RGB difference. With onlyBlanks,
	 * only tiles typed Blank are considered. Tiles whose centre falls outside the image are left
	 * alone. All changes go into one group pushed at the end.
	 */
	public void convertUnderlay(boolean onlyBlanks, List<Terrain> selectedterrain) {
		MapData mapData = mapUI.getMapData();
		
		//Convert coordinates relative to the underlay start point
		int rightx = (int) (mapData.getTrace().getTopLeftX() * mapData.getTileWidth() * (mapData.getTileOrientation() == HexOrientation.COLUMNS? .75:1));
		int uppery = (int) (mapData.getTrace().getTopLeftY() * mapData.getTileHeight() * (mapData.getTileOrientation() == HexOrientation.ROWS? .75:1));
		Terrain t;

		Image image = mapData.getTrace().getImage();
		
		//Open image for processing
        ImageView iv1 = new ImageView();
        iv1.setImage(image);
        ImageView iv2 = new ImageView();
        iv2.setImage(image);
		
		//Size of the underlay as displayed on the map
        int imagedisplaywidth = (int)(mapData.getTrace().getWidth()*100.0*mapData.getTileWidth()*3.0/4.0 + mapData.getTileWidth()/2.0);
        int imagedisplayheight = (int)(mapData.getTrace().getHeight()*100.0*mapData.getTileHeight() + mapData.getTileHeight()/2.0);
        if (mapData.getTileOrientation() == HexOrientation.ROWS) {						
            imagedisplaywidth = (int)(mapData.getTrace().getWidth()*100.0*mapData.getTileWidth() + mapData.getTileWidth()/2.0);
            imagedisplayheight = (int)(mapData.getTrace().getHeight()*100.0*mapData.getTileHeight()*3.0/4.0 + mapData.getTileHeight()/2.0);
        }

	    WritableImage wimg = new WritableImage(imagedisplaywidth, imagedisplayheight);
	    SnapshotParameters ssparams = new SnapshotParameters();
	    // The snapshot scale maps the source image onto exactly that size, so the pixel
	    // coordinates below are map coordinates relative to the underlay's corner.
	    ssparams.setTransform(new Scale(imagedisplaywidth/image.getWidth(), imagedisplayheight/image.getHeight()));
	    iv2.snapshot(ssparams, wimg);
		
	    Terrain[][] terrain = mapData.getTerrain(mapUI.getViewLevel());	    
		UndoActionGroup uag = new UndoActionGroup();
		for (int i=0; i<terrain.length; i++) {			
			for (int j=0; j<terrain[i].length; j++) {
				if (!onlyBlanks || "Blank".equals(terrain[i][j].getTypeName())) {
					//Get the right color for this hex/tile/region
					Color color;
					if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
						// Get XY coords for hex center, adjusted for underlay offset
						int ax = (int)(i*mapData.getTileWidth()*3.0/4.0 + mapData.getTileWidth()/2.0);
						ax -= rightx;
						int ay = (int)(j*mapData.getTileHeight()+mapData.getTileHeight()/2.0 + (i%2==1?mapData.getTileHeight()/2.0:0));
						ay -= uppery;
						if (ax < 0 || ay < 0 || ax >= wimg.getWidth() || ay >= wimg.getHeight())							
							continue;
						color = wimg.getPixelReader().getColor(ax, ay);
					} else {
						// Get XY coords for hex center, adjusted for underlay offset
						int ax = (int)(i*mapData.getTileWidth()+mapData.getTileWidth()/2.0 + (j%2==1?mapData.getTileWidth()/2.0:0));
						ax -= rightx;
						int ay = (int)(j*mapData.getTileHeight()*3.0/4.0+mapData.getTileHeight()/2.0);
						ay -= uppery;
						if (ax < 0 || ay < 0 || ax >= wimg.getWidth() || ay >= wimg.getHeight())							
							continue;
						color = wimg.getPixelReader().getColor(ax, ay);				
					} 
					
					double red = color.getRed();
					double green = color.getGreen();
					double blue = color.getBlue();
					
					//Check user selected terrain(s) for closest match
					Terrain bestmatch = null;
					
					// Starts above any possible sum, which is at most 3 for colour components
					// between 0 and 1, so the first selected terrain with a colour always becomes
					// the initial match. On ties the earlier terrain is kept.
					double bestdiff = Integer.MAX_VALUE;
					for (Terrain ti:selectedterrain) {
						// Terrain types without a background colour cannot be matched and are
						// skipped.
						if (ti.getType().getBgColor() == null) continue;
						double reddiff = Math.abs(red-ti.getType().getBgColor().getRed());
						double greendiff = Math.abs(green-ti.getType().getBgColor().getGreen());
						double bluediff = Math.abs(blue-ti.getType().getBgColor().getBlue());
						if (reddiff+greendiff+bluediff < bestdiff) {
							bestdiff = reddiff+greendiff+bluediff;
							bestmatch = ti;
						}							
					}							
	
					//Write hex to map
					if (bestmatch != null) { 
						t = new Terrain(bestmatch.getTypeName(), true);
						// A zero-filled resource array is passed, so converted tiles get no
						// resources.
						byte[] resources = new byte[ResourceType.values().length];
						for (int k=0; k<ResourceType.values().length; k++) {
							resources[k] = 0;
						}
						
						List<Terrain> tl = new ArrayList<>();
						tl.add(t);
						// Updating other levels is on, and there is no override colour, no GM-only
						// or icy flag, no override values, and elevation 0.
						mapUI.getController().changeTerrain(uag, tl, new Point2D(i,j), mapUI.viewLevel, mapUI.viewLevel, resources, true, null, false, false, false, 0);					
					}
				}
			}
		}
		getUndoRedoHandler().push(uag);
	}
	
	/**
	 * Adds points offset by width on both sides of path point i, appending one side to ptsOut and
	 * prepending the other, so repeated calls build a closed outline along one side and back along
	 * the other. The first pair uses the segment to the previous point, or to the next point when
	 * i is 0. When at least two more points follow, a second pair uses the segment to the next
	 * point.
	 */
	private void convertLineToPolygonHelper(List<Point2D> pts, List<Point2D> ptsOut, int i, double width) {
		//find the first set of new points, append to new pt list

		// rise/run -> rise = run*slope		
		int otherpt = i-1;
		if (otherpt < 0)
			otherpt = i+1;
		// The offset is perpendicular to the segment. A horizontal segment is offset straight up
		// and down by width, and a vertical one straight sideways. Example: width 10 on a
		// 45-degree segment gives a perpendicular slope magnitude of 1, a run of √(100/2) ≈ 7.07
		// and a rise of √(100 − 50) ≈ 7.07.
		double riseA = pts.get(i).getY()-pts.get(otherpt).getY();
		double runa = pts.get(i).getX()-pts.get(otherpt).getX();
		double slopeA = riseA/runa;		
		double perpendicularSlopeA = Math.abs(-1/slopeA);
		
		// Conditionally solve the algebra
		double perpendicularRunA = width;
        if (perpendicularSlopeA != -1)
        	perpendicularRunA = Math.sqrt(Math.abs((width * width / (1 + perpendicularSlopeA))));
        // The rise is whatever keeps the offset's length equal to width.
        double perpendicularRiseA = Math.sqrt(Math.abs(width * width - perpendicularRunA * perpendicularRunA));
        
        // Flip signs if needed
        if (pts.get(i).getX()>pts.get(otherpt).getX()) {
        	if (pts.get(i).getY()<pts.get(otherpt).getY()) {
	            perpendicularRunA = -perpendicularRunA;
        	}
            perpendicularRiseA = -perpendicularRiseA;
        } else if (pts.get(i).getY()<pts.get(otherpt).getY()) {
            perpendicularRunA = -perpendicularRunA;
        }

        // Offset points on both sides of the line
        double newX1a = pts.get(i).getX() + perpendicularRunA;
        double newY1a = pts.get(i).getY() + perpendicularRiseA;
        double newX2a = pts.get(i).getX() - perpendicularRunA;
        double newY2a = pts.get(i).getY() - perpendicularRiseA;
        
        // The plus side is appended and the minus side prepended, which leaves the second side in
        // reverse order.
        ptsOut.add(new Point2D(newX1a, newY1a));
        ptsOut.add(0, new Point2D(newX2a, newY2a));

		// For the last point and the one just before it, only the single pair is added.
		if ((i+2)>=pts.size()) {
			return;
		}
		
		//find the second set of new points, append to new pt list
		// rise/run	
		otherpt = i+1;
		// The second pair is measured from point i toward point i+1, with the same sign rules
		// applied in that direction.
		double rise = pts.get(otherpt).getY()-pts.get(i).getY();
		double run = pts.get(otherpt).getX()-pts.get(i).getX();
		double slope = rise/run;		
		double perpendicularSlope = Math.abs(-1/slope);
		
		double perpendicularRun = width*width;
        if (perpendicularSlope != -1)
        	perpendicularRun = Math.sqrt(Math.abs((width * width / (1 + perpendicularSlope))));
        double perpendicularRise = Math.sqrt(Math.abs(width * width - perpendicularRun * perpendicularRun));
        if (pts.get(otherpt).getX()>pts.get(i).getX()) {
        	if (pts.get(otherpt).getY()<pts.get(i).getY()) {
	            perpendicularRun = -perpendicularRun;
        	}
        	perpendicularRise = -perpendicularRise;
        } else if (pts.get(otherpt).getY()<pts.get(i).getY()) {
            perpendicularRun = -perpendicularRun;
        }
        double newX1 = pts.get(i).getX() + perpendicularRun;
        double newY1 = pts.get(i).getY() + perpendicularRise;
        double newX2 = pts.get(i).getX() - perpendicularRun;
        double newY2 = pts.get(i).getY() - perpendicularRise;
                
        ptsOut.add(new Point2D(newX1, newY1));
        ptsOut.add(0, new Point2D(newX2, newY2));
	}
	
	/**
	 * Inserts a new layer at index and pushes an ADD action holding that index, so undo can remove
	 * it from the same place.
	 */
	public MapLayer addLayer(int index, String name) {
		MapLayer ml = new MapLayer(name);
		mapUI.getMapData().getMapLayers().add(index, ml);
		mapUI.getController().getUndoRedoHandler().push(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LAYER, ml, null, null, index, null, null));
		return ml;
	}
	
	/**
	 * Same insertion, with the action added to the caller's group instead of being pushed.
	 */
	public MapLayer addLayer(UndoActionGroup uag, int index, String name) {
		MapLayer ml = new MapLayer(name);
		mapUI.getMapData().getMapLayers().add(index, ml);
		uag.addAction(new UndoAction(UndoAction.Action.ADD, UndoAction.Thing.LAYER, ml, null, null, index, null, null));
		return ml;
	}
	
	/**
	 * Deletes a layer together with every feature, shape and label on it, as one undo step.
	 * Features and shapes are matched to the layer with equals, and labels by identity. Each kind
	 * is collected first and then deleted, so the model lists are not changed while being
	 * iterated, and the objects also leave the selection. The layer's REMOVE action, carrying its
	 * index, is added last.
	 */
	public void removeLayer(MapLayer ml, int index) {
		UndoActionGroup uag = new UndoActionGroup();
		
		List<Feature> todeletef = new ArrayList<>();
		for (Feature f:mapUI.getMapData().getFeatures()) {
			// Each feature's layer must be non-null here, because equals is called on it.
			if (f.getMapLayer().equals(ml)) {
				mapUI.getCurrentObjects().remove(f);
				todeletef.add(f);
			}
		}
		for (Feature f:todeletef) {
			// deleteFeature also removes the feature's note, into the same group.
			deleteFeature(f, uag);
		}
		
		List<MapShape> todeletems = new ArrayList<MapShape>();
		for (MapShape ms:mapUI.getMapData().getShapes()) {
			if (ms.getMapLayer().equals(ml)) {
				mapUI.getCurrentObjects().remove(ms);
				todeletems.add(ms);
			}
		}
		for (MapShape ms:todeletems) {
			deleteShape(ms, uag);
		}
		
		List<MapLabel> todeletelabels = new ArrayList<>();
		for (MapLabel l:mapUI.getMapData().getMapLabels()) {
			if (l.getMapLayer() == ml) {
				mapUI.getCurrentObjects().remove(l);
				todeletelabels.add(l);
			}
		}
		for (MapLabel l:todeletelabels) {
			// Labels are removed directly rather than through deleteLabel, so their actions join
			// this group instead of being pushed one by one.
			mapData.getMapLabels().remove(l);
			uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LABEL, l, null, null, null, null, null));
		}
		uag.addAction(new UndoAction(UndoAction.Action.REMOVE, UndoAction.Thing.LAYER, ml, null, null, index, null, null));
		mapData.getMapLayers().remove(ml);
		
		getUndoRedoHandler().push(uag);
	}
}
