package com.obvibex.ographer.ui;

import com.obvibex.ographer.data.HexOrientation;
import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.io.UserPrefs;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.map.component.NumberingData;
import com.obvibex.ographer.model.mapobjects.Terrain;
import com.obvibex.ographer.task.ChildMapTask;
import com.obvibex.ographer.ui.toolbox.WLogger;
import com.obvibex.ographer.undo.PointInt;
import com.obvibex.ographer.util.ArraySet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

public class MapUI extends BorderPane
{
	private final WLogger WLogger;
	final MapData mapData;
	public ViewLevel viewLevel;

	private final ArraySet<MapObject> currentObjects = new ArraySet<>();

	/**
	 * New terrain gets randomness unless the user preference turns it off.
	 */
	boolean addRandomness = UserPrefs.get("addRandomnessToNewTerrain", true);

	public class ResizableCanvas extends Canvas {
		private void drawTerrain(Map<String, Integer> startsandendsmap, GraphicsContext gc, double offseth,
				double offsetv, double hexHeight, double hexWidth, boolean paintterrain, boolean paintnumbers,
				boolean onlywater,
				boolean fill, Set<PointInt> hiddenterraincoords, boolean onlyGMOnly, ViewLevel vl, boolean blur) {
			// The Terrain timing counters are reset on every call, so they reflect only this draw.
			Terrain.drawImageTime = 0;
			Terrain.calcLocTime = 0;
			Terrain.setupTime = 0;
			Terrain.offsetTime = 0;
			// Tiles come from the viewLevel field; vl only decides whether filler is generated and
			// is not used to look up the tiles.
			Terrain[][] t = mapData.getTerrain(viewLevel);
			int xstart = startsandendsmap.get("xstart");
			int xend = startsandendsmap.get("xend");
			int ystart = startsandendsmap.get("ystart");
			int yend = startsandendsmap.get("yend");

			// The caller's font is saved here and restored at the end, because number painting
			// replaces it.
			final Font prefont = gc.getFont();
			// Font size is a percentage of tile height: a setting of 20 with a tile height of 50
			// gives 10.
			final double fontsize = (double) mapData.getNumbering().getFontSize() / 100
					* mapData.getTileHeight();
			if (paintnumbers) {
				FontWeight fw = FontWeight.NORMAL;
				if (mapData.getNumbering().getFontStyle() == NumberingData.FontStyle.BOLD)
					fw = FontWeight.BOLD;
				FontPosture fp = FontPosture.REGULAR;
				if (mapData.getNumbering().getFontStyle() == NumberingData.FontStyle.ITALIC)
					fp = FontPosture.ITALIC;
				final Font f = Font.font(mapData.getNumbering().getFontName(), fw, fp, fontsize);
				gc.setTextAlign(TextAlignment.CENTER);
				gc.setFont(f);
			}

			gc.setLineWidth(mapData.getGrid().getWidth()[0]);
			final Color gridcolor = mapData.getGrid().getColor()[0];
			final double wpt75 = (double) mapData.getTileWidth() * 0.75;
			final double hpt75 = (double) mapData.getTileHeight() * 0.75;
			long terraincopytime = 0;
			long terraincopyfinishtime = 0;
			long nearestneighborfilltime = 0;
			long paintterrainandbordertime = 0;
			long calcterrainpttime = 0;
			long paintnumberstime = 0;

			Terrain[][] terraincopy = null;
			Map<Point2D, Terrain> selectedTerrain = new HashMap<>();
			// Each integer row is walked twice, once at yVal and once at yVal + 0.5, so that odd
			// and even columns can be handled on separate passes.
			for (double yVal = ystart; yVal < yend; yVal += 0.5) {// going in 0.5 increments
				final int ynumber = (int) yVal + mapData.getNumbering().getFirstRow();
				String ystr = "";
				if (paintnumbers) {

					// Padding widens the number to two, three or four digits for ZERO, DOUBLE_ZERO
					// and TRIPLE_ZERO. With DOUBLE_ZERO, 7 becomes "007"; with ZERO, -7 becomes
					// "-07" because the sign goes before the zeros.
					if (ynumber > -10 && ynumber < 10
							&& (mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.ZERO
									|| mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO
									|| mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO)) {
						ystr = "0";
					}
					if (ynumber > -100 && ynumber < 100
							&& (mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO
									|| mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO))
						ystr = "0" + ystr;
					if (ynumber > -1000 && ynumber < 1000
							&& mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO)
						ystr = "0" + ystr;

					if (ynumber < 0)
						ystr = "-" + ystr + Math.abs(ynumber);
					else
						ystr = ystr + ynumber;
				}
				for (int x = xstart; x < xend; x++) {
					final int y = (int) yVal;
					// Even columns take the whole-number pass and odd columns the half pass, so
					// each (x, y) is visited once. For yVal 3.0 even x use y 3, and for yVal 3.5
					// odd x use y 3.
					if ((x % 2 == 0) ? (y == yVal) : (y != yVal)) {// just one update per y, as y gives two rows
						// Only PROVINCE-level views generate filler. The fill writes into t, so
						// the null check below can then find a tile at this spot.
						if (t[x][y] == null) { // provide filler terrain
							if (vl == ViewLevel.PROVINCE) {
								long time = System.nanoTime();
								// The copy window is the visible range widened by twice the
								// province factor on each side, clamped to the array bounds.
								final int xcopystart = Math.max(0,
										xstart - (mapData.getView().getProvinceFactor() * 2));
								final int ycopystart = Math.max(0,
										ystart - (mapData.getView().getProvinceFactor() * 2));
								final int xcopyend = Math.min(t.length,
										xend + (mapData.getView().getProvinceFactor() * 2));
								final int ycopyend = Math.min(t[0].length,
										yend + (mapData.getView().getProvinceFactor() * 2));
								// The copy is built at most once per call, on the first empty
								// tile.
								if (terraincopy == null) {
									MapUI.this.WLogger
											.addLogText(
													"Generating Province: " + xcopystart + "," + ycopystart
															+ ":" + xcopyend + "," + ycopyend,
													false);
									terraincopy = new Terrain[xcopyend - xcopystart][ycopyend - ycopystart];
									terraincopytime += System.nanoTime() - time;
									time = System.nanoTime();
									for (int xc = xcopystart; xc < xcopyend; xc++) {
										if (ycopyend - ycopystart >= 0){
											System.arraycopy(t[xc], ycopystart, terraincopy[xc - xcopystart], 0,
												ycopyend - ycopystart);
										}
									}
								}
								terraincopyfinishtime += System.nanoTime() - time;
								time = System.nanoTime();
								ChildMapTask.runNearestNeighborFillProvinceSingle(mapData, t, x, y,
										mapData.getView().getProvinceFactor(), addRandomness);
								nearestneighborfilltime += System.nanoTime() - time;
							}

						}
						if (t[x][y] != null && t[x][y].getType() != null) {
							long time = System.nanoTime();
							Point2D pt = calculateTerrainPointXY(x, y, offseth, offsetv, hexWidth, hexHeight);
							// In GM-only mode only GM-only tiles are painted, with a light gray
							// overlay, and no numbers are drawn.
							if (onlyGMOnly) {
								if (t[x][y].isGmOnly()) {
									t[x][y].paint(gc, x, y, pt.getX(), pt.getY(), hexWidth, hexHeight, wpt75,
											hpt75, gridcolor, mapData.getTileOrientation(), false,
											false, fill, Color.LIGHTGRAY, MapUI.this.isUseAlternateIcons() && viewLevel == ViewLevel.BATTLEMAT, null);
								}
							}

							else {
								calcterrainpttime += System.nanoTime() - time;
								time = System.nanoTime();
								if (paintnumbers) {
									final int xnumber = x + mapData.getNumbering().getFirstColumn();
									String xstr = "";
									if (xnumber > -10 && xnumber < 10
											&& (mapData.getNumbering().getPrePadNums() == NumberingData.PrePadNums.ZERO
											|| mapData.getNumbering()
													.getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO
											|| mapData.getNumbering()
													.getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO))
										xstr = "0";
									if (xnumber > -100 && xnumber < 100
											&& (mapData.getNumbering()
													.getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO
													|| mapData.getNumbering()
															.getPrePadNums() == NumberingData.PrePadNums.DOUBLE_ZERO))
										xstr = "0" + xstr;
									if (xnumber > -1000 && xnumber < 1000 && mapData.getNumbering()
											.getPrePadNums() == NumberingData.PrePadNums.TRIPLE_ZERO)
										xstr = "0" + xstr;

									if (xnumber < 0)
										xstr = "-" + xstr + Math.abs(xnumber);
									else
										xstr = xstr + xnumber;
									String text = (xstr + mapData.getNumbering().getSeparator() + ystr);
									if (mapData.getNumbering().getOrder() == NumberingData.OrderNumbers.ROW_COL)
										text = (ystr + mapData.getNumbering().getSeparator() + xstr);
									if (mapData.getTileOrientation() == HexOrientation.ROWS) {
										// The text y value is relative to the row's top point. TOP
										// moves it up by half a hex plus the font size, and MIDDLE
										// moves it down from there.
										double texty = y * hexHeight * 3.0 / 4.0 - offsetv - hexHeight / 6.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.TOP)
											texty = y * hexHeight * 3.0 / 4.0 - offsetv - hexHeight / 2.0 - fontsize
													+ hexHeight / 7.0;
										else if (mapData.getNumbering()
												.getPosition() == NumberingData.NumberPosition.MIDDLE)
											texty = y * hexHeight * 3.0 / 4.0 - offsetv - hexHeight / 7.0
													- hexHeight / 4.0;
										t[x][y].paintText(gc, text,
												x * hexWidth + (y % 2 == 0 ? 0 : hexWidth / 2.0) + hexWidth / 2.0
														- offseth,
												texty, hexHeight,
												mapData.getNumbering().getFontColor());
									} else if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
										final double baseH = y * hexHeight + (x % 2 == 0 ? 0 : hexHeight / 2.0);
										double texty = baseH - offsetv - 0 - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.TOP)
											texty = baseH - offsetv - hexHeight / 2.0 - fontsize - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.MIDDLE)
											texty = baseH - offsetv - fontsize - hexHeight / 5.0;
										t[x][y].paintText(gc, text, x * hexWidth * 3.0 / 4.0 - offseth + hexWidth / 2.0,
												texty, hexHeight,
												mapData.getNumbering().getFontColor());
									} else {
										final double baseH = y * hexHeight;
										double texty = baseH - offsetv - 0 - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.TOP)
											texty = baseH - offsetv - hexHeight / 2.0 - fontsize - hexHeight / 20.0;
										if (mapData.getNumbering().getPosition() == NumberingData.NumberPosition.MIDDLE)
											texty = baseH - offsetv - fontsize - hexHeight / 5.0;
										t[x][y].paintText(gc, text, x * hexWidth - offseth + hexWidth / 2.0,
												texty, hexHeight,
												mapData.getNumbering().getFontColor());
									}
								}
								// Water is detected by substring of the type name, so any name
								// containing "Water", "Sea" or "Ocean" counts.
								final boolean iswater = t[x][y].getTypeName().contains("Water")
										|| t[x][y].getTypeName().contains("Sea")
										|| t[x][y].getTypeName().contains("Ocean");
								paintnumberstime += System.nanoTime() - time;
								// A tile is painted only in the pass whose onlywater flag matches
								// its water-ness, so calling once with each flag paints every tile
								// once. GM-only tiles are skipped unless GM-only display is on.
								if (((onlywater && iswater) || (!onlywater && !iswater))
										&& (!t[x][y].isGmOnly() || mapData.getShow().isGMOnly())) {
									time = System.nanoTime();
									if (paintterrain) {
										boolean painticon;
										if (hiddenterraincoords != null)
											painticon = !hiddenterraincoords.contains(new PointInt(x, y));
										else
											painticon = true;
										t[x][y].paint(gc, x, y, pt.getX(), pt.getY(), hexWidth, hexHeight, wpt75,
												hpt75, gridcolor, mapData.getTileOrientation(), painticon,
												false, fill, null, MapUI.this.isUseAlternateIcons() && viewLevel == ViewLevel.BATTLEMAT,
												mapData.getBlur().blur && blur?mapData.getBlur():null);
									}
									paintterrainandbordertime += System.nanoTime() - time;
									if (mapData.getShow().isGMOnly() && mapData.getShow().isGMOnlyGlow()
											&& t[x][y].isGmOnly())
										t[x][y].paintBorder(gc, pt.getX(), pt.getY(), hexWidth, hexHeight, Color.RED,
												mapData.getTileOrientation());
									// Selection is matched by identity against the current
									// objects. Borders are drawn after the loop so later tiles
									// cannot paint over them.
									for (MapObject mo : currentObjects) {
										if (mo == t[x][y])
											selectedTerrain.put(pt, t[x][y]);
									}
								}
							}
						}
					}

				}
			}
			double lineWidth = gc.getLineWidth();
			// Selection borders use triple the grid line width; the width is restored afterwards
			// so later drawing keeps the grid width.
			gc.setLineWidth(lineWidth * 3);
			for (Point2D selected : selectedTerrain.keySet()) {
				Terrain selectedT = (Terrain) selectedTerrain.get(selected);
				selectedT.paintBorder(gc, selected.getX(), selected.getY(), hexWidth, hexHeight, Color.YELLOW,
						mapData.getTileOrientation());
			}
			gc.setLineWidth(lineWidth);
			gc.setFont(prefont);
		}

		/**
		 * Returns the screen position of a tile. In COLUMNS, columns are 3/4 of a width apart and
		 * odd columns drop half a height. In ROWS, rows are 3/4 of a height apart and odd rows
		 * shift half a width. Any other orientation is a plain square grid. For COLUMNS with x 3,
		 * y 2, width 40 and height 36, this gives (90, 90) before offsets.
		 */
		public Point2D calculateTerrainPointXY(int x, int y, double offseth, double offsetv, double hexWidth,
				double hexHeight) {

			if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				return new Point2D(x * hexWidth * 3.0 / 4.0 - offseth,
						y * hexHeight + (x % 2 == 0 ? 0 : hexHeight / 2.0) - offsetv);
			} else if (mapData.getTileOrientation() == HexOrientation.ROWS) {
				return new Point2D(x * hexWidth + (y % 2 == 0 ? 0 : hexWidth / 2.0) - offseth,
						y * hexHeight * 3.0 / 4.0 - offsetv);
			} else {
				return new Point2D(x * hexWidth - offseth, y * hexHeight - offsetv);
			}
		}

		/**
		 * Draws every tile as a filled rectangle with no view offsets or icons.
		 */
		private void drawTerrainExpress(ViewLevel vl, GraphicsContext gc, double hexHeight, double hexWidth,
				boolean paintwater, boolean paintland, Paint overrideFill) {
			final double wpt75 = hexWidth * 0.75;
			final double hpt75 = hexHeight * 0.75;
			final double wpt5 = hexWidth * 0.5;
			final double hpt5 = hexHeight * 0.5;
			Terrain[][] t = mapData.getTerrain(vl);
			if (mapData.getTileOrientation() == HexOrientation.COLUMNS) {
				for (int y = 0; y < t[0].length; y++) {
					for (int x = 0; x < t.length; x++) {
						if (t[x][y] != null && t[x][y].getType() != null) {
							// A tile is hidden only when it is GM-only and GM-only display is off.
							boolean showtile = (!t[x][y].isGmOnly()
									|| (t[x][y].isGmOnly() && mapData.getShow().isGMOnly())) ? true : false;
							// Water here is decided by the lowercase type string containing
							// "water", unlike the name test in drawTerrain.
							if ((paintwater && t[x][y].getType().getType().toLowerCase().contains("water"))
									|| (paintland && !t[x][y].getType().getType().toLowerCase().contains("water"))) {
								// Fill precedence is: Empty is black, then icy tiles (alice blue
								// for water, white otherwise), then the tile's own background,
								// then the type's colour.
								if (t[x][y].getTypeName().equals("Empty"))
									gc.setFill(Color.BLACK);
								else if (t[x][y].isIcy()) {
									if (t[x][y].getTypeName().toLowerCase().contains("water"))
										gc.setFill(Color.ALICEBLUE);
									else
										gc.setFill(Color.WHITE);
								} else if (t[x][y].getBackgroundColor() != null)
									gc.setFill(t[x][y].getBackgroundColor());
								else
									gc.setFill(t[x][y].getType().getBgColor());
								// Hidden tiles are still drawn, but with overrideFill when one is
								// given; otherwise they keep their normal colour.
								if (!showtile && overrideFill != null)
									gc.setFill(overrideFill);
								// The rectangle is centred on the point calculateTerrainPointXY
								// gives with zero offsets.
								gc.fillRect(x * wpt75 - wpt5, y * hexHeight + (x % 2 == 0 ? 0 : hpt5) - hpt5,
										hexWidth, hexHeight);
							}
						}
					}
				}
			} else if (mapData.getTileOrientation() == HexOrientation.ROWS) {
				for (int y = 0; y < t[0].length; y++) {
					for (int x = 0; x < t.length; x++) {
						if (t[x][y] != null && t[x][y].getType() != null) {
							boolean showtile = (!t[x][y].isGmOnly()
									|| (t[x][y].isGmOnly() && mapData.getShow().isGMOnly())) ? true : false;
							if ((paintwater && t[x][y].getType().getType().toLowerCase().contains("water"))
									|| (paintland && !t[x][y].getType().getType().toLowerCase().contains("water"))) {
								if (t[x][y].getTypeName().equals("Empty"))
									gc.setFill(Color.BLACK);
								else if (t[x][y].isIcy()) {
									if (t[x][y].getTypeName().toLowerCase().contains("water"))
										gc.setFill(Color.ALICEBLUE);
									else
										gc.setFill(Color.WHITE);
								} else if (t[x][y].getBackgroundColor() != null)
									gc.setFill(t[x][y].getBackgroundColor());
								else
									gc.setFill(t[x][y].getType().getBgColor());
								if (!showtile && overrideFill != null)
									gc.setFill(overrideFill);
								gc.fillRect(x * hexWidth + (y % 2 == 0 ? 0 : wpt5) - wpt5, y * hpt75 - hpt5, hexWidth,
										hexHeight);
							}
						}
					}
				}
			} else {
				for (int y = 0; y < t[0].length; y++) {
					for (int x = 0; x < t.length; x++) {
						if (t[x][y] != null && t[x][y].getType() != null) {
							boolean showtile = (!t[x][y].isGmOnly()
									|| (t[x][y].isGmOnly() && mapData.getShow().isGMOnly())) ? true : false;
							if ((paintwater && t[x][y].getType().getType().toLowerCase().contains("water"))
									|| (paintland && !t[x][y].getType().getType().toLowerCase().contains("water"))) {
								if (t[x][y].getTypeName().equals("Empty"))
									gc.setFill(Color.BLACK);
								else if (t[x][y].isIcy()) {
									if (t[x][y].getTypeName().toLowerCase().contains("water"))
										gc.setFill(Color.ALICEBLUE);
									else
										gc.setFill(Color.WHITE);
								} else if (t[x][y].getBackgroundColor() != null)
									gc.setFill(t[x][y].getBackgroundColor());
								else
									gc.setFill(t[x][y].getType().getBgColor());
								if (!showtile && overrideFill != null)
									gc.setFill(overrideFill);
								gc.fillRect(x * hexWidth, y * hexHeight, hexWidth, hexHeight);
							}
						}
					}
				}
			}
		}
	}

}
