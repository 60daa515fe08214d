/*
 * Groups a bitmap with its path and name; the no-argument constructor leaves all three null.
 */
package com.peltavia.doctor.entity;

import android.graphics.Bitmap;

public class Image {
	public Bitmap bitmap;
	public String path;
	public String name;
	
	public Image(){
		
	}
	
	public Image(Bitmap bitmap, String path, String name){
		this.bitmap = bitmap;
		this.path = path;
		this.name = name;
	}
}
