package com.talrelor.blockfighter;

import android.graphics.Bitmap;

/*
 * Create class ImageSlot to hold the information of a element in the game
 *
 */
class ImageSlot {
    /**
     * Both points are created with each ImageSlot, so they are never null; bitmap starts null.
     */
    Point position = new Point();
    Position size = new Position();
    Bitmap bitmap;

}
