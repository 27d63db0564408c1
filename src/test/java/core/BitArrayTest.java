/*
 * Checks how BitArray reads and writes a stream: a byte count followed by the flag bytes. It
 * covers reading a stored layout, a round trip through write, and lengths whose byte count no
 * longer fits a signed byte or any byte, where the data after the array must still read correctly.
 */
package core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class BitArrayTest {

  @Test
  public void readsFlagsAsTheDataFilesStoreThem() throws Exception {
    // a signed byte count, then bit k in byte k/8, least significant bit first
    BitArray flags = new BitArray(new DataInputStream(new ByteArrayInputStream(
        new byte[] {2, 0x05, (byte) 0x80})));
    // 0x05 is binary 101, so bits 0 and 2 are set. 0x80 is the top bit of byte 1, which is bit 8 +
    // 7 = 15.
    assertTrue(flags.get(0));
    assertFalse(flags.get(1));
    assertTrue(flags.get(2));
    assertTrue(flags.get(15));
    // Bits 16 and -1 lie outside the two bytes and read as false.
    assertFalse(flags.get(16));
    assertFalse(flags.get(-1));
  }

  @Test
  public void writeThenReadKeepsEveryBit() throws Exception {
    BitArray flags = new BitArray().set(3).set(20);
    // Bits 0 to 20 need 3 whole bytes, so the size is 24.
    assertEquals(24, flags.size());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    flags.write(new DataOutputStream(out));
    BitArray back = new BitArray(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
    assertEquals(flags, back);
    // Clearing bit 99, far past the size, must not throw, and clearBit returns the array so calls
    // can chain.
    assertTrue(back.clearBit(20).clearBit(99).get(3));
    assertFalse(back.get(20));
  }

  @Test
  public void longArraysAreReadBackWithWhatFollowsThem() throws Exception {
    // 138 bytes, past a signed byte; 376 bytes, past any byte
    for (int bit : new int[] {1100, 3000}) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(out);
      new BitArray().set(bit).write(data);
      data.writeInt(42);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
      BitArray back = new BitArray(in);
      assertTrue(back.get(bit));
      // Reading 42 straight afterwards shows the reader took exactly the bytes the writer wrote.
      assertEquals(42, in.readInt());
    }
  }
}
