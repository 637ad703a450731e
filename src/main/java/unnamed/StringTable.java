package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A table of strings read from a resource: an int count followed by UTF
 * strings.
 */
public final class StringTable {
	private String[] strings;

	/**
	 * The name is resolved through String's class, so a name without a leading slash is looked up
	 * in java.lang. Pass an absolute path.
	 */
	public StringTable(String resource) {
		this(resource.getClass().getResourceAsStream(resource));
	}

	private StringTable(InputStream stream) {
		this.strings = readAll(stream);
	}

	public final int size() {
		return this.strings.length;
	}

	/**
	 * @param index
	 * @return the string at the index, or null when out of range
	 */
	public final String get(int index) {
		return index >= 0 && index < this.strings.length ? this.strings[index]
				: null;
	}

	public static String[] load(String resource) {
		return readAll(resource.getClass().getResourceAsStream(resource));
	}

	private static String[] readAll(InputStream stream) {
		try {
			DataInputStream in = (stream instanceof DataInputStream) ? ((DataInputStream) stream)
					: (new DataInputStream(stream));
			String[] strings;
			try {
				// A negative count throws NegativeArraySizeException.
				strings = new String[in.readInt()];
				for (int i = 0; i < strings.length; ++i)
					strings[i] = in.readUTF();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException ex) {
					}
			}
			return strings;
		} catch (IOException error) {
			// read errors are passed on without being declared
			throw StringTable.<RuntimeException> rethrow(error);
		}
	}

	public static String loadAt(String resource, int index) throws IOException {
		return readAt(resource.getClass().getResourceAsStream(resource), index);
	}

	/**
	 * Reads only the string at the given index, skipping the ones before it.
	 * 
	 * @param inputStream
	 * @param index
	 * @return the string, or null when the index is out of range
	 * @throws IOException
	 */
	private static String readAt(InputStream inputStream, int index)
			throws IOException {
		DataInputStream dataInputStream = inputStream instanceof DataInputStream ? (DataInputStream) inputStream
				: new DataInputStream(inputStream);
		try {
			String string = null;
			// An index that is negative or at least the count reads through the table and returns
			// null.
			for (int i = dataInputStream.readInt(), j = 0; j < i; j++) {
				if (j == index) {
					string = dataInputStream.readUTF();
					break;
				}

				// readUTF data begins with an unsigned short byte length, so skipping that many
				// bytes passes over one string.
				dataInputStream.skipBytes(dataInputStream.readUnsignedShort());
			}

			return string;
		} finally {
			if (dataInputStream != null)
				try {
					dataInputStream.close();
				} catch (IOException ignored) {
				}
		}
	}

	public final boolean equals(Object object) {
		if (object instanceof StringTable) {
			StringTable stringTable = (StringTable) object;
			if (this.strings.length != stringTable.strings.length) {
				return false;
			}

			for (int i = 0; i < this.strings.length; ++i) {
				if (!this.strings[i].equals(stringTable.strings[i])) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * The unchecked cast is erased. Inferred as RuntimeException at the call, it lets a checked
	 * exception escape undeclared. The return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
