package com.miverel.esafeme.launcher.util;

/**
 * Implementation of Vernam cipher.
 *
 */

public class VernamCipher {
    /**
     * Ten symbols, so all position arithmetic is modulo 10. Every input byte must match one of
     * them.
     */
    private static final byte[] alphabet = new byte[]  {48, 49, 50, 51, 52, 53, 54, 55, 56, 57};

    /**
     * Encodes buffer using Vernam cipher method.
     * @param bufferToEncode   the buffer to encode
     * @param key              the key used for encoding
     * @return                 the resulting encoded buffer
     */
    public static byte[] encrypt(byte[] bufferToEncode, byte[] key) {
        byte[] encryptedBuffer;
        byte[] tabPositionByteBuffer = getAlphabetPositionBuffer(bufferToEncode);
        byte[] tabPositionByteKey = getAlphabetPositionBuffer(key);
        // Output length follows the key, not the buffer. A shorter buffer repeats cyclically, e.g.
        // length 3 uses positions 0,1,2,0,1,...
        byte[] tabEncode = new byte[key.length];

        int tabPositionsByteKeyLength = tabPositionByteKey.length;

        for (int i = 0; i < tabPositionsByteKeyLength; i++) {
            // Sum of positions modulo 10, e.g. key position 7 and buffer position 5 give (7+5)%10
            // = 2.
            tabEncode[i] = (byte) (( tabPositionByteKey[i] + tabPositionByteBuffer[i % tabPositionByteBuffer.length]) % alphabet.length);
        }

        // Process encrypted alphabet positions to bytes for the final buffer
        encryptedBuffer = alphabet(tabEncode);

        return encryptedBuffer;
    }

    /**
     * Decodes buffer using Vernam cipher method.
     * @param bytesBufferToDecode   the buffer to decode
     * @param keyBytesBuffer        the key used for decoding
     * @return                      the resulting decoded buffer
     */
    public static byte[] decrypt(byte[] bytesBufferToDecode, byte[] keyBytesBuffer) {

        byte[] decryptedBuffer;
        byte[] tabPositionByteBuffer = getAlphabetPositionBuffer(bytesBufferToDecode);
        byte[] tabPositionByteKey = getAlphabetPositionBuffer(keyBytesBuffer);
        // As in encrypt, the output length follows keyBytesBuffer and the other buffer repeats
        // cyclically.
        byte[] tabDecode = new byte[keyBytesBuffer.length];

        for (int i = 0; i < keyBytesBuffer.length; i++) {
            // Difference of positions wrapped into 0..9, e.g. 2 - 5 = -3, plus 10 gives 7, which
            // undoes the 7+5 step of encrypt.
            tabDecode[i] = (byte) (tabPositionByteKey[i] - tabPositionByteBuffer[i % tabPositionByteBuffer.length]);
            if (tabDecode[i] < 0) {
                tabDecode[i] = (byte) (tabDecode[i] + alphabet.length);
            }
        }

        decryptedBuffer = alphabet(tabDecode);

        return decryptedBuffer;
    }

    /**
     * Gets alphabet position array corresponding to bytes buffer if it is possible.
     * @return the alphabet position byte buffer if possible, null otherwise
     */
    private static byte[] getAlphabetPositionBuffer(byte[] bytesBuffer) {
        byte[] positionBuffer = new byte[bytesBuffer.length];

        for(int i=0; i<bytesBuffer.length; i++) {
            positionBuffer[i] = (byte)getAlphabetPosition(bytesBuffer[i]);
            // Stops at the first byte outside the alphabet and returns null for the whole buffer.
            if(positionBuffer[i] == -1) {
                return null;
            }
        }
        return positionBuffer;
    }

    /**
     * Returns the position of byte value in alphabet.
     * @param value byte to check
     * @return the position of byte value in alphabet, -1 if the value does not match any letter in alphabet.
     */
    private static int getAlphabetPosition(byte value) {
        for (int i = 0; i < alphabet.length; i++) {
            if (value == alphabet[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns alphabet byte array corresponding to the alphabet position bytes buffer.
     * @param bytesBuffer alphabet position bytes buffer
     * @return alphabet byte buffer corresponding to alphabet position bytes buffer.
     */
    private static byte[] alphabet(byte[] bytesBuffer) {
        byte[] alphabetBuffer = new byte[bytesBuffer.length];
        for (int i = 0; i < bytesBuffer.length; i++) {
            // Each position must be in 0..9; both callers only produce values in that range.
            alphabetBuffer[i] = alphabet[bytesBuffer[i]];
        }
        return alphabetBuffer;
    }

}
