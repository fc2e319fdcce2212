/*
 * Animates a lightning strip across the gap between the left and right boards, showing one more
 * slice of the image on each draw call. start sets the first frame and plays the thunder sound.
 * draw then advances one frame per call until frameCount is reached, after which the sprite idles
 * at frame 0.
 */
package com.talrelor.blockfighter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/*
 * Create class Sprite to draw the lightning effect
 *
 */
class Sprite {
    Bitmap image = null;
    int frameCount = 10;
    int frame = 0;
    boolean fromLeft = true;
    int frameWidth = 0;
    int frameStep = 0;

    Sprite(Bitmap bm, int count, boolean fromLeft)
    {
        image = bm;
        frameCount = count;
        this.fromLeft = fromLeft;
        // Width of one slice. count must be at least 2, or the division throws; for example a
        // 900-pixel image with 10 frames gives 100-pixel slices.
        frameWidth = image.getWidth() / (frameCount - 1);
        // Splits the span from the left board's tenth grid column to five grid units past
        // rightBoardX, plus 12 pixels, into frameCount - 1 steps.
        frameStep = (GameEngine.rightBoardX + GameEngine.gridUnit * 5
                - (GameEngine.boardX + GameEngine.gridUnit * 10)
                + 12) / (frameCount - 1);
    }

    void start()
    {
        frame = 1;
        GameResource.playSound(3, 0);
    }

    void draw(Canvas canvas)
    {
        if (frame > 0)
        {
            Bitmap bitmap = null;
            Rect srcRect = null;
            Rect destRect = null;
            if (fromLeft)
            {
                bitmap = image;
                srcRect = new Rect(0, 0, frame * frameWidth, image.getHeight());
                destRect = new Rect(GameEngine.boardX + GameEngine.gridUnit * 10 + 12, GameEngine.boardBottom - (GameEngine.gridUnit * 5), GameEngine.boardX + GameEngine.gridUnit * 10 + 12 + (frame * frameStep), GameEngine.rightBoardBottom);
            }
            else
            {
                // right to left animation
                bitmap = image;
                // Right-to-left shows the image from its right end; with 10 frames, frame 1 starts
                // the source 8 slices in.
                srcRect = new Rect((frameCount - 1 - frame) * frameWidth, 0, image.getWidth(), image.getHeight());
                destRect = new Rect(GameEngine.rightBoardX - 12 - (frame * frameStep), GameEngine.rightBoardBottom - (GameEngine.gridUnit * 5), GameEngine.rightBoardX - 12, GameEngine.rightBoardBottom);
            }
            canvas.drawBitmap(bitmap, srcRect, destRect, null);
            frame += 1;

            // After frameCount - 1 drawn frames the sprite goes idle until start is called again.
            if (frame >= frameCount)
                frame = 0;
        }
    }
}
