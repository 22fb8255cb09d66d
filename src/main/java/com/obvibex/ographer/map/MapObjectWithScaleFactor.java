package com.obvibex.ographer.map;

import com.obvibex.ographer.data.MapObject;
import com.obvibex.ographer.data.ViewLevel;

public abstract class MapObjectWithScaleFactor extends MapObject {

    public double getAdjustScaleFactor() {
        return adjustScaleFactor;
    }

    public void setAdjustScaleFactor(double adjustScaleFactor) {
        this.adjustScaleFactor = adjustScaleFactor;
    }

    /** Returns the conversion factor between two view levels:
     * e.g. in converting TO the WORLD viewlevel from CONTINENT it will be 1/adjust,
     * and going from the World ViewLevel TO CONTINENT will be "adjust". The factor required
     * to convert to and from levels further apart is the product, e.g. "adjust * adjust".
     * Unmatched combinations fall through to the next level down.
     */
    public double getAdjustScaleFactorConversion(ViewLevel newValue, ViewLevel oldValue) {
        // The scale factor is stored as a percentage (100 vs 1.0)
        double adjustfactor = ( getAdjustScaleFactor() / (100d) );
        System.out.println(getAdjustScaleFactor() + ":" + adjustfactor);

        switch( newValue ) {
            case WORLD:
                switch( oldValue ) {
                    case WORLD:
                        return 1;
                    case CONTINENT:
                        return 1 / adjustfactor;
                    case KINGDOM:
                        return 1 / (adjustfactor * adjustfactor);
                    case PROVINCE:
                        return 1 / (adjustfactor * adjustfactor * adjustfactor);
                }
            case CONTINENT:
                switch( oldValue ) {
                    case WORLD:
                        return adjustfactor;
                    case CONTINENT:
                        return 1;
                    case KINGDOM:
                        return 1 / adjustfactor;
                    case PROVINCE:
                        return 1 / (adjustfactor * adjustfactor);
                }
            case KINGDOM:
                switch( oldValue ) {
                    case WORLD:
                        return adjustfactor * adjustfactor;
                    case CONTINENT:
                        return adjustfactor;
                    case KINGDOM:
                        return 1;
                    case PROVINCE:
                        return 1 / adjustfactor;
                }
            case PROVINCE:
                switch( oldValue ) {
                    case WORLD:
                        return adjustfactor * adjustfactor * adjustfactor;
                    case CONTINENT:
                        return adjustfactor * adjustfactor;
                    case KINGDOM:
                        return adjustfactor;
                    case PROVINCE:
                        return 1;
                }
        }
        return adjustfactor;
    }
}
