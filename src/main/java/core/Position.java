/*
 * Holds a mutable grid coordinate that, through its ListenerList base, notifies listeners only
 * when setPosition really moves it. Distances are Chebyshev, so a diagonal step counts as one.
 * Coordinates are stored as two big-endian ints, x then y, by write and read back by the stream
 * constructor.
 */
package core;

import game.Entity;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import logging.Log;
import logging.Logger;

public class Position extends ListenerList {

	private static Logger log = Log.getLogger("Position");
	private int x;
	private int y;
	
	public Position() {
		x = y = 0;
	}
	public Position(int x,int y) {
		this.x = x;
		this.y = y;
	}
	public Position(DataInputStream dis) throws IOException {
		x = dis.readInt();
		y = dis.readInt();
	}
	public final void setPosition(int x,int y) {
		// Compared before assigning, so setting the same cell notifies nobody.
		boolean changed = (this.x != x || this.y != y);
		this.x = x;
		this.y = y;
		if(changed) 
			notifyChanged();
	}
	public final int getX() {
		return x;
	}
	public final int getY() {
		return y;
	}
	public final void setPosition(Position p) {
		boolean changed = (x != p.x || y != p.y);
		x = p.x;
		y = p.y;
		if(changed) 
			notifyChanged();
	}
	public final int distanceTo(Position b) {
		// Example: (2,3) to (5,4) gives max(3,1) = 3.
		return Math.max(Math.abs(x - b.x),Math.abs(y - b.y));
	}
	public final int distanceTo(int tx, int ty) {
		return Math.max(Math.abs(x - tx),Math.abs(y - ty));
	}
	public static final boolean isAdjacent(int x1,int y1,int x2,int y2) {
		// True only for the eight surrounding cells, since the same cell has distance 0.
		return chebyshevDistance(x1,y1,x2,y2) == 1;
	}
	public static final boolean isAdjacent(Entity a, Entity b) {
		return chebyshevDistance(a,b) == 1;
	}
	public static final int chebyshevDistance(int x1,int y1,int x2,int y2) {
		return Math.max(Math.abs(x1 - x2),Math.abs(y1 - y2));
	}
	public static final int chebyshevDistance(Entity a, Entity b) {
		return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()));
	}
	public static final int chebyshevDistance(Entity e, int x, int y) {
		return Math.max(Math.abs(e.getX() - x), Math.abs(e.getY() - y));
	}
	public String toString() {
		return "[" + x + "," + y + "]";
	}
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(x);
		dos.writeInt(y);
	}
	public boolean isAt(int xx,int yy) {
		return x == xx && y == yy;
	}
	public boolean isAt(Position p) {
		return x == p.x && y == p.y;
	}
	public boolean isWithin(int x1,int y1,int x2,int y2) {
		// Both bounds are inclusive, so (x2,y2) itself counts as within.
		return x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}
}
