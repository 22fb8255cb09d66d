/*
 * Four compass directions, declared in the order NORTH, EAST, WEST, SOUTH.
 */
package com.obvibex.ographer.data;

public enum Direction
    {
        NORTH, EAST, WEST, SOUTH
    }
