/*
 * Computes MD4 hashes as a java.security.MessageDigest. Bytes passed to either engineUpdate are
 * counted in byteCount and staged in the 64-byte buffer, and each time a 64-byte block is
 * complete, processBlock folds it into the four-word state. engineDigest adds padding and the bit
 * length through engineUpdate, so the final blocks take the same path. It then writes state out as
 * 16 bytes and calls engineReset. state, buffer and byteCount together are the whole running hash,
 * and clone copies all three so a partial hash can be forked.
 */
package com.velvatra.esfile.fileexplorer.digest;

import java.security.MessageDigest;

public class MD4Digest extends MessageDigest implements Cloneable
{
    /**
     * Running chaining values, set by engineReset and added to after each processed block.
     */
    private int[] state = new int[4];
    /**
     * Holds the unfinished block; byteCount % 64 is how many of its bytes are filled.
     */
    private byte[] buffer = new byte[64];
    /**
     * Scratch space for the 16 words of the block being processed; it is refilled on every
     * processBlock call, so clone does not need to copy it.
     */
    private int[] words = new int[16];
    /**
     * Total bytes fed in since the last reset; its remainder mod 64 locates the next free buffer
     * slot, and engineDigest encodes it, times 8, as the bit length.
     */
    private long byteCount;

    public MD4Digest()
    {
        super("MD4");
        engineReset();
    }

    /**
     * Copy constructor for clone: this() resets first, then the source's state, buffer contents
     * and count replace the fresh values.
     */
    private MD4Digest(MD4Digest other)
    {
        this();
        this.state = other.state.clone();
        this.buffer = other.buffer.clone();
        this.byteCount = other.byteCount;
    }

    // Runs the three MD4 rounds over one 64-byte block starting at offset.
    private void processBlock(byte[] block, int offset)
    {
        // Assembles each 32-bit word low byte first: bytes 01 02 03 04 give the word 0x04030201.
        for (int i = 0; i < 16; i++)
        {
            this.words[i] = (block[offset] & 0xFF)
                    | (block[offset + 1] & 0xFF) << 8
                    | (block[offset + 2] & 0xFF) << 16
                    | (block[offset + 3] & 0xFF) << 24;
            offset += 4;
        }
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];

        // Round 1 takes words 0 to 15 in order, with shifts cycling 3, 7, 11, 19; each step
        // updates a, d, c, b in turn.
        a = ff(a, b, c, d, this.words[0], 3);
        d = ff(d, a, b, c, this.words[1], 7);
        c = ff(c, d, a, b, this.words[2], 11);
        b = ff(b, c, d, a, this.words[3], 19);
        a = ff(a, b, c, d, this.words[4], 3);
        d = ff(d, a, b, c, this.words[5], 7);
        c = ff(c, d, a, b, this.words[6], 11);
        b = ff(b, c, d, a, this.words[7], 19);
        a = ff(a, b, c, d, this.words[8], 3);
        d = ff(d, a, b, c, this.words[9], 7);
        c = ff(c, d, a, b, this.words[10], 11);
        b = ff(b, c, d, a, this.words[11], 19);
        a = ff(a, b, c, d, this.words[12], 3);
        d = ff(d, a, b, c, this.words[13], 7);
        c = ff(c, d, a, b, this.words[14], 11);
        b = ff(b, c, d, a, this.words[15], 19);

        // Round 2 takes the words column-wise (0, 4, 8, 12, then 1, 5, 9, 13, and so on) with
        // shifts 3, 5, 9, 13.
        a = gg(a, b, c, d, this.words[0], 3);
        d = gg(d, a, b, c, this.words[4], 5);
        c = gg(c, d, a, b, this.words[8], 9);
        b = gg(b, c, d, a, this.words[12], 13);
        a = gg(a, b, c, d, this.words[1], 3);
        d = gg(d, a, b, c, this.words[5], 5);
        c = gg(c, d, a, b, this.words[9], 9);
        b = gg(b, c, d, a, this.words[13], 13);
        a = gg(a, b, c, d, this.words[2], 3);
        d = gg(d, a, b, c, this.words[6], 5);
        c = gg(c, d, a, b, this.words[10], 9);
        b = gg(b, c, d, a, this.words[14], 13);
        a = gg(a, b, c, d, this.words[3], 3);
        d = gg(d, a, b, c, this.words[7], 5);
        c = gg(c, d, a, b, this.words[11], 9);
        b = gg(b, c, d, a, this.words[15], 13);

        // Round 3 takes words in the order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15
        // with shifts 3, 9, 11, 15.
        a = hh(a, b, c, d, this.words[0], 3);
        d = hh(d, a, b, c, this.words[8], 9);
        c = hh(c, d, a, b, this.words[4], 11);
        b = hh(b, c, d, a, this.words[12], 15);
        a = hh(a, b, c, d, this.words[2], 3);
        d = hh(d, a, b, c, this.words[10], 9);
        c = hh(c, d, a, b, this.words[6], 11);
        b = hh(b, c, d, a, this.words[14], 15);
        a = hh(a, b, c, d, this.words[1], 3);
        d = hh(d, a, b, c, this.words[9], 9);
        c = hh(c, d, a, b, this.words[5], 11);
        b = hh(b, c, d, a, this.words[13], 15);
        a = hh(a, b, c, d, this.words[3], 3);
        d = hh(d, a, b, c, this.words[11], 9);
        c = hh(c, d, a, b, this.words[7], 11);
        b = hh(b, c, d, a, this.words[15], 15);

