package net.velberio.plusnetworking.crypto;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a stored key with a password and uses it to compute a Base64 encoded MAC of a payload.
 */
public final class CryptoHelper {
    // Shift applied to every character by decodeString
    private static int decodeShift;
    // Branch state updated along every routine of this class
    private static int branchSeed;
    private static int branchCounter;
    private static Charset charset;
    public String payload;
    private String encryptedKey;

    static {
        branchSeed = 0;
        branchCounter = 1;
        initDecodeShift();
        int start = branchSeed + 122 - 1;
        branchCounter = start % 128;
        String charsetName;
        switch (start % 2 != 0 ? 58 : 1) {
            case 1:
                charsetName = decodeString(false, new char[]{'\uffed', '\uffdf', '\ufffc', '\ufffb'}, 2, 103, 4).intern();
                break;
            default:
                charsetName = decodeString(false, new char[]{'\u0002', '\uffe9', '\ufff4', '\u0011', '\u0010'}, 3, 82, 5).intern();
                break;
        }
        int counter = branchCounter;
        int low = counter & 0xf;
        int combined = counter & 0xf | counter ^ 0xf;
        int mixed = ((low | combined) << 1) - (combined ^ low);
        branchSeed = mixed % 128;
        switch (mixed % 2 != 0 ? 42 : 89) {
            case 42:
                charset = Charset.forName(charsetName);
                try {
                    ((CryptoHelper) null).superHashCode();
                    break;
                } catch (Throwable caught) {
                    throw caught;
                }
            default:
                charset = Charset.forName(charsetName);
                break;
        }
    }

