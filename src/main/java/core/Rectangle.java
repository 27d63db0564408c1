/*
 * Mutable integer rectangle given by corner and size, whose setters return this for chaining and
 * which intersects in place.
 */
package core;

import logging.Log;
import logging.Logger;

public class Rectangle {
	private static Logger log = Log.getLogger("Rectangle");
	
	public int x;
	public int y;
	public int width;
	public int height;
	
	public Rectangle() {
		this(0,0,0,0);
	}
	public Rectangle(int x,int y,int width,int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	public void setOrigin(int x,int y) {
		this.x = x;
		this.y = y;
	}
	public void setSize(int width,int height) {
		this.width = width;
		this.height = height;
	}
	public Rectangle set(int x,int y,int width,int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}
	public Rectangle translate(int tx, int ty) {
		x += tx;
		y += ty;
		return this;
	}
	public Rectangle intersect(Rectangle b) {
		int nx = Math.max(x, b.x);
		// nw and nh hold right and bottom edges, not sizes, until the subtraction below.
		int nw = Math.min(x + width, b.x + b.width);
		int ny = Math.max(y, b.y);
		int nh = Math.min(y + height, b.y + b.height);
		// Touching edges give zero width or height, and no overlap resets all fields to zero;
		// example: (0,0,4,4) with (2,1,5,5) becomes (2,1,2,3).
		if(nx <= nw && ny <= nh) {
			x = nx;
			y = ny;
			width = nw - nx;
			height = nh - ny;
		} else {
			x = 0;
			y = 0;
			width = 0;
			height = 0;
		}
		return this;
	}
	public String toString() {
		return "[XxY = " + x + "x" + y + " WxH = " + width + "x" + height + "]";
	}
}