        // Adds the block's result into the chaining values modulo 2^32 through int overflow, so
        // every block depends on all earlier ones.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
    }

    @Override
    public Object clone()
    {
        // Returns an independent copy: its arrays are cloned, so later updates to one hash do not
        // affect the other.
        return new MD4Digest(this);
    }

    @Override
    public byte[] engineDigest()
    {
        // Padding must bring the total to 56 mod 64 so the 8-byte length ends a block. With 3
        // bytes hashed, index 3 gives padLength 53, and 3 + 53 + 8 = 64. With 60 bytes, padLength
        // is 60, and 60 + 60 + 8 = 128.
        int index = (int)(this.byteCount % 64L);
        int padLength;
        if (index < 56)
            padLength = 56 - index;
        else
            padLength = 120 - index;
        byte[] tail = new byte[padLength + 8];
        // The first padding byte is 0x80, a single 1 bit; the rest stay zero from array creation.
        tail[0] = ((byte)-128);
        // Message length in bits, little-endian.
        for (int i = 0; i < 8; i++)
        {
            // byteCount is still the message length here, because the padding is only counted once
            // engineUpdate below runs.
            tail[padLength + i] = ((byte)(8L * this.byteCount >>> i * 8));
        }
        // Feeding the tail through engineUpdate completes the final one or two blocks and leaves
        // the buffer empty.
        engineUpdate(tail, 0, padLength + 8);
        byte[] result = new byte[16];
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4; j++)
            {
                // Each state word is written low byte first, from state[0] to state[3].
                result[i * 4 + j] = ((byte)(this.state[i] >>> j * 8));
            }
        }
        // Resets so the instance can start a new hash at once; the returned array is the only copy
        // of the result.
        engineReset();
        return result;
    }

    @Override
    public void engineReset()
    {
        // MD4's fixed starting values.
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.byteCount = 0L;
        // Zeroes the staged bytes so no data from the previous hash stays in the buffer.
        for (int i = 0; i < 64; i++)
        {
            this.buffer[i] = 0;
        }
    }

    @Override
    public void engineUpdate(byte input)
    {
        // index is read before the count is raised, so index 63 means this byte fills the block.
        int index = (int)(this.byteCount % 64L);
        this.byteCount = (1L + this.byteCount);
        this.buffer[index] = input;
        if (index == 63)
            processBlock(this.buffer, 0);
    }

    @Override
    public void engineUpdate(byte[] input, int offset, int length)
    {
        // The sum is taken as a long so that a huge offset plus length cannot wrap negative and
        // get past the check.
        if ((offset < 0) || (length < 0) || ((long) offset + length > input.length))
            throw new ArrayIndexOutOfBoundsException();
        int index = (int)(this.byteCount % 64L);
        // Counting the whole length up front is correct because index was already taken from the
        // old count.
        this.byteCount += length;
        int partLength = 64 - index;
        int i = 0;
        // Example with index 60 and length 10: partLength 4 fills the buffer, which is then
        // processed. The loop finds no further full block (4 + 63 is not below 10), and the last 6
        // bytes go to buffer positions 0 to 5.
        if (length >= partLength)
        {
            System.arraycopy(input, offset, this.buffer, index, partLength);
            processBlock(this.buffer, 0);
            // Full 64-byte blocks are hashed straight from input without copying; the loop stops
            // once fewer than 64 bytes remain.
            for (i = partLength; i + 64 - 1 < length; i += 64)
            {
                processBlock(input, offset + i);
            }
            index = 0;
        }
        // Stores the leftover bytes. When length is below partLength, this is the only copy, made
        // at the current index; with length 0 nothing is copied.
        if (i < length)
            System.arraycopy(input, offset + i, this.buffer, index, length - i);
    }

    /**
     * Round-1 step: adds a, the word x and a bitwise choice (c where b has a 1 bit, d elsewhere),
     * then rotates left by s, with the two shifts joined by | forming the rotation.
     */
    private int ff(int a, int b, int c, int d, int x, int s)
    {
        int t = a + (~b & d | c & b) + x;
        return t >>> 32 - s | t << s;
    }

    /**
     * Round-2 step: adds the bitwise majority of b, c and d plus this round's fixed constant, then
     * applies the same left rotation.
     */
    private int gg(int a, int b, int c, int d, int x, int s)
    {
        int t = a + (b & (c | d) | c & d) + x + 1518500249;
        return t >>> 32 - s | t << s;
    }

    /**
     * Round-3 step: adds the parity b ^ c ^ d plus this round's own constant, then rotates left.
     */
    private int hh(int a, int b, int c, int d, int x, int s)
    {
        int t = a + (b ^ c ^ d) + x + 1859775393;
        return t >>> 32 - s | t << s;
    }
}
