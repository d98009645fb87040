/*
 * Loads locale text from a /<path>.tx2 resource into static tables, which get, wrapPair, format
 * and getArray then index, so load must run before any lookup. loaded is cleared first and set
 * only after readAll reaches the end, so a failed read leaves it false. The file's sections come
 * in a fixed order: plain strings, prefix/suffix pairs, format templates, string arrays, then
 * templates that point into the string arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
	public static String[] titles = null;
	public static String[] subtitles = null;
	public static String localeCode = "de";

	private static String[] strings;
	private static String[][] pairs;
	private static byte[][] argOrder;
	private static String[][] argLiterals;
	private static String[][] stringArrays;
	private static String[][][] templates;
	private static boolean loaded = false;

	public static final String get(int index) {
		return strings[index];
	}

	public static final String wrapPair(int index, String value) {
		return (new StringBuffer()).append(pairs[index][0]).append(value).append(pairs[index][1]).toString();
	}

	/**
	 * Builds a string from the literal parts of a template, inserting the
	 * arguments in the template's order.
	 */

	public static final String format(int index, String[] value) {
		// literals needs one more entry than order. With order {1,0}, literals {"A ", " B ", "."}
		// and value {"x","y"}, the result is "A y B x.".
		byte[] order = argOrder[index];
		String[] literals = argLiterals[index];
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < order.length; ++i) {
			buffer.append(literals[i]);
			buffer.append(value[order[i]]);
		}

		buffer.append(literals[literals.length - 1]);

		return buffer.toString();
	}

	public static final String[] getArray(int index) {
		return stringArrays[index];
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void load(String path) throws IOException {
		loaded = false;
		// The resource is looked up through String's class, and the leading slash makes the name
		// absolute.
		InputStream is = (path.getClass()).getResourceAsStream((new StringBuffer()).append("/").append(path).append(".").append("tx2").toString());
		if (is != null) {
			try {
				readAll(new DataInputStream(is));
			} finally {
				is.close();
			}
		} else {
			throw new IOException((new StringBuffer()).append("locale file \"/").append(path).append(".").append("tx2").append("\" was not found!").toString());
		}
	}

	private static void readAll(DataInputStream dis) throws IOException {
		int count = dis.readInt();
		strings = new String[count];

		int i;
		for (i = 0; i < count; ++i) {
			strings[i] = dis.readUTF();
		}

		count = dis.readInt();
		pairs = new String[count][2];

		for (i = 0; i < count; ++i) {
			pairs[i][0] = dis.readUTF();
			pairs[i][1] = dis.readUTF();
		}

		count = dis.readInt();
		argLiterals = new String[count][];
		argOrder = new byte[count][];

		int j;
		for (i = 0; i < count; ++i) {
			// Both counts in a format entry are read as signed bytes, so each holds at most 127
			// items.
			j = dis.readByte();
			argOrder[i] = new byte[j];

			int k;
			for (k = 0; k < j; ++k) {
				argOrder[i][k] = dis.readByte();
			}

			j = dis.readByte();
			argLiterals[i] = new String[j];

			for (k = 0; k < j; ++k) {
				argLiterals[i][k] = dis.readUTF();
			}
		}

		count = dis.readInt();
		stringArrays = new String[count][];

		for (i = 0; i < count; ++i) {
			short arrayLength = dis.readShort();
			stringArrays[i] = new String[arrayLength];

			for (j = 0; j < arrayLength; ++j) {
				stringArrays[i][j] = dis.readUTF();
			}
		}

		count = dis.readInt();
		templates = new String[count][][];

		for (i = 0; i < count; ++i) {
			short templateLength = dis.readShort();
			templates[i] = new String[templateLength][];

			for (j = 0; j < templateLength; ++j) {
				short arrayIndex = dis.readShort();
				// Templates store references into stringArrays, which must already be filled, so
				// this section has to come after it in the file.
				templates[i][j] = stringArrays[arrayIndex];
			}
		}

		loaded = true;
	}

	private StringTable() {
	}
}
