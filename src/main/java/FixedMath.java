/**
 * Integer math built on two lookup tables: a 256-entry square-root table and a 1024-step cosine
 * table scaled to ±1023, where 1024 units make a full turn. initTables builds each table once;
 * isqrt calls it itself, but cosine, sine and angleOf read sineTable directly and need initTables
 * to have run first. isqrt shifts its input into table range for a seed and refines it; angleOf
 * turns a vector into a cosine and binary-searches the table for its angle.
 */
public final class FixedMath {
    private static short[] sqrtTable;
    private static short[] sineTable;

    public static final void initTables() {
        int i;
        int n;
        int k;
        int n2;
        if (FixedMath.sqrtTable == null) {
            FixedMath.sqrtTable = new short[256];
            for (i = 0; i < 256; ++i) {
                n = 0;
                k = 256;
                // Builds floor(sqrt(i*256)) one bit at a time from 256 down, keeping a bit only
                // while the square stays within i<<8, so i=4 gives 32 and every entry stays below
                // 256.
                for (n2 = i << 8; 0 != k; k >>= 1) {
                    if ((n ^= k) * n > n2) {
                        n ^= k;
                    }
                }
                FixedMath.sqrtTable[i] = (short)n;
            }
        }
        if (FixedMath.sineTable == null) {
            FixedMath.sineTable = new short[1024];
            int p = 0;
            int exp = 32768;
            short value;
            // p and exp start at (0, 32768) and are rotated by a small fixed step each pass; p>>5
            // scales the result to at most 1024, clamped to 1023, and the writes below mirror it
            // into all four quadrants of the cosine layout.
            for (i = 1; i <= 256; ++i) {
                p += 201 * exp >> 15;
                exp -= 201 * p >> 15;
                if ((value = (short)(p >> 5)) > 1023) {
                    value = 1023;
                }
                FixedMath.sineTable[256 - i] = value;
                FixedMath.sineTable[i + 767] = value;
                FixedMath.sineTable[i + 255] = (short)(-value);
                if (value > 1023) {
                    value = 1023;
                }
                FixedMath.sineTable[256 - i] = value;
                FixedMath.sineTable[i + 767] = value;
                FixedMath.sineTable[i + 255] = (short)(-value);
                FixedMath.sineTable[768 - i] = (short)(-value);
            }
            // Pins the quarter turns so the table is exactly 1023, 0, -1023 and 0 there.
            FixedMath.sineTable[0] = 1023;
            FixedMath.sineTable[256] = 0;
            FixedMath.sineTable[512] = -1023;
            FixedMath.sineTable[768] = 0;
        }
    }

    public static final int cosine(int angle) {
        return FixedMath.sineTable[angle & 1023];
    }

    public static final int sine(int angle) {
        return FixedMath.sineTable[256 - angle & 1023];
    }

    public static final int isqrt(int n) {
        int m;
        if (n < 0) {
            return 1;
        }
        if (FixedMath.sqrtTable == null) {
            initTables();
        }
        if (n < 65536) {
            if (n < 256) {
                // Below 256 the entry is 16*sqrt(n), so shifting by 4 gives the root: n=100 reads
                // 160 and returns 10.
                return FixedMath.sqrtTable[n] >> 4;
            }
            if (n >= 4096) {
                if (n >= 16384) {
                    m = FixedMath.sqrtTable[n >> 8] + 1;
                } else {
                    m = (FixedMath.sqrtTable[n >> 6] >> 1) + 1;
                }
            } else if (n >= 1024) {
                m = (FixedMath.sqrtTable[n >> 4] >> 2) + 1;
            } else {
                m = (FixedMath.sqrtTable[n >> 2] >> 3) + 1;
            }
            // The seed is rounded up by one and corrected here: n=20000 reads sqrtTable[78]=141, m
            // becomes 142, and 142*142 exceeds 20000, so 141 is returned.
            if (m * m > n) {
                --m;
            }
            return m;
        }
        if (n < 16777216) {
            if (n < 1048576) {
                if (n < 262144) {
                    m = FixedMath.sqrtTable[n >> 10] << 1;
                } else {
                    m = FixedMath.sqrtTable[n >> 12] << 2;
                }
            } else if (n < 4194304) {
                m = FixedMath.sqrtTable[n >> 14] << 3;
            } else {
                m = FixedMath.sqrtTable[n >> 16] << 4;
            }
            // Above 65535 the shifted seed is coarser, so one Newton step (m + n/m)/2, biased up
            // by one, refines it before the same downward correction.
            if ((m = m + 1 + n / m >> 1) * m > n) {
                --m;
            }
            return m;
        }
        if (n < 268435456) {
            if (n < 67108864) {
                m = FixedMath.sqrtTable[n >> 18] << 5;
            } else {
                m = FixedMath.sqrtTable[n >> 20] << 6;
            }
        } else if (n < 1073741824) {
            m = FixedMath.sqrtTable[n >> 22] << 7;
        } else {
            m = FixedMath.sqrtTable[n >> 24] << 8;
        }
        // From 2^24 up the seed is coarsest, so a second Newton step runs before the correction.
        m = m + 1 + n / m >> 1;
        if ((m = m + 1 + n / m >> 1) * m > n) {
            --m;
        }
        return m;
    }

    public static final int angleOf(int dx, int dy) {
        // Cosine of the vector scaled by 1024; the OR with 1 keeps the divisor non-zero for a zero
        // vector.
        int cos = (dx << 10) / (isqrt(dx * dx + dy * dy) | 1);
        int result = 0;
        int bit = 256;
        // Binary search over indices 0..511, where the table falls from 1023 to -1023, for the
        // largest index whose value is at least cos; dx=0, dy=5 gives cos 0 and lands on 256, a
        // quarter turn.
        while (0 != bit) {
            result ^= bit;
            if (FixedMath.sineTable[result] < cos) {
                result ^= bit;
            }
            bit >>= 1;
        }
        // A cosine cannot tell the two half-turns apart, so a negative dy mirrors the angle, then
        // it is wrapped into 0..1023.
        if (dy < 0) {
            result = -result;
        }
        return result & 1023;
    }

    public static int blendColor(int color1, int color2, int steps, int step) {
        int r1 = (color1 >> 16) & 255;
        int g1 = (color1 >> 8) & 255;
        int b1 = color1 & 255;
        int r2 = (color2 >> 16) & 255;
        int g2 = (color2 >> 8) & 255;
        int b2 = color2 & 255;
        // Each channel moves step/steps of the way: red 0 to 255 with steps 4 and step 1 gives 63;
        // steps of zero throws ArithmeticException, and bits above the low 24 are dropped.
        r1 = r1 + ((r2 - r1) * step) / steps;
        g1 = g1 + ((g2 - g1) * step) / steps;
        b1 = b1 + ((b2 - b1) * step) / steps;
        return (r1 << 16) | (g1 << 8) | b1;
    }
}
