/*
 * Stand-in for the fixed-point library, written from its callers (Node, GameCanvas): 16.16
 * fixed-point numbers in an int, angles in fixed-point radians.
 */
package engine.math.fixed.util;

public final class FixedMath {
    public static final int PI = 205887;

    public static int toFixed(int i) {
        return i << 16;
    }

    public static int toInt(int f) {
        return f >> 16;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** Taylor series to x^9 after folding the angle into [-PI/2, PI/2] */
    public static int sin(int rad) {
        int x = rad % (2 * PI);
        if (x > PI) x -= 2 * PI;
        else if (x < -PI) x += 2 * PI;
        if (x > PI / 2) x = PI - x;
        else if (x < -PI / 2) x = -PI - x;
        int x2 = multiply(x, x);
        int term = x;
        int sum = x;
        for (int n = 2; n <= 8; n += 2) {
            term = -multiply(term, x2) / (n * (n + 1));
            sum += term;
        }
        return sum;
    }

    public static int cos(int rad) {
        return sin(rad + PI / 2);
    }
}
