/*
 * Checks that Tokenizer returns the parts between delimiters in order, and that hasMore is false
 * once the last part is taken.
 */
package core;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenizerTest {

  @Test
  public void splitsAVersionIntoItsParts() {
    Tokenizer t = new Tokenizer("1.12.3", ".");
    assertEquals("1", t.next());
    assertEquals("12", t.next());
    assertTrue(t.hasMore());
    assertEquals("3", t.next());
    assertFalse(t.hasMore());
  }

  @Test
  public void emptyPartsBetweenDelimitersAreKept() {
    // ".a..b" gives four parts: an empty one before the first dot, "a", an empty one between the
    // two dots, then "b".
    Tokenizer t = new Tokenizer(".a..b", ".");
    assertEquals("", t.next());
    assertEquals("a", t.next());
    assertEquals("", t.next());
    assertEquals("b", t.next());
    assertFalse(t.hasMore());
  }
}
