/*
 * Maps a file name's extension to a MIME type through a fixed lookup table, falling back to
 * generic binary data.
 */
package app.support;

import java.util.Hashtable;

/**
 * Mime-types table.
 */
public class MimeTypes {
	
	private static Hashtable mimeTypes = new Hashtable();

	static {
		mimeTypes.put(".png", "image/png");
		mimeTypes.put(".mp3", "audio/mpeg");
		mimeTypes.put(".wav", "audio/x-wav");
		mimeTypes.put(".mid", "audio/midi");
		mimeTypes.put(".amr", "audio/amr");
	}
	
	/**
	 * Uses the text from the last dot on, so "song.tar.MP3" gives ".mp3" and then "audio/mpeg". A
	 * name with no dot, or an extension missing from the table, yields "application/octet-stream".
	 */
	public static String getMimeType(final String filename) { //ex.- "abc.html"
		int index = filename.lastIndexOf('.');
		if (index == -1) {
			return "application/octet-stream";/*generic arbitrary binary data.*/
		}
		String type = filename.substring(index).toLowerCase();//ex.- ".html"
		String value = (String)mimeTypes.get(type);
		if (value == null) {
			value = "application/octet-stream";/*generic arbitrary binary data.*/
		}
		return value;//ex.-"text/html"
	}
}
