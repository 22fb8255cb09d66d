/*
 * Builds a random tavern battlemat by appending room shapes to one list and doors, windows and
 * furniture to another. generateTavern rolls textures and sizes and lays out a main room, a
 * kitchen and pantry on one side, an optional owner's room and a row of side rooms. It then calls
 * the furnish and placement helpers in a fixed order. Room edges are in grid squares, feature
 * positions are squares times 300, and feature scales are hundredths of a square. Furniture is
 * tested with doesFeatureOverlapOthers against features already in the list, so earlier pieces
 * claim space and later ones are moved or dropped.
 */
package com.obvibex.ographer.generator.battlemat;

import com.obvibex.ographer.data.Direction;
import com.obvibex.ographer.data.MapLayer;
import com.obvibex.ographer.data.ViewLevel;
import com.obvibex.ographer.model.mapobjects.Feature;
import com.obvibex.ographer.model.mapobjects.MapShape;
import com.obvibex.ographer.model.mapobjects.Terrain;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;

/**
 * Holds only static methods and declares no fields, so all state passes through the shape list,
 * the feature list and the two map layers given to each call.
 */
public class MakeTavern {

    /**
     * Returns the terrain grid, replaced by a new grid of Blank terrain at least 20 by 20 when t
     * is smaller than 20 in either dimension; t must have at least one row because t[0] is read.
     * Room shapes go to shapes on shapelayer and placed items go to features on ml. Kitchen,
     * pantry, side rooms, front door and privy are furnished before the main room, so the bar,
     * tables and fireplaces are tested against their doors; the owner's room is furnished last.
     */
    public static Terrain[][] generateTavern(Terrain[][] t, List<MapShape> shapes, List<Feature> features, MapLayer ml, MapLayer shapelayer) {
        // Below .33 gives Walnut, below .66 Weathered, otherwise Pine, about a third each; the
        // word is appended to furniture type names such as "Battlemat/Desk Pine".
        String furniture = "Pine";
        double ff=Math.random();
        if (ff < .33) {
            furniture = "Walnut";
        } else if(ff<.66){
        	furniture = "Weathered";
        }
        
        // By range of mf: [0,.2) Cobblestone Dark, [.2,.35) Cobblestone, [.35,.5) Wood, [.5,.65)
        // Wood Dark, [.65,.85) Wood Light, and the last .15 keeps Cobblestone Light. The side
        // rooms, privy, porch and vestibule reuse this texture.
        String mainfloor="Cobblestone Light";
        double mf=Math.random();
        if (mf < .2) {
        	mainfloor = "Cobblestone Dark";
        } else if(mf<.35){
        	mainfloor="Cobblestone";
        } else if(mf<.5){
        	mainfloor="Wood";
        } else if(mf<.65) {
        	mainfloor = "Wood Dark";
        } else if (mf<.85) {
        	mainfloor = "Wood Light";
        }
        
        // Kitchen and pantry share this floor, chosen from three near-equal bands.
        String kitchenfloor="Cobblestone Light";
        double kf=Math.random();
        if(kf<.33) {
        	kitchenfloor="Cobblestone Dark";
        } else if(kf<.66) {
        	kitchenfloor = "Cobblestone";
        }
        
        // Used only for the owner's room floor.
        String topfloor="Wood Light";
        double tf=Math.random();
        if(tf<.33) {
        	topfloor="Wood";
        } else if(tf<.66) {
        	topfloor = "Wood Dark";
        }
        
        // With the top-left corner at 6,6, a kitchen or owner's room up to 4 squares deep on the
        // west or north side still starts at column or row 2 or more.
        double mainroomleft=6;
        double mainroomtop=6;
        // (int)(random*4) is 0 to 3, so the main room is 5 to 8 squares on each side.
        double mainroomright=11+(int)(Math.random()*4); //11-14
        double mainroombottom=11+(int)(Math.random()*4); //11-14
        
        Polygon mainroompoly = new Polygon();
        
        //creatin kitchen
        double kitchenleft=3;
        double kitchentop=9;
        double kitchenright=9;
        double kitchenbottom=15;
        
        // Picks one of the first four Direction constants; the four branches below each handle one
        // of NORTH, SOUTH, EAST and WEST and overwrite the default kitchen edges.
        Direction kitchenLoc = Direction.values()[(int)(Math.random()*4)];
        
        Polygon kitchenpoly = new Polygon();
        double pantryleft=0;
        double pantryright=0;
        double pantrytop=0;
        double pantrybottom=0;
        Polygon pantrypoly = new Polygon();
        
        double ownersleft=0;
        double ownersright=0;
        double ownerstop=0;
        double ownersbottom=0;
        Polygon ownersroompoly = new Polygon();
        
        // Each dimension is 3 or 4 squares; kitchenwidth is reused in the owner's-room fit test
        // even after a swap.
        int kitchenwidth = 3+((int)(Math.random()*2));
        int kitchenheight = 3+((int)(Math.random()*2));
        // Stays null unless the owner's room is under 2 squares wide or tall and gets pushed 2
        // squares past the main room; the side rooms are then put on that same side.
        Direction ownersroomlocation=null;
        // The kitchen sits above the main room, its bottom on the main room's top wall, flush with
        // either its left or its right edge.
        if(kitchenLoc==Direction.NORTH) {
        	if (Math.random() < .5) {
        		kitchenleft = mainroomleft;
        	} else {
        		// Flush right: e.g. main room right 14 and width 4 give a kitchen from 10 to 14.
        		kitchenleft = mainroomright - kitchenwidth;
        	}
        	kitchenright=kitchenleft+kitchenwidth;
        	kitchentop=mainroomtop-kitchenheight;
        	kitchenbottom=mainroomtop;
        	
        	//Creating the pantry
            if (kitchenleft==mainroomleft) {
            	pantryleft=kitchenright;
                pantryright=pantryleft+3+((int)(Math.random()*2));
            } else {
                pantryright=kitchenleft;
                pantryleft=pantryright-(3+((int)(Math.random()*2)));
            }
            pantrytop=kitchentop;
            pantrybottom=kitchenbottom;
            
            // Both rooms share the same rows, so this compares widths; a larger pantry trades
            // places with the kitchen, leaving the kitchen as the larger room. Example: a 3-wide
            // kitchen and a 4-wide pantry, both 4 tall, give 12 < 16 and swap; equal areas keep
            // the order.
            if((kitchenright-kitchenleft)*(kitchenbottom-kitchentop)<(pantryright-pantryleft)*(pantrybottom-pantrytop)) {
            	double top=kitchentop, bottom=kitchenbottom, left=kitchenleft, right=kitchenright;
            	kitchentop=pantrytop;
            	kitchenbottom=pantrybottom;
            	kitchenleft=pantryleft;
            	kitchenright=pantryright;
            	pantrytop=top;
            	pantrybottom=bottom;
            	pantryleft=left;
            	pantryright=right;
            }
            
            
            //Creating the owner's room (if enough space)
            if ((kitchenwidth + pantryright - pantryleft) < mainroomright - mainroomleft) {
            	if (kitchenleft==mainroomleft) {
                	ownersleft = pantryright;
                	ownersright = mainroomright;
                	if (ownersright - ownersleft < 2) {
                		ownersright = mainroomright + 2;
                		ownersroomlocation=Direction.EAST;
                	}
                }
                else {
                	// The room runs from the main room's left edge to whichever of pantry and
                	// kitchen starts further left; e.g. kitchen 10..14 and pantry 7..10 give 6..7,
                	// which is widened to 4..7 and marked WEST.
                	ownersright = Math.min(pantryleft, kitchenleft);
                	ownersleft = mainroomleft;
                	if (ownersright - ownersleft < 2) {
                		ownersleft = mainroomleft - 2;
                		ownersroomlocation=Direction.WEST;
                	}
                }
                // The owner's room takes the pantry's rows, outside the main room like the
                // kitchen.
                ownerstop = pantrytop;
                ownersbottom = pantrybottom;
            }
        }
        // Mirrors the NORTH branch below the main room: the kitchen's top lies on the main room's
        // bottom wall.
        if(kitchenLoc==Direction.SOUTH) {
        	if (Math.random() < .5) {
        		kitchenleft = mainroomleft;
        	} else {
        		kitchenleft = mainroomright - kitchenwidth;
        	}
        	kitchenright=kitchenleft+kitchenwidth;
        	kitchentop=mainroombottom;
        	kitchenbottom=mainroombottom+kitchenheight;
        	
        	//Creating the pantry
            if (kitchenleft==mainroomleft) {
            	pantryleft=kitchenright;
                pantryright=pantryleft+3+((int)(Math.random()*2));
            } else {
                pantryright=kitchenleft;
                pantryleft=pantryright-(3+((int)(Math.random()*2)));
            }
            pantrytop=kitchentop;
            pantrybottom=kitchenbottom;
            
            if((kitchenright-kitchenleft)*(kitchenbottom-kitchentop)<(pantryright-pantryleft)*(pantrybottom-pantrytop)) {
            	double top=kitchentop, bottom=kitchenbottom, left=kitchenleft, right=kitchenright;
            	kitchentop=pantrytop;
            	kitchenbottom=pantrybottom;
            	kitchenleft=pantryleft;
            	kitchenright=pantryright;
            	pantrytop=top;
            	pantrybottom=bottom;
            	pantryleft=left;
            	pantryright=right;
            }
            
            //Creating the owner's room (if enough space)
            if ((kitchenwidth + pantryright - pantryleft) < mainroomright - mainroomleft) {
            	if (kitchenleft==mainroomleft) {
                	ownersleft = pantryright;
                	ownersright = mainroomright;
                	if (ownersright - ownersleft < 2) {
                		ownersright = mainroomright + 2;
                		ownersroomlocation=Direction.EAST;
                	}
                }
                else {
                	ownersright = Math.min(pantryleft, kitchenleft);
                	ownersleft = mainroomleft;
                	if (ownersright - ownersleft < 2) {
                		ownersleft = mainroomleft - 2;
                		ownersroomlocation=Direction.WEST;
                	}
                }
                ownerstop = pantrytop;
                ownersbottom = pantrybottom;
            }
        }
        // The kitchen sits right of the main room, flush with its top or bottom; the pantry stacks
        // above or below in the same columns, and the owner's room fills the rest of that column
        // strip.
        if(kitchenLoc==Direction.EAST) {
        	if (Math.random() < .5) {
        		kitchentop = mainroomtop;
        	} else {
        		kitchentop = mainroombottom - kitchenheight;
        	}
        	kitchenbottom=kitchentop+kitchenheight;
        	kitchenleft=mainroomright;
        	kitchenright=mainroomright+kitchenwidth;
    	
        	//Creating the pantry
            if (kitchentop==mainroomtop) {
            	pantrytop=kitchenbottom;
                pantrybottom=pantrytop+3+((int)(Math.random()*2));
            } else {
                pantrybottom=kitchentop;
                pantrytop=pantrybottom-(3+((int)(Math.random()*2)));
            }
            pantryright=kitchenright;
            pantryleft=kitchenleft;
            
            if((kitchenright-kitchenleft)*(kitchenbottom-kitchentop)<(pantryright-pantryleft)*(pantrybottom-pantrytop)) {
            	double top=kitchentop, bottom=kitchenbottom, left=kitchenleft, right=kitchenright;
            	kitchentop=pantrytop;
            	kitchenbottom=pantrybottom;
            	kitchenleft=pantryleft;
            	kitchenright=pantryright;
            	pantrytop=top;
            	pantrybottom=bottom;
            	pantryleft=left;
            	pantryright=right;
            }
            
            //Creating the owner's room (if enough space)
            if (kitchenheight + pantrybottom - pantrytop< mainroombottom - mainroomtop) {
            	if (kitchentop==mainroomtop) {
                	ownerstop = pantrybottom;
                	ownersbottom = mainroombottom;
                	if (ownersbottom - ownerstop < 2) {
                		ownersbottom = mainroombottom + 2;
                		ownersroomlocation=Direction.SOUTH;
                	}
                }
                else {
                	ownersbottom = Math.min(pantrytop, kitchentop);
                	ownerstop = mainroomtop;
                	if (ownersbottom - ownerstop < 2) {
                		ownerstop = mainroomtop - 2;
                		ownersroomlocation=Direction.NORTH;
                	}
                }
                ownersleft = pantryleft;
                ownersright = pantryright;
            }
        }
        // Mirrors the EAST branch left of the main room: kitchen and pantry run from mainroomleft
        // minus kitchenwidth to mainroomleft.
        if(kitchenLoc==Direction.WEST) {
        	if (Math.random() < .5) {
        		kitchentop = mainroomtop;
        	} else {
        		kitchentop = mainroombottom - kitchenheight;
        	}
        	kitchenbottom=kitchentop+kitchenheight;
        	kitchenleft=mainroomleft-kitchenwidth;
        	kitchenright=mainroomleft;
    	
        	//Creating the pantry
            if (kitchentop==mainroomtop) {
            	pantrytop=kitchenbottom;
                pantrybottom=pantrytop+3+((int)(Math.random()*2));
            } else {
                pantrybottom=kitchentop;
                pantrytop=pantrybottom-(3+((int)(Math.random()*2)));
            }
            pantryright=kitchenright;
            pantryleft=kitchenleft;
            
            if((kitchenright-kitchenleft)*(kitchenbottom-kitchentop)<(pantryright-pantryleft)*(pantrybottom-pantrytop)) {
            	double top=kitchentop, bottom=kitchenbottom, left=kitchenleft, right=kitchenright;
            	kitchentop=pantrytop;
            	kitchenbottom=pantrybottom;
            	kitchenleft=pantryleft;
            	kitchenright=pantryright;
            	pantrytop=top;
            	pantrybottom=bottom;
            	pantryleft=left;
            	pantryright=right;
            }
            
          //Creating the owner's room (if enough space)
            if (kitchenheight + pantrybottom - pantrytop < mainroombottom - mainroomtop) {
            	if (kitchentop==mainroomtop) {
                	ownerstop = pantrybottom;
                	ownersbottom = mainroombottom;
                	if (ownersbottom - ownerstop < 2) {
                		ownersbottom = mainroombottom + 2;
                		ownersroomlocation=Direction.SOUTH;
                	}
                }
                else {
                	ownersbottom = Math.min(pantrytop, kitchentop);
                	ownerstop = mainroomtop;
                	if (ownersbottom - ownerstop < 2) {
                		ownerstop = mainroomtop - 2;
                		ownersroomlocation=Direction.NORTH;
                	}
                }
                ownersleft = pantryleft;
                ownersright = pantryright;
            }
        }
        
        /////////Creating side room(s)///////
        Direction sideroomlocation=null;
        if(ownersroomlocation!=null) {
        	sideroomlocation=ownersroomlocation;
        }
        if(sideroomlocation==null) {
	        // Rerolled until it differs from the kitchen's side; the null test makes the first
	        // pass run.
	        while(sideroomlocation==null|| sideroomlocation==kitchenLoc) { //setting room location
	        	sideroomlocation=Direction.values()[(int)(Math.random()*Direction.values().length)];
	        }
        }
        
        // -1 means side rooms will be built and 0 means none; only a tavern whose owner's room
        // stayed inside the span can roll the 40% chance of none. The build replaces -1 with the
        // real count.
        int numsiderooms=-1;
        if(ownersroomlocation==null && Math.random()<.4) {
        	numsiderooms=0;
        }
        
        Polygon[] sideroomspolys = null;
        double[] sideroomsleft=null;
        double[] sideroomsright=null;
        double[] sideroomstop=null;
        double[] sideroomsbottom=null;
        int largerroom = -1;
        // East or west side rooms are 2 columns deep and stack down the main room in 2-row slices;
        // an odd height gives one random room an extra row. Example: rows 6..13 (height 7) give 3
        // rooms, and largerroom 1 yields 6..8, 8..11 and 11..13.
        if(sideroomlocation==Direction.EAST || sideroomlocation==Direction.WEST) {
        	if(numsiderooms!=0) {
        		// The cast applies to the height before the division, so this is integer division:
        		// heights 7 and 8 give 3 and 4 rooms.
        		numsiderooms=(int)(mainroombottom-mainroomtop)/2;
        		if((mainroombottom-mainroomtop)%2!=0) {
        			largerroom=(int)(Math.random()*(numsiderooms)); //one room may be 3 blocks vert instead of 2
        		}
        		sideroomspolys=new Polygon[numsiderooms];
        		sideroomsleft=new double[numsiderooms];
        		sideroomsright=new double[numsiderooms];
        		sideroomstop=new double[numsiderooms];
        		sideroomsbottom=new double[numsiderooms];
        		double top=mainroomtop;
        		for(int i=0;i<numsiderooms;i++) {
        			sideroomspolys[i]=new Polygon();
        			if(sideroomlocation==Direction.EAST) {
        				sideroomsleft[i]=mainroomright;
        				sideroomsright[i]=mainroomright+2;
        			} else {
        				sideroomsleft[i]=mainroomleft-2;
        				sideroomsright[i]=mainroomleft;
        			}
        			sideroomstop[i]=top;
        			top+=2;
        			if(largerroom==i) {
        				top+=1;
        			}
        			sideroomsbottom[i]=top;
        		}
        		
        	} else {
        		sideroomspolys=null;
        	}
        } else if(sideroomlocation==Direction.SOUTH|| sideroomlocation==Direction.NORTH) {
        	if(numsiderooms!=0) {
    			numsiderooms=(int)(mainroomright - mainroomleft)/2;
        		if((mainroomright-mainroomleft)%2!=0) {
        			largerroom=(int)(Math.random()*(numsiderooms)); //one room may be 3 blocks wide instead of 2
        		}
        		sideroomspolys=new Polygon[numsiderooms];
        		sideroomsleft=new double[numsiderooms];
        		sideroomsright=new double[numsiderooms];
        		sideroomstop=new double[numsiderooms];
        		sideroomsbottom=new double[numsiderooms];
        		double left=mainroomleft;
        		for(int i=0;i<numsiderooms;i++) {
        			sideroomspolys[i]=new Polygon();
        			sideroomsleft[i]=left;
        			left+=2;
        			if(largerroom==i) {
        				left+=1;
        			}
        			sideroomsright[i]=left;
        			if(sideroomlocation==Direction.SOUTH) {
        				sideroomstop[i]=mainroombottom;
        				sideroomsbottom[i]=mainroombottom+2;
        			} else {
        				sideroomstop[i]=mainroomtop-2;
        				sideroomsbottom[i]=mainroomtop;
        			}
        		}
        		
        	} else {
        		sideroomspolys=null;
        	}
        }
        int sideroomprivy=(int)(Math.random()*numsiderooms);
        
        ///////////MAKING ROOMS ///////////

        MapShape mainroom = BattlematDataGenerator.makeRoom(mainroomleft, mainroomtop, mainroomright, mainroombottom, "Rock Dark", .15, mainfloor, shapelayer);
        shapes.add(mainroom);
    	    	
    	//Kitchen, pantry, and owner's room	
        
        MapShape kitchen = BattlematDataGenerator.makeRoom(kitchenleft, kitchentop, kitchenright, kitchenbottom, "Rock Dark", .15, kitchenfloor, shapelayer);
        shapes.add(kitchen);
        
        // The pantry shares the kitchen's floor texture.
        MapShape pantry = BattlematDataGenerator.makeRoom(pantryleft, pantrytop, pantryright, pantrybottom, "Rock Dark", .15, kitchenfloor, shapelayer);
        shapes.add(pantry);
        
        // ownersleft stays 0 when no owner's room was laid out; every laid-out left edge is 2 or
        // more, so 0 marks its absence.
        if(ownersleft!=0) {
        	MapShape ownersRoon = BattlematDataGenerator.makeRoom(ownersleft, ownerstop, ownersright, ownersbottom, "Rock Dark", .15, topfloor, shapelayer);
            shapes.add(ownersRoon);
        }
        
        //Side room(s)
        if(sideroomspolys!=null) {
        	// The arrays exist only when sideroomspolys does, so this null test also guards them.
        	for(int i=0; i<sideroomspolys.length;i++) {
	        	MapShape sideRoom = BattlematDataGenerator.makeRoom(sideroomsleft[i], sideroomstop[i], sideroomsright[i], sideroomsbottom[i], "Rock Dark", .15, mainfloor, shapelayer);
	            shapes.add(sideRoom);
        	}
        }
       
        
        ///////////DOORS, and WINDOWS FOR KITCHEN AND PANTRY//////////
        furnishKitchen(features, kitchenLoc, kitchenleft, kitchentop, kitchenright, kitchenbottom, pantrytop, pantryleft, ml, furniture);
        furnishPantry(features,kitchenLoc,pantryleft, pantrytop, pantryright, pantrybottom, "Rock Dark", ml);
        
        // An empty choice keeps benches on the main-room and side-room tables; either non-empty
        // choice turns them into plain tables with chairs, since later code tests only for
        // emptiness.
        String[] chairorstools = {"Chair", "Stool", ""};
    	String chairorstool = chairorstools[(int)(Math.random()*chairorstools.length)];
        ///////////PRIVATE ROOM(S)//////////
     
        for(int i=0;i<numsiderooms;i++) {
        	furnishSideRoom(features,sideroomlocation,sideroomsleft[i], sideroomstop[i],sideroomsright[i],sideroomsbottom[i], ml, furniture,chairorstool);
        }
        
        
        ///////////FRONT DOOR////////////
        Direction entrance = Direction.values()[(int)(Math.random()*4)];
        while(entrance==kitchenLoc || entrance==sideroomlocation) { //setting entrance location
        	entrance=Direction.values()[(int)(Math.random()*4)];
        }
        
        makeAndFurnishEntrance(shapes, features, ml, shapelayer, mainfloor, mainroomleft, mainroomtop, mainroomright, mainroombottom, entrance);
                
		// The privy is a 2-by-2 room in a corner of the 20-square map: 1,1 for a SOUTH entrance,
		// 1,17 for EAST, and 17,17 for NORTH and WEST; offsetx and offsety stay 0.
		int privyx=1, privyy=1;
		if (entrance!=Direction.SOUTH) {
			privyx=17;
			privyy=17;
		}
		if(entrance==Direction.EAST) {
			privyx=1;
			privyy=17;
		}
		Polygon privypoly = new Polygon();
		int offsetx=0, offsety=0;
		
		MapShape privy = BattlematDataGenerator.makeRoom(privyx+offsetx, privyy+offsety, privyx+offsetx+2, privyy+offsety+2, "Rock Dark", .15, mainfloor, shapelayer);
		shapes.add(privy);	
		// The entrance side is passed as the privy's loc, which picks the wall for its seat and
		// basin.
		furnishPrivy(shapes, features, entrance, privyx+offsetx, privyy+offsety, privyx+offsetx+2, privyy+offsety+2, ml);
    	
		///////////MAIN ROOM/////////
		generateTavernMainRoom(shapes, features, ml, shapelayer, furniture, mainroomleft, mainroomtop, mainroomright,
				mainroombottom, kitchentop, kitchenbottom, kitchenLoc, sideroomlocation,chairorstool);
    	
        ///////////OWNER'S PRIVATE ROOM/////////
        if(ownersleft!=0) {
        	furnishOwnersRoom(features,kitchenLoc, ownersleft, ownerstop, ownersright, ownersbottom,ml, furniture);
        }
        
        
        ////////Ensuring the right map size////////
        if(t.length<20 || t[0].length<20) {
        	Terrain[][] t2=new Terrain[Math.max(20,t.length)][Math.max(20,t[0].length)];
        	for(int i=0;i<t2.length;i++) {
        		for(int j=0;j<t2[i].length;j++) {
        			t2[i][j]=new Terrain("Blank", false);
        		}
        	}
        	t=t2;
        }
        
    	// The forest floor covers the whole grid, with x spanning t.length and y spanning
    	// t[0].length, and index 0 puts it ahead of the porch, path and every room shape.
    	MapShape forestFloor = BattlematDataGenerator.makeRoom(0,0,t.length, t[0].length, "Rock Dark", 0, "Forest Floor", shapelayer);
		forestFloor.setTags("ground");
		shapes.add(0, forestFloor);
        return t;	
    }
        
