/*
 * Encrypts and decrypts strings of ASCII digits with a repeating numeric key. Each byte is turned
 * into its index in the digit alphabet and combined with the key digit at the same position,
 * cycling through the key. The result is mapped back to a digit. Encrypt adds modulo 10 and
 * decrypt subtracts, so decrypt undoes encrypt under the same key.
 */
package com.miverel.esafeme.launcher;

public class VernamCipher {
    // Version de l'alphabet utilisé pour l'algorithme de cryptage Vernam
    private static final byte[] alphabet = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57}; // 0...9

    public static byte[] encrypt(byte[] key, byte[] message) {
        byte[] keyPositionBuffer = getAlphabetPositionBuffer(key);
        byte[] messagePositionBuffer = getAlphabetPositionBuffer(message);

        byte[] cipherMessagePositionBuffer = new byte[message.length];
        for (int i = 0; i < messagePositionBuffer.length; i++)
            cipherMessagePositionBuffer[i] = (byte)((messagePositionBuffer[i] + keyPositionBuffer[i % keyPositionBuffer.length]) % alphabet.length);

        return alphabet(cipherMessagePositionBuffer);
    }

    public static byte [] decrypt(byte [] key, byte [] ciphermessage) {
        byte[] keyPositionBuffer = getAlphabetPositionBuffer(key);
        byte[] cipherMessagePositionBuffer = getAlphabetPositionBuffer(ciphermessage);

        byte[] phrasePositionBuffer = new byte[ciphermessage.length];
        for (int i = 0; i < ciphermessage.length; i++) {
            phrasePositionBuffer[i] = (byte)(cipherMessagePositionBuffer[i] - keyPositionBuffer[i % keyPositionBuffer.length]);
            // Subtraction can go negative: 2-7 = -5, plus 10 gives 5, restoring '5'.
            if (phrasePositionBuffer[i] < 0)
                phrasePositionBuffer[i] += alphabet.length;
        }

        return alphabet(phrasePositionBuffer);
    }

    private static byte [] getAlphabetPositionBuffer(byte [] buffer) {
        byte [] result = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            result[i] = (byte)getAlphabetPosition(buffer[i]);
            // Any byte outside the alphabet makes the whole buffer null rather than partial.
            if (result[i] == -1) {
                result = null;
                break;
            }
        }
        return result;
    }

    private static int getAlphabetPosition(byte b) {
        int result = -1;
        for (int i = 0; i < alphabet.length; i++) {
            if (b == alphabet[i])
            {
                result = i;
                break;
            }
        }
        return result;
    }

    private static byte [] alphabet(byte [] positionBuffer) {
        byte[] result = new byte[positionBuffer.length];
        for (int i = 0; i < positionBuffer.length; i++) {
            // Positions from encrypt and decrypt lie in 0 to 9, so they index the alphabet
            // directly.
            result[i] = alphabet[positionBuffer[i]];
        }
        return result;
    }
}
