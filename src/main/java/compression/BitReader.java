/*
 * Reads a byte array one bit at a time, most significant bit first, keeping the unread bits of the
 * current byte shifted to the top. The constructor needs at least one byte, and once the bytes run
 * out readBit returns 0 bits.
 */
package compression;

class BitReader
{
    int bytePos = 0;
    int bitPos  = 0;
    byte current= 0;
    byte[] data;
    
    BitReader(byte[] source)
    {
        data = source;
        current = data[0];
    }
    
    int readBit()
    {
        byte b = current;
        int bit = (b >> 7) & 1;
        current = (byte) (b << 1);
        bitPos++;
        if(bitPos == 8)
        {
            bytePos++;
            if(bytePos > data.length - 1)
                current = 0;
            else
            {
                current = data[bytePos];
                bitPos = 0;
            }
                
        }
        return bit;
    }
}
