/*
 * Immutable record of a location (x, y), a type and a maximum width and height, all stored as
 * doubles, with a toString that prints the five values.
 */
package com.obvibex.ographer.data;

public class BattlematDataExitInfo
    {
        /**
         * All five fields are public and final, so callers read them directly and an instance
         * cannot change after construction.
         */
        public final double x, y, type, maxwidth, maxheight;

        public BattlematDataExitInfo(double x, double y, double type, double maxwidth, double maxheight)
            {
                this.x = x;
                this.y = y;
                this.type = type;
                this.maxwidth = maxwidth;
                this.maxheight = maxheight;
            }

        @Override
        public String toString()
            {
                return "BattlematDataExitInfo [x=" + x + ", y=" + y + ", type=" + type + ", maxwidth=" + maxwidth + ", maxheight=" + maxheight + "]";
            }
    }
