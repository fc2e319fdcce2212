package com.talrelor.blockfighter;

/*
 * Holds the state of a flag
 *
 */
class Flags
{
    /**
     * A new Flags is inactive at (0, 0) with index 0.
     */
    public int x;
    public int y;
    public boolean active;
    public int index;
}
