/*
 * Reads dialogue strings from the /dialogs.dat resource: a count, that many section offsets, then
 * sections of a UTF title, an int count and that many UTF texts. The constructor loads the offsets
 * and section 0. Each later loadSection reopens the resource and replaces the title and the
 * positive texts, while section 0's texts stay reachable through negative ids.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DialogText {
	String[] positiveTexts;
	String[] negativeTexts;
	int[] offsets;
	String title;
	public int count = 0;
	
	public DialogText() {
		this.loadOffsets();
		this.loadSection(0);
	}
	
	private void loadOffsets() {
		try {
			InputStream is = this.getClass().getResourceAsStream("/dialogs.dat");
			DataInputStream stream = new DataInputStream(is);
			this.count = stream.readInt();
			this.offsets = new int[this.count];

			for (int i = 0; i < this.count; ++i) {
				this.offsets[i] = stream.readInt();
			}

			stream.close();
			stream = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	// Section 0 fills the negative-index texts, every other section the positive ones
	public void loadSection(int section) {
		try {
			InputStream is = this.getClass().getResourceAsStream("/dialogs.dat");
			DataInputStream stream = new DataInputStream(is);
			// Each call opens a fresh stream, so offsets count bytes from the start of the file.
			stream.skipBytes(this.offsets[section]);
			this.title = stream.readUTF();
			int textCount = stream.readInt();
			if (textCount > 0) {
				if (section == 0) {
					this.negativeTexts = new String[textCount];
				}

				if (section > 0) {
					this.positiveTexts = new String[textCount];
				}
			}

			for (int i = 0; i < textCount; ++i) {
				if (section == 0) {
					this.negativeTexts[i] = stream.readUTF();
				}

				if (section > 0) {
					this.positiveTexts[i] = stream.readUTF();
				}
			}

			stream.close();
			stream = null;
			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public String getText(int id) {
		// Id -1 reads negativeTexts[0] and -2 reads [1]; ids from 0 read the last loaded non-zero
		// section.
		return id < 0 ? this.negativeTexts[-(id + 1)] : this.positiveTexts[id];
	}
	
	public String getTitle() {
		return this.title;
	}
}
