/*
 * Hands out the elements of an array one at a time, in index order, as a legacy Enumeration.
 */
package core;

import java.util.Enumeration;

public class ArrayEnumerator implements Enumeration {
  private final Object[] items; 
  private int index = 0;

  public ArrayEnumerator(Object[] items) {
    this.items = items;
  }


  public boolean hasMoreElements() {
    return index <= (items.length - 1); 
  }


  public Object nextElement() {
    return items[index++];
  }
}
