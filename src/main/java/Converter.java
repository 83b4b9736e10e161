/**
 * Converts ints and strings to and from big-endian byte arrays, with four bytes per int and two
 * per char, high byte first, so each unpack method reverses its pack counterpart.
 */
public class Converter
{
	static void packInt(byte[] buf, int offs, int val) { 
		buf[offs] = (byte)(val >> 24);
		buf[offs+1] = (byte)(val >> 16);
		buf[offs+2] = (byte)(val >> 8);
		buf[offs+3] = (byte)val;
	}

	static int unpackInt(byte[] buf, int offs) { 
		// The first byte needs no mask because shifting by 24 pushes its sign-extension bits out.
		return (buf[offs] << 24) | ((buf[offs+1] & 0xFF) << 16) | ((buf[offs+2] & 0xFF) << 8) 
			| (buf[offs+3] & 0xFF);
	}

	static byte[] packString(String str) { 
		char[] chars = str.toCharArray();
		byte[] buf = new byte[chars.length*2];
		for (int i = 0; i < chars.length; i++) { 
			buf[i*2] = (byte)(chars[i] >> 8);
			buf[i*2+1] = (byte)chars[i];
		}
		return buf;
	}

	static String unpackString(byte[] buf, int offs, int len) { 
		// Here len counts bytes, so an odd len drops the last byte; len 5 yields two chars.
		char[] chars = new char[len >> 1];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char)((buf[offs+i*2] << 8) | (buf[offs+i*2+1] & 0xFF));
		}
		return new String(chars);
	}
}
