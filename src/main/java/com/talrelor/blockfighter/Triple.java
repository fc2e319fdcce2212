package com.talrelor.blockfighter;

/*
 * Create class Triple to hold three integer values
 *
 */
class Triple
{
    /**
     * All three values start at 0 and carry whatever meaning the caller gives them.
     */
    public int first;
    public int second;
    public int third;
}