    /**
     * Furnishes the main room in order: bar, stage, dining tables, fireplaces, windows, each
     * tested against what came before. A table feature occupies the stage's area while tables and
     * fireplaces are placed and is removed before the windows, so only the stage's floor shape
     * remains.
     */
    private static void generateTavernMainRoom(List<MapShape> shapes, List<Feature> features, MapLayer ml,
			MapLayer shapelayer, String furniture, double mainroomleft, double mainroomtop, double mainroomright,
			double mainroombottom, double kitchentop, double kitchenbottom, Direction kitchenLoc,
			Direction sideroomlocation, String chairorstool) {
    	////////BAR/////////
    	Feature bar = new Feature("Battlemat/Table Rectangle Long "+furniture,false, false, false, false, null, 0, null, 400, 60, false, false, null, "bar", false, false, false, false, ml);
    	// Bar seats pick chair or stool independently of the dining-table choice.
    	String barchairorstool = Math.random()<.5? "Chair": "Stool";
    	
    	switch(kitchenLoc) {
		case EAST:
		case WEST:
			bar.setRotate(90);
			// The bar's centre is random along the kitchen-side wall, with room for the whole bar:
			// scale 400 is 4 squares, so rows 6..13 give a centre in [8, 11). The x lies .85
			// squares in from that wall.
			double barlocy = (Math.random()*(mainroombottom-mainroomtop-(bar.getScaleFallbackType()/100.0))+(bar.getScaleFallbackType()/100.0)/2+mainroomtop);
			bar.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.WEST?mainroomleft+.85:mainroomright-.85)*300, barlocy*300));
			int bailcount = 0;
			// Up to 20 retries while the bar touches a placed feature, such as the kitchen door's
			// widened box; each retry sets a 4-square bar 60% of the time, else a 3-square one.
			// After 20 failures neither bar nor seats are added.
			while(bailcount<20 && doesFeatureOverlapOthers(features, bar).size()>0){
				if(Math.random()<.6) {
					bar.setScale(400);
				} else {
					bar.setScale(300); //Smaller bar
				}
				barlocy = (Math.random()*(mainroombottom-mainroomtop-(bar.getScaleFallbackType()/100.0))+(bar.getScaleFallbackType()/100.0)/2+mainroomtop);
				bar.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.WEST?mainroomleft+.85:mainroomright-.85)*300, barlocy*300));
				bailcount++;
			}
			// Seats sit 1.05 squares from the wall, .2 past the bar's centre line on the room
			// side. A 4-square bar gets 6 seats at offsets -1.35 + i*.535, from -1.35 to about
			// 1.33; a 3-square bar gets 4 at -.9, -.3, .3 and .9.
			if(bailcount<20) { //Placing chairs or stools in front of it
				if(bar.getScale()==400) {
					for(int i=0;i<6;i++) {
						Feature chair = new Feature("Battlemat/"+barchairorstool+" "+furniture,false, false, false, false, null, kitchenLoc==Direction.WEST?90:270, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
						features.add(chair);
						chair.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.WEST?mainroomleft+1.05:mainroomright-1.05)*300, (barlocy-1.35+i*.535)*300));
					}
				} else { //if bar is 3 squares instead of 4
					for(int i=0;i<4;i++) {
						Feature chair = new Feature("Battlemat/"+barchairorstool+" "+furniture,false, false, false, false, null, kitchenLoc==Direction.WEST?90:270, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
						features.add(chair);
						chair.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.WEST?mainroomleft+1.05:mainroomright-1.05)*300, (barlocy-.9+i*.6)*300));
					}
				}

				features.add(bar);
			}
			break;
		case NORTH:
		case SOUTH:
			// Same scheme along x; for a NORTH kitchen, kitchenbottom equals the main room's top,
			// so the bar sits .85 squares below that wall.
			double barlocx = (Math.random()*(mainroomright-mainroomleft-(bar.getScaleFallbackType()/100.0))+(bar.getScaleFallbackType()/100.0)/2+mainroomleft);
			bar.setLocation(ViewLevel.BATTLEMAT, new Point2D(barlocx*300, (kitchenLoc==Direction.NORTH?kitchenbottom+.85:kitchentop-.85)*300));
			
			bailcount=0;
			while(bailcount<20 && doesFeatureOverlapOthers(features, bar).size()>0){
				if(Math.random()<.6) {
					bar.setScale(400);
				} else {
					bar.setScale(300); //Smaller bar
				}
				barlocx = (Math.random()*(mainroomright-mainroomleft-(bar.getScaleFallbackType()/100.0))+(bar.getScaleFallbackType()/100.0)/2+mainroomleft);
				bar.setLocation(ViewLevel.BATTLEMAT, new Point2D(barlocx*300, (kitchenLoc==Direction.NORTH?kitchenbottom+.85:kitchentop-.85)*300));
				bailcount++;
			}
			if(bailcount<20) { //Placing chairs or stools in front of it
				if(bar.getScale()==400) {
					for(int i=0;i<6;i++) {
						Feature chair = new Feature("Battlemat/"+barchairorstool+" "+furniture,false, false, false, false, null, kitchenLoc==Direction.NORTH?180:0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
						features.add(chair);
						chair.setLocation(ViewLevel.BATTLEMAT, new Point2D((barlocx-1.35+i*.535)*300, (kitchenLoc==Direction.NORTH?kitchenbottom+1.05:kitchentop-1.05)*300));
					}
				} else { //if bar is 3 squares instead of 4
					for(int i=0;i<4;i++) {
						Feature chair = new Feature("Battlemat/"+barchairorstool+" "+furniture,false, false, false, false, null, kitchenLoc==Direction.NORTH?180:0, null, -1, -1, false, false, null, "chair", false, false, false, false, ml);
						features.add(chair);
						chair.setLocation(ViewLevel.BATTLEMAT, new Point2D((barlocx-.9+i*.6)*300, (kitchenLoc==Direction.NORTH?kitchenbottom+1.05:kitchentop-1.05)*300));
					}
				}
				
				features.add(bar);
			}
			
			break;
		}
    	
    	///////STAGE///////
    	int totalbails=0;
        Feature stagetest=null;
        while(totalbails<10) {
	    	double stagew=1.2+(Math.random()*(mainroomright-mainroomleft)/6.0);
	    	double stageh=1.2+(Math.random()*(mainroombottom-mainroomtop)/6.0);
	    	double[] locx= {mainroomleft+.075, mainroomright-.075-stagew, mainroomleft+.075, mainroomright-.075-stagew};
	    	double[] locy= {mainroombottom-.075-stageh, mainroombottom-.075-stageh, mainroomtop+.075, mainroomtop+.075};
	    	int selection=(int)(Math.random()*locx.length);
	    	
	    	stagetest=new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, 0, null, stagew*100, stageh*100, null, "table", false, false, false, false, ml);
	    	// The feature's location is the stage's centre, corner plus half the size.
	    	stagetest.setLocation(ViewLevel.BATTLEMAT, (locx[selection]+stagew/2.0)*300, (locy[selection]+stageh/2.0)*300);
	    	if(doesFeatureOverlapOthers(features,stagetest).size()>0) {
	    		totalbails+=2;
	    	} else {
	    		features.add(stagetest);
	    		break;
	    	}
	    }
        Polygon stagepoly;
        // Below 10 means a try succeeded and stagetest is the placed feature; its edges are
        // rebuilt from centre and scale, dividing by 300 and 100 to get back to squares.
        if(totalbails<10) {
	        stagepoly= new Polygon();
	        String stagewood="Wood";
	        double sf=Math.random();
	        if (sf<.33) {
	        	stagewood="Wood Dark";
	        } else if(sf<.67) {
	        	stagewood="Wood Light";
	        }
	        
	        MapShape stagems = BattlematDataGenerator.makeRoom(stagetest.getLocation(ViewLevel.BATTLEMAT).getX()/300-stagetest.getScale()/100.0/2, 
	        		stagetest.getLocation(ViewLevel.BATTLEMAT).getY()/300-stagetest.getScaleHt()/100.0/2, 
	        		stagetest.getLocation(ViewLevel.BATTLEMAT).getX()/300+stagetest.getScale()/100.0/2, 
	        		stagetest.getLocation(ViewLevel.BATTLEMAT).getY()/300+stagetest.getScaleHt()/100.0/2, 
	        		"Rock Dark", 0, stagewood, shapelayer);
			shapes.add(stagems);
	        stagems.setDsColor(Color.BLACK);
	        stagems.setDropShadow(true);
	        stagems.setDsRadius(20);
	        stagems.setDsSpread(.1);
        }
        
        //////////BENCHES AND TABLES//////////
        double tableareatop=mainroomtop+((kitchenLoc==Direction.NORTH || sideroomlocation==Direction.NORTH)?.75:0);
        double tablearealeft=mainroomleft+((kitchenLoc==Direction.WEST || sideroomlocation==Direction.WEST)?.75:0);
        double tableareabottom=mainroombottom-((kitchenLoc==Direction.SOUTH || sideroomlocation==Direction.SOUTH)?.75:0);
        double tablearearight=mainroomright-((kitchenLoc==Direction.EAST || sideroomlocation==Direction.EAST)?.75:0);
        List<Feature> horizontalTables = new ArrayList<>();
        List<Feature> verticalTables = new ArrayList<>();
        // k=0 lays unrotated tables on cells of at least 1.8 wide by 1.4 tall, and k=1 lays tables
        // turned 90 on cells of at least 1.4 by 1.8; counts are floored, so spacing stretches to
        // fill. Example: an area 7 tall and 7.25 wide gives, for k=0, 5 rows at 1.4 and 4 columns
        // at 1.8125.
        for(int k=0;k<2;k++) {
        	int numtablestopbottom=(int)((tableareabottom-tableareatop)/(k==1?1.8:1.4));
	        double tableSpacingTopBottom=(tableareabottom-tableareatop)/numtablestopbottom;
	        int numtablesleftright = (int)((tablearearight-tablearealeft)/(k==1?1.4:1.8));
	        double tableSpacingLeftRight=(tablearearight-tablearealeft)/numtablesleftright;
	        for(int j=0;j<numtablesleftright;j++) {
		        for(int i=0;i<numtablestopbottom;i++) {
		        	Feature table = new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, k==1?90:0, null, 160,130, null, "table", false, false, false, false, ml);
		        	if(k==0) {
		        		horizontalTables.add(table);
		        	} else {
		        		verticalTables.add(table);
		        	}
		        	table.setLocation(ViewLevel.BATTLEMAT, new Point2D((tablearealeft+tableSpacingLeftRight/2+j*tableSpacingLeftRight)*300, (tableareatop+tableSpacingTopBottom/2+i*tableSpacingTopBottom)*300));
		        	// Tables are not in features during layout, so they are tested only against
		        	// earlier items such as the bar, stage and doors; each 1.6 by 1.3 footprint
		        	// fits inside its cell, which keeps them apart. An overlapping table leaves
		        	// whichever list holds it.
		        	if(doesFeatureOverlapOthers(features, table).size()>0) {
		        		horizontalTables.remove(table);
		        		verticalTables.remove(table);
		        	} 
		        }
	        }
        }
        // Both layouts are converted before the choice, so each list then also holds six chairs
        // per table.
        if(!chairorstool.equals("")) {
        	replaceTableBenchesWithStoolsChairs(ml,furniture,horizontalTables);
        	replaceTableBenchesWithStoolsChairs(ml,furniture,verticalTables);

        }
        
        // The layout with more entries is the only one added; with six chairs per table in both
        // lists, this still compares table counts, and a tie goes either way at even odds.
        if(horizontalTables.size()>verticalTables.size()) {
        	features.addAll(horizontalTables);
        } else if(horizontalTables.size()<verticalTables.size()) {
        	features.addAll(verticalTables);
        } else {
        	if(Math.random()<.5) {
        		features.addAll(horizontalTables);
        	} else {
        		features.addAll(verticalTables);
        	}
        }
        
        ///////FIREPLACE/////////////
        int maxcount = ((int)((mainroombottom-mainroomtop)*(mainroomright-mainroomleft)/40.0))+1;
        for(int count=0;count<maxcount;count++) {
	        Feature fireplace = new Feature("Battlemat/Fireplace",false, false, false, false, null, 0, null, -1, -1, false, false, null, "fireplace", false, false, false, false, ml);
			features.add(fireplace);

			placeFurnitureAgainstWall(features, mainroomleft, mainroomtop, mainroomright, mainroombottom, fireplace, kitchenLoc, fireplace.getScaleFallbackType()/100.0, fireplace.getScaleHtFallbackType()/100.0, .15,0,100);
				
        }
        // If no stage try succeeded, stagetest is a feature never added and this removal does
        // nothing.
        features.remove(stagetest);
        placeWindowsInMainRoom(features, ml, mainroomleft, mainroomtop, mainroomright, mainroombottom, kitchenLoc,
				sideroomlocation);
	}

    /**
     * Builds a private dining room; half the time an inner area starting 3 squares from the left
     * and 1.5 from the top and bottom is split off, with one door on its left edge and one each on
     * its top and bottom edges. Tables fill a grid, one door sits mid-height on the right wall,
     * and windows go on the top and left walls.
     */
    private static void makeTavernPrivateRoom(List<MapShape> shapes, List<Feature> features, String stroketexture, String filltexture, Polygon privateroompoly,
    		double privateroomleft, double privateroomtop, double privateroomright, double privateroombottom, MapLayer ml, MapLayer shapelayer, String furniture) {
    	
    	MapShape ms = BattlematDataGenerator.makeRoom(privateroomleft, privateroomtop, privateroomright, privateroombottom, stroketexture, .1, filltexture, shapelayer);
		shapes.add(ms);
        
		boolean divided=Math.random()<.5?true:false;
		
		if(divided){ //Dividing the room into two
	        Polygon ms1poly=new Polygon();
	        Polygon ms2poly=new Polygon();
	        MapShape ms1 = BattlematDataGenerator.makeRoom(privateroomleft+3,privateroomtop ,privateroomright, privateroombottom, stroketexture, .1, filltexture, shapelayer);
			shapes.add(ms1);
	        MapShape ms2 = BattlematDataGenerator.makeRoom(privateroomleft+3,privateroomtop+1.5, privateroomright, privateroombottom-1.5, stroketexture, .1, filltexture, shapelayer);
			shapes.add(ms2);
			Feature door = new Feature("Battlemat/Door Wood",false, false, false, false, null, 90, null, -1, -1, null, "door", false, false, false, false, ml);
			door.setLocation(ViewLevel.BATTLEMAT, new Point2D((privateroomleft+3)*300, (privateroomtop+2)*300));
			features.add(door);
			Feature adoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, -1, -1, null, "door", false, false, false, false, ml);
			adoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((privateroomright-1.5)*300, (privateroomtop+1.5)*300));
			features.add(adoor);
			Feature bdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, -1, -1, null, "door", false, false, false, false, ml);
			bdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((privateroomright-1.5)*300, (privateroombottom-1.5)*300));
			features.add(bdoor);
		}
		
		double tablew=2, tableh=1; //creating tables
		// Column points step 2.75 from left+2.5 and row points step 1.35 from top+.65; each table
		// is centred 1 square left of its column point, so with left 0 the centres are 1.5, 4.25,
		// 7.0 while the point stays within right. When divided, tables whose point lies inside the
		// inner area are skipped.
		for(double i=privateroomleft+tablew+.5;i<=privateroomright;i=i+tablew+.75) {
			for(double j=privateroomtop+.65;j<=privateroombottom-.5;j=j+tableh+.35) {
				if(!(divided && (i>privateroomleft+3 && (j>privateroomtop+1 && j<privateroombottom-1)))) {
					Feature table1 = new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, 0, null, tablew*100,100, null, "table", false, false, false, false, ml);
			        table1.setLocation(ViewLevel.BATTLEMAT, new Point2D((i-tablew/2.0)*300, j*300));
			        features.add(table1);					
				}
			}
		}
        Feature commonroomdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 90, null, -1, -1, null, "door", false, false, false, false, ml);
        commonroomdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(privateroomright*300, ((privateroombottom-privateroomtop)/2.0+privateroomtop)*300));
        features.add(commonroomdoor);
        
        Feature window1 = new Feature("Battlemat/Window No Light",false, false, false, false, null, 0, null, -1,-1, null, "Window", false, false, false, false, ml);
        window1.setLocation(ViewLevel.BATTLEMAT, new Point2D((privateroomleft+3)*300, privateroomtop*300));
        features.add(window1);
        
        Feature window2 = new Feature("Battlemat/Window No Light",false, false, false, false, null, 90, null, -1,-1, null, "Window", false, false, false, false, ml);
        window2.setLocation(ViewLevel.BATTLEMAT, new Point2D(privateroomleft*300, (privateroomtop+2)*300));
        features.add(window2);
        
    	
    }
    
    /**
     * Builds a storage room with a door near the bottom-left corner, three barrels .6 squares
     * apart in the top-left corner, and two bookcases 1 square in from the right wall, one on the
     * top wall and one turned 180 on the bottom.
     */
    private static void makeTavernStorageRoom(List<MapShape> shapes, Polygon storagepoly, List<Feature> features, double storageleft, double storagetop, double storageright, double storagebottom, String stroketexture, String filltexture, MapLayer ml, MapLayer shapelayer, String furniture) {
		MapShape ms = BattlematDataGenerator.makeRoom(storageleft, storagetop, storageright, storagebottom, stroketexture, .15, filltexture, shapelayer);
		shapes.add(ms);
			
        Feature storagedoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, -1, -1, null, "door", false, false, false, false, ml);
        storagedoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageleft+.5)*300, storagebottom*300));
        features.add(storagedoor);
        
			
		Feature barrel1 = new Feature("Battlemat/Barrel Wood",false, false, false, false, null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
		barrel1.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageleft+.35)*300, (storagetop+.35)*300));
        features.add(barrel1);
        
			
		Feature barrel2 = new Feature("Battlemat/Barrel Wood",false, false, false, false, null, 90, null, -1,-1, null, "table", false, false, false, false, ml);
        barrel2.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageleft+.95)*300, (storagetop+.35)*300));
        features.add(barrel2);
        
			
		Feature barrel3 = new Feature("Battlemat/Barrel Wood",false, false, false, false, null, 90, null, -1, -1, null, "table", false, false, false, false, ml);
        barrel3.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageleft+.35)*300, (storagetop+.95)*300));
        features.add(barrel3);
        
			
		Feature bookcase1 = new Feature("Battlemat/Bookcase "+furniture,false, false, false, false, null, 0, null, 180, 60, null, "table", false, false, false, false, ml);
        bookcase1.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageright-1)*300, (storagetop+.2)*300));
        features.add(bookcase1);
        
			
		Feature bookcase2 = new Feature("Battlemat/Bookcase "+furniture,false, false, false, false, null, 180, null, 180,60, null, "table", false, false, false, false, ml);
        bookcase2.setLocation(ViewLevel.BATTLEMAT, new Point2D((storageright-1)*300, (storagebottom-.2)*300));
        features.add(bookcase2);
	}
    
	//Makes back door, window, bed, desk and chair
    public static void furnishOwnersRoom(List<Feature> features, Direction loc, double left, double top, double right, double bottom, MapLayer featurelayer, String furniture) {
    	
    	// loc is the main-room side this room lies on, so the back door and window go on that
    	// outer wall: bottom for SOUTH, top for NORTH, right for EAST, left for WEST. The door's
    	// square index runs 0 to length minus 2; a 4-square wall gives 0..2 and centres at
    	// left+.5, +1.5 or +2.5.
    	Feature backdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
    	features.add(backdoor);
    	
		Feature window=new Feature("Battlemat/Window No Light",false, false, false, false, null, 0, null, -1,-1, false, false, null, "Window", false, false, false, false, featurelayer);
		features.add(window);
    	
		int backdoorx=0;
		int backdoory=0;
    	if(loc==Direction.NORTH||loc==Direction.SOUTH) {
    		backdoorx=(int)(Math.random()*(right-left-1));
    		backdoor.setLocation(ViewLevel.BATTLEMAT, (left+backdoorx+.5)*300, (loc==Direction.SOUTH?bottom:top)*300);
    	} else {
    		backdoory=(int)(Math.random()*(bottom-top-1));
    		backdoor.setLocation(ViewLevel.BATTLEMAT, (loc==Direction.EAST?right:left)*300, (top+backdoory+.5)*300);
    		backdoor.setRotate(90);
    	}
    	
    	//BED
    	String[] colors={"Blue ", "Red ", ""};
    	String color=colors[(int)(Math.random()*colors.length)];
    	Feature bed = new Feature("Battlemat/Bed Double "+color+furniture,false, false, false, false, null, 0, null, -1, -1, null, "bed", false, false, false, false, featurelayer);
    	features.add(bed);
		// The double bed gets 20 tries on any wall; if that removed it, a single bed of the same
		// colour is added to the list instead. Colour strings carry their own trailing space,
		// giving names such as "Bed Double Red Pine".
		placeFurnitureAgainstWall(features, left, top, right, bottom, bed, null, bed.getScaleFallbackType()/100.0, bed.getScaleHtFallbackType()/100.0, 0, 0, 20);
    	if(!features.contains(bed)) {
			bed = new Feature("Battlemat/Bed "+color+furniture,false, false, false, false, null, 0, null, -1, -1, null, "bed", false, false, false, false, featurelayer);
			features.add(bed);
    	}
    	
    	//DESK
    	Feature desk = new Feature("Battlemat/Desk "+furniture,false, false, false, false, null, 0, null, -1, -1, null, "bed", false, false, false, false, featurelayer);
    	features.add(desk);
		placeFurnitureAgainstWall(features, left, top, right, bottom, desk, null, desk.getScaleFallbackType()/100.0, desk.getScaleHtFallbackType()/100.0, 0, 0, 20);
		
    	// The desk is still the last entry because nothing was added after it, so index size-1
    	// inserts the chair just ahead of it. The chair sits 50 units, a sixth of a square, from
    	// the desk's centre toward the room: rotation 0 is the north wall, 180 the south, 90 the
    	// east and 270 the west.
    	if(features.contains(desk)) {
    		Feature chair=new Feature("Battlemat/Chair "+furniture,false, false, false, false, null, 90, null, -1, -1, null, "bed", false, false, false, false, featurelayer);
    		features.add(features.size()-1, chair);
        	if(desk.getRotate()==0) {
        		chair.setLocation(ViewLevel.BATTLEMAT, desk.getLocation(ViewLevel.BATTLEMAT).getX(), desk.getLocation(ViewLevel.BATTLEMAT).getY()+50);
        		chair.setRotate(180);
        	} else if(desk.getRotate()==180) {
        		chair.setLocation(ViewLevel.BATTLEMAT, desk.getLocation(ViewLevel.BATTLEMAT).getX(), desk.getLocation(ViewLevel.BATTLEMAT).getY()-50);
        		chair.setRotate(0);
        	} else if(desk.getRotate()==90){
        		chair.setLocation(ViewLevel.BATTLEMAT, desk.getLocation(ViewLevel.BATTLEMAT).getX()-50, desk.getLocation(ViewLevel.BATTLEMAT).getY());
        		chair.setRotate(270);
        	} else { //270
        		chair.setLocation(ViewLevel.BATTLEMAT, desk.getLocation(ViewLevel.BATTLEMAT).getX()+50, desk.getLocation(ViewLevel.BATTLEMAT).getY());
        		chair.setRotate(90);
        	}
    	}

		//Put at least one window not near the back door
		int windowx;
		int windowy;
		int tries=0;
		if(loc==Direction.NORTH||loc==Direction.SOUTH) {
			windowx=(int)(Math.random()*(right-left-1));
			while(windowx==backdoorx && tries<20) {
				windowx=(int)(Math.random()*(right-left-1));
				tries++;
			}
			if(tries<20) {
				window.setLocation(ViewLevel.BATTLEMAT, (left+windowx+.5)*300, (loc==Direction.SOUTH?bottom:top)*300);
			}
		} else {
			windowy=(int)(Math.random()*(bottom-top-1));
			while(windowy==backdoory && tries<20) {
				windowy=(int)(Math.random()*(bottom-top-1));
				tries++;
			}
			if(tries<20) {
				window.setRotate(90);
				window.setLocation(ViewLevel.BATTLEMAT, (loc==Direction.EAST?right:left)*300, (top+windowy+.5)*300);
			}
		}
		

		
	}
    
	/**
	 * Furnishes a 2-by-2 privy whose seat and basin stand against the wall named by loc, with the
	 * door on the opposite wall. A one-square partition runs in from loc's wall between seat and
	 * basin; it is a Path turned into a wall shape by makeRoom on the feature layer.
	 */
	public static void furnishPrivy(List<MapShape> shapes, List<Feature> features, Direction loc, double left, double top, double right, double bottom, MapLayer featurelayer) {
    	Path path;
 
    	path=new Path();
    	
    	Feature door = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
		features.add(door);
		
		Feature privy = new Feature("Battlemat/Privy",false, false, false, false, null, 0, null, 92, -1, null, "privy", false, false, false, false, featurelayer);
		features.add(privy);
		
		Feature washbasin = new Feature("Battlemat/Wash Basin",false, false, false, false, null, 0, null, 90,-1, null, "wash basin", false, false, false, false, featurelayer);
		features.add(washbasin);
    	if(loc==Direction.NORTH) {
			path.getElements().add(new MoveTo((left+1)*300, (top+1)*300));
			path.getElements().add(new LineTo((left+1)*300, top*300));
			door.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, bottom*300));
			privy.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+.5)*300, (top+.28)*300));
			washbasin.setLocation(ViewLevel.BATTLEMAT, new Point2D((right-.5)*300, (top+.25)*300));
			
		} else if(loc==Direction.SOUTH) {
			path.getElements().add(new MoveTo((left+1)*300, bottom*300));
			path.getElements().add(new LineTo((left+1)*300, (bottom-1)*300));    			
			
			door.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, (top)*300));
			privy.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+.5)*300, (bottom-.28)*300));
			washbasin.setLocation(ViewLevel.BATTLEMAT, new Point2D((right-.5)*300, (bottom-.25)*300));
		}
		else if(loc==Direction.EAST) {
			path.getElements().add(new MoveTo((right)*300, (top+1)*300));
			path.getElements().add(new LineTo((right-1)*300, (top+1)*300));

			door.setLocation(ViewLevel.BATTLEMAT, new Point2D((left)*300, (top+(bottom-top)/2.0)*300));
			door.setRotate(90);
			privy.setRotate(90);
			privy.setLocation(ViewLevel.BATTLEMAT, new Point2D((right-.28)*300, (top+.5)*300));
			washbasin.setRotate(90);
			washbasin.setLocation(ViewLevel.BATTLEMAT, new Point2D((right-.25)*300, (bottom-.5)*300));
		} else { //West
			path.getElements().add(new MoveTo((left)*300, (top+1)*300));
			path.getElements().add(new LineTo((left+1)*300, (top+1)*300));

			door.setLocation(ViewLevel.BATTLEMAT, new Point2D((right)*300, (top+.5)*300));
			door.setRotate(90);
			privy.setRotate(90);
			privy.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+.28)*300, (top+.5)*300));
			washbasin.setRotate(90);
			washbasin.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+.25)*300, (bottom-.5)*300));
		}
		
			MapShape ms = BattlematDataGenerator.makeRoom(path, "Rock Dark", null, .15, featurelayer, "room");
			shapes.add(ms);	
	
    }
    
	/**
	 * Lines each main-room wall that borders neither the kitchen nor the side rooms with evenly
	 * spaced windows. The count is (length-1)/2 rounded down and each sits mid-cell: length 8
	 * gives 3 at 1.33, 4 and 6.67 squares along, length 5 gives 2 at 1.25 and 3.75. Only a door or
	 * fireplace overlap blocks a window; tables and other items do not.
	 */
	public static void placeWindowsInMainRoom(List<Feature> features, MapLayer ml, double mainroomleft, double mainroomtop,
			double mainroomright, double mainroombottom, Direction kitchenLoc, Direction sideroomlocation) {
		for (Direction direction : Direction.values()) {
        	if (kitchenLoc != direction && sideroomlocation!=direction) {
        		int numwindows=(int)(((mainroomright-mainroomleft)-1.0)/2.0);
				double distancebwwindowshalved=(mainroomright-mainroomleft)/numwindows/2.0;
				if(direction==Direction.EAST||direction==Direction.WEST) {
					numwindows=(int)(((mainroombottom-mainroomtop)-1.0)/2.0);
					distancebwwindowshalved=(mainroombottom-mainroomtop)/numwindows/2.0;
				}
				for(int i=0;i<numwindows;i++) {
					Feature window = new Feature("Battlemat/Window No Light",false, false, false, false, null, 0, null, -1,-1, false, false, null, "Window", false, false, false, false, ml);

					if(direction==Direction.NORTH || direction==Direction.SOUTH) {
						window.setLocation(ViewLevel.BATTLEMAT, (mainroomleft+distancebwwindowshalved+i*2*distancebwwindowshalved)*300, direction==Direction.NORTH?mainroomtop*300:mainroombottom*300);
					} else {
						window.setLocation(ViewLevel.BATTLEMAT, direction==Direction.EAST?mainroomright*300:mainroomleft*300, (mainroomtop+distancebwwindowshalved+i*2*distancebwwindowshalved)*300);
					}
					List<Feature> overlaps=doesFeatureOverlapOthers(features, window);
					boolean overlapsDoorOrFireplace=false;
					for(Feature f: overlaps) {
						if(f.getTypeName().contains("Door") || f.getTypeName().contains("Fireplace")) {
							overlapsDoorOrFireplace=true;
							break;
						}
					}
					if(!overlapsDoorOrFireplace) {
						if(direction ==Direction.EAST||direction==Direction.WEST) {
			        		window.setRotate(90);
			        	}
						features.add(window);
					}
				}
        	}
        }
	}
    
	/**
	 * Turns each bench table into a plain table 1 square tall with six chairs of scale 45, three
	 * per long side; the seat type is always Chair. Horizontal tables get chairs at x offsets
	 * -112, 0 and +112 and y -130 or +130, even indices taking the table's rotation and odd ones
	 * that plus 180; vertical tables swap the axes.
	 */
	public static void replaceTableBenchesWithStoolsChairs(MapLayer ml,String furniture,List<Feature> tables) {
		List<Feature> toAdd = new ArrayList<>();
		for(Feature f: tables) {
			f.setType("Battlemat/Table Rectangle "+furniture);
			f.setScaleHt(100);
			Point2D tableLoc=f.getLocation(ViewLevel.BATTLEMAT);
			if(f.getRotate()==0 || f.getRotate()==180) { //Horizontal tables
				for(int i=0;i<6;i++) {
					Feature chair = new Feature("Battlemat/Chair "+furniture, false, false, false, false, null, i%2==0? f.getRotate() : f.getRotate()+180, null, 45, -1, null, "chair", false, false, false, false, ml);
					chair.setLocation(ViewLevel.BATTLEMAT, tableLoc.getX()-112+112*(i/2), tableLoc.getY()+(i%2==0?-130:130));
					toAdd.add(chair);
				}
			} else { //Vertical tables
				for(int i=0;i<6;i++) {
					Feature chair = new Feature("Battlemat/Chair "+furniture, false, false, false, false, null, i%2==0? f.getRotate()+180 : f.getRotate(), null, 45, -1, null, "chair", false, false, false, false, ml);
					chair.setLocation(ViewLevel.BATTLEMAT, tableLoc.getX()+(i%2==0?-130:130), tableLoc.getY()-112+112*(i/2));
					toAdd.add(chair);
				}
			}
			
		}
		// Chairs are collected first because adding to tables inside the for-each loop would throw
		// ConcurrentModificationException; inserting each at 0 leaves them ahead of every table,
		// in reverse order.
		for(Feature f: toAdd) {
			tables.add(0, f);
		}
	}
    /**
     * Places the front door mid-square on the entrance wall, adds a porch half the time and always
     * a .9-wide Desert Floor path from the door to the map edge at 0 or 20. Half the time a
     * one-square vestibule with an outer door is added too. The door joins features first with no
     * location, which the overlap test skips, and is positioned at the end.
     */
    public static void makeAndFurnishEntrance(List<MapShape> shapes, List<Feature> features, MapLayer ml, MapLayer shapelayer, String mainfloor, double mainroomleft, double mainroomtop, double mainroomright,
			double mainroombottom, Direction entrance) {
		Polygon entrancepoly, portchpoly, pathpoly;
    	
    	entrancepoly = new Polygon();
    	
    	double entranceleft=0, entrancetop=0, entranceright=0, entrancebottom=0;

		portchpoly = new Polygon();
		pathpoly=new Polygon();
		    	
		Feature door = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, ml);
		features.add(door);
		
		double doorlocx, doorlocy;
		if(entrance==Direction.NORTH||entrance==Direction.SOUTH) {
			// Example: main room 6..13 gives int(random*7) from 0 to 6, so door centres from 6.5
			// to 12.5.
			doorlocx=mainroomleft+(int)(Math.random()*(mainroomright-mainroomleft)) +.5;
			doorlocy=entrance==Direction.NORTH?mainroomtop:mainroombottom;
			
			//porch
			if(Math.random()<.5) {
				MapShape porch = BattlematDataGenerator.makeRoom(mainroomleft, entrance==Direction.NORTH?doorlocy-1:doorlocy, mainroomright, entrance==Direction.NORTH?doorlocy:doorlocy+1, "Rock Dark", 0, mainfloor, shapelayer);
				// List.remove drops the shape if it is already listed, so add(0) moves it to the
				// front without leaving another copy behind.
				shapes.remove(porch);
				shapes.add(0, porch);
			}
			
			//Path outside
			MapShape path = BattlematDataGenerator.makeRoom(doorlocx-.45, (entrance==Direction.NORTH?0:doorlocy), doorlocx+.45, (entrance==Direction.NORTH?doorlocy:20), "Rock Dark", 0, "Desert Floor", shapelayer);
			path.setTags("path");
			shapes.remove(path);
			shapes.add(0, path);
			
			// The vestibule is one square outside the door, with the outer door on its far edge.
			if(Math.random()<.5) {
				entranceleft=doorlocx-.5;
				entranceright=doorlocx+.5;
				entrancetop=(entrance==Direction.NORTH?doorlocy-1:doorlocy);
				entrancebottom=(entrance==Direction.NORTH?doorlocy:doorlocy+1);

				MapShape entranceshape = BattlematDataGenerator.makeRoom(entranceleft, entrancetop, entranceright, entrancebottom, "Rock Dark", .15, mainfloor, shapelayer);
				shapes.add(entranceshape);
				
				Feature outerdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, ml);			
				features.add(outerdoor);
				outerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D(doorlocx*300, (entrance==Direction.NORTH?doorlocy-1:doorlocy+1)*300));
			}
			
		} else {
			// East or west entrance: the door lies on that wall at a random row centre, and the
			// porch, path and vestibule follow the same scheme across the x axis.
			doorlocx=entrance==Direction.EAST?mainroomright:mainroomleft;
			doorlocy=mainroomtop+(int)(Math.random()*(mainroombottom-mainroomtop)) +.5;
			
			if(Math.random()<.5) {
				MapShape porch = BattlematDataGenerator.makeRoom(entrance==Direction.EAST? doorlocx: doorlocx+1, mainroomtop, entrance==Direction.EAST? doorlocx+1: doorlocx-1, mainroombottom, "Rock Dark", 0, mainfloor, shapelayer);
				shapes.remove(porch);
				shapes.add(0, porch);
			}
			
			//Path outside
			
			MapShape path = BattlematDataGenerator.makeRoom(entrance==Direction.EAST?doorlocx:0, doorlocy-.45, entrance==Direction.EAST?20:doorlocx, doorlocy+.45, "Rock Dark", 0, "Desert Floor", shapelayer);
			shapes.remove(path);
			path.setTags("path");
			shapes.add(0, path);
			
			if(Math.random()<.5) {
				entranceleft=(entrance==Direction.EAST?doorlocx:doorlocx-1);
				entranceright=(entrance==Direction.EAST?doorlocx+1:doorlocx);
				entrancetop=doorlocy-.5;
				entrancebottom=doorlocy+.5;
				MapShape entranceway = BattlematDataGenerator.makeRoom(entranceleft, entrancetop, entranceright, entrancebottom, "Rock Dark", .15, mainfloor, shapelayer);
				shapes.add(entranceway);
				
				Feature outerdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 90, null, 70, 45, false, false, null, "door", false, false, false, false, ml);			
				features.add(outerdoor);
				outerdoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((entrance==Direction.EAST?doorlocx+1:doorlocx-1)*300, doorlocy*300));
			}
		}
		
		// Both branches have set doorlocx and doorlocy by now, so the door is placed once here.
		door.setLocation(ViewLevel.BATTLEMAT, new Point2D(doorlocx*300, doorlocy*300));
	}
	
    /**
     * loc is the main-room side the room lies on, so the door is centred on the wall facing the
     * main room and the window on the outer wall. One bench table sits .8 squares in from the
     * outer wall, turned 90 for NORTH and SOUTH rooms. It goes through its own list so only it is
     * converted, and the window is added last without an overlap test.
     */
    public static void furnishSideRoom(List<Feature> features, Direction loc, double left, double top, double right, double bottom, MapLayer featurelayer, String furniture, String chairorstool) {
		Feature window=new Feature("Battlemat/Window No Light",false, false, false, false, null, 0, null, -1,-1, false, false, null, "Window", false, false, false, false, featurelayer);
    	
		Feature door = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
		features.add(door);
		
    	List<Feature> newfeatures = new ArrayList<>();
		if (loc == Direction.NORTH) {
        	door.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, bottom*300));
        	
        	Feature table = new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, 90, null, 160,130, null, "table", false, false, false, false, featurelayer);
			newfeatures.add(table);
        	table.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, (top+.8)*300));
        	
        	window.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, top*300));
        } else if(loc == Direction.SOUTH) {
        	door.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, top*300));

        	Feature table = new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, 90, null, 160,130, null, "table", false, false, false, false, featurelayer);
			newfeatures.add(table);
        	table.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, (bottom-.8)*300));

        	window.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+(right-left)/2.0)*300, bottom*300));

        } else if(loc == Direction.EAST){
        	door.setLocation(ViewLevel.BATTLEMAT, new Point2D(left*300, (top+(bottom-top)/2.0)*300));
        	door.setRotate(90);

        	Feature table = new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, 0, null, 160,130, null, "table", false, false, false, false, featurelayer);
			newfeatures.add(table);
        	table.setLocation(ViewLevel.BATTLEMAT, new Point2D((right-.8)*300, (top+(bottom-top)/2.0)*300));

        	window.setRotate(90);
        	window.setLocation(ViewLevel.BATTLEMAT, new Point2D(right*300, (top+(bottom-top)/2.0)*300));

        } else {
        	door.setLocation(ViewLevel.BATTLEMAT, new Point2D(right*300, (top+(bottom-top)/2.0)*300));
        	door.setRotate(90);

        	Feature table = new Feature("Battlemat/Table Benches Rectangle "+furniture,false, false, false, false, null, 0, null, 160,130, null, "table", false, false, false, false, featurelayer);
			newfeatures.add(table);
        	table.setLocation(ViewLevel.BATTLEMAT, new Point2D((left+.8)*300, (top+(bottom-top)/2.0)*300));

        	window.setRotate(90);
        	window.setLocation(ViewLevel.BATTLEMAT, new Point2D(left*300, (top+(bottom-top)/2.0)*300));
        }
		if(!chairorstool.equals("")) {
        	replaceTableBenchesWithStoolsChairs(featurelayer, furniture, newfeatures);
        }
		features.addAll(newfeatures);
        features.add(window);
	}
    
    /**
     * Puts a back door mid-square on the pantry's outer wall, on the kitchen's side: top for
     * NORTH, bottom for SOUTH, right for EAST, left for WEST. It then tries perimeter times 1.5
     * crates and barrels, each with 20 tries on any wall.
     */
    public static void furnishPantry(List<Feature> features, Direction loc, double left, double top, double right, double bottom, String strokename, MapLayer featurelayer) {
		Feature backdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
		features.add(backdoor);
		
		if (loc == Direction.NORTH || loc == Direction.SOUTH) {
			int x=(int) (Math.random() * (right - left));
			backdoor.setLocation(ViewLevel.BATTLEMAT, (left + x + .5) * 300, (loc==Direction.NORTH?top:bottom)*300);
		} else {
			int y=(int) (Math.random() * (bottom - top));
			backdoor.setRotate(90);	
			backdoor.setLocation(ViewLevel.BATTLEMAT, (loc==Direction.EAST?right:left)*300, (top+y+.5)*300);
		}
		backdoor.getLocation(ViewLevel.BATTLEMAT);
		// Example: a pantry 3 wide and 4 tall gives (8+6)*1.5 = 21 tries at storage items.
		int maxcount=(int)(((bottom-top)*2+(right-left)*2)*1.5);
		for(int count=0;count<maxcount;count++) {
			String[] types = {"Crate", "Crate Light", "Crate Medium", "Barrel Wood"};
			Feature crate = new Feature("Battlemat/"+types[(int)(Math.random()*types.length)],false, false, false, false, null, (int)(Math.random()*4)*90, null, -1,-1, false, false, null, "storage", false, false, false, false, featurelayer);
			features.add(crate);	
			// Dividing by 98 instead of 100 positions each item as if slightly larger. Crates and
			// barrels skip each other in the overlap test, so they only need to clear doors and
			// other furniture and may overlap one another.
			placeFurnitureAgainstWall(features, left, top, right, bottom, crate, null, crate.getScaleFallbackType()/98.0, crate.getScaleHtFallbackType()/98.0,0,0,20);	
		}
	}
    
	/**
	 * Creates two doors, two fireplaces, three tables and a window and positions them in order.
	 * The main-room door, pantry door and centre table come first. Fireplace 1 then prefers the
	 * wall shared with the main room for its first 10 tries, followed by a side table, fireplace 2
	 * and a second side table with 100 tries. Fireplaces are placed as 1.5 by .58 squares, and an
	 * item that fails all tries is removed.
	 */
	public static void furnishKitchen(List<Feature> features, Direction kitchenLoc, double kitchenleft, double kitchentop, double kitchenright,
			double kitchenbottom, double pantrytop, double pantryleft, MapLayer featurelayer, String furniture) {
			Feature door = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
			features.add(door);
			
			Feature pantrydoor=new Feature("Battlemat/Door Wood", false, false, false, false,null, 90, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
			features.add(pantrydoor);
			
			Feature backdoor = new Feature("Battlemat/Door Wood",false, false, false, false, null, 0, null, 70, 45, false, false, null, "door", false, false, false, false, featurelayer);
			features.add(backdoor);
			
			Feature kitchenfire1 = new Feature("Battlemat/Fireplace",false, false, false, false, null, 0, null, -1, -1, null, "table", false, false, false, false, featurelayer);
			features.add(kitchenfire1);
			
			Feature kitchenfire2 = new Feature("Battlemat/Fireplace",false, false, false, false, null, 0, null, -1, -1, null, "table", false, false, false, false, featurelayer);
			features.add(kitchenfire2);
			
			Feature sidetable = new Feature("Battlemat/Table Rectangle "+furniture,false, false, false, false, null, 0, null, -1, -1, null, "table", false, false, false, false, featurelayer);
			features.add(sidetable);
			
			Feature sidetable2 = new Feature("Battlemat/Table Rectangle "+furniture,false, false, false, false, null, 0, null, -1, -1, null, "table", false, false, false, false, featurelayer);
			features.add(sidetable2);
			
			Feature centertable = new Feature("Battlemat/Table Rectangle "+furniture,false, false, false, false, null, 0, null, -1, -1, null, "table", false, false, false, false, featurelayer);
			features.add(centertable);
			
			
			Feature window = new Feature("Battlemat/Window No Light",false, false, false, false, null, 0, null, -1,-1, false, false, null, "Window", false, false, false, false, featurelayer);
			features.add(window);
			
			switch (kitchenLoc) {
			case WEST:
			case EAST: {
				// doorloc 0 or height-1 puts the door in the first or last square of the wall
				// shared with the main room; rows 6..10 give centres 6.5 or 9.5.
				int doorloc;
				if (Math.random() < .5) {
					doorloc = 0;
				} else {
					doorloc = (int) (kitchenbottom - kitchentop - 1);
				}
				door.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.WEST?kitchenright:kitchenleft)*300, (kitchentop + doorloc + .5)*300));
				door.setRotate(90);

				int pantrydoorloc = (int)(Math.random()*(kitchenright-kitchenleft));
				pantrydoor.setRotate(0);
				
				// kitchenbottom equal to pantrytop means the pantry lies below, otherwise above;
				// the door goes on that shared edge at a random column.
				if (kitchenbottom == pantrytop) {
					pantrydoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft+pantrydoorloc+.5)*300, (kitchenbottom)*300));
				}
				else {
					pantrydoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft+pantrydoorloc+.5)*300, (kitchentop)*300));						
				}

				// The centre table sits 1 square in from the outer wall, halfway down the kitchen.
				centertable.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.WEST?kitchenleft+1:kitchenright-1)*300, (kitchentop+(kitchenbottom-kitchentop)/2.0)*300));
				centertable.setRotate(0);
				
				Direction fireplacewall=kitchenLoc==Direction.WEST? Direction.EAST: Direction.WEST;
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, kitchenfire1, fireplacewall, 1.5, .58, 0, 0, 20);
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, sidetable, null, sidetable.getScaleFallbackType()/100.0, sidetable.getScaleHtFallbackType()/100.0, 0, 0,20);
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, kitchenfire2, null, 1.5, .58, 0, 0,20);
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, sidetable2, null, sidetable2.getScaleFallbackType()/100.0, sidetable2.getScaleHtFallbackType()/100.0, 0, 0,100);

        		// The window is centred on the outer wall, facing away from the main room.
        		window.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenLoc==Direction.EAST?kitchenright:kitchenleft)*300, (kitchentop+(kitchenbottom-kitchentop)/2.0)*300));
        		window.setRotate(90);

				break;
			}
			case SOUTH:
			case NORTH: {
				int doorloc;
				if (Math.random() < .5) {
					doorloc = 0;
				} else {
					doorloc = (int) (kitchenright - kitchenleft - 1);
				}
				door.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft + doorloc + .5)*300, (kitchenLoc==Direction.NORTH? kitchenbottom: kitchentop)*300));
			
				int pantrydoorloc = (int)(Math.random()*(kitchenbottom-kitchentop));
				// kitchenright equal to pantryleft means the pantry lies to the right; the door
				// sits pantrydoorloc squares up from the kitchen's bottom on that shared wall.
				if (kitchenright == pantryleft) {
					pantrydoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenright)*300, (kitchenbottom - pantrydoorloc - .5)*300));
				} else {
					pantrydoor.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft)*300, (kitchenbottom - pantrydoorloc - .5)*300));
				}
				
				centertable.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft+(kitchenright-kitchenleft)/2.0)*300, (kitchenLoc==Direction.NORTH?kitchentop+1:kitchenbottom-1)*300));
				centertable.setRotate(90);
				
				Direction fireplacewall=kitchenLoc==Direction.NORTH? Direction.SOUTH: Direction.NORTH;
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, kitchenfire1, fireplacewall, 1.5, .58, 0, 0, 20);
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, sidetable, null, sidetable.getScaleFallbackType()/100.0, sidetable.getScaleHtFallbackType()/100.0, 0, 0,20);
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, kitchenfire2, null, 1.5, .58, 0, 0,20);
				placeFurnitureAgainstWall(features, kitchenleft, kitchentop, kitchenright, kitchenbottom, sidetable2, null, sidetable2.getScaleFallbackType()/100.0, sidetable2.getScaleHtFallbackType()/100.0, 0, 0,100);


        		// The window is centred on the outer wall: the top for a NORTH kitchen, the bottom
        		// for SOUTH.
        		window.setLocation(ViewLevel.BATTLEMAT, new Point2D((kitchenleft+(kitchenright-kitchenleft)/2.0)*300, (kitchenLoc==Direction.NORTH?kitchentop:kitchenbottom)*300));

				break;
			}
			}
		}
    
	/**
	 * @return number of bails
	 */
	public static int placeFurnitureAgainstWall(List<Feature> features, double wallleft, double walltop, double wallright, double wallbottom, Feature f, Direction preferredWall, double w, double h, double offset, int initrotate, int maxtries) {
		// Retries while f has no location or overlaps a placed feature, up to maxtries. Each try
		// picks preferredWall for the first maxtries/2 tries (10 of 20), else a random wall, sets
		// rotation from initrotate (NORTH +0, EAST +90, SOUTH +180, WEST +270), and centres f h/2
		// in from that wall, moved outward by offset. Along the wall the centre keeps w/2 from
		// each end: a north wall 6..9 with w 1.5 gives x in [6.75, 8.25).
		int bailcount;
		bailcount=0;
		while( bailcount<maxtries && (f.getLocation(ViewLevel.BATTLEMAT)==null||doesFeatureOverlapOthers(features, f).size()>0)) {
			Direction wall=Direction.values()[(int)(Math.random()*Direction.values().length)];
			if(preferredWall!=null && bailcount<maxtries/2) {
				wall=preferredWall;
			}
			double x=0, y=0;
			if(wall==Direction.SOUTH) {
				f.setRotate(initrotate+180);
				x= (Math.random()*(wallright-wallleft-w)+w/2.0);
				y = h/2.0;
				f.setLocation(ViewLevel.BATTLEMAT, (wallleft+x)*300, (wallbottom-y+offset)*300);
			} else if(wall==Direction.NORTH) {
				f.setRotate(initrotate);
				x = (Math.random()*(wallright-wallleft-w)+w/2);
				y= h/2.0;
				f.setLocation(ViewLevel.BATTLEMAT, (wallleft+x)*300, (walltop+y-offset)*300);
			} else if(wall==Direction.EAST) {
				f.setRotate(initrotate+90);
				x= h/2.0;
				y=(Math.random()*(wallbottom-walltop-w)+w/2.0);
				f.setLocation(ViewLevel.BATTLEMAT, (wallright-x+offset)*300, (walltop+y)*300);
			} else {
				f.setRotate(initrotate+270);
				x= h/2.0;
				y=(Math.random()*(wallbottom-walltop-w)+w/2.0);
				f.setLocation(ViewLevel.BATTLEMAT, (wallleft+x-offset)*300, (walltop+y)*300);
			}
			bailcount++;
		}
		// Returns 0 when f was already clear; reaching maxtries removes f from features regardless
		// of where the last try left it.
		if(bailcount>=maxtries) {
			features.remove(f);
		}
		return bailcount;
	}
    
	/**
	 * Returns every listed feature whose box intersects newfeature's, in list order. Boxes are 3
	 * times the scale in position units, since scale 100 is one 300-unit square: a 160 by 130
	 * table gives 480 by 390 around its centre, with width and height swapped at 90 or 270.
	 * newfeature must have a location, as getX on a null point throws; features without one are
	 * skipped, as is newfeature itself.
	 */
	public static List<Feature> doesFeatureOverlapOthers(List<Feature> features, Feature newfeature){
		Point2D newfloc=newfeature.getLocation(ViewLevel.BATTLEMAT);
		boolean rotated=newfeature.getRotate()==90 || newfeature.getRotate()==270;
		List<Feature> overlappingItems = new ArrayList<>();
		Rectangle newbounds = new Rectangle(newfloc.getX()-3*(rotated? newfeature.getScaleHtFallbackType(): newfeature.getScaleFallbackType())/2.0,
				newfloc.getY()-3*(rotated? newfeature.getScaleFallbackType(): newfeature.getScaleHtFallbackType())/2.0,
				3*(rotated? newfeature.getScaleHtFallbackType(): newfeature.getScaleFallbackType()), 
				3*(rotated? newfeature.getScaleFallbackType(): newfeature.getScaleHtFallbackType()));					
		for(Feature f: features) {
			if(f==newfeature) {
				continue;
			}
			//Don't worry about crates and barrels overlapping each other
			if((f.getTypeName().startsWith("Battlemat/Crate")||f.getTypeName().startsWith("Battlemat/Barrel")) && 
					(newfeature.getTypeName().startsWith("Battlemat/Crate")|| newfeature.getTypeName().startsWith("Battlemat/Barrel"))) {
				continue;
			}
			
			Point2D loc=f.getLocation(ViewLevel.BATTLEMAT);
			if(loc==null) {
				continue;
			} 
			// The swap uses f's own rotation, so a placed feature at another rotation is tested
			// with its own width and height.
			boolean frotated=f.getRotate()==90 || f.getRotate()==270;
			Rectangle bounds = new Rectangle(loc.getX()-3*(frotated? f.getScaleHtFallbackType(): f.getScaleFallbackType())/2.0,
					loc.getY()-3*(frotated? f.getScaleFallbackType(): f.getScaleHtFallbackType())/2.0,
					3*(frotated? f.getScaleHtFallbackType(): f.getScaleFallbackType()), 3*(frotated? f.getScaleFallbackType(): f.getScaleHtFallbackType()));
			//Doors take up a lot of horizontal space
			if(f.getTypeName().contains("Door")) {
				if(f.getRotate()!=90 && f.getRotate()!=270) {
					bounds.setY(bounds.getY()+bounds.getHeight()/2.0 - 210);
					bounds.setHeight(420);
				} else {
					bounds.setX(bounds.getX()+bounds.getWidth()/2.0 - 210);
					bounds.setWidth(420);
				}
				
			}
	    	if(newbounds.intersects(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight())) {
	    		overlappingItems.add(f);
	    	}
		}
		return overlappingItems;
	}

}
