/*
 * Animates one condensation drop. It appears at a random point at tiny scale and grows 0.8 percent
 * per draw until it reaches MaxScaleMove. It then slides down with sideways drift from the roll
 * angle and respawns once it passes mHeight. Its bitmap is stretched by the tilt, so it widens and
 * flattens as the device rolls.
 */
package com.dorsarel.beer_livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class Drops {

	public boolean IsActive=true;
	public boolean CanRotate=true;
	public boolean CanMove=false;
	public float Scale = 0.1f;
	float xPos = 150.0f;
	float yPos = 0.0f;
	float xSpeed=0;
	float ySpeed=1.0f;
	float rotationSpeed = 1.0f;
	public float globalSpeed = 2.0f; 
	public float scale;

    Paint paint = new Paint();
    private double mHeight = 800;
	private double mWidth = 400;
    Bitmap object;
    public float MaxScaleMove=1.0f;
    Bitmap drawObject;
    public Wallpaper.WallpaperEngine wallpaperEngine;

    private Matrix matrix;
	
	public Drops(Wallpaper.WallpaperEngine w, Bitmap bmp){
		object=bmp;
        wallpaperEngine=w;
        matrix = new Matrix();
        Randomize();
        updateDimension(w.mWidth, w.mHeight);
		paint.setFilterBitmap(true);
	}
	
	public void Randomize(){
		// Target size lies in [0.3, 1.1), and larger drops fall faster through ySpeed.
		MaxScaleMove=(float)(0.3+0.8*Math.random());
		Scale = 0.01f;
		CanMove=false;
		xPos = (float) (Math.random()*mWidth);
		yPos = (float) (mHeight*Math.random());
		ySpeed = ((float)(0.25+Math.random()*1.5f)*MaxScaleMove+0.1f);
		xSpeed=0;
		if (Math.random()<0.5) rotationSpeed = (float)(0.5+Math.random()*1.0f); else  rotationSpeed = -(float)(0.5+Math.random()*1.0f); 
		// Kept at full bitmap size; all visible scaling happens through Scale in the matrix.
		drawObject= Bitmap.createScaledBitmap(object, object.getWidth(), object.getHeight(), false);
	}
	
	public void updateDimension(double width,double height){
		mWidth=width;
		mHeight=height;
	}
	
	void draw(Canvas c){
		
		c.save();
			// a drop only starts running down once it has grown to full size
			if (CanMove){
			// On about 1 frame in 100 the speed triples, and this compounds until Randomize resets
			// it.
			if (Math.random()<0.01) {
				ySpeed*=3;
				xSpeed*=3;
				}
			yPos+=ySpeed*globalSpeed;
			xPos+=(xSpeed-4*wallpaperEngine.rollAngle/90f)*globalSpeed;
			if (yPos>mHeight) {
				Randomize();
			}
			if (xPos>mWidth+30) {
				xPos=-30;
			}
			if (xPos<-30) {
				xPos=(float)(mWidth+30);
			}
			}
		matrix.reset();
		matrix.postTranslate(xPos,yPos);
		float degrees=Math.abs(wallpaperEngine.rollAngle/90f);
		// At rollAngle 90, degrees is 1, giving width 2*Scale and height 1*Scale; when upright it
		// is Scale wide and 2*Scale tall. The bitmap's centre is the pivot.
		matrix.preScale(Scale*(1f+1*degrees), Scale*(2-1*degrees), drawObject.getWidth()/2, drawObject.getHeight()/2);
		c.drawBitmap(drawObject, matrix, paint);
		c.restore();
		if (Scale<MaxScaleMove){
			// From 0.01, reaching a target of 0.3 takes about 427 frames (ln 30 / ln 1.008).
			Scale*=1.008;
		}else{
			CanMove=true;
		}
	}
	
}
