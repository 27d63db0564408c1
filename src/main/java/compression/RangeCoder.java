package compression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import logging.Log;
import logging.Logger;

public class RangeCoder
{
    private static Logger log = Log.getLogger("RangeEncoding");
    
    public static byte[] encode(byte[] data)
    {
        BitWriter bw = new BitWriter();
        
        // Arithmetic encoding state
        int low = 0;
        // The coder works on a 23-bit range, 0 to 0x7FFFFF; 1<<22 is the half point and 1<<21 the
        // first quarter.
        int high = 0x7FFFFF;
        int bits_to_follow = 0;
        
        // Statistics for adaptive arithmetic coding
        int i_sym = 0;
        int[] cum_freq = new int[256+1];
        for(int ii = 0; ii < cum_freq.length; ii++)
            cum_freq[ii] = 1;
        // One count per byte value plus one for the end-of-data symbol, which keeps the last slot
        // of cum_freq.
        int total_freq = 256 + 1;
        
        try
        {
            // Loop for all the data to encode
            for(int si = 0; si < data.length+1; si++)
            {  
                // The symbol's interval is [c_freq, freq) within total_freq; freq is a cumulative
                // upper bound, not a width.
                int c_freq, freq;
                // get character from data
                if(si == data.length)
                {
                    // End-of-data symbol takes the top slot of the model
                    c_freq = total_freq - 1;
                    // The end-of-data symbol always gets a width of one count at the very top of
                    // the model.
                    freq = c_freq + 1;
                }
                else
                {
                    // Mask to 0..255 so negative Java bytes index the table correctly.
                    i_sym = data[si] & 0xFF;
                    c_freq = 0;
                    // Cumulative count is rebuilt by a linear scan each symbol, so encoding costs
                    // up to 256 additions per byte.
                    for(int ii = 0; ii < i_sym; ii++)
                        c_freq += cum_freq[ii];
                    freq = c_freq + cum_freq[i_sym];
                }
                
                // Integer division floors r; with an initial range of 0x800000 and total_freq 257,
                // r is 32640, and r shrinks as total_freq grows.
                int r = (high - low + 1) / total_freq;
                high = low + r * freq - 1;
                low = low + r * c_freq;
                    
                // Shift out bits that are already settled
                while(high < (1<<22) || low >= (1<<22))
                {
                    // Range wholly in the lower half: emit 0, then the pending opposite bits held
                    // back by underflow.
                    if(high < (1<<22))
                    {
                        bw.writeBit((byte) 0);
                        low *= 2;
                        high = 2 * high + 1;
                        while(bits_to_follow > 0)
                        {
                            bw.writeBit((byte) 1);
                            bits_to_follow -= 1;
                        }
                    }
                    else if(low >= (1<<22))
                    {
                        bw.writeBit((byte) 1);
                        low = 2 * (low - (1 << 22));
                        high = 2 * (high - (1 << 22)) + 1;
                        while(bits_to_follow > 0)
                        {
                            bw.writeBit((byte) 0);
                            bits_to_follow -= 1;
                        }
                    }
                }
                // Range straddles the middle inside the second and third quarters; defer the bit
                // and widen, counting it in bits_to_follow.
                while((1<<21) <= low && high < 3 * (1 << 21))
                {
                    bits_to_follow += 1;
                    low = 2 * (low - (1 << 21));
                    high = 2 * (high - (1 << 21)) + 1;
                }
                
                // Update the adaptive model; it stops growing once the total reaches a quarter of
                // the range, so every count keeps at least one step of it.
                // After the end-of-data symbol i_sym still holds the last byte, so that slot is
                // bumped once more; the decoder stops before this update, which has no effect on
                // output.
                if(total_freq < (1 << 21))
                {
                    cum_freq[i_sym] += 1;
                    total_freq += 1;
                }
            }

            // Two or three closing bits pick a value that lies inside the final range so the
            // decoder can resolve the last symbol.
            if(low < (1 << 21))
            {
                bw.writeBit((byte) 0);
                for(int ii = 0; ii < bits_to_follow + 1; ii++)
                    bw.writeBit((byte) 1);
            }
            else
            {
                bw.writeBit((byte) 1);
            }
            
            // Pads the last partial byte with zero bits; the decoder reads zeros past the end
            // anyway.
            bw.finish();
        }
        catch(IOException ie)
        {
            // Any write failure yields null instead of a partial result.
            return null;
        }
        
    
        return bw.toByteArray();
    }
    
    /**
     * Mirrors encode step for step; the model and range updates must stay identical or decoding
     * diverges.
     */
    public static byte[] decode(byte[] data)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Statistics for adaptive arithmetic coding
        int[] cum_freq = new int[256+1];
        for(int ii = 0; ii < cum_freq.length; ii++)
            cum_freq[ii] = 1;
        int total_freq = 256 + 1;
        int i_sym = 0;
        
        int low = 0;
        int high = 0x7FFFFF;
        int bits_to_follow = 0;
        int code = 0;
        
        BitReader br = new BitReader(data);
        // Preload 23 bits to fill code to the same width as the range.
        for(int ii = 0; ii < 23; ii++)
            code = 2 * code + br.readBit();
        
        while(true)
        {
            int r, count, c_freq, freq;
            r = (high - low + 1) / total_freq;
            // count is the scaled position of code inside the current range, compared against
            // cumulative counts below.
            count = (code - low) / r;
            
            // Find character corresponding to count value
            c_freq = 0;
            for(i_sym = 0; i_sym < 256 && (c_freq + cum_freq[i_sym] <= count); i_sym++)
                c_freq += cum_freq[i_sym];
            // Only the end-of-data slot lies past the 256 byte counts, so reaching 256 means the
            // stream is finished.
            if(i_sym == 256)
                break;
            
            baos.write(i_sym);
            freq = cum_freq[i_sym];

            // Update probability intervals, high/low
            high = low + r * (c_freq + freq) - 1;
            low = low + r * c_freq;
            
            // Shift in new bits while the top bit is settled
            while(high < (1<<22) || low >= (1<<22))
            {
                if(high < (1<<22))
                {
                    low *= 2;
                    high = 2 * high + 1;
                    code = 2 * code;
                }
                else if(low >= (1<<22))
                {
                    low = 2 * (low - (1 << 22));
                    high = 2 * (high - (1 << 22)) + 1;
                    code = 2 * (code - (1 << 22));
                }
                
                code += br.readBit();
                // bits_to_follow is tracked only to mirror the encoder; decoding never reads it.
                bits_to_follow = 0;
            }
            
            while((1<<21) <= low && high < 3 * (1 << 21))
            {
                bits_to_follow += 1;
                low = 2*(low - (1 << 21));
                high = 2*(high - (1 << 21)) + 1;
                // The same quarter shift applied to code, pulling in one new bit.
                code = 2*(code - (1 << 21)) + br.readBit();
            }
            
            // update frequency counter, as the encoder does
            if(total_freq < (1 << 21))
            {
                cum_freq[i_sym] += 1;
                total_freq += 1;
            }
        }
        return baos.toByteArray();
    }
}
