/*
 * Splits a string into tokens at any character of a delimiter set, handing them out one per call
 * while remembering the last delimiter seen. Adjacent delimiters give empty tokens, and reset
 * reuses the instance on new text.
 */
package core;

import logging.Log;
import logging.Logger;

public class Tokenizer {
  private static Logger tag = Log.getLogger("Lexer");

  private String source;
  private int position;
  private String delimiters; 
  private char lastDelimiter;


  public Tokenizer(String delims) {
    this("", delims); // empty source until reset
  }


  public Tokenizer(String theString, String delims) {
    this(theString, delims, 0);
  }


  public Tokenizer(String theString, String delims, int startPos) {
    this.source = theString;
    this.delimiters = delims;
    this.position = startPos;
  }


  public void reset(String theString) {
    this.source = theString;	
    this.position = 0; 
    this.lastDelimiter = '\0';
  }


  public String next() {
    // A delimiter at index 0 gives an empty first token.
    if (position == 0 && isDelimiter(0)) {
      position++;
      return "";
    }
    // A source of at most one character comes back whole, once.
    if (source.length() <= 1) {
      position++;
      return source;
    }
    int delimStartPos;
    delimStartPos = position;

    while (position < source.length()
      && !isDelimiter(position)) {
      position++;
    }

    String newString = source.substring(delimStartPos, position);
	  
    // Exactly one delimiter is consumed, so a delimiter right after it produces an empty token on
    // the next call.
    if (isDelimiter(position)) {
      position++;
    }

    return newString;
	}


  public char getLastDelimiter() {
    return lastDelimiter;
  }
	

  public boolean hasMore() {
    // The position == 0 test lets an empty source still yield one empty token.
    return position < source.length() || position == 0;
  }
	

  private boolean isDelimiter(int i) {
    if (i >= source.length()) {
      lastDelimiter = '\0';
      return false; 
    }
    char currentChar = source.charAt(i);
    int delimiterPos = delimiters.indexOf(currentChar);
    if (delimiterPos != -1) {
      lastDelimiter = currentChar;
    }
    return delimiterPos != -1;
  }
	
  
}
