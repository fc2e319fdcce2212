/*
 * Moves a bubble image upward from its start point with sideways jitter for a set number of
 * frames, then returns it to its start and makes it idle so showBubble can reuse it; age 0 means
 * idle.
 */
package com.talrelor.blockfighter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

class Particle
{
	Bitmap	bitmap;
	int		age;
	int		lifetime;

	int		posX;
	int		posY;

	int		startX;
	int		startY;

	boolean swayRight;

	Random	random;

	Particle(Bitmap bM, int lifeTime, int initialX, int initialY,
			boolean sway)
	{
		bitmap = null;
		lifetime = 10;
		age = 0;

		this.bitmap = bM;
		this.lifetime = lifeTime;

		startX = initialX;
		startY = initialY;

		swayRight = sway;

		posX = startX;
		posY = startY;

		random = new Random(System.currentTimeMillis());
	}

	void start()
	{
		// Only an idle particle restarts, so a running one keeps its path.
		if (age == 0)
		{
			age = 1;
		}
	}

	void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	void draw(Canvas canvas)
	{

		if (age > 0)
		{
			// nextInt() % 6 is 0 about one time in six, so swayRight particles mostly step right
			// and the others mostly step left, half a cell per frame.
			posX = swayRight ? (random.nextInt() % 6 != 0 ? posX
					+ (GameEngine.gridUnit / 2) : posX - GameEngine.gridUnit / 2)
					: (random.nextInt() % 6 == 0 ? posX + GameEngine.gridUnit / 2
							: posX - GameEngine.gridUnit / 2);
			posY -= GameEngine.gridUnit / (4 + random.nextInt(3));

			canvas.drawBitmap(bitmap, posX, posY, null);

			age++;

			if (age >= lifetime)
			{
				age = 0;
				posX = startX;
				posY = startY;
			}
		}
	}

	boolean isActive()
	{
		return (age != 0);
	}
}
