/*
 * Cuts every polygon whose fill has a green component above 0.9 out of a width-by-height
 * rectangle, shows the result in a scrollable window and writes it to a text file as a shape
 * element. start builds the window and calls draw, which leaves the result in the subtract field;
 * write then reads that field, so it must run after draw.
 */
package com.obvibex.ographer.ui;

import com.obvibex.ographer.model.mapobjects.MapShape;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;

public class ShapeTest extends Application {
	final List<MapShape> mapShapes;
	final double width;
	final double height;
	/**
	 * Holds the running result; starts as the rectangle Polygon and becomes a Path after the first
	 * Shape.subtract.
	 */
	public Shape subtract;

	public ShapeTest(List<MapShape> shapes, double width, double height) {
		mapShapes = shapes;
		this.width = width; this.height = height;
	}
    public static void main(String[] args) {
        launch(args);
    }

	private void write() {
		try {
			File out = new File("C:\\Users\\SampleUser\\Documents\\subtractout.txt");
			BufferedWriter bw = new BufferedWriter(new FileWriter(out));

			// Needs at least one polygon to have been cut in draw; otherwise the field is still a
			// Polygon, this cast throws ClassCastException, and the catch only prints it, leaving
			// the file empty.
			Path spath = (Path) subtract;
			bw.write("<shape  type=\"Path\" fillRule=\"" + spath.getFillRule() + "\" isCurve=\"false\" isGMOnly=\"false\" isSnapVertices=\"false\" tags=\"\" creationType=\"BASIC\" isDropShadow=\"false\" isInnerShadow=\"false\" isBoxBlur=\"false\" isWorld=\"true\" isContinent=\"true\" isKingdom=\"true\" isProvince=\"true\" dsSpread=\"0.2\" dsRadius=\"50.0\" dsOffsetX=\"0.0\" dsOffsetY=\"0.0\" insChoke=\"0.2\" insRadius=\"50.0\" insOffsetX=\"0.0\" insOffsetY=\"0.0\" bbWidth=\"10.0\" bbHeight=\"10.0\" bbIterations=\"3\" mapLayer=\"ABOVE_TERRAIN\" fillTexture=\"\" strokeTexture=\"\" strokeType=\"0\" highestViewLevel=\"WORLD\" currentShapeViewLevel=\"WORLD\" lineCap=\"SQUARE\" lineJoin=\"ROUND\" opacity=\"1.0\" fillColor=\"0.55,0.7,0.85,1.0\" strokeColor=\"0.55,0.7,0.85,1.0\" strokeWidth=\"0.00\" dsColor=\"1.0,0.8941176533699036,0.7686274647712708,1.0\" insColor=\"1.0,0.8941176533699036,0.7686274647712708,1.0\">\r\n");

			long linecounter = 0;
			// Each element becomes one p element: LineTo gives x and y, MoveTo adds type m,
			// CubicCurveTo adds type c with both control points, and ClosePath gives type close;
			// other element types write nothing but are still counted.
			for (PathElement pe : spath.getElements()) {
				if (pe instanceof LineTo) {
					bw.write(" <p x=\"" + ((LineTo) pe).getX() + "\" y = \"" + ((LineTo) pe).getY() + "\"/>");
				} else if (pe instanceof MoveTo) {
					bw.write(" <p type=\"m\" x=\"" + ((MoveTo) pe).getX() + "\" y = \"" + ((MoveTo) pe).getY() + "\"/>");
				} else if (pe instanceof javafx.scene.shape.CubicCurveTo) {
					bw.write(" <p type=\"c\" x=\"" + ((CubicCurveTo) pe).getX() + "\" y = \"" + ((CubicCurveTo) pe).getY() +
							"\" cx1=\"" + ((CubicCurveTo) pe).getControlX1() + "\" cy1 = \"" + ((CubicCurveTo) pe).getControlY1() +
							"\" cx2=\"" + ((CubicCurveTo) pe).getControlX2() + "\" cy2 = \"" + ((CubicCurveTo) pe).getControlY2() + "\"/>");
				} else if (pe instanceof javafx.scene.shape.ClosePath) {
					bw.write(" <p type=\"close\"/>");
				}
				bw.flush();
				linecounter++;
				// Breaks the output into lines of 50 elements, so a newline follows the 50th,
				// 100th and so on.
				if (linecounter%50==0) bw.write("\n");
			}
			bw.write("</shape>\n");

			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    @Override
    public final void start(Stage stage) throws IOException {
        AnchorPane pane = new AnchorPane();
        pane.setMinSize(6000,6000);
        pane.setStyle("-fx-background-color: lightgray;");

        ScrollPane sp = new ScrollPane(pane);
        final VBox root = new VBox(sp);
        VBox.setVgrow(pane, Priority.ALWAYS);
        root.setPadding(new Insets(10, 10, 10, 10));
        stage.setTitle("add none");
        stage.setScene(new Scene(root));
        final double size = 400;
        stage.setWidth(size + 50);
        stage.setHeight(size + 70);
        draw(pane);

        stage.show();

		// Runs after draw so subtract already holds the final cut shape.
		write();
    }


    private void draw(AnchorPane pane) {
		double[] pts1 = new double[]{ 0.0, 0.0,
				width, 0.0,
				width, height,
				0.0, height };
		double[] pts2 = new double[]{ 200.0, 100.0,
				200.0, 200.0,
				400.0, 200.0,
				400.0, 150.0};

		// Every cut is taken from this rectangle spanning 0 to width and 0 to height.
		subtract = new Polygon(pts1);
		subtract.setFill(Color.BLUE);
		subtract.setStroke(Color.RED);
		subtract.setStrokeWidth(0.0);
		subtract.setOpacity(100);

        pane.getChildren().add(subtract);

		// cut every mostly-green polygon out of the background rectangle
		int count=0;
		for (MapShape ms : mapShapes) {
			Shape s = ms.getShape();
			if (s instanceof Polygon) {
				Polygon p = (Polygon) s;

				// Assumes the fill is a Color; any other Paint throws here. A green value of
				// exactly 0.9 is not cut.
				if (((Color) p.getFill()).getGreen()>0.9) {
					pane.getChildren().add(s);
					// Shape.subtract returns a new Path, so the field is replaced each time; the
					// polygon is taken off the pane again at once.
					subtract = Shape.subtract(subtract, s);

					pane.getChildren().remove(s);
				}
			}
			count++;
		}

		subtract.setFill(Color.ALICEBLUE);
		subtract.setStroke(Color.LIME);
		subtract.setStrokeWidth(0.0);
		// The starting rectangle added earlier stays on the pane beneath this result.
		pane.getChildren().add(subtract);

    } 
}
