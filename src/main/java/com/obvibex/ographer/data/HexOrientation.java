/*
 * Three grid layouts, each storing a display label, such as "Columns Line Up", that toString
 * returns in place of the constant name.
 */
package com.obvibex.ographer.data;

public enum HexOrientation
    {
        COLUMNS("Columns Line Up"), ROWS("Rows Line Up"), SQUARE("Square");
        private final String name;

        private HexOrientation(String name)
            {
                this.name = name;
            }
        @Override
        public String toString()
            {
                return name;
            }
    }
