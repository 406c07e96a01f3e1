/*
 * Draws one fingerprint bitmap at a fixed spot and rotation, with 5 less alpha on each draw.
 * Starting from 255 it is drawn 52 times before alpha goes negative, and then the engine removes
 * it.
 */
package com.dorsarel.beer_livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Fingerprints {

    Paint paint=new Paint();
    Matrix matrix = new Matrix();
	float xPos = 0.0f;
	float yPos = 0.0f;
	float rotation = 0.0f;
	int alpha = 255;

    private double mHeight = 800;
	private double mWidth = 400;
    Bitmap object, drawObject;
	
	public Fingerprints(Bitmap bmp){
		object=bmp;
	}
	
	public void SetPosition(float x, float y, float r){
		xPos=x;yPos=y;rotation=r;
		alpha = 255;
	}

	void draw(Canvas c){
		
		paint.setAlpha(alpha);
		c.save();
		matrix.reset();
		// Rotates about the bitmap's top-left corner, then moves that corner to the touch point.
		matrix.setRotate(rotation);
		matrix.postTranslate(xPos, yPos);
		c.drawBitmap(object, matrix, paint);
		c.restore();
		// fade out a bit on every frame
		alpha-=5;
	}
	
}
