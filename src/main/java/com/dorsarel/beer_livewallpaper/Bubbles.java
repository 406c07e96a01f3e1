/*
 * Animates one rising bubble sprite for the wallpaper engine. Each draw call moves it up by ySpeed
 * times globalSpeed and drifts it sideways with the engine's roll angle. It wraps it across the
 * side edges and respawns it below the screen once it rises above the engine's Offset. Randomize
 * needs object already set, because it scales that bitmap.
 */
package com.dorsarel.beer_livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class Bubbles {

	public boolean IsActive=true;
	public boolean CanRotate=true;
	
	float xPos = 150.0f;
	float yPos = 0.0f;
	float xSpeed=0;
	float ySpeed=1.0f;
	float rotationSpeed = 1.0f;
	public float globalSpeed = 5.0f; 
	public float scale;

    private double mHeight = 800;
	private double mWidth = 400;
    Bitmap object,drawObject;

    private Matrix matrix;
    public Wallpaper.WallpaperEngine wallpaperEngine;
	
	public Bubbles(Wallpaper.WallpaperEngine w, Bitmap bmp){
		object=bmp;
        matrix = new Matrix();
        Randomize();
        updateDimension(w.mWidth, w.mHeight);
        wallpaperEngine=w;
	}
	
	public void Randomize(){
		scale = (float) (0.5 + Math.random()*0.5);
		xPos = (float) (Math.random()*mWidth);
		// Respawns up to 300 pixels below the bottom edge. In the constructor this runs before
		// updateDimension, so the first spawn uses the 400 by 800 defaults.
		yPos = (float) (mHeight+Math.random()*300);
		// Smaller bubbles rise slower: at scale 0.5 the speed falls between 0.225 and 0.975, plus
		// 0.1.
		ySpeed = ((float)(0.25+Math.random()*1.5f)*scale+0.1f);
		drawObject= Bitmap.createScaledBitmap(object, (int)(object.getWidth()*scale), (int)(object.getHeight()*scale), true);
	}
	
	public void updateDimension(double width,double height){
		mWidth=width;
		mHeight=height;
	}
	
	void draw(Canvas c){
		
		c.save();
		yPos-=ySpeed*globalSpeed;
		// Tilt drift example: rollAngle 45, scale 1 and globalSpeed 5 give (0 - 2) * 5 = -10, so
		// xPos grows by 10 each frame.
		xPos-=(xSpeed-4*scale*wallpaperEngine.rollAngle/90f)*globalSpeed;
		// bubbles reaching the liquid surface start over from the bottom
		if (yPos<wallpaperEngine.Offset){
            Randomize();
		}
		// The 30-pixel margin lets a bubble leave fully before it reappears on the opposite edge.
		if (xPos>mWidth+30) {
			xPos=-30;
		}
		if (xPos<-30) {
			xPos=(float)(mWidth+30);
		}
		matrix.reset();
		matrix.postTranslate(xPos, yPos);
        c.drawBitmap(drawObject, matrix, null);
		c.restore();
	}
	
}
