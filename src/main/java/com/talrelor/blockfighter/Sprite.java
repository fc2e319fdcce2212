package com.talrelor.blockfighter;

import android.graphics.Bitmap;

/*
 * Create class Sprite to hold the information of a element in the game
 *
 */
class Sprite {
    /**
     * Both points are created with each Sprite, so they are never null; image starts null.
     */
    Point body = new Point();
    Position trail = new Position();
    Bitmap image;

}
