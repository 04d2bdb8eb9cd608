/*
 * Small integer helpers: byte packing, range clamping, random numbers drawn from one shared
 * Random, and in-place exchange sorts of index arrays by the y of ResourceLoader.objectSprites.
 */
import java.util.Random;

public final class MathUtil {
	private static Random random = new Random();

	static {
		// sin(0..90 degrees) in 5 degree steps, scaled by 10000; never read
		int[] sineTable = {0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};
	}

	/**
	 * Big-endian unsigned pair: (1, -1) gives 256 + 255 = 511.
	 */
	public static int packBytes(final byte highByte, final byte lowByte) {
		return (highByte & 0xFF) << 8 | (lowByte & 0xFF);
	}

	/**
	 * max is checked first, so when min > max any value at or below max that is under min returns
	 * min.
	 */
	public static int clamp(final int value, final int min, final int max) {
		int result = max;
		if (value <= max && (result = value) < min) {
			result = min;
		}
		return result;
	}

	public static short unsignedByte(final byte b) {
		return (short)(b & 0xFF);
	}

	/**
	 * Inactive entries never move; the active ones are reordered by ascending y within the slots
	 * they occupy. Sorts in place and returns the same array.
	 */
	public static int[] sortVisibleByY(final int[] array) {
		for (int length = array.length, i = 0; i < length - 1; ++i) {
			if (ResourceLoader.objectSprites[array[i]].active) {
				for (int j = i + 1; j < length; ++j) {
					if (ResourceLoader.objectSprites[array[j]].active && ResourceLoader.objectSprites[array[j]].y < ResourceLoader.objectSprites[array[i]].y) {
						final int n = array[j];
						array[j] = array[i];
						array[i] = n;
					}
				}
			}
		}
		return array;
	}

	public static int[] sortByY(final int[] array) {
		for (int length = array.length, i = 0; i < length - 1; ++i) {
			for (int j = i + 1; j < length; ++j) {
				if (ResourceLoader.objectSprites[array[j]].y < ResourceLoader.objectSprites[array[i]].y) {
					final int n = array[j];
					array[j] = array[i];
					array[i] = n;
				}
			}
		}
		return array;
	}

	/**
	 * Inclusive of both ends: (13, 17) adds 0 to 4 to 13.
	 */
	public static int randomRange(final int min, final int max) {
		return Math.abs(MathUtil.random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Argument order does not matter; equal arguments return that value without drawing a random
	 * number.
	 */
	public static int randomBetween(int first, int second) {
		if (second != first) {
			if (second >= first) {
				final int swap = second;
				second = first;
				first = swap;
			}
			final int nextInt = MathUtil.random.nextInt();
			first = (nextInt < 0 ? -nextInt : nextInt) % (first - second + 1) + second;
		}
		return first;
	}
}
