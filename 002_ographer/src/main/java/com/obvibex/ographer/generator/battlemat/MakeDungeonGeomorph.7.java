package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.BattlematDataExitInfo;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Note;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import javafx.scene.shape.Polygon;

/**
 * Static helpers that lay out dungeon geomorph tiles on a battlemat; all coordinates are in tile
 * units before scaling by sx, sy and turning by rotate.
 */
public class MakeDungeonGeomorph {

    /**
     * Builds the wall segments, the doors, the torches and the room furnishings
     * for a hall geomorph, depending on which sides are open and on the section type.
     */
    public static void hall(Random r, boolean starting, BattlematDataExitInfo entrance, List<MapShape> shapes, List<Feature> features, HashSet<Note> notes, MapLayer featurelayer, 
        MapLayer shapelayer,  String wall, String floor, final Polygon p, final double sx, final double sy, int top, int right, int bottom, int left, int rotate, 
        final String sectiontype) 
    {
        boolean roominsteadofcorridor;
        double[] wallx;
        double ex;
  
        // A side value of 2 marks that side as open; any other value gets a closed wall instead.
        if(left==2) //Entry on left wall
        {
            // One coin flip chooses a wider room-like opening over a narrow corridor, and this
            // same flip fixes the x used by leftwall2.
            roominsteadofcorridor = r.nextBoolean();
            ex = 2;
            // With a room the second left wall bends at x=4, level with the main room wall; with a
            // corridor it bends at x=2, leaving a 2-unit passage.
            if(roominsteadofcorridor) { ex = 4; }
            double[] leftwall1 = new double[]{1.5,4,4,4};
            double[] leftwall2 = new double[]{4,6,ex,6,ex,16,0,16};
            
            //corridor to left            
            double[] leftwall3 = new double[]{0,14,0,6};
            // This short stub stops at x=0.5, leaving a gap up to x=1.5 where leftwall1 starts;
            // the room or doorway below fills or frames that gap.
            double[] leftwall4 = new double[]{0, 4, 0.5, 4};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall1, leftwall2, leftwall3, leftwall4);
            
            // Half the time the gap becomes a small 4x4 room at the top-left corner, otherwise it
            // stays an open doorway between x=0.5 and x=1.5.
            if(r.nextDouble()<0.5)
            {
                //door into a room
                double[] room = new double[]{0.5,4,0,4,0,0,4,0,4,4,1.5,4};
                Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, room);                                
            }
            else
            {
                //doorway
                wallx = new double[]{0.5,4,1.5,4};
                Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, wallx);
            }
        }
        else
        {
            // With no left entry this closes the left side with a pocket from y=2 to y=8 against
            // the main room wall.
            double[] leftwall3 = new double[]{4,6,4,8,0,8,0,2,4,2,4,4};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, leftwall3);
        }
        // An open top side adds a corridor running up from the main room; a closed top side adds
        // nothing.
        if(top==2) 
        {
            //Entry on top wall
            double[] topwall1 = new double[]{4,0,4,4,16,4,16,0};
            double[] topwall2 = new double[]{14,0,14,2,6,2,6,0};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, topwall1, topwall2);
        }
        // The right side either opens two passages at y=4..6 and y=16..20 or seals them with one
        // closed strip between x=16 and x=18.
        if(right==2)
        {
            double[] rigthwall1a = new double[]{20,4,16,4};
            double[] rigthwall1b = new double[]{16,6,20,6};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rigthwall1a, rigthwall1b);
            double[] rightwall2a = new double[]{20,14,18,14,18,18,16,18};
            double[] rightwall2b = new double[]{16,20,20,20,20,16};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rightwall2a, rightwall2b);
        }
        else
        {
            //wall segments - build only    
            double[] rigthwall1a = new double[]{16,4,18,4,18,20,16,20};
            double[] rigthwall1b = new double[]{16,18,16,6};        

            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, rigthwall1a, rigthwall1b);
        }
        // Both branches keep a gap on x=16 between y=18.5 and y=19.5 for the door placed at
        // (16,19).
        if(bottom==2)
        {
            //main door entrance into the room. 
            double[] bottomwall1 = new double[]{4,20,4,18,8,18,8,16};
            double[] bottomwall2 = new double[]{12,16,12,18,16,18,16,18.5};
            double[] bottomwall3 = new double[]{16,19.5,16,20};
            double[] bottomwall4 = new double[]{14,20,6,20};
            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2, bottomwall3, bottomwall4);
        }
        else
        {
            //wall segments - build only    
            double[] bottomwall1 = new double[]{12,16,16,16,16,18,16,18.5};
            // This polyline stops at x=9 and bottomwall1 starts at x=12, so the gap at the bottom
            // of the main room stays open even when the bottom side is closed.
            double[] bottomwall2 = new double[]{16,19.5,16,20,4,20,4,16,9,16};        

            Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, bottomwall1, bottomwall2);
        }        

        // The main room is 4..16 on both axes. Its walls are broken at y=4.5..5.5 on both sides
        // for the wood doors, and at x=9..11 on the bottom edge.
        double[] mainroom1 = new double[]{4,4.5, 4,4, 16,4, 16,4.5};
        double[] mainroom2 = new double[]{16,5.5, 16,16, 11,16};
        double[] mainroom3 = new double[]{9,16, 4,16, 4,5.5};
        Corridor.makeCorridorRotatable(shapes, wall, floor, sx, sy, rotate, shapelayer, mainroom1,mainroom2,mainroom3);        

        // The doors and torches are placed on every hall, whatever sides are open, so every wall
        // gap left above gets a door.
        placeFeature( features, sx, sy, rotate, featurelayer, 10, 16,230,-1,0, "Battlemat/Door Double Wood", "door"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 4,5,90, "Battlemat/Door Wood", "door"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 16,5,90, "Battlemat/Door Wood", "door"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 16,19,90, "Battlemat/Door Wood", "door"  );
        // Each torch sits 0.6 inside a wall and is turned to face into the room. The top row uses
        // 90, the bottom 270, the left 0 and the right 180.
        placeFeature( features, sx, sy, rotate, featurelayer, 7,4.6,90, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 13,4.6,90, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 7,15.4,270, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 13,15.4,270, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 4.6,8,0, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 4.6,12,0, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 15.4,8,180, "Battlemat/Torch Lit", "torch"  );
        placeFeature( features, sx, sy, rotate, featurelayer, 15.4,12,180, "Battlemat/Torch Lit", "torch"  );

        // The section type is compared with equals, so a null sectiontype throws here before any
        // furnishings are placed.
        if(sectiontype.equals("Worship_Area"))
        {
            boolean thirdrow = r.nextBoolean();
            // One draw chooses the wood finish: below 0.33 gives Walnut, 0.33 to 0.66 gives
            // Weathered, and the rest gives Pine.
            double finishd = r.nextDouble();
            String finish = "Pine";
            if(finishd<0.33) { finish  = "Walnut";}
            else if (finishd<0.66) { finish  = "Weathered"; }
            
           //altar
            placeFeature( features, sx, sy, rotate, featurelayer, 10,10,400,-1,0, "Battlemat/Dais Circular", "dais"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 10,10,160,-1,0, "Battlemat/Altar Gold", "altar"  );
            
            //pews
            placeFeature( features, sx, sy, rotate, featurelayer, 8,8,180,60,315, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 7.25,7.25,240,60,315, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 6.5,6.5,300,60,315, "Battlemat/Bench " + finish, "bench"  );                            
            }
            placeFeature( features, sx, sy, rotate, featurelayer, 10,7,180,60,0, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 10,6,240,60,0, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,5,300,60,0, "Battlemat/Bench " + finish, "bench"  );                            
            }
            placeFeature( features, sx, sy, rotate, featurelayer, 12,8,180,60,45, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 12.75,7.25,240,60,45, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 13.5,6.5,300,60,45, "Battlemat/Bench " + finish, "bench"  );                            
            }                
            placeFeature( features, sx, sy, rotate, featurelayer, 10,13,180,60,0, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 10,14,240,60,0, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,15,300,60,0, "Battlemat/Bench " + finish, "bench"  );                            
            }  
            placeFeature( features, sx, sy, rotate, featurelayer, 8,12,180,60,45, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 7.25,12.75,240,60,45, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 6.5,13.5,300,60,45, "Battlemat/Bench " + finish, "bench"  );                            
            }              
            placeFeature( features, sx, sy, rotate, featurelayer, 13,10,180,60,90, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 14,10,240,60,90, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 15,10,300,60,90, "Battlemat/Bench " + finish, "bench"  );                            
            }      
            placeFeature( features, sx, sy, rotate, featurelayer, 7,10,180,60,90, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 6,10,240,60,90, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 5,10,300,60,90, "Battlemat/Bench " + finish, "bench"  );                            
            }  
            placeFeature( features, sx, sy, rotate, featurelayer, 12,12,180,60,135, "Battlemat/Bench " + finish, "bench"  );
            placeFeature( features, sx, sy, rotate, featurelayer, 12.75,12.75,240,60,135, "Battlemat/Bench " + finish, "bench"  );
            if(thirdrow) 
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 13.5,13.5,300,60,135, "Battlemat/Bench " + finish, "bench"  );                            
            }  
        }
        
        if(sectiontype.equals("Throne_Room"))
        {
            
            // The rug appears with about a 70% chance.
            if(r.nextDouble()<0.7)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,10,600,-1,90, "Battlemat/Rug", "rug"  );                
            }
            
            placeFeature( features, sx, sy, rotate, featurelayer, 10.1,5.5,500,-1,0, "Battlemat/Dais Rectangular", "dais"  );
            
            // The two curtain pairs are each drawn by their own coin flip, so a room can have
            // none, one pair or both.
            if(r.nextBoolean())
            {   
                //west = left
                placeFeature( features, sx, sy, rotate, featurelayer, 4.25,5,180,-1,270, "Battlemat/Curtain", "curtain"  );                                
                //east
                placeFeature( features, sx, sy, rotate, featurelayer, 15.75,5,180,-1,90, "Battlemat/Curtain", "curtain"  );                                                
            }
            
            if(r.nextBoolean())
            {   
                //west = left
                placeFeature( features, sx, sy, rotate, featurelayer, 4.25,15,180,-1,270, "Battlemat/Curtain", "curtain"  );                                
                //east
                placeFeature( features, sx, sy, rotate, featurelayer, 15.75,15,180,-1,90, "Battlemat/Curtain", "curtain"  );                                                
            }
            
            double statues = r.nextDouble();
            // One draw sets the statues: below 0.4 places six, 0.4 to 0.8 places four, and at or
            // above 0.8 places none.
            if(statues<0.8)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 6,9,270,  "Battlemat/Statue", "statue"  );  
                placeFeature( features, sx, sy, rotate, featurelayer, 6,13,270, "Battlemat/Statue", "statue"   ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 14,9,90,  "Battlemat/Statue", "statue"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 14,13,90, "Battlemat/Statue", "statue"   ); 
                if(statues<0.4)
                {
                    placeFeature( features, sx, sy, rotate, featurelayer, 6,11,270,  "Battlemat/Statue", "statue"  );
                    placeFeature( features, sx, sy, rotate, featurelayer, 14,11,90, "Battlemat/Statue", "statue"   ); 
                }      
            }
            // Each else-if draws a new number, so the odds do not match the thresholds. A single
            // throne comes 30% of the time, a double throne 0.7*0.6 = 42%, four thrones 0.28*0.8 =
            // 22.4%, and five about 5.6%.
            if(r.nextDouble()<0.3)
            {
                placeFeature( features, sx, sy, rotate, featurelayer, 10,5,90,  "Battlemat/Throne Golden", "throne"  ); 
            }
            else if(r.nextDouble()<0.6)
            {
                //double throne
                placeFeature( features, sx, sy, rotate, featurelayer, 9.5,5,90,  "Battlemat/Throne Golden", "throne"  ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 10.5,5,90,  "Battlemat/Throne Golden", "throne"  );
            }
            else if(r.nextDouble()<0.8)
            {
                //throne group
                placeFeature( features, sx, sy, rotate, featurelayer, 8.5,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 9.5,5,90,  "Battlemat/Throne Golden", "throne"  ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 10.5,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 11.5,5,90,  "Battlemat/Throne Golden", "throne"  );
            }
            else
            {
                //throne group
                placeFeature( features, sx, sy, rotate, featurelayer, 8,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 9,5,90,  "Battlemat/Throne Golden", "throne"  ); 
                placeFeature( features, sx, sy, rotate, featurelayer, 10,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 11,5,90,  "Battlemat/Throne Golden", "throne"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 12,5,90,  "Battlemat/Throne Golden", "throne"  );
            }
            
            double advisorchairs = r.nextDouble();
            // The chair thresholds nest: below 0.4 gives both sides, 0.4 to 0.7 gives only the
            // east side, and otherwise there are no chairs. The west side never appears alone.
            if(advisorchairs<0.4)
            {
                //left - West
                placeFeature( features, sx, sy, rotate, featurelayer, 4.5,6.5,270,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 4.5,7,270,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 4.5,7.5,270,  "Battlemat/Chair Wood", "chair"  );  
            }
            if(advisorchairs<0.7)
            {
                //right - East
                placeFeature( features, sx, sy, rotate, featurelayer, 15.5,6.5,90,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 15.5,7,90,  "Battlemat/Chair Wood", "chair"  );
                placeFeature( features, sx, sy, rotate, featurelayer, 15.5,7.5,90,  "Battlemat/Chair Wood", "chair"  );  
            } 

        }

    }

}
