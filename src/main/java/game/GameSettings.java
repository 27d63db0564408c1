/*
 * Keeps user settings as string values in a Hashtable, seeded with defaults in the constructor and
 * overlaid from the "settings" storage record by load. Flags are stored as "1" or "0". Every
 * public setter goes through putAndSave, which notifies CHANGE_OBSERVERS with the key name and
 * rewrites the whole record. Getters read only the map, so load should run before their values are
 * relied on.
 */
package game;

import core.ListenerList;
import logging.Log;
import logging.Logger;
import platform.Storage;
import util.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class GameSettings {

    /**
     * Notified with the setting name on every put, including each entry read by load.
     */
    public final static ListenerList CHANGE_OBSERVERS = new ListenerList();
    
    private static Logger LOGGER = Log.getLogger("GameSettings");

    /**
     * cycleDpadScale steps through these in order; the default is index 2, "1.25".
     */
    private final String[] DPAD_SCALES = {"0.75", "1.0", "1.25", "1.5", "1.75", "2.0"};

    private final String[] DPAD_POSITIONS = {"LEFT", "RIGHT"};

    private Hashtable settings = new Hashtable();

    private Storage store;

    /**
     * Every key this class sets has a default here except DEFAULTLANGUAGE, which stays absent
     * until it is set or loaded.
     */
    public GameSettings(Storage settingsStore) {
        LOGGER.debug("GameSettings()");
        this.store = settingsStore;
        settings = new Hashtable();
        settings.put("SHOWHELP", "1");
        settings.put("USELARGETILES", "0");
        settings.put("SHOWDPAD", "1");
        settings.put("DPADSCALE", DPAD_SCALES[2]);
        settings.put("DPADPOSITION", DPAD_POSITIONS[0]);
        settings.put("MINIMAP", "0");
        settings.put("MINIMAPRECTANGLE", "1");
        settings.put("DISABLEMOREPROMPTS", "1");
        settings.put("DISABLETAPTOMOVE", "1");
        settings.put("DISABLETAPTOMOVEWITHDPAD", "0");
        settings.put("FULLSCREENMODE", "1");
        settings.put("SHOWMESSAGELOG", "1");
        settings.put("MUSICON", "1");
    }

    /**
     * Stored entries overwrite the defaults one by one and unknown keys are added; keys missing
     * from the record keep their defaults. firstRun is set only when the record is absent.
     */
    public void load() {
        if (!store.exists("settings")) {
            firstRun = true;
            return;
        }
        try {
            DataInputStream dataIn = store.open("settings");
            // The count is one signed byte, so only 1 to 127 entries are read; save writes the low
            // eight bits of the map size.
            byte numSettings = dataIn.readByte();
            for (; numSettings > 0; numSettings--) {
                putSetting(dataIn.readUTF(), dataIn.readUTF());
            }
            dataIn.close();
        } catch (Exception e) {
            GameHandler.getInstance().handleError("Unable to load settings", e);
        }
    }

    /**
     * Writes the byte count, then key/value pairs in the layout load expects. Called after each
     * change, so every setter rewrites every entry.
     */
    private final void save() {
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteArrayStream);
        Enumeration keys = settings.keys();
        String nextKey, nextVal;
        try {
            dataOut.writeByte(settings.size());
            while (keys.hasMoreElements()) {
                nextKey = (String) keys.nextElement();
                nextVal = (String) settings.get(nextKey);
                dataOut.writeUTF(nextKey);
                dataOut.writeUTF(nextVal);
            }
            this.store.write("settings", byteArrayStream);
            dataOut.close();
        } catch (Exception e) {
            GameHandler.getInstance().handleError("Unable to save settings", e);
        }
    }

    public boolean hasSetting(String settingName) {
        return settings.containsKey(settingName);
    }

    private void setFlag(String settingName, boolean value) {
        putAndSave(settingName, value ? "1" : "0");
    }

    private void putAndSave(String settingName, String value) {
        putSetting(settingName, value);
        save();
    }

    private void putSetting(String settingName, String value) {
        settings.put(settingName, value);
        CHANGE_OBSERVERS.notifyListeners(settingName);
    }

    public boolean getFlag(String settingName) {
        String value = (String) settings.get(settingName);
        // A missing key reads as false, and any value other than "1" counts as false too.
        return value == null ? false : value.equals("1");
    }

    public int getInt(String settingName) {
        return ColorUtil.parseInt((String) settings.get(settingName));
    }

    public String getString(String settingName) {
        // Returns null for a key with no default and no stored value, such as DEFAULTLANGUAGE
        // before it is set.
        return (String) settings.get(settingName);
    }

    public void setDefaultLanguage(String languageCode) {
        this.putAndSave("DEFAULTLANGUAGE", languageCode);
    }

    public void showHelp() {
        setFlag("SHOWHELP", true);
    }

    public void hideHelp() {
        setFlag("SHOWHELP", false);
    }

    public void enableMusic() {
        setFlag("MUSICON", true);
    }

    public void disableMusic() {
        setFlag("MUSICON", false);
    }

    public void enableMinimap() {
        setFlag("MINIMAP", true);
    }

    public void disableMinimap() {
        setFlag("MINIMAP", false);
    }

    public void enableMinimapRectangle() {
        setFlag("MINIMAPRECTANGLE", true);
    }

    public void disableMinimapRectangle() {
        setFlag("MINIMAPRECTANGLE", false);
    }

    public void disableMorePrompts() {
        setFlag("DISABLEMOREPROMPTS", true);
    }

    public void enableMorePrompts() {
        setFlag("DISABLEMOREPROMPTS", false);
    }

    /**
     * Clears both tap-to-move flags, saving and notifying twice; disableTapToMove sets only the
     * first.
     */
    public void enableTapToMove() {
        setFlag("DISABLETAPTOMOVE", false);
        setFlag("DISABLETAPTOMOVEWITHDPAD", false);
    }

    public void disableTapToMove() {
        setFlag("DISABLETAPTOMOVE", true);
    }

    public void enableTapToMoveWithDpad() {
        setFlag("DISABLETAPTOMOVEWITHDPAD", false);
    }

    public void disableTapToMoveWithDpad() {
        setFlag("DISABLETAPTOMOVEWITHDPAD", true);
    }

    public void useSmallTiles() {
        setFlag("USELARGETILES", false);
    }

    public void useLargeTiles() {
        setFlag("USELARGETILES", true);
    }

    public void showDpad() {
        setFlag("SHOWDPAD", true);
    }

    public void hideDpad() {
        setFlag("SHOWDPAD", false);
    }

    public void showMessageLog() {
        setFlag("SHOWMESSAGELOG", true);
    }

    public void hideMessageLog() {
        setFlag("SHOWMESSAGELOG", false);
    }

    /**
     * Example: "1.25" at index 2 becomes "1.5", and "2.0" at index 5 wraps to "0.75". A null or
     * unlisted value falls back to index 0.
     */
    public void cycleDpadScale() {
        String current = getString("DPADSCALE");
        int nextIndex = -1;
        for (int i = 0; i < DPAD_SCALES.length; i++) {
            if (DPAD_SCALES[i].equals(current)) {
                nextIndex = (i + 1) % DPAD_SCALES.length;
                break;
            }
        }
        if (nextIndex == -1) {
            nextIndex = 0;
        }
        this.putAndSave("DPADSCALE", DPAD_SCALES[nextIndex]);
    }

    /**
     * Same stepping as cycleDpadScale, so with two entries it toggles LEFT and RIGHT, and an
     * unlisted value becomes LEFT.
     */
    public void cycleDpadPosition() {
        String current = getString("DPADPOSITION");
        int nextIndex = -1;
        for (int i = 0; i < DPAD_POSITIONS.length; i++) {
            if (DPAD_POSITIONS[i].equals(current)) {
                nextIndex = (i + 1) % DPAD_POSITIONS.length;
                break;
            }
        }
        if (nextIndex == -1) {
            nextIndex = 0;
        }
        this.putAndSave("DPADPOSITION", DPAD_POSITIONS[nextIndex]);
    }

    public void enableFullscreen() {
        setFlag("FULLSCREENMODE", true);
    }

    public void disableFullscreen() {
        setFlag("FULLSCREENMODE", false);
    }

    /**
     * The stored key is USELARGETILES, so small tiles are the inverse of that flag;
     * isMorePromptsEnabled likewise inverts DISABLEMOREPROMPTS.
     */
    public boolean isSmallTiles() {
        return !getFlag("USELARGETILES");
    }

    public boolean isHelpShown() {
        return getFlag("SHOWHELP");
    }

    public boolean isDpadShown() {
        return getFlag("SHOWDPAD");
    }

    public boolean isMinimapShown() {
        return getFlag("MINIMAP");
    }

    public boolean isMorePromptsEnabled() {
        return !getFlag("DISABLEMOREPROMPTS");
    }

    public boolean isTapToMoveDisabled() {
        return getFlag("DISABLETAPTOMOVE");
    }

    public boolean isTapToMoveWithDpadDisabled() {
        return getFlag("DISABLETAPTOMOVEWITHDPAD");
    }

    public boolean isFullscreen() {
        return getFlag("FULLSCREENMODE");
    }

    public boolean isMinimapRectangle() {
        return getFlag("MINIMAPRECTANGLE");
    }

    public boolean isMessageLogShown() {
        return getFlag("SHOWMESSAGELOG");
    }

    public boolean isMusicOn() {
        return getFlag("MUSICON");
    }


    /** True when no settings were stored before this run. */
    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Set only by load when no settings record exists, and never cleared.
     */
    private boolean firstRun = false;
}
