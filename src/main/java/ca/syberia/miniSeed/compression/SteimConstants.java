package ca.syberia.miniSeed.compression;

import java.util.Arrays;
import java.util.List;

public  interface SteimConstants {
    /*
    Both Steim1 and Steim2 formats use word size of 4 bytes (32
    bits), therefore frame size of 64 bytes can accommodate
    a maximum of 16 words.
     */
    public static final int numberElementsPerFrame = 16;
    /**
     * 16 words of 4 bytes each make the 64-byte frame.
     */
    public static final int numberBytesPerFrame =
            numberElementsPerFrame * 4;
    public static final int bitsPerDecompressFlag = 2;
    /**
     * Binary 11, which keeps one 2-bit flag after shifting by bitsPerDecompressFlag.
     */
    public static final int maskForBottom2Bits = 3;
    /*
    Nibble values for Steim1 and Steim2 compression
     */
    public static final int noDifferences = 0;
    public static final int fourDifferences = 1;
    public static final int typeTwoDifferences = 2;
    public static final int typeThreeDifferences = 3;

    public static String[] steimKeyArray = {
        "F1 P4 W4 D C2 R1 P8 W4 D C2",
        "P0 W4 N15 S2,0,1", 
        "T0 X W4", 
        "T1 Y4 W1 D C2", 
        "T2 Y2 W2 D C2", 
        "T3 N0 W4 D C2"
    };

    public static final int steimFamilyType = 50;

    /**
     * Arrays.asList wraps the array rather than copying it, so changes to steimKeyArray show
     * through here, and this list cannot grow or shrink.
     */
    public static List steimKeys = Arrays.asList(steimKeyArray);

    public final static String steimName = "Steim";

}
