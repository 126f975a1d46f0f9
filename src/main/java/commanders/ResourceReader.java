package commanders;

import java.io.DataInputStream;
import java.io.InputStream;

class ResourceReader {

	InputStream stream;

	public ResourceReader(String filename) {
		// need to open a stream to the resource
		try {
			// The leading slash makes the name relative to the archive root, not this class's
			// package.
			stream =
				this.getClass().getResourceAsStream("/" +filename);
		} catch ( Exception e) { System.out.println(e); }

	}

	// read a number of bytes from the InputStream and return them;
	// returns null if they could not all be read
	public byte [] readBytes(int size) {

		System.gc();
		byte [] buf=null;
		try {
			buf = new byte[size];
			new DataInputStream(stream).readFully(buf,0,size);
		} catch ( Exception e) { System.out.println(e); buf=null; }
		// return the array of bytes read
		return buf;
	}

	// close the InputStream
	public void close() {
		try {
			stream.close();
			stream = null;
		} catch (Exception e) {
		}
	}

	public int readInt() throws Exception {
		byte [] buffer=new byte[4];
		new DataInputStream(stream).readFully(buffer,0,4);

		// return the integer number
		int answer= (((buffer[0] << 24) & 0xFF000000) | (buffer[1] << 16) & 0x00FF0000 |
			(buffer[2] << 8) & 0x0000FF00 | buffer[3] & 0x000000FF);
		return answer;
	}


}
