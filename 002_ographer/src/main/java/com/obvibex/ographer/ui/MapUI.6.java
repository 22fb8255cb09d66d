package com.obvibex.ographer.ui;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.map.MapData;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.MapShape.StrokeType;
import com.obvibex.ographer.ui.toolbox.ShapesToolbox;
import com.obvibex.ographer.util.PointAndAngle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BoxBlur;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.CubicCurve;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class MapUI extends BorderPane {
	private boolean useAlternateIcons = false;
	final MapData mapData;
	String hideTags = "";
	String showTags = "";
	public Point2D curveTo1 = null;//Extra points marked on the selected shape while building cubic curves
	public Point2D curveTo2 = null;
	
	public class ResizableCanvas extends Canvas {
		private final HashMap<String, Color> textureColors = new HashMap<String, Color>();

		/**
		 * Returns 1 only when a shape is skipped for lying outside the window; every other path
		 * returns 0. Every early return still calls getShape(mapData, vl) first.
		 */
		private int drawShape(final GraphicsContext gc, final double offseth, final double offsetv, final double hexHeight, final double hexWidth, final Rectangle windowbounds, final Map<String, WritableImage> imagecache, final MapShape ms, final ViewLevel vl, final boolean expedited) {
			if (vl == ViewLevel.WORLD && !ms.isWorld()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (vl == ViewLevel.CONTINENT && !ms.isContinent()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (vl == ViewLevel.KINGDOM && !ms.isKingdom()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (vl == ViewLevel.PROVINCE && !ms.isProvince()) {
				ms.getShape(mapData, vl);
				return 0;
			} else if (ms.getShape(mapData, vl) != null && !windowbounds.intersects(ms.getShape(mapData, vl).getBoundsInLocal()) && !expedited) {
				if (ms.getShape() instanceof Path && ((Path) ms.getShape()).getElements().size() == 1) {
					//Paths with a single element are exempt from the window bounds test
				} else {
					//Do not draw if outside of visual bounds
					ms.getShape(mapData, vl);
					return 1;
				}
			}

			// Untagged shapes pass both filters. A tagged shape must match at least one show tag
			// when showTags is set, and any hide-tag match hides it.
			if (!ms.getTags().equals("")) {
				if (!showTags.equals("")) {
					final String[] showTagArray = showTags.split(";");
					final boolean found = doesObjectMatchTags(ms.getTags(), showTagArray);
					if (!found) return 0;
				}

				if (!hideTags.equals("")) {
					final String[] hideTagArray = hideTags.split(";");
					final boolean found = doesObjectMatchTags(ms.getTags(), hideTagArray);
					if (found) return 0;
				}
			}

			if (!ms.isGmOnly() || mapData.getShow().isGMOnly()) {
				final Shape s = ms.getShape(mapData, vl);
				if (s == null) {
					return 0;
				}

				final Paint stroke = s.getStroke();
				if (stroke instanceof ImagePattern && ms.getStrokeTexture() != null) {
					if (useAlternateIcons && vl == ViewLevel.BATTLEMAT) {
						//On the BattleMat use a single averaged color instead of the stroke image

						Color c = textureColors.get(ms.getStrokeTexture().getType());
						if (c == null) {
							//Calculate a single color to represent a stroke and cache it.
							final Image im = ((ImagePattern) stroke).getImage();
							double red = 0.0;
							double green = 0.0;
							double blue = 0.0;
							double opacity = 0.0;
							// Eight random pixels are averaged, so the color can differ between
							// runs. It is computed once per texture type and then reused from
							// textureColors.
							for (int i = 0; i < 8; i++) {
								final Color cx = im.getPixelReader().getColor((int) (Math.random() * im.getWidth()), (int) (Math.random() * im.getHeight()));
								red += cx.getRed();
								green += cx.getGreen();
								blue += cx.getBlue();
								opacity += cx.getOpacity();
							}
							c = new Color(red / 8, green / 8, blue / 8, opacity / 8);
							textureColors.put(ms.getStrokeTexture().getType(), c);
						}
						gc.setStroke(c);
					} else {
						WritableImage croppedImage = imagecache.get(ms.getStrokeTexture().getType());
						final int texturew = ms.getStrokeTexture().getWidth();
						// The tile size scales the texture by tileWidth/300, and h is also derived
						// from the texture width, so tiles are square. For example, width 300 at
						// tile width 60 gives 60.0, and the fraction rule makes it 60.5. Width 100
						// at tile width 50 gives 16.67, which is left as is.
						double w = texturew * mapData.getTileWidth() / 300.0;
						double h = texturew * mapData.getTileWidth() / 300.0;

						//Enlarge by half a pixel when the fraction is at most 0.5
						if (w - (int) w <= 0.5) {
							w += 0.5;
						}
						if (h - (int) h <= 0.5) {
							h += 0.5;
						}

						// The cache is keyed by texture type alone, so the first size computed for
						// a type is the one reused.
						if (croppedImage == null) {
							final Image i = ((ImagePattern) stroke).getImage();
							final ImageView imageView = new ImageView(i);
							imageView.setFitWidth(w);
							imageView.setFitHeight(h);
							imageView.setSmooth(true);
							croppedImage = imageView.snapshot(null, null);
							imagecache.put(ms.getStrokeTexture().getType(), croppedImage);
						}

						if (croppedImage != null) {
							// The anchor moves against the view offset so the texture stays fixed
							// to the map while scrolling. For example, w=60.5 and offseth=100 give
							// 100%60.5=39.5 and an anchor of 21.0.
							gc.setStroke(new ImagePattern(croppedImage, w - offseth % w, h - offsetv % h, w, h, false));
						} else {
							gc.setStroke(new Color(0.0, 0.0, 0.0, 0.0));
						}
					}
				} else if (stroke instanceof ImagePattern) {
					gc.setStroke(new Color(0.0, 0.0, 0.0, 0.0));
				} else {
					// A null stroke becomes fully transparent. An ImagePattern stroke without a
					// texture is also transparent, as handled above.
					gc.setStroke(Objects.requireNonNullElseGet(stroke, () -> new Color(0.0, 0.0, 0.0, 0.0)));
				}

				final Paint fill = s.getFill();
				if (fill instanceof ImagePattern && ms.getFillTexture() != null) {
					if (useAlternateIcons && vl == ViewLevel.BATTLEMAT) {
						//On the BattleMat use a single averaged color instead of the fill image
						Color c = textureColors.get(ms.getFillTexture().getType());
						if (c == null) {
							final Image im = ((ImagePattern) fill).getImage();
							double red = 0.0;
							double green = 0.0;
							double blue = 0.0;
							double opacity = 0.0;
							for (int i = 0; i < 8; i++) {
								final Color cx = im.getPixelReader().getColor((int) (Math.random() * im.getWidth()), (int) (Math.random() * im.getHeight()));
								red += cx.getRed();
								green += cx.getGreen();
								blue += cx.getBlue();
								opacity += cx.getOpacity();
							}
							c = new Color(red / 8, green / 8, blue / 8, opacity / 8);
							textureColors.put(ms.getFillTexture().getType(), c);
						}
						gc.setFill(c);
					} else {
						WritableImage croppedImage = imagecache.get(ms.getFillTexture().getType());

						double w = ms.getFillTexture().getWidth() * mapData.getTileWidth() / 300.0;
						double h = ms.getFillTexture().getWidth() * mapData.getTileWidth() / 300.0;

						//Enlarge by half a pixel when the fraction is at most 0.5
						if (w - (int) w <= 0.5) {
							w += 0.5;
						}
						if (h - (int) h <= 0.5) {
							h += 0.5;
						}

						if (croppedImage == null) {
							final Image i = ((ImagePattern) fill).getImage();
							final ImageView imageView = new ImageView(i);
							imageView.setFitWidth((int) w);
							imageView.setFitHeight((int) h);
							imageView.setSmooth(true);
							croppedImage = imageView.snapshot(null, null);
							imagecache.put(ms.getFillTexture().getType(), croppedImage);
						}

						if (croppedImage != null) {
							gc.setFill(new ImagePattern(croppedImage, w - offseth % w, h - offsetv % h, w, h, false));
						} else {
							gc.setFill(new Color(0.0, 0.0, 0.0, 0.0));
						}
					}
				} else if (fill instanceof ImagePattern) {
					gc.setFill(new Color(0.0, 0.0, 0.0, 0.0));
				} else {
					gc.setFill(Objects.requireNonNullElseGet(fill, () -> new Color(0.0, 0.0, 0.0, 0.0)));
				}

				if (ms.getStrokeType() == StrokeType.DASHED) {
					// Dash and gap are each strokeWidth*tileWidth*2. Dotted uses zero-length
					// dashes, so the dots come only from the line cap set below.
					gc.setLineDashes(new double[]{s.getStrokeWidth() * mapData.getTileWidth() * 2, s.getStrokeWidth() * mapData.getTileWidth() * 2});
				} else if (ms.getStrokeType() == StrokeType.DOTTED) {
					gc.setLineDashes(new double[]{0.0, s.getStrokeWidth() * mapData.getTileWidth() * 2});
				} else {
					gc.setLineDashes(null);
				}

				gc.setLineCap(s.getStrokeLineCap());
				gc.setLineJoin(s.getStrokeLineJoin());

				// Expedited drawing caps the line width at one pixel.
				double strokewidth = s.getStrokeWidth() * hexWidth;
				if (expedited && strokewidth > 1) {
					strokewidth = 1;
				}
				gc.setLineWidth(strokewidth);
				if (mapData.getShow().isShadows() && ms.isDropShadow() && ms.getDsColor() != null) {
					final DropShadow ds = new DropShadow();
					ds.setSpread(ms.getDsSpread());
					ds.setRadius(ms.getDsRadius() * mapData.getTileWidth() / 300.0);
					ds.setColor(ms.getDsColor());
					ds.setOffsetX(ms.getDsOffsetX() * mapData.getTileWidth() / 300.0);
					ds.setOffsetY(ms.getDsOffsetY() * mapData.getTileHeight() / 300.0);

					gc.setEffect(ds);
				}

				if (mapData.getShow().isShadows() && ms.isInnerShadow() && ms.getInsColor() != null) {
					final InnerShadow is = new InnerShadow();
					is.setOffsetX(ms.getInsOffsetX() * mapData.getTileWidth() / 300.0);
					is.setOffsetY(ms.getInsOffsetY() * mapData.getTileHeight() / 300.0);
					// Inner shadow and box blur take the current effect as input, so the order
					// drop shadow, inner shadow, box blur decides how they compose.
					if (gc.getEffect(null) != null) {
						is.setInput(gc.getEffect(null));
					}

					is.setColor(ms.getInsColor());
					is.setChoke(ms.getInsChoke());
					is.setRadius(ms.getInsRadius() * mapData.getTileWidth() / 300.0);

					gc.setEffect(is);
				}

				if (mapData.getShow().isShadows() && ms.isBoxBlur()) {
					final BoxBlur bb = new BoxBlur();
					if (gc.getEffect(null) != null) {
						bb.setInput(gc.getEffect(null));
					}
					bb.setHeight(ms.getBbHeight() * mapData.getTileHeight() / 300.0);
					bb.setWidth(ms.getBbWidth() * mapData.getTileWidth() / 300.0);
					bb.setIterations(ms.getBbIterations());

					gc.setEffect(bb);
				}

				// This replaces the whole effect chain built above rather than chaining onto it,
				// so a GM-only shape shows only the red glow.
				if (mapData.getShow().isGMOnlyGlow() && ms.isGmOnly()) {
					final DropShadow ds = new DropShadow();
					ds.setSpread(2);
					ds.setRadius(2);
					ds.setColor(new Color(1.0, 0.0, 0.0, 0.5));
					ds.setOffsetX(0.0);
					ds.setOffsetY(0.0);

					gc.setEffect(ds);
				}

				if (s instanceof Polygon) {
					final Polygon p = (Polygon) s;
					drawPolygon(gc, offseth, offsetv, hexHeight, hexWidth, ms, p);
				} else if (s instanceof Arc) {
					final Arc a = (Arc) s;

					// Global alpha is saved and restored, and the effect is cleared, so neither
					// carries into the next shape.
					final double alpha = gc.getGlobalAlpha();
					if (a.getOpacity() != 1.0) {
						gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), a.getOpacity()));
					}

					final Point2D centerPt = getScreenCoordsFromModelCoords(a.getCenterX(), a.getCenterY(), offseth, offsetv, hexWidth, hexHeight);
					final Point2D radius = getScreenCoordsFromModelCoords(a.getRadiusX(), a.getRadiusY(), 0.0, 0.0, hexWidth, hexHeight);

					if (s.getFill() != null) {
						gc.fillArc(centerPt.getX() - radius.getX(), centerPt.getY() - radius.getY(), radius.getX() * 2.0, radius.getY() * 2.0, a.getStartAngle(), a.getLength(), a.getType());
					}

					if (s.getStrokeWidth() != 0.0) {
						gc.strokeArc(centerPt.getX() - radius.getX(), centerPt.getY() - radius.getY(), radius.getX() * 2.0, radius.getY() * 2.0, a.getStartAngle(), a.getLength(), a.getType());
					}

					gc.setEffect(null);
					gc.setGlobalAlpha(alpha);
				} else if (s instanceof Path) {
					final Path p = (Path) s;

					final double alpha = gc.getGlobalAlpha();
					if (p.getOpacity() != 1.0) {
						gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), p.getOpacity()));
					}

					drawPath(gc, offseth, offsetv, hexHeight, hexWidth, ms, p);

					// The outline is stroked before the extra lines, and the fill is painted last,
					// over both.
					gc.stroke();

					if (ms.getStrokeType() == StrokeType.CROSS_HATCH || ms.getStrokeType() == StrokeType.RAILROAD || ms.getStrokeType() == StrokeType.ELEVATION || ms.getStrokeType() == StrokeType.ELEV_INVERTED) {
						// Extra lines are extraLineWidth percent of the hex width.
						gc.setLineWidth(ms.getExtraLineWidth() / 100.0 * hexWidth);
						drawPathExtraLines(gc, offseth, offsetv, hexHeight, hexWidth, ms, p);
						gc.stroke();
					}

					gc.fill();
					gc.setEffect(null);
					gc.setGlobalAlpha(alpha);
				}

				// The coast outline is redrawn after the main shape, with effects cleared. The
				// polygon has stroke width 0, so drawPolygon only fills it, using the fill set
				// above.
				if (ms.getStrokeType() == StrokeType.COAST) {
					gc.setEffect(null);
					final double[] pts = new double[ms.getShapePoints().size() * 2];
					int count = 0;
					for (final Point2D pt : ms.getShapePoints()) {
						pts[count] = pt.getX();
						count++;
						pts[count] = pt.getY();
						count++;
					}

					final Polygon poly = new Polygon(pts);
					poly.setStrokeWidth(0.0);
					drawPolygon(gc, offseth, offsetv, hexHeight, hexWidth, ms, poly);
				}

				if (expedited) {
					//Point markers are not drawn in expedited mode
					return 0;
				}
				// Markers appear on selected shapes. When nothing is selected and the shapes
				// select tool is on, they appear on every shape.
				if (getCurrentObjects().contains(ms) || (getCurrentObjects().size() == 0 && ShapesToolbox.shapesSelectButton != null && ShapesToolbox.shapesSelectButton.isSelected())) {
					final List<Point2D> pts = ms.getShapePoints();
					boolean isCurve = false;
					if (ms.getShape() instanceof Path) {
						// Only the first five path elements are checked when deciding whether the
						// shape is a curve.
						for (int i = 0; i < Math.min(5, ((Path) ms.getShape()).getElements().size()); i++) {
							final PathElement pe = ((Path) ms.getShape()).getElements().get(i);
							if (pe instanceof CubicCurveTo) {
								isCurve = true;
								break;
							}
						}
					}
					if (curveTo1 != null) {
						pts.add(curveTo1);
					}
					if (curveTo2 != null) {
						pts.add(curveTo2);
					}

					for (int i = 0; i < pts.size(); i++) {
						//draw a dot at each vertex
						final Point2D modelPt = pts.get(i);
						final Point2D pt = getScreenCoordsFromModelCoords(modelPt.getX(), modelPt.getY(), offseth, offsetv, hexWidth, hexHeight);
						if (getCurrentObjects().size() == 0 && ShapesToolbox.shapesSelectButton != null && ShapesToolbox.shapesSelectButton.isSelected()) {
							//empty shapes tool selection, show LIGHTCYAN
							gc.setFill(Color.LIGHTCYAN);
							// Each 5-pixel dot is offset by 2 so it sits roughly centered on the
							// vertex.
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
							gc.setStroke(Color.GRAY);
							gc.setLineWidth(1.0);
							gc.strokeOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else if (i == 0) {
							gc.setFill(Color.GREEN);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else if (i == pts.size() - 1 && !isCurve || (isCurve && pts.size() % 3 == 1 && i == pts.size() - 3)) {
							gc.setFill(Color.RED);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else if (isCurve && (i % 3 == 0 || i % 3 == 2)) {
							gc.setFill(Color.YELLOW);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						} else {
							gc.setFill(Color.AQUA);
							gc.fillOval(pt.getX() - 2, pt.getY() - 2, 5, 5);
						}
					}
				}
			}

			return 0;
		}

		private void drawPolygon(final GraphicsContext gc, final double offseth, final double offsetv, final double hexHeight, final double hexWidth, final MapShape ms, final Polygon p) {

			// The arrays hold one entry per x,y pair, and a trailing odd coordinate is ignored.
			final double[] xs = new double[p.getPoints().size() / 2];
			final double[] ys = new double[p.getPoints().size() / 2];
			for (int i = 0; i < p.getPoints().size() - 1; i += 2) {
				final double x = p.getPoints().get(i);
				final double y = p.getPoints().get(i + 1);
				final Point2D pt = getScreenCoordsFromModelCoords(x, y, offseth, offsetv, hexWidth, hexHeight);
				xs[i / 2] = pt.getX();
				final double yVal = pt.getY();
				ys[i / 2] = yVal;
			}

			final double alpha = gc.getGlobalAlpha();
			if (p.getOpacity() != 1.0) {
				gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), p.getOpacity()));
			}

			if (p.getFill() != null) {
				gc.fillPolygon(xs, ys, xs.length);
			}

			// Layered strokes fake a soft edge. For example, stroke width 0.1 at hexWidth 80 gives
			// sw=16 and numLoops=4, so widths 4, 8 and 12 are drawn at base alphas 0.1875, 0.125
			// and 0.0625. When numLoops is 1 or less, nothing is stroked.
			if (ms.isGradientEdge() && mapData.getShow().isShadows()) {
				final double origstrokewidth = p.getStrokeWidth();
				final double sw = origstrokewidth * hexWidth * 2;
				final int numLoops = (int) (sw / 4);
				for (double i = 1; i < numLoops; i += 1.0) {
					gc.setGlobalAlpha(calculateAlpha(ms.getMapLayer(), ((1 - i / numLoops) / 4)));
					gc.setLineWidth(sw * i / numLoops);
					gc.strokePolygon(xs, ys, xs.length);
				}
				p.setStrokeWidth(origstrokewidth);
			} else if (p.getStrokeWidth() > 0) {
				gc.strokePolygon(xs, ys, xs.length);
			}

			gc.setGlobalAlpha(alpha);
			gc.setEffect(null);
		}

		/**
		 * Characters that fall beyond the path's end are skipped, but each one still advances the
		 * position. Empty text draws nothing.
		 */
		public void drawTextOnMultiSegmentPath(final GraphicsContext gc, final String text, final List<CubicCurve> segments) {
			double currentPos = 0.0; // Tracks "distance walked" along the path

			for (int i = 0; i < text.length(); i++) {
				final String charStr = String.valueOf(text.charAt(i));
				final double charWidth = getTextWidth(gc, charStr);

				// Use a "center-walk" so the character hangs correctly over the line
				final double targetDistance = currentPos + (charWidth / 2.0);

				final PointAndAngle pa = getPointOnPath(segments, targetDistance);

				if (pa != null) {
					gc.save(); // Save state before transformation

					// 1. Move to the curve's coordinate
					gc.translate(pa.x, pa.y);
					// 2. Rotate to match the tangent angle
					gc.rotate(pa.angle);

					// 3. Draw character. Since we translated/rotated,
					// we draw so the character is centered at (0,0)
					gc.fillText(charStr, -charWidth / 2.0, 0);

					gc.restore(); // Restore to "normal" orientation
				}
				// Advance the distance by the character width for the next char
				currentPos += charWidth;
			}
		}

		private PointAndAngle getPointOnPath(final List<CubicCurve> segments, final double distance) {
			double accumulatedLength = 0.0;

			for (final CubicCurve curve : segments) {
				final double curveLength = approximateLength(curve);

				if (distance <= accumulatedLength + curveLength) {
					// The target distance lies within this specific curve
					final double localT = (distance - accumulatedLength) / curveLength;
					return calculateBezierPointAndAngle(curve, localT);
				}

				accumulatedLength += curveLength;
			}
			// Also returns null when segments is empty.
			return null; // Path is shorter than target distance
		}
	}
}
