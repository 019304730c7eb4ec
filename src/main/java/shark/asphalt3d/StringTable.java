package shark.asphalt3d;

/**
 * Static helper for retrieving zero-delimited strings from a contiguous byte
 * buffer based on a packed offset table.  The index buffer holds an initial
 * little-endian 16-bit count followed by `count` 16-bit offsets into a
 * separate data buffer.  Each offset marks the start of the next string; the
 * byte before it is the string's null terminator, which is stripped off when
 * stored.
 */
final class StringTable {
	/**
	 * Returned by getString in place of a table that is not loaded or an index past the end of
	 * one.
	 */
	static String noString = "no string";
	// storage for up to five tables; each entry is populated by loading.
	static String[][] strings = new String[5][];

	/**
	 * Install a table parsed from a packed binary format.
	 * @param tableId which slot (0-4) to fill; silently does nothing if
	 *                {@code tableId} is out of range or the table is already
	 *                loaded or if the data array itself is null.
	 * @param data raw byte buffer containing all strings, concatenated and
	 *             null-terminated.
	 * @param indices packed indices array; see class javadoc.  If null the
	 *                data is treated as a contiguous sequence of strings using
	 *                the delimiter-scan fallback via {@link #loadSplit}.
	 * @return {@code true} if the table was newly created, {@code false} if
	 *         the arguments are invalid or the slot was already filled.
	 */
	static final boolean loadPacked(int tableId, byte[] data, byte[] indices) {
		if (tableId < 0 || tableId >= 5 || data == null) {
			return false;
		}
		// avoid overwriting an already loaded table
		if (strings[tableId] != null) {
			return false;
		}
		if (indices != null) {
			// The count is little-endian: bytes 0x03, 0x00 give 3. The offsets follow from byte 2,
			// two bytes each.
			int count = indices[0] & 0xff | (indices[1] & 0xff) << 8;
			strings[tableId] = new String[count];
			for (int i = 0; i < count; i++) {
				int prev = 0;
				if (i != 0) {
					prev = (indices[(i - 1) * 2 + 2] & 0xff) + (
							(indices[(i - 1) * 2 + 3] & 0xff) << 8);
				}
				// String i runs from the previous offset to one byte before offset i, which drops
				// the terminator. Offsets 4 and 9 give data[0..2] and data[4..7].
				int len = (indices[i * 2 + 2] & 0xff) + (
						(indices[i * 2 + 3] & 0xff) << 8) - prev - 1;
				try {
					// A string that fails to decode stays null in the table, and the method still
					// returns true.
					strings[tableId][i] = new String(data, prev, len, "ISO8859-1");
				} catch (Exception exception) {
					System.out.println("!!!exception!!! h01");
				}
			}
		} else {
			loadSplit(tableId, data);
		}
		return true;
	}

	/**
	 * Load a packed/contiguous buffer where the strings are simply separated by
	 * exactly one zero terminator each.  This method is used when no offset
	 * table is available.
	 * @param tableId slot index as described above; validated by caller.
	 * @param data buffer containing concatenated strings.
	 */
	static final void loadSplit(int tableId, byte[] data) {
		// This first pass only sizes the array, at one string per zero byte. Bytes after the last
		// zero are never stored, and "ab\0\0" yields "ab" and "".
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				count++;
			}
		}
		strings[tableId] = new String[count];
		int prev = 0;
		int index = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				int len = i - prev;
				try {
					strings[tableId][index++] = new String(data, prev, len, "ISO8859-1");
				} catch (Exception exception) {
					System.out.println("!!!exception!!! h02");
				}
				prev = i + 1;
			}
		}
	}

	/**
	 * Retrieve a previously loaded string.
	 * @param tableId the table index, ranging 0-4.
	 * @param index string index within that table.
	 * @return the string, or {@link #noString} when the arguments are out of
	 *         bounds or the table has not been loaded.
	 */
	static final String getString(int tableId, int index) {
		if (tableId < 0 || tableId >= 5
				|| strings[tableId] == null) {
			return noString;
		}
		if (index >= strings[tableId].length) {
			return noString;
		}
		return strings[tableId][index];
	}
}
