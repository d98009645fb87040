/*
 * A Random seeded from the clock, whose bounded nextInt avoids modulo bias.
 */
import java.util.Random;

public class TimeSeededRandom extends Random {
	public TimeSeededRandom() {
		super(System.currentTimeMillis());
	}
	
	public int nextInt(int bound) {
		int bits;
		if (bound <= 0) {
			throw new IllegalArgumentException("n must be positive");
		} else if ((bound & -bound) == bound) {
			return (int) ((long) bound * (long) this.next(31) >> 31);
		} else {
			int value;
			do {
				bits = this.next(31);
				value = bits % bound;
			} while (bits - value + (bound - 1) < 0);
			return value;
		}
	}
}
