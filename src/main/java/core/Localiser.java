/*
 * Looks up translated strings by key in a static table filled from a DataInputStream, and puts
 * values into '@' slots. The languages table ties each code to a resource path and a display name.
 * load merges key/value pairs into the shared table, and get falls back to the key itself. Each
 * format overload turns numbers into text and passes the looked-up pattern to a DwellerUtils
 * slot-replacing helper.
 */
package core;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import logging.Log;
import logging.Logger;

public class Localiser {

	private static Logger log = Log.getLogger("Localiser");
	
	/**
	 * Each row is code, resource path, display name, and getLanguageCode and getLanguageNames
	 * share the row index.
	 */
	public static final String[][] languages = new String[][] {
		{ "en", "languages/en.bin", "English" },
		{ "sv", "languages/sv.bin", "Svenska" },
		{ "es", "languages/es.bin", "Español" },
		{ "ru", "languages/ru.bin", "Русский язык" },
		{ "fr", "languages/fr.bin", "Français" },
		{ "pl", "languages/pl.bin", "Polski" },
		{ "cz", "languages/cz.bin", "Čeština" },
		{ "vi", "languages/vi.bin", "Tiếng Việt" },
	};
	
	private static Hashtable translations = new Hashtable();
	
	public static final String[] getLanguageNames() {
		String[] ret = new String[languages.length];
		for(int i = 0; i < languages.length; i++) {
			ret[i] = languages[i][2];
		}
		return ret;
	}
	
	public static final String getLanguageCode(int i) {
		return languages[i][0];
	}
	
	public static final String getLanguageFile(String lang) {
		// Codes are lower-cased first, so "SV" finds the Swedish row, and an unknown code yields
		// the English path instead of null.
		lang = lang.toLowerCase();
		for(int i = 0; i < languages.length; i++) {
			if(languages[i][0].equals(lang))
				return languages[i][1];
		}
		return "languages/en.bin";
	}
	
	public static final void load(DataInputStream dis) throws IOException {
		// The count is a signed 16-bit value, so a zero or negative count reads no pairs.
		int n = dis.readShort();
		while(--n >= 0) {
			String key = dis.readUTF();
			String value = dis.readUTF();
			// Empty values are not stored, so get returns the key itself for them.
			if(value.length() > 0) {
				translations.put(key,value);
			}
		}
		// The stream is closed here, so callers must not read from it after load.
		dis.close();
	}
	public static void clear() {
		translations.clear();
	}
	public static final String get(String key) {
		if(key == null)
			return "";
		String value = (String) translations.get(key);
		// A missing key comes back unchanged: get("menu.quit") with no entry returns "menu.quit".
		return value != null ? value : key;
	}
	public static final String format(String key,String value) {
		return DwellerUtils.replaceSlot0(get(key),"@",value);
	}
	public static final String format(String key,int value) {
		return format(key,""+value);
	}
	public static final String format(String key,int value1,int value2) {
		return format(key,""+value1,""+value2);
	}
	public static final String format(String key,int value1,String value2) {
		return format(key,""+value1,value2);
	}
	public static final String format(String key,String value1,int value2) {
		return format(key,value1,""+value2);
	}
	public static final String format(String key,String value1,int value2,String value3) {
		return format(key,value1,""+value2,value3);
	}
	public static final String format(String key,String value1,String value2) {
		return DwellerUtils.replaceSlots01(get(key),"@",value1,value2);
	}
	public static final String format(String key,String value1,String value2,String value3) {
		return DwellerUtils.replaceSlots012(get(key),"@",value1,value2,value3);
	}
	public static final String format(String key,String value1,String value2,String value3,String value4) {
		return DwellerUtils.replaceSlots0123(get(key),"@",value1,value2,value3,value4);
	}
}