    /**
     * Shifts each character by the given offset, rotates the result and optionally reverses it.
     */
    private static String decodeString(boolean reverse, char[] input, int rotation, int offset, int length) {
        try {
            int next = branchCounter + 17;
            branchSeed = next % 128;
            char[] output;
            int index;
            switch (next % 2 != 0 ? 2 : 53) {
                case 2:
                    output = new char[length];
                    index = 0;
                    break;
                default:
                    output = new char[length];
                    index = 0;
                    break;
            }
            while (true) {
                Exception failure;
                switch (index < length ? 94 : 12) {
                    case 94:
                        {
                            int step = branchCounter + 107;
                            branchSeed = step % 128;
                            if (step % 2 != 0) {
                                output[index] = (char) (input[index] * offset);
                                char current = output[index];
                                try {
                                    output[index] = (char) (current * decodeShift);
                                    index += 46;
                                    continue;
                                } catch (Exception caught) {
                                    failure = caught;
                                    break;
                                }
                            }
                            output[index] = (char) (input[index] + offset);
                            output[index] -= decodeShift;
                            index++;
                            continue;
                        }
                    default:
                        {
                            if (rotation > 0) {
                                char[] copy = new char[length];
                                System.arraycopy(output, 0, copy, 0, length);
                                System.arraycopy(copy, 0, output, length - rotation, rotation);
                                System.arraycopy(copy, rotation, output, 0, length - rotation);
                            }
                            char[] result;
                            reversal: switch (reverse ? 0 : 1) {
                                case 0:
                                    {
                                        result = new char[length];
                                        int position = 0;
                                        while (true) {
                                            switch (position < length ? 0 : 1) {
                                                case 1:
                                                    {
                                                        int step = branchSeed + 17;
                                                        branchCounter = step % 128;
                                                        break reversal;
                                                    }
                                                default:
                                                    result[position] = output[length - position - 1];
                                                    position++;
                                                    try {
                                                        int step = branchSeed + 125;
                                                        branchCounter = step % 128;
                                                        continue;
                                                    } catch (Exception caught) {
                                                        failure = caught;
                                                        throw failure;
                                                    }
                                            }
                                        }
                                    }
                                default:
                                    result = output;
                                    break;
                            }
                            return new String(result);
                        }
                }
                throw failure;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public CryptoHelper(String payload, String key) {
        this.payload = "";
        this.encryptedKey = "";
        this.payload = payload;
        this.encryptedKey = key;
    }

    /**
     * Digests the password and uses the first 32 bytes of the digest as key material.
     */
    @Nullable
    private static SecretKeySpec deriveKey(String password) {
        int next = branchSeed + 101;
        branchCounter = next % 128;
        SecretKeySpec spec;
        failed: {
            Exception failure;
            unexpected: {
                byte[] bytes;
                char[] algorithm;
                try {
                    if (false) {
                        throw (NoSuchAlgorithmException) null;
                    }
                    bytes = password.getBytes(charset);
                    algorithm = new char[7];
                } catch (NoSuchAlgorithmException caught) {
                    break failed;
                } catch (Exception caught) {
                    failure = caught;
                    break unexpected;
                }
                algorithm[0] = '\u0005';
                algorithm[1] = '\ufff1';
                algorithm[2] = '\ufff6';
                algorithm[3] = '\ufff9';
                algorithm[4] = '\ufffa';
                algorithm[5] = '\u0017';
                algorithm[6] = '\f';
                int beforeDigest = branchSeed;
                int mixedBefore = ((-(-44) | beforeDigest) << 1) - (beforeDigest ^ -(-44)) - 1;
                branchCounter = mixedBefore % 128;
                try {
                    byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance(decodeString(false, algorithm, 5, 74, 7).intern()).digest(bytes),
                            32);
                    spec = new SecretKeySpec(keyBytes,
                            decodeString(false,
                            new char[]{'\u001d', '\u0020', '\u0020', '\u0025', '\u002a', '\u0023', '\ufffd', '\u0001', '\u000f', '\uffeb', '\uffff', '\ufffe', '\uffff', '\uffeb', '\f', '\u0007', '\uffff', '\u000f', '\ufff1', '\f'}, 6, 82, 20).intern());
                } catch (NoSuchAlgorithmException caught) {
                    break failed;
                } catch (Exception caught) {
                    failure = caught;
                    break unexpected;
                }
                int afterDigest = branchSeed;
                int mixedAfter = (afterDigest | -(-54)) + (-(-54) & afterDigest) - ~-1 - 1;
                branchCounter = mixedAfter % 128;
                switch (mixedAfter % 2 == 0 ? 59 : 27) {
                    case 27:
                        return spec;
                    default:
                        try {
                            int trap = 89 / 0;
                            return spec;
                        } catch (Throwable caught) {
                            throw caught;
                        }
                }
            }
            new StringBuilder(decodeString(true,
                    new char[]{'\u001a', '\u0007', '\u001c', '\u000f', '\u0018', '\u000b', '\n', '\uffc6', '\u001f', '\u000b', '\ufff1', '\uffe0', '\n', '\u000b', '\u0012', '\u000f', '\u0007', '\f', '\uffc6', '\u0019', '\u0007', '\u000e', '\uffc6', '\u0014', '\u0015', '\u000f'}, 11, 104, 26).intern())
                    .append(failure.getMessage());
        }
        spec = null;
        int finalSeed = branchSeed;
        int mixedEnd = ((finalSeed | 0x7d) << 1) - ~-((finalSeed | 0x7d) & ~(finalSeed & 0x7d)) - 1;
        branchCounter = mixedEnd % 128;
        switch (mixedEnd % 2 == 0 ? 43 : 8) {
            case 43:
                try {
                    ((CryptoHelper) null).superHashCode();
                    break;
                } catch (Throwable caught) {
                    throw caught;
                }
            default:
                break;
        }
        return spec;
    }

    /**
     * Splits the data on a separator into Base64 cipher text and IV and decrypts it with a key derived from the password.
     */
    @Nullable
    private static String decrypt(String data, String password) {
        int startSeed = branchSeed;
        int startMixed = (startSeed | 0x3f) + (startSeed & 0x3f);
        branchCounter = startMixed % 128;
        String plain;
        done: {
            cryptoFailed: {
                Exception failure;
                unexpected: {
                    SecretKeySpec spec;
                    String separator;
                    try {
                        if (false) {
                            throw (NoSuchAlgorithmException) null;
                        }
                        if (false) {
                            throw (NoSuchPaddingException) null;
                        }
                        if (false) {
                            throw (BadPaddingException) null;
                        }
                        if (false) {
                            throw (InvalidKeyException) null;
                        }
                        if (false) {
                            throw (IllegalBlockSizeException) null;
                        }
                        spec = deriveKey(password);
                        separator = decodeString(false, new char[]{'\r'}, 1, 59, 1);
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException caught) {
                        break cryptoFailed;
                    } catch (Exception caught) {
                        failure = caught;
                        break unexpected;
                    }
                    int splitCounter = branchCounter;
                    int splitMixed = (splitCounter | 0x3d) + (splitCounter & 0x3d);
                    branchSeed = splitMixed % 128;
                    int splitParity = splitMixed % 2;
                    String[] parts;
                    byte[] iv;
                    try {
                        if (false) {
                            throw (NoSuchAlgorithmException) null;
                        }
                        if (false) {
                            throw (NoSuchPaddingException) null;
                        }
                        if (false) {
                            throw (BadPaddingException) null;
                        }
                        if (false) {
                            throw (InvalidKeyException) null;
                        }
                        if (false) {
                            throw (IllegalBlockSizeException) null;
                        }
                        switch (splitParity != 0 ? 8 : 24) {
                            case 8:
                                parts = data.split(separator.intern());
                                iv = Base64.decode(parts[0], Base64.NO_WRAP);
                                break;
                            default:
                                parts = data.split(separator.intern());
                                iv = Base64.decode(parts[1], Base64.NO_WRAP);
                                break;
                        }
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException caught) {
                        break cryptoFailed;
                    } catch (Exception caught) {
                        failure = caught;
                        break unexpected;
                    }
                    int cipherCounter = branchCounter;
                    int eight = -(-8);
                    int cipherSum = ((cipherCounter & eight) << 1) + (cipherCounter ^ eight);
                    int cipherMixed = ((-1 | cipherSum) << 1) - (cipherSum ^ -1);
                    branchSeed = cipherMixed % 128;
                    try {
                        byte[] cipherText = Base64.decode(parts[0], Base64.NO_WRAP);
                        Cipher instance = Cipher.getInstance(decodeString(false,
                                new char[]{'\u001d', '\u0020', '\u0020', '\u0025', '\u002a', '\u0023', '\ufffd', '\u0001', '\u000f', '\uffeb', '\uffff', '\ufffe', '\uffff', '\uffeb', '\f', '\u0007', '\uffff', '\u000f', '\ufff1', '\f'}, 6, 82, 20).intern());
                        instance.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
                        byte[] decrypted = instance.doFinal(cipherText);
                        plain = new String(decrypted);
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException caught) {
                        break cryptoFailed;
                    } catch (Exception caught) {
                        failure = caught;
                        break unexpected;
                    }
                    int doneStep = branchCounter + 125;
                    branchSeed = doneStep % 128;
                    int exitStep = branchCounter + 6 - 1;
                    branchSeed = exitStep % 128;
                    switch (exitStep % 2 != 0 ? 0 : 1) {
                        default:
                            break done;
                    }
                }
                new StringBuilder(decodeString(false,
                        new char[]{'\uffda', '\uffc0', '\uffe4', '\u0005', '\u0003', '\u0012', '\u0019', '\u0010', '\u0014', '\t', '\u000f', '\u000e', '\uffc0', '\u0006', '\u0001', '\t', '\f', '\u0005', '\u0004'}, 2, 110, 19).intern()).append(failure.getMessage());
                plain = null;
                break done;
            }
            plain = null;
        }
        int endCounter = branchCounter;
        int endMixed = ((endCounter & 0xb) << 1) + (endCounter & ~0xb | ~endCounter & 0xb);
        branchSeed = endMixed % 128;
        return plain;
    }

    static void initDecodeShift() {
        decodeShift = 14;
    }

    /**
     * Computes the Base64 encoded MAC of the payload, keyed with the stored key decrypted by the given password.
     */
    public final String sign(String payload, String key) {
        Exception failure;
        failed: {
            SecretKeySpec spec;
            try {
                byte[] bytes = decrypt(encryptedKey, key).getBytes();
                spec = new SecretKeySpec(bytes,
                        decodeString(true,
                        new char[]{'\ufff1', '\ufff8', '\u0003', '\u0013', '\u0011', '\u001d', '\ufff8', '\uffe1'}, 7,
                        94, 8).intern());
            } catch (Exception caught) {
                failure = caught;
                break failed;
            }
            int keySeed = branchSeed;
            int keyLow = ~(keySeed & 0x4f) & (keySeed | 0x4f);
            int keyHigh = (keySeed & 0x4f) << 1;
            int keyMixed = ((keyHigh & keyLow) << 1) + (keyLow ^ keyHigh);
            branchCounter = keyMixed % 128;
            String algorithm;
            try {
                algorithm = decodeString(true,
                        new char[]{'\ufff1', '\ufff8', '\u0003', '\u0013', '\u0011', '\u001d', '\ufff8', '\uffe1'}, 7,
                        94, 8).intern();
            } catch (Exception caught) {
                failure = caught;
                break failed;
            }
            int macSeed = branchSeed;
            int macMixed = ((macSeed ^ 0x3f | macSeed & 0x3f) << 1) - ~-(macSeed ^ 0x3f) - 1;
            branchCounter = macMixed % 128;
            byte[] mac;
            try {
                Mac instance = Mac.getInstance(algorithm);
                instance.init(spec);
                mac = instance.doFinal(payload.getBytes());
            } catch (Exception caught) {
                failure = caught;
                break failed;
            }
            int encodeSeed = branchSeed;
            int encodeBase = -87;
            int encodeNegated = -encodeBase;
            int encodeXor = (encodeNegated | encodeSeed) & ~(encodeSeed & encodeNegated);
            int encodeNegatedAgain = -encodeBase;
            int encodeCarry = (encodeSeed & encodeNegatedAgain) << 1;
            int encodeMixed = ((encodeXor | encodeCarry) << 1) - (encodeCarry ^ encodeXor);
            branchCounter = encodeMixed % 128;
            String encoded;
            try {
                encoded = Base64.encodeToString(mac, Base64.NO_WRAP);
            } catch (Exception caught) {
                failure = caught;
                break failed;
            }
            int returnSeed = branchSeed;
            int returnBase = -13;
            int returnNegated = -returnBase;
            int returnXor = returnNegated & ~returnSeed | ~returnNegated & returnSeed;
            int returnNegatedAgain = -returnBase;
            int returnCarry = -((returnSeed & returnNegatedAgain) << 1);
            int returnMixed = (-returnCarry | returnXor) + (-returnCarry & returnXor);
            branchCounter = returnMixed % 128;
            switch (returnMixed % 2 == 0 ? 67 : 60) {
                case 67:
                    try {
                        ((CryptoHelper) null).superHashCode();
                        return encoded;
                    } catch (Throwable caught) {
                        throw caught;
                    }
                default:
                    return encoded;
            }
        }
        new StringBuilder(decodeString(true,
                new char[]{'\u000b', '\u0012', '\u000f', '\u0007', '\f', '\uffc6', '\r', '\u0014', '\u000f', '\u0014', '\r', '\u000f', '\ufff9', '\uffc6', '\uffd3', '\uffc6', '\n'}, 13, 104, 17).intern())
                .append(failure.getMessage());
        return null;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
