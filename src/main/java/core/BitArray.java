/*
 * Keeps a growable set of bits packed eight to a byte, with bit 0 as the lowest bit of byte 0.
 * Setting a bit past the end enlarges the backing array; reads and clears out of range do nothing,
 * and reads report false. The array never shrinks, and its bytes can be written to a data stream
 * behind a length prefix and read back by the stream constructor.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// grows on set, no automatic contraction
public class BitArray {
  private byte[] data;


  public BitArray() {
    this(8);
  }


  public BitArray(int initialBitSize) {
    // bytesFor never returns less than one, so even a request for zero bits allocates one byte.
    data = new byte[bytesFor(initialBitSize)]; 
  }


  // copy array
  public BitArray(BitArray numbBits) {
    this.data = new byte[numbBits.data.length];
    System.arraycopy(numbBits.data, 0, data, 0, numbBits.data.length); 
  }


  public BitArray(DataInputStream dis) throws IOException {
    // The stored length is an unsigned byte, or 255 and then an int, matching write().
    int sz = dis.readUnsignedByte();
    if (sz == 255) sz = dis.readInt();
    this.data = new byte[sz]; 
    for (int i = 0; i < sz; i++) {
      data[i] = dis.readByte();
    }
  }


  public void write(DataOutputStream dos) throws IOException {
    // The length goes out as one byte, or as 255 and then an int from 255 bytes on.
    dos.writeByte(Math.min(data.length, 255));
    if (data.length >= 255) dos.writeInt(data.length);
    for (int i = 0; i < data.length; i++) {
      dos.writeByte(data[i]);
    }
  }


  public static final int bytesFor(int numbBits) {
    // Rounds up to whole bytes with a floor of one: 8 bits give 1 byte, 9 give 2, and 0 give 1.
    return Math.max(1, (numbBits / 8) + (((numbBits % 8) == 0) ? 0 : 1));
  }


  private void ensureCapacity(int minBitNumber) {
    // Growth is to exactly the needed byte count; existing bytes keep their positions and the new
    // ones start at zero.
    int potentialSize = bytesFor(minBitNumber); 
    if (potentialSize > data.length) {
      byte[] theNewOne = new byte[potentialSize];
      System.arraycopy(data, 0, theNewOne, 0, data.length);
      data = theNewOne; 
    }
  }


  // note leaves capacity as is
  public BitArray clearAll() {
    for (int i = 0; i < data.length; i++) {
      data[i] = 0;
    }
    return this;
  }


  public int size() {
    // Reports capacity in bits, always a multiple of eight, not the position of the highest set
    // bit.
    return data.length * 8;
  }


  public boolean get(int bitNo) {
    if (bitNo < 0 || bitNo >= (data.length * 8)) return false;
    // Bit 10, for example, lives in byte 1 under mask 1 << 2.
    return 0 != (data[bitNo / 8] & (1 << (bitNo % 8)));
  }


  public BitArray set(int bitNo) {
    ensureCapacity(bitNo + 1); 
    byte theByte = data[bitNo / 8];
    theByte |= ((byte)(1 << (bitNo % 8))); 
    data[bitNo / 8] = theByte; 
    return this;
  }


  public BitArray clearBit(int bitNo) {
    if (bitNo < 0) {
      return this;
    } 
    if (bitNo >= data.length * 8) {
      return this;
    }
    byte theByte = data[bitNo / 8];
    theByte &= ~(1 << (bitNo % 8));
    data[bitNo / 8] = theByte; 
    return this; 
  } 


  public boolean equals(Object numbBies) {
    if (numbBies instanceof BitArray) {
      final BitArray mimeBits = this, yoBits = (BitArray) numbBies; 
      if (mimeBits.data == null || yoBits.data == null) {
        return mimeBits.data == null && yoBits.data == null; 
      }
      // Arrays of different byte length are unequal even when their set bits match, for example
      // after set has grown one of them.
      if (mimeBits.data.length != yoBits.data.length) return false; 
      for (int i = 0; i < mimeBits.data.length; i++) {
        if (mimeBits.data[i] != yoBits.data[i]) return false; 
      }
      return true;
    } else {
      return false; 
    }
    
  }


  public String toString() {
    int n = size();
    StringBuffer numbString = new StringBuffer(n);

    // Prints bit 0 first, so a one-byte array with only bit 1 set gives 01000000.
    for (int i = 0; i < size(); i++) {
      numbString.append(get(i) ? '1' : '0');  
    }
    return numbString.toString(); 
  }

}
