package com.talrelor.blockfighter;

/*
 * Create class to hold the coordinates of points
 *
 */
class Position {
    /**
     * Shorts limit coordinates to -32768 to 32767.
     */
    short xCoord;
    short yCoord;
}
