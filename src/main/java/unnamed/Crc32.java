/*
 * Computes the standard table-driven CRC-32 (reflected polynomial 0xEDB88320) of a byte range,
 * with the table built once in the static initializer.
 */
package unnamed;

public final class Crc32
{
	private static final int[] crcTable;

	public static long crc32(final byte[] data, int offset, final int length)
	{
		// The range is cut at the array end, and an empty range returns 0.
		final int end = Math.min(offset + length, data.length);
		int crc = -1;
		while (offset < end)
		{
			crc = Crc32.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8;
		}
		return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}

	static
	{
		crcTable = new int[256];
		for (int i = 0; i < 256; ++i)
		{
			int crc = i;
			int bit = 8;
			while (--bit >= 0)
			{
				if ((crc & 0x1) != 0x0)
				{
					crc = (0xEDB88320 ^ crc >>> 1);
				} else
				{
					crc >>>= 1;
				}
			}
			Crc32.crcTable[i] = crc;
		}
	}
}
