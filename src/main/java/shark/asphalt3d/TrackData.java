/*
 * Parses a track's binary configuration resource into section records, names, checkpoint spans and
 * two small ranges, and builds paths to the track's files. The constructor stores the track number
 * in a static field before loading, so pathFor later builds paths for the most recently
 * constructed track. Parsing follows one fixed order using readString and readShort, and any
 * exception ends it early with only the fields read so far set.
 */
package shark.asphalt3d;

import java.io.InputStream;

final class TrackData {
	public String[] names;
	public short[][] checkpoints;
	public byte[][] sectionData;
	public short[] rangeA;
	public short[] rangeB;
	public short checkpointCount;
	public byte sectionCount;

	public static final String pathFor(byte kind) {
		// Track 3 with kind 4 gives "/Track03/road.bmp"; unknown kinds return null.
		String path = "/Track0" + trackIndex;
		switch (kind) {
			case 0:
				return path + "/track.cfg";
			case 1:
				return path + "/track.tr";
			case 2:
				return path + "/track.bg";
			case 3:
				return path + "/bg.bmp";
			case 4:
				return path + "/road.bmp";
			case 5:
				return path + "/fence.bmp";
			case 6:
				return path + "/sky.png";
			case 7:
				return path + "/billboard.bmp";
			default:
				return null;
		}
	}

	public static int trackIndex;

	private void load() {
		String cfgPath = pathFor((byte) 0);
		byte[] tmpBuf = new byte[1024];
		try {
			InputStream stream = cfgPath.getClass()
					.getResourceAsStream(cfgPath);


			stream.skip(1);
			readString(stream, tmpBuf);
			stream.skip(3);
			readString(stream, tmpBuf);
			readString(stream, tmpBuf);


			stream.read(tmpBuf, 0, 1);
			int count = tmpBuf[0];
			for (int idx = 0; idx < count; idx++) {
				readString(stream, tmpBuf);
			}


			stream.skip(count << 1);


			stream.read(tmpBuf, 0, 1);
			sectionCount = tmpBuf[0];
			// Each section is 34 bytes in the file; bytes 0..2, 8..15 and 16..32 are packed into
			// 28.
			sectionData = new byte[sectionCount][28];
			for (int s = 0; s < sectionCount; s++) {
				stream.read(tmpBuf, 0, 34);
				System.arraycopy(tmpBuf, 0, sectionData[s], 0, 3);
				System.arraycopy(tmpBuf, 8, sectionData[s], 3, 8);
				System.arraycopy(tmpBuf, 16, sectionData[s], 11, 17);
			}


			stream.read(tmpBuf, 0, 1);
			count = tmpBuf[0];
			for (int idx = 0; idx < count; idx++) {
				readString(stream, tmpBuf);
			}


			// Of these four bytes only 0 and 2 are kept, each as a signed byte.
			stream.read(tmpBuf, 0, 4);

			rangeA = new short[2];
			rangeA[0] = tmpBuf[0];
			rangeA[1] = tmpBuf[2];

			stream.read(tmpBuf, 0, 1);
			count = tmpBuf[0];
			names = new String[count];
			for (int idx = 0; idx < count; idx++) {
				names[idx] = readString(stream, tmpBuf);
			}


			stream.read(tmpBuf, 0, 1);
			checkpointCount = tmpBuf[0];
			checkpoints = new short[checkpointCount][5];
			for (int cp = 0; cp < checkpointCount; cp++) {
				// Each checkpoint is five little-endian shorts; Traffic reads the first two as
				// start and end segment.
				stream.read(tmpBuf, 0, 10);
				for (int f = 0; f < 5; f++) {
					checkpoints[cp][f] = readShort(tmpBuf, f << 1, (byte) 1);
				}
			}


			stream.read(tmpBuf, 0, 1);
			count = tmpBuf[0];

			rangeB = new short[count];
			for (int idx = 0; idx < count; idx++) {
				stream.read(tmpBuf, 0, 2);
				rangeB[idx] = readShort(tmpBuf, 0, (byte) 1);
			}

			stream.close();
		} catch (Exception exception) {
			System.out.println("!!!exception!!! n01");
		}
		System.gc();
	}


	/**
	 * Reads a one-byte length, then that many bytes into buf, decoded with the platform default
	 * charset; returns null when reading fails.
	 */
	private String readString(InputStream stream, byte[] buf) {
		String result = null;
		try {
			stream.read(buf, 0, 1);
			byte len = buf[0];
			stream.read(buf, 0, len);
			result = new String(buf, 0, len);
		} catch (Exception exception) {
			System.out.println("!!!exception!!! n02");
		}
		return result;
	}

	/**
	 * Bit 0 of order selects little-endian: bytes {0x34, 0x12} give 0x1234 with order 1 and 0x3412
	 * with order 0. Null data gives 0.
	 */
	public static final short readShort(byte[] data, int offset, byte order) {
		short num = 0;
		if (data != null) {
			if ((order & 0x1) != 0) {
				num = (short) ((data[offset + 1] & 0xFF) << 8
						| data[offset] & 0xFF);
			} else {
				num = (short) ((data[offset] & 0xFF) << 8
						| data[offset + 1] & 0xFF);
			}
		}
		return num;
	}

	public TrackData(int track) {
		trackIndex = track;
		load();
	}
}
