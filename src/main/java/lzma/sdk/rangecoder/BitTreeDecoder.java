/*
 * Decodes fixed-width symbols one bit at a time from a range decoder, using a binary tree of
 * adaptive bit probabilities stored in a flat short array. The node index starts at 1, and each
 * decoded bit moves to child 2m or 2m+1, so a tree of N levels uses indices 1 to 2^N-1. Call init
 * before the first decode so that every probability starts from its initial value.
 */
package lzma.sdk.rangecoder;

import java.io.IOException;

public class BitTreeDecoder {
    private final short[] Models;
    private final int NumBitLevels;

    public BitTreeDecoder(final int numBitLevels) {
        NumBitLevels   = numBitLevels;
        Models         = new short[1 << numBitLevels];
    }

    public void init() {
        Decoder.initBitModels(Models);
    }

    /**
     * @param rangeDecoder
     * @return int
     * @throws IOException
     */
    public int decode(final Decoder rangeDecoder) throws IOException {
        int m = 1;

        for (int bitIndex = NumBitLevels; bitIndex != 0; bitIndex--) {
            m = (m << 1) + rangeDecoder.decodeBit(Models, m);
        }

        // After N bits, m lies in [2^N, 2^(N+1)), so removing the leading 1 leaves the symbol:
        // with N=3, bits 1,0,1 give m=13 and the method returns 5.
        return m - (1 << NumBitLevels);
    }

    /**
     * @param rangeDecoder
     * @return int
     * @throws IOException
     */
    public int reverseDecode(final Decoder rangeDecoder) throws IOException {
        int m = 1;
        int symbol = 0;

        for (int bitIndex = 0; bitIndex < NumBitLevels; bitIndex++) {
            final int bit = rangeDecoder.decodeBit(Models, m);
            m = (m << 1) + bit;
            // The first bit decoded becomes the least significant bit: with N=3, bits 1,1,0 give
            // symbol 3, where decode would give 6.
            symbol |= (bit << bitIndex);
        }

        return symbol;
    }

    /**
     * @param models
     * @param startIndex
     * @param rangeDecoder
     * @param NumBitLevels
     * @return int
     * @throws IOException
     */
    public static int reverseDecode(final short[] models, final int startIndex, final Decoder rangeDecoder, final int NumBitLevels) throws IOException {
        int m = 1;
        int symbol = 0;

        for (int bitIndex = 0; bitIndex < NumBitLevels; bitIndex++) {
            // startIndex places this tree inside a larger shared array, so only slots startIndex+1
            // to startIndex+2^N-1 are read.
            final int bit = rangeDecoder.decodeBit(models, startIndex + m);
            m = (m << 1) + bit;
            symbol |= (bit << bitIndex);
        }

        return symbol;
    }
}
