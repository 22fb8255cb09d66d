package com.obvibex.ographer.ui;
import com.obvibex.ographer.model.HexOrientation;
import com.obvibex.ographer.model.MapData;
import com.obvibex.ographer.model.MapData.ViewLevel;
import com.obvibex.ographer.model.MapShape;
import com.obvibex.ographer.model.MapShape.StrokeType;
import com.obvibex.ographer.model.Terrain;
import com.obvibex.ographer.model.TextureType;

import javafx.application.Application;
import javafx.scene.paint.ImagePattern;
import javafx.scene.shape.Polygon;

/**
 * JavaFX application for the map screen; coastline generation reads and adds to the shapes held in
 * mapData.
 */
public class MapScreen extends Application{
	
	private MapData mapData;

	/**
	 * Walks the world terrain grid and adds textured polygon shapes along the
	 * edges where water meets land.
	 */
	private void generateCoastlines(){

		// Only column-oriented hex grids get coastlines; for any other orientation the method adds
		// nothing.
		if (mapData.getHexOrientation() == HexOrientation.COLUMNS) {
			// The terrain array is indexed [column][row], so i is the column and j the row within
			// it.
			for (int i = 0; i < mapData.getTerrain(ViewLevel.WORLD).length; i++) {
				for (int j = 0; j < mapData.getTerrain(ViewLevel.WORLD)[i].length; j++){
					
					Terrain current = mapData.getTerrain(ViewLevel.WORLD)[i][j];
					Polygon p;
					MapShape ms;
					// A hex counts as water when its type name contains "Water" (case-sensitive).
					// Every edge shape is drawn from a water hex toward a neighbouring non-water
					// hex.
					if (current.getTypeName().contains("Water")){
						
						
						
						//check southern neighbor
						if(j+1 < mapData.getTerrain(ViewLevel.WORLD)[i].length){
							// In column layout the hex directly south is the next row of the same
							// column, so no parity adjustment is needed here.
							Terrain south = mapData.getTerrain(ViewLevel.WORLD)[i][j+1];
							if(!south.getTypeName().contains("Water")){
								// Column spacing is three quarters of 346, using integer
								// arithmetic before the conversion to double. For example, i = 1
								// gives 1038 / 4 = 259 and i = 2 gives 2076 / 4 = 519.
								double x = ((i * 346 * 3) / 4) + 0;
			    				// Rows are 300 apart, and odd columns sit 150 lower. This puts the
			    				// south edge at j*300 + 300 for even columns and j*300 + 450 for
			    				// odd ones.
			    				double y = (j * 300) + (i % 2 == 1 ? 450 : 300);


			    				// The x and y arrays must stay the same length (21 here), because
			    				// points are added pairwise by index. The first and last points
			    				// extend 30 below the edge so the shape overlaps the land hex.
			    				double[] xs = {x + 87, x + 87, x + 79, x + 97, x + 110, x + 120, x + 133, 
		    							x + 143, x + 153, x + 163, x + 173, x + 190, x + 200, 
		    							x + 203, x + 213, x + 226, x + 236, x + 250, x + 268, 
		    							x + 260, x + 260};
			    				// Each (int)(Math.random() * 15) term lies between 0 and 14, so a
			    				// ranges from 25 to 39. The other offsets range from 30 to 44, 35
			    				// to 49, 30 to 44 and 25 to 39. This gives each coastline a
			    				// different wobble on every run.
			    				int a = ((int)(Math.random() * 15)) + 25;
			    				int b = ((int)(Math.random() * 15)) + 30;
			    				int c1 = ((int)(Math.random() * 15)) + 35;
			    				int d = ((int)(Math.random() * 15)) + 30;
			    				int e = ((int)(Math.random() * 15)) + 25;

			    				// The y values are subtracted from the edge so the jagged outline
			    				// bulges up into the water hex. The ±5 around each random depth
			    				// forms a small notch.
			    				double[] ys = {
		    							y + 30, y, y - 11, y - a + 5, y - a, y - a - 5, y - b + 5,
		    							y - b, y - b - 5, y - c1 + 5, y - c1, y - c1 + 5,
		    							 y - d - 5, y - d, y - d + 5, y - e - 5, y - e, y - e + 5,
		    							y - 12, y, y + 30};
								
								
			    				p = new Polygon();

			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				p.getPoints().addAll(new Double[]{xs[6], ys[6]});
			    				p.getPoints().addAll(new Double[]{xs[7], ys[7]});
			    				p.getPoints().addAll(new Double[]{xs[8], ys[8]});
			    				p.getPoints().addAll(new Double[]{xs[9], ys[9]});
			    				p.getPoints().addAll(new Double[]{xs[10], ys[10]});
			    				p.getPoints().addAll(new Double[]{xs[11], ys[11]});
			    				p.getPoints().addAll(new Double[]{xs[12], ys[12]});
			    				p.getPoints().addAll(new Double[]{xs[13], ys[13]});
			    				p.getPoints().addAll(new Double[]{xs[14], ys[14]});
			    				p.getPoints().addAll(new Double[]{xs[15], ys[15]});
			    				p.getPoints().addAll(new Double[]{xs[16], ys[16]});
			    				p.getPoints().addAll(new Double[]{xs[17], ys[17]});
			    				p.getPoints().addAll(new Double[]{xs[18], ys[18]});
			    				p.getPoints().addAll(new Double[]{xs[19], ys[19]});
			    				p.getPoints().addAll(new Double[]{xs[20], ys[20]});
					    				
					    		// This only prints polygons for the first column (i = 0) to the
					    		// console.
					    		if (i < 1) System.out.println(p);

			    				// A zero stroke width keeps polygon outlines from showing over the
			    				// texture fill.
			    				p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				// The texture is tiled at one hex width by one hex height in
			    				// absolute coordinates (the last argument is false). Neighbouring
			    				// shapes therefore line up with each other and with the grid. The
			    				// "grass" entry must exist in ALL_TEXTURES.
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("grass").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("grass"));
			    				// The shape goes on the above-water layer so it is drawn over the
			    				// water hex it extends into.
			    				ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
								
							}
						}
						
						
						//check southeast neighbor
						if(i > 0){
							// The southeast neighbour depends on column parity. Even columns use
							// the same row in column i+1, and odd columns use row j+1, because odd
							// columns are shifted down half a hex.
							Terrain southeast = null;
							if(i%2 == 0 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length)
								southeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j];
							else if (i%2 == 1 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length && j + 1 < mapData.getTerrain(ViewLevel.WORLD)[i].length)
								southeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j+1];
							
							// The neighbour stays null when it would fall outside the grid, so
							// edge hexes produce no shape.
							if(southeast != null && !southeast.getTypeName().contains("Water")){
								
								int d = ((int)(Math.random() * 15)) + 10;
								int e = ((int)(Math.random() * 15)) + 15;
								int f = ((int)(Math.random() * 15)) + 20;
								int z = ((int)(Math.random() * 15)) + 15;
								int c1 = ((int)(Math.random() * 15)) + 10;
								
								// The 260 offset places this shape near the right side of the hex.
								// For i = 1, x = 259 + 260 = 519.
								double x = (((i * 346 * 3) / 4) + 260);
			    				// For odd columns the y base is 150 lower, matching the half-hex
			    				// shift used for the southern edge.
			    				double y = (j * 300) + (i % 2 == 1 ? 300 : 150);

			    				double[] xs = {
										x + 30, x,
			    						x - 15, 
			    						x + 79,
			    						x + 87,
			    						x + 97};
			    				// Three points lie on the horizontal line at y+150 and three lie
			    				// near y. Together they form a six-sided wedge along the diagonal
			    				// edge.
			    				double[] ys = {
										y + 150, y + 150,
			    						y + 150, 
			    						y - 11,
			    						y,
			    						y + 30};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    								    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("grassland").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("grassland"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
						
						
						//check northeast neighbor
						if(i > 0){
							Terrain northeast = null;
							// The northeast neighbour mirrors the southeast one. Even columns look
							// one row up (j-1) in column i+1, so row 0 has none. Odd columns use
							// the same row.
							if(i%2 == 0 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length && j > 0)
								northeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j-1];
							else if (i%2 == 1 && i + 1 < mapData.getTerrain(ViewLevel.WORLD).length)
								northeast = mapData.getTerrain(ViewLevel.WORLD)[i+1][j];
							
							if(northeast != null && !northeast.getTypeName().contains("Water")){
								
								
								double x = (((i * 346 * 3) / 4) + 260);
			    				// For even columns the base is -150 so the wedge reaches up into
			    				// the row above. For odd columns the base is 0.
			    				double y = (j * 300) + (i % 2 == 1 ? 0 : -150);

			    				double[] xs = {x + 30, x,
								x - 15, x + 79,
								x + 87, x + 97};
			    				// The y values run from y+150 down to about y+300. This is the
			    				// vertical mirror of the southeast wedge.
			    				double[] ys = {
										y + 150, y + 150,
			    						y + 150, y + 311,
			    						y + 300, y + 270};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("rocky_desert").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("rocky_desert"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
						//check northern neighbor
						if(j - 1 > 0){
							
							// The hex directly north is the previous row of the same column.
							Terrain north = mapData.getTerrain(ViewLevel.WORLD)[i][j-1];
							if(!north.getTypeName().contains("Water")){
								
								double x = ((i * 346 * 3) / 4) + 0;
			    				// This is the top edge of the hex: j*300 for even columns and
			    				// j*300 + 150 for odd ones.
			    				double y = (j * 300) + (i % 2 == 1 ? 150 : 0);

			    				double[] xs = {x + 87, x + 87, x + 95, x + 97, 
			    						x + 110, x + 120, x + 133, x + 143, 
			    						x + 153, x + 163, x + 173, x + 190,
			    						x + 200, x + 203, x + 213, x + 226,
			    						x + 236, x + 250, x + 268, x + 260, x + 260};
			    				
			    				int a = ((int)(Math.random() * 15)) + 25;
			    				int b = ((int)(Math.random() * 15)) + 30;
			    				int c1 = ((int)(Math.random() * 15)) + 35;
			    				int d = ((int)(Math.random() * 15)) + 30;
			    				int e = ((int)(Math.random() * 15)) + 25;

			    				
			    				// This mirrors the southern polygon, with the random depths added
			    				// instead of subtracted, so the outline bulges downward. The end
			    				// points sit 30 above the edge.
			    				double[] ys = {
		    							y - 30, y, y + 11, y + a - 5, y + a,
		    							y + a + 5, y + b - 5, y + b, y + b + 5,
		    							y + c1 - 5, y + c1, y + c1 - 5, 
		    							y + d - 5, y + d, y + d - 5, y + e + 5, 
		    							y + e, y + e - 5, y + 12, y, y - 30};
								
								
			    				p = new Polygon();

			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				p.getPoints().addAll(new Double[]{xs[6], ys[6]});
			    				p.getPoints().addAll(new Double[]{xs[7], ys[7]});
			    				p.getPoints().addAll(new Double[]{xs[8], ys[8]});
			    				p.getPoints().addAll(new Double[]{xs[9], ys[9]});
			    				p.getPoints().addAll(new Double[]{xs[10], ys[10]});
			    				p.getPoints().addAll(new Double[]{xs[11], ys[11]});
			    				p.getPoints().addAll(new Double[]{xs[12], ys[12]});
			    				p.getPoints().addAll(new Double[]{xs[13], ys[13]});
			    				p.getPoints().addAll(new Double[]{xs[14], ys[14]});
			    				p.getPoints().addAll(new Double[]{xs[15], ys[15]});
			    				p.getPoints().addAll(new Double[]{xs[16], ys[16]});
			    				p.getPoints().addAll(new Double[]{xs[17], ys[17]});
			    				p.getPoints().addAll(new Double[]{xs[18], ys[18]});
			    				p.getPoints().addAll(new Double[]{xs[19], ys[19]});
			    				p.getPoints().addAll(new Double[]{xs[20], ys[20]});
					    				
					    		if (i < 1) System.out.println(p);

			    				p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("badlands").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("badlands"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
								
							}
						}
						//check northwest neighbor
						if(i > 0){
							Terrain northwest = null;
							// The northwest neighbour comes from column i-1. Even columns use row
							// j-1 and odd columns use row j, the same parity rule as the east
							// side.
							if(i%2 == 0 && i > 0 && j > 0)
								northwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j-1];
							else if (i%2 == 1 && i > 0)
								northwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j];
							
							if(northwest != null && !northwest.getTypeName().contains("Water")){
								
								
								// With no 260 offset, this shape sits on the left side of the hex,
								// starting at the column origin.
								double x = (((i * 346 * 3) / 4));
			    				double y = (j * 300) + (i % 2 == 1 ? 150 : 0);

			    				double[] xs = {x - 30, x,
								x + 8, x + 94,
								x + 87, x + 67};
			    				double[] ys = {
			    						y + 140, y + 150,
			    						y + 162, y,
			    						y, y};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("volcano").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("volcano"));
			    				ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
						//check southwest neighbor
						if(i > 0){
							Terrain southwest = null;
							// The southwest neighbour mirrors northwest. Even columns use the same
							// row in column i-1, and odd columns use row j+1, which must exist in
							// the column.
							if(i%2 == 0 && i > 0)
								southwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j];
							else if (i%2 == 1 && i > 0 && j + 1 < mapData.getTerrain(ViewLevel.WORLD)[i].length)
								southwest = mapData.getTerrain(ViewLevel.WORLD)[i-1][j+1];
							
							if(southwest != null  && !southwest.getTypeName().contains("Water")){
								
								
								int d = ((int)(Math.random() * 15)) + 10;
								int e = ((int)(Math.random() * 15)) + 15;
								int f = ((int)(Math.random() * 15)) + 20;
								int z = ((int)(Math.random() * 15)) + 15;
								int c1 = ((int)(Math.random() * 15)) + 10;
								
								double x = (((i * 346 * 3) / 4));
			    				double y = (j * 300) + (i % 2 == 1 ? 300 : 150);

			    				double[] xs = {x - 30, x,
								x + 8, x + 97,
								x + 87, x + 79};
			    				// The wedge spans from near y down to y+150, along the lower-left
			    				// diagonal edge.
			    				double[] ys = {
										y + 20, y,
										y - 12, y + 150,
										y + 150, y + 150};
			    				
			    				p = new Polygon();
			    				p.getPoints().addAll(new Double[]{xs[0], ys[0]});
			    				p.getPoints().addAll(new Double[]{xs[1], ys[1]});
			    				p.getPoints().addAll(new Double[]{xs[2], ys[2]});
			    				p.getPoints().addAll(new Double[]{xs[3], ys[3]});
			    				p.getPoints().addAll(new Double[]{xs[4], ys[4]});
			    				p.getPoints().addAll(new Double[]{xs[5], ys[5]});
			    				
			    				if (i < 1) System.out.println(p);

					    		
					    		p.setStrokeWidth(0);

			    				ms = new MapShape(ViewLevel.WORLD, ViewLevel.WORLD, p, false, StrokeType.SIMPLE, false, "", true, true, true, true);
			    				ImagePattern ip = new ImagePattern(TextureType.ALL_TEXTURES.get("grassland").getIcon(), 0, 0, mapData.getHexWidth(), mapData.getHexHeight(), false);
			    				ms.getShape(mapData.getHexOrientation(), ViewLevel.WORLD, mapData.getContinentFactor(), mapData.getKingdomFactor()).setFill(ip);
			    				ms.setFillTexture(TextureType.ALL_TEXTURES.get("grassland"));
								ms.setMapLayer(MapData.Layer.ABOVE_WATER);
			    				mapData.getShapes().add(ms);
			    				
							}
						}
					}
				}
			}

		} 	
	}
}
