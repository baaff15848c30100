/*
 * Round-trips six symbols through the range coder. Each symbol is encoded twice onto one shared
 * byte stream, once by a forward bit tree and once by a reverse one. The stream is then decoded in
 * the same interleaved order, and each value is checked against the input.
 */
package lzma.sdk.rangecoder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BitTreeDecoderTest {

    @Test
    public void decodesWhatLzmaJavasEncoderWrote() throws Exception {
        // Every value fits in 6 bits (0 to 63), matching the tree depth of 6.
        int[] symbols = {0, 5, 63, 17, 17, 42};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Encoder rangeEncoder = new Encoder();
        rangeEncoder.setStream(out);
        rangeEncoder.init();
        BitTreeEncoder encoder = new BitTreeEncoder(6);
        // Each tree keeps its own probabilities, so the decoders must pair up the same way.
        BitTreeEncoder reverseEncoder = new BitTreeEncoder(6);
        encoder.init();
        reverseEncoder.init();
        for (int symbol : symbols) {
            encoder.encode(rangeEncoder, symbol);
            reverseEncoder.reverseEncode(rangeEncoder, symbol);
        }
        rangeEncoder.flushData();

        Decoder rangeDecoder = new Decoder();
        rangeDecoder.setStream(new ByteArrayInputStream(out.toByteArray()));
        rangeDecoder.init();
        BitTreeDecoder decoder = new BitTreeDecoder(6);
        BitTreeDecoder reverseDecoder = new BitTreeDecoder(6);
        decoder.init();
        reverseDecoder.init();
        for (int symbol : symbols) {
            assertEquals(symbol, decoder.decode(rangeDecoder));
            // Decode calls must alternate exactly as the encode loop did, or the shared stream
            // desynchronises.
            assertEquals(symbol, reverseDecoder.reverseDecode(rangeDecoder));
        }
    }
}
