/*
 * Seven resource kinds, each with a fixed integer code from 0 to 6 returned by value().
 */
package com.obvibex.ographer.model.typesstyles;

public enum ResourceType
{
    Animals(0),
    Brick(1),
    Crops(2),
    Gems(3),
    Lumber(4),
    Metals(5),
    Rock(6);
 
    private final int value;
    private ResourceType(int v) {
        value = v;
    }
    public int value() {
        return value;
    }

}
