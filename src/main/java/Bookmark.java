/**
 * Holds one saved page's name, URL and reading position, and converts it to and from the byte
 * record described below; id is set only when a bookmark is rebuilt from stored bytes. Equality
 * compares names, and also URLs unless the name is the very object Locale.LAST, so such entries
 * match whatever their URL.
 */
public class Bookmark {
	int           id;
	int           pos;
	String        name;
	String        url;

	// Layout: pos (4 bytes), name length (1 byte), name as UTF-16, url bytes
	byte[] pack() { 
		byte[] nameBytes = Converter.packString(name);
		byte[] urlBytes = url.getBytes();
		byte[] data = new byte[5 + nameBytes.length + urlBytes.length];
		Converter.packInt(data, 0, pos);
		data[4] = (byte)nameBytes.length;
		System.arraycopy(nameBytes, 0, data, 5, nameBytes.length);
		System.arraycopy(urlBytes, 0, data, 5+nameBytes.length, urlBytes.length);
		return data;
	}
	void unpack(byte[] data) {
		pos = Converter.unpackInt(data, 0);
		// Masked so that name lengths up to 255 read back as positive values.
		int nameLength = data[4] & 0xFF;
		name = Converter.unpackString(data, 5, nameLength);
		url = new String(data, 5+nameLength, data.length - 5 - nameLength);
	}


	public int hashCode() { 
		return url.hashCode() ^ name.hashCode();
	}

	public boolean equals(Object o) { 
		return o instanceof Bookmark && name.equals(((Bookmark)o).name) 
			&& (name == Locale.LAST || url.equals(((Bookmark)o).url));
	}

	Bookmark(int id, byte[] data) {
		this.id = id;
		unpack(data);
	}

	Bookmark(int pos, String name, String url) {
		this.pos = pos;
		this.name = name;
		this.url = url;
	}
}
