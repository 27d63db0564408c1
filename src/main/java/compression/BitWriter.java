/*
 * Packs bits into bytes, most significant first, and appends each completed byte to an in-memory
 * stream. writeBit expects 0 or 1, because the value is added into the shifted byte. finish pads a
 * partial byte with zero bits, and toByteArray then returns everything written.
 */
package compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class BitWriter
{
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[1];
    byte pos;
    
    BitWriter()
    {
        buf[0] = 0;
        pos = 0;
    }
    
    void writeBit(byte b) throws IOException
    {
        buf[0] = (byte) (buf[0] << 1);
        buf[0] += b;
        pos++;
        if(pos == 8)
        {
            baos.write(buf);
            buf[0] = 0;
            pos = 0;
        }
    }
    
    void finish() throws IOException
    {
        while(pos != 0)
            writeBit((byte) 0);
        baos.flush();
    }
    
    byte[] toByteArray()
    {
        try
        {
            baos.flush();
            return baos.toByteArray();
        }
        catch(IOException ie)
        {
            return null;
        }
    }
}
