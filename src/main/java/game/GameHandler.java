package game;

import ai.AiBehavior;
import ai.PlayerBot;
import anim.AnimationGroup;
import anim.FadeInOutAnimation;
import anim.SwitchViewAnimation;
import core.Direction;
import core.DwellerUtils;
import core.Listener;
import core.ListenerList;
import core.Localiser;
import core.Position;
import core.Rng;
import core.Tokenizer;
import dungeon.CellDataHandler;
import dungeon.Dungeon;
import dungeon.EffectDataHandler;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.Level;
import dungeon.QuestDataHandler;
import dungeon.ThemeDataHandler;
import platform.Canvas;
import platform.DataSource;
import platform.Graphics;
import platform.KeyEvent;
import platform.ProgressReporter;
import platform.Storage;
import effects.EntityFactory;
import effects.MapPieceHandler;
import effects.NameGenerator;
import effects.WorldGenerator;
import game.ui.RootPanel;
import game.ui.UiComponent;
import logging.Log;
import logging.LogListener;
import logging.Logger;
import quest.Quest;
import quest.QuestHandler;
import ui.GameUI;
import ui.BirthUI;
import ui.DebugMenu;
import ui.EntityInfoMenu;
import ui.EquipmentMenu;
import ui.GainLevelMenu;
import ui.GameOverUI;
import ui.InventoryScreen;
import ui.ItemAction;
import ui.LanguageSelectUI;
import ui.MapUI;
import ui.MenuUI;
import ui.GameMenuUI;
import ui.QuestDetailsUI;
import ui.QuestListUI;
import ui.SettingsMenu;
import ui.menu.BaseMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Acts as a layer between each of the screens. Starting a new game, loading a
 * game, executing commands all need to be handled across different screens.
 */
public class GameHandler implements Listener, LogListener {
    private static Logger log = Log.getLogger("GameHandler");
    public final ListenerList events = new ListenerList();

    private GameMap world = null;
    private Player player = null;

    private boolean over = false;

    // entity id of the player in the current game
    private int difficulty = -1;

    private long turn = 0;

    private long actionTurn = 0;

    private boolean separateMapSaves = false;

    // current screen ui, overlay ui etc.
    private GameUI currentScreen = null;
    private GameUI pendingScreen = null;

    // the actual screen size and rendering code
    private RootPanel display = null;

    private MapUI mapView;
    private InventoryScreen playScreen;
    private DebugMenu mainMenu;
    private MenuUI lastDialog;

    private Storage storage;
    private GameSettings settings;

    // recent log lines, at most 200 are kept
    private Vector logLines = new Vector();

    // random seed used to generate the game world
    private long randomSeed;

    // access to the target platform - storage, application, sounds etc.
    private DataSource platform;

    // app will not be playable until all resources are in place
    private boolean initialized = false;
    private boolean versionOk;
    private byte[] storedVersion;
    private byte[] currentVersion;

    private boolean autoPlaying = false;

    private GameHandler() {
        log.debug("GameHandler()");
        Log.addListener(this);

        // use current time as seed by default
        Rng.setSeed(System.currentTimeMillis());
        display = new RootPanel();
        UiComponent.repainter = display;
    }

    public static final GameHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Attach target platform
     */
    public final void attachPlatform(final DataSource source) {
        platform = source;
        UiComponent.canvas = source.getCanvas();
        display.updateSize();
    }

    public final RootPanel getDisplay() {
        return display;
    }

    private final boolean verifyVersion() {
        final byte[] current = getCurrentVersion();
        final byte[] stored = getStoredVersion();
        log.debug("verifyVersion() " + current + " " + stored);
        // Same major and minor version are compatible, and so is a minor step from 19 to 20; an
        // all-zero current version, as when the platform reports none, passes every check.
        final boolean ok = (current[0] == stored[0] && current[1] == stored[1])
                || (current[0] == stored[0] && current[1] == 20 && stored[1] == 19)
                || (current[0] == 0 && current[1] == 0 && current[2] == 0);
        if (!ok) {
            // A stored version that does not match wipes every file in storage, including
            // settings, key bindings and saves, before any of them are read.
            log.debug("verifyVersion() not ok. storage = " + storage);
            final String[] filenames = storage.list();
            if (filenames != null) {
                for (int n = 0; n < filenames.length; n++) {
                    storage.delete(filenames[n]);
                }
            }
        }
        return ok;
    }

    /**
     * Returns an array of three bytes representing the application version
     */
    public final byte[] getCurrentVersion() {
        if (currentVersion != null) {
            return currentVersion;
        }
        // The parsed version is kept, so the platform is asked only once; with no version string
        // the array stays all zero.
        currentVersion = new byte[3];
        final String version = platform.getVersion();
        if (version == null) {
            return currentVersion;
        }
        final Tokenizer t = new Tokenizer(version, ".");
        // Each dot-separated part must fit in a byte, or parseByte throws; missing minor or patch
        // parts become 0.
        currentVersion[0] = Byte.parseByte(t.next());
        currentVersion[1] = t.hasMore() ? Byte.parseByte(t.next()) : 0;
        currentVersion[2] = t.hasMore() ? Byte.parseByte(t.next()) : 0;
        return currentVersion;
    }

    /**
     * Returns an array of three bytes representing the last known application version
     */
    public final byte[] getStoredVersion() {
        if (storedVersion != null) {
            return storedVersion;
        }
        // When there is no "version" file, or it cannot be read, the stored version stays all
        // zero, which fails the check against any non-zero current major or minor.
        storedVersion = new byte[3];
        if (storage.exists("version")) {
            try {
                final DataInputStream in = storage.open("version");
                in.read(storedVersion);
                in.close();
            } catch (Exception e) {
            }
        }
        return storedVersion;
    }

    /**
     * Sets the version as currently deployed
     */
    private final void saveVersion(final byte[] version) {
        try {
            final ByteArrayOutputStream byos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byos);
            out.write(version);
            out.close();
            storage.write("version", byos);
        } catch (Exception e) {
        }
    }

    /**
     * Initialize engine, load settings, language and data files, and restore
     * a saved game if there is one
     */
    public final synchronized void init(final ProgressReporter progress) throws IOException {
        log.debug("init()");
        // A second call only repeats the prompt; the data files are loaded once per instance.
        if (isInitialized()) {
            progress.report(Localiser.get("INIT_PRESSANYKEY"));
            return;
        }
        initialized = false;

        storage = platform.getStorage();
        // Version checking must come before the settings load, because a mismatch deletes the
        // stored settings file.
        versionOk = verifyVersion();
        progress.report("..");

        // init settings
        if (settings == null) {
            // Settings are created only once, so this handler is added to the change observers
            // only once even if init is retried after a failure.
            settings = new GameSettings(storage);
            GameSettings.CHANGE_OBSERVERS.addListener(this);
            settings.load();
        }
        progress.report("...");

        // load language
        String locale = platform.getDefaultLanguage();
        if (settings.hasSetting("DEFAULTLANGUAGE")) {
            locale = settings.getString("DEFAULTLANGUAGE");
        }
        // The language must be loaded before any Localiser.get call below, as the progress texts
        // come from it.
        loadLanguage(locale);

        progress.report(Localiser.get("INIT_LOADING_EFFECTS"));
        loadEffects();

        // load game data
        progress.report(Localiser.get("INIT_LOADING_MONSTERS"));
        loadEntities();
        progress.report(Localiser.get("INIT_LOADING_QUESTS"));
        loadQuests();
        progress.report(Localiser.get("INIT_LOADING_NAMES"));
        // Data files are loaded in this order: effects, entities, quests, names, then map data;
        // the order is kept in case later tables refer to earlier ones.
        NameGenerator.loadNameData(platform.openFile("names.bin"));

        // initialize the map
        progress.report(Localiser.get("INIT_LOADING_WORLD"));
        CellDataHandler.load(platform.openFile("cells.bin"));
        ThemeDataHandler.load(platform.openFile("themes.bin"));
        Dungeon.load(platform.openFile("world.bin"));
        MapPieceHandler.loadAll(platform);

        // initialize non-static UI elements
        progress.report(Localiser.get("INIT_LOADING_INITIALIZINGUI"));
        // UI objects are created only after all data is in memory, and the map view needs the
        // world to exist.
        world = new GameMap();
        mainMenu = new DebugMenu(this);
        mapView = new MapUI(this);

        // setup the key preferences
        progress.report(Localiser.get("INIT_LOADING_KEYBINDINGS"));
        platform.loadKeyBindings();
        // Key bindings are loaded before the saved game, which may show screens that use them.
        GameCommand.load(storage);

        // attempt default load and handle failure
        if (storage.exists("save")) {
            progress.report(Localiser.get("INIT_LOADING_GAME"));
            try {
                loadGame();
            } catch (final Exception e) {
                log.warn("init() unable to load game " + e.getMessage());
                // A save that cannot be read is thrown away together with its maps, so the next
                // start does not fail on it again.
                deleteSavedMaps();
            }

            // validate one-off quests
            if (player != null) {
                Enumeration elements = player.getQuests();
                while (elements.hasMoreElements()) {
                    Quest quest = (Quest) elements.nextElement();
                    if (quest.isOneOff()) {
                        EntityData monster = quest.getTarget();
                        if (monster != EntityDataHandler.findMonster(monster.key)) {
                            log.warn("Inconsistency!");
                        }
                    }
                }
            }
        }
        // The current version is written on every init, so the next start compares against this
        // run even when the check failed.
        saveVersion(getCurrentVersion());

        // we're now initialized
        final String[] tips = DwellerUtils.split(Localiser.get("INIT_TOTD"), '|');
        progress.report(Rng.randomElement(tips) + "\n" + Localiser.get("INIT_PRESSANYKEY"));
        // Initialized is set only after every load succeeded; if one throws, a later init starts
        // again from the beginning.
        initialized = true;
        log.debug("init() DONE");
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads languages packs
     */
    public void loadLanguage(final String shortName) throws IOException {
        log.warn("loadLanguage() locale " + shortName);
        Localiser.clear();
        // English is loaded first and the chosen language over it, so keys the chosen pack lacks
        // still show English text.
        Localiser.load(platform.openFile("languages/en.bin"));
        Localiser.load(platform.openFile(Localiser.getLanguageFile(shortName)));

        // refresh all texts with new language
        if (isInitialized()) {
            EffectDataHandler.reinitEffects();
            EntityDataHandler.resetEntities();
            GameCommand.refreshDisplayNames();
            // Called after the first init, this assumes a screen has already been shown, since
            // currentScreen is dereferenced without a check.
            currentScreen.reloadText();
            mainMenu.reloadText();
            mapView.reloadText();
            currentScreen.reloadText();
            if (playScreen != null) {
                playScreen.reloadText();
            }
        }
    }

    private void loadEffects() throws IOException {
        EffectDataHandler.load(platform.openFile("effects.bin"));
    }

    private void loadEntities() throws IOException {
        log.debug("loadEntities() " + this);
        EntityDataHandler.load(platform.openFile("monsters.bin"),
                platform.openFile("items.bin"), platform.openFile("players.bin"));
    }

    private void loadQuests() throws IOException {
        QuestDataHandler.load(platform.openFile("quests.bin"));
    }

    /**
     * Shows the screen to start from: the running game, the language
     * selection or the game menu
     */
    public void start() {
        log.debug("start()");
        if (isGameActive()) {
            // A pending level-up is resumed through the level-up screen rather than the map.
            if (player.isLevelUpPending()) {
                showPauseMenu();
            } else {
                showMap();
            }
        } else if (!settings.hasSetting("DEFAULTLANGUAGE")) {
            showScreen(new LanguageSelectUI(this));
        } else {
            showGameMenu();
        }
    }

    public final synchronized void showStatus(final Graphics g) {
        if (currentScreen != null) {
            g.drawBackground(currentScreen.getBackdrop());
        } else {
            g.drawBackground(display.getBackground());
        }
        display.render(g);
    }

    public final String getTileNames(final GameCommand command) {
        final String a = platform.getKeyName(command.getSlot());
        final String b = platform.getKeyName(command.getAltSlot());
        // When both key slots have the same name it is shown once, for example "5" instead of
        // "5,5".
        if (a.equals(b)) {
            return a;
        }
        return a + "," + b;
    }

    public final String getFirstTileName(final GameCommand command) {
        return platform.getKeyName(command.getSlot());
    }

    public final String getSecondTileName(final GameCommand command) {
        return platform.getKeyName(command.getAltSlot());
    }

    public final Storage getStorage() {
        return storage;
    }

    public final DataSource getPlatform() {
        return platform;
    }

    public final GameSettings getSettings() {
        return settings;
    }

    public final void markGameOver() {
        over = true;
    }

    /**
     * Deletes the current game, and resets the state of the engine.
     */
    public final synchronized void newGame(final Player startPlayer, final boolean separateSaves) {
        log.debug("newGame() " + startPlayer);
        // The display stays locked while the world is rebuilt, so nothing is drawn half built; it
        // is unlocked at the end.
        display.lock();
        player = startPlayer;
        System.gc();
        try {
            deleteSavedMaps();
        } catch (final Exception e) {
            log.debug("newGame() unable to delete game");
            e.printStackTrace();
        }
        EntityFactory.clear();
        mapView.reset();
        over = false;

        // create new map
        log.debug("newGame() seed = " + randomSeed);
        // The old game's maps are deleted first, because with separate saves hasSavedMap would
        // otherwise load them for the new game.
        final Level startingMap = Dungeon.createStartLevel();
        world.setMapInfo(startingMap);

        stopAutoPlay();
        separateMapSaves = separateSaves;
        // Turn and action turn start equal, so the player may act at once.
        actionTurn = (turn = 1);
        // The new seed is taken after the log line, so that line shows the previous game's seed.
        randomSeed = System.currentTimeMillis();

        // The player's entity id is kept in difficulty; loadGame finds the player through it
        // again.
        difficulty = startPlayer.getId();
        // The map is generated before the player is placed on stair 0 of it.
        WorldGenerator.createMap(world, randomSeed);
        startPlayer.setPosition(world.getStair(0));
        world.addCreature(startPlayer);
        startPlayer.enterLevel(startingMap, startingMap);
        playScreen = new InventoryScreen(this, startPlayer);

        // boot things up and show UI
        world.placePlayer(startPlayer);
        startPlayer.discoverEncounters(world);
        showMap();
        // Quest handling starts only after the player is in the world and the map screen has been
        // requested.
        QuestHandler.startNewGame();
        QuestHandler.loadMap();
        playMusic(world.getTheme().music, true);
        System.gc();
        display.unlock();
    }

    /**
     * Return player object ref
     */
    public final Player getPlayer() {
        return player;
    }

    /**
     * Return world ref
     */
    public final GameMap getWorld() {
        return world;
    }

    /**
     * Write current map to permanent storage
     */
    private void saveMap() {
        try {
            final ByteArrayOutputStream byos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(byos);

            // write data in streams
            out.writeLong(turn);
            world.save(out);

            // save map; save in separate bin or together?
            if (separateMapSaves) {
                // With separate saves each level has its own "map" plus id entry; otherwise the
                // single "map" entry holds only the current level.
                storage.write("map" + world.getMapInfo().getId(), byos);
            } else {
                storage.write("map", byos);
            }
            // The stream is closed only after it has been written, but the byte buffer already
            // holds everything written.
            out.close();
        } catch (final Exception e) {
            handleError("Unable to save map", e);
        }
    }

    private boolean hasSavedMap(final Level map) {
        boolean saved = false;
        // Without separate saves no level counts as saved, so entering a level always generates it
        // again.
        if (separateMapSaves) {
            saved = storage.exists("map" + map.getId());
        }
        return saved;
    }

    /**
     * Loads the provided world from storage, running the evolution procedure on
     * the elapsed time
     */
    private void loadMap(final Level map) {
        log.debug("loadMap() " + map);
        try {
            final DataInputStream dis;
            if (separateMapSaves) {
                dis = storage.open("map" + map.getId());
            } else {
                dis = storage.open("map");
            }

            // read turn and loaded elapsed turns
            final long anchor = dis.readLong();
            world.load(dis);
            dis.close();
            WorldGenerator.evolve(world, turn - anchor);
        } catch (final Exception e) {
            // An unreadable map is replaced by a newly generated one, so the game keeps going with
            // that level rebuilt.
            handleError("Unable to load map", e);
            world.setMapInfo(map);
            WorldGenerator.createMap(world, randomSeed);
            QuestHandler.onMoveToWorld(map);
        }
        log.debug("loadMap() done");
    }

    /**
     * Saves the game, the log and the current map to storage
     */
    public final void saveGame() throws IOException {
        if (!isGameActive()) {
            return;
        }
        final ByteArrayOutputStream byos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(byos);
        // This field order is the save format, and loadGame must read the fields in exactly the
        // same order.
        out.writeBoolean(separateMapSaves);

        // write ivars
        out.writeLong(turn);
        out.writeLong(actionTurn);
        out.writeInt(difficulty);
        out.writeLong(randomSeed);
        // Only the id of the current level is stored; loading looks it up again in Dungeon.
        out.writeUTF(world.getMapInfo().getId());
        EntityFactory.save(out);

        // write/close
        storage.write("save", byos);
        out.close();
        saveLogLines();
        // The map is written after "save", so a failed map write leaves a save whose map loadMap
        // will regenerate.
        saveMap();
        player.addMessage(Localiser.get("GAME_SAVED"));
        System.gc();
    }

    private final void saveLogLines() {
        final ByteArrayOutputStream byos = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(byos);
        final int nLines = logLines.size();
        // All log lines are joined into one writeUTF string, whose encoded length must stay under
        // 64 KB or the write throws and is only logged.
        final StringBuffer text = new StringBuffer();
        for (int n = 0; n < nLines; n++) {
            text.append((String) logLines.elementAt(n));
            text.append('\n');
        }
        try {
            out.writeUTF(text.toString());
            storage.write("log", byos);
            out.close();
        } catch (final Exception e) {
            log.warn("saveLog() unable to save log " + e.getMessage());
        }
    }

    /**
     * Handles automatic uploading of save games depending on the platform
     */
    public final void sendBugReport() {
        log.debug("sendSaveGame()");
        try {
            if (isGameActive()) {
                log.debug("sendSaveGame() saving game before send");
                saveGame();
            } else {
                log.debug("sendSaveGame() saving log before send");
                saveLogLines();
            }
        } catch (final Exception e) {
            log.warn("sendSaveGame() unable to save " + e.getMessage());
        }

        // call platform to send save data to server
        log.debug("sendSaveGame() calling application");
        // Success stays false if sending throws, so the player is told the upload failed.
        boolean success = false;
        try {
            success = platform.sendReport("http://reports.example/bugs/handlebugreport.php");
        } catch (final Exception e) {
            log.warn("sendSaveGame() unable to send " + e.getMessage());
        }
        if (player != null) {
            if (success) {
                player.addMessage("Savegame uploaded successfully");
            } else {
                player.addMessage("Unable to send savegame");
            }
        }
    }

    private final String buildSummary() {
        // build header
        final StringBuffer text = new StringBuffer();
        // The header lists the values as labelled; the labels and getters are paired here and in
        // no other place.
        final int level = player.getRank();
        text.append(Localiser.get("LEVEL") + " " + level + " " + player.describe()
                + " (" + player.xpAboveLevel(level) + "/"
                + player.xpNeededForLevel(level) + "xp)\n");
        text.append(Localiser.get("ATTACK") + ": " + player.getHealth().current + "\n");
        text.append(Localiser.get("DEFENSE") + ": " + player.getStamina().current + "\n");
        text.append(Localiser.get("MAGIC") + ": " + player.getMagic().current + "\n");
        text.append(Localiser.get("SPEED") + ": " + player.getAgility().current + "\n");
        text.append(Localiser.get("MANA") + ": " + player.getFatigue().current + "\n");
        text.append(Localiser.get("HITPOINTS") + ": " + player.getEnergy().current + "\n\n");
        text.append(Localiser.get("GOLD") + ": " + player.getGoldCount() + "\n");

        // build equipment list
        text.append("\n" + Localiser.get("MENU_EQUIPMENT").toUpperCase() + "\n");
        Enumeration elements = player.getEquipment().getItems();
        while (elements.hasMoreElements()) {
            Item item = (Item) elements.nextElement();
            // Ranged items are left out of both the equipment and the inventory lists.
            if (!item.isRanged()) {
                text.append(item.describe() + " " + item.describeDetails() + "\n");
            }
        }
        // build inventory list
        text.append("\n" + Localiser.get("MENU_INVENTORY").toUpperCase() + "\n");
        elements = player.getInventory().elements();
        while (elements.hasMoreElements()) {
            Item item = (Item) elements.nextElement();
            if (!item.isRanged()) {
                text.append(item.getLevel() + "x" + item.describe() + " " + item.describeDetails() + "\n");
            }
        }

        // build kills list
        text.append("\n" + Localiser.get("TITLE_KILLTRACKER").toUpperCase() + "\n");
        final ProgressionTracker kills = player.getEncounters();
        elements = kills.getNames();
        while (elements.hasMoreElements()) {
            final String monstername = (String) elements.nextElement();
            final int kills2 = kills.killsOf(monstername);
            if (kills2 > 0) {
                text.append(kills2 + " x " + monstername + "\n");
            }
        }
        // "None" is chosen by the total kill count, not by whether any line was printed.
        if (kills.totalKills() == 0) {
            text.append(Localiser.get("TEXT_NONE") + "\n");
        }

        // build quest list
        text.append("\n" + Localiser.get("MENU_QUESTS").toUpperCase() + "\n");
        elements = player.getCompletedQuests();
        while (elements.hasMoreElements()) {
            final Quest quest = (Quest) elements.nextElement();
            text.append(quest.getDescription());
        }
        if (player.getCompletedCount() == 0) {
            text.append(Localiser.get("TEXT_NONE") + "\n");
        }
        return text.toString();
    }

    /**
     * Displays a summary screen about all the stats the player has acquired
     * during the course of the game.
     */
    public final void showSummary() {
        if (player == null) {
            return;
        }

        // create dialog box stuff
        final MenuUI menu = new MenuUI(player.describe(), this, false);
        menu.addItem(buildSummary());
        showScreen(menu);
    }

    /**
     * Distribute the player stats
     */
    public final void shareSummary() {
        if (player == null) {
            return;
        }
        platform.shareText("", player.describe(), buildSummary());
    }

    /**
     * Delete game file and any map files
     */
    public final void deleteSavedMaps() {
        // The shared entries are always deleted; per-level entries only when separate saves are
        // on, since hasSavedMap is false otherwise.
        storage.delete("save");
        storage.delete("map");
        final Enumeration maps = Dungeon.getLevels();
        while (maps.hasMoreElements()) {
            final Level map = (Level) maps.nextElement();
            if (hasSavedMap(map)) {
                storage.delete("map" + map.getId());
            }
        }
    }

    /**
     * Restores the game from storage
     */
    private final void loadGame() throws IOException {
        log.debug("loadGame()");
        final DataInputStream dis = storage.open("save");
        // A missing save does nothing, so the caller finds player still null.
        if (dis == null) {
            return;
        }

        // stop auto-play
        stopAutoPlay();
        over = false;

        // load ivars then start up engine
        separateMapSaves = dis.readBoolean();
        turn = dis.readLong();
        actionTurn = dis.readLong();
        difficulty = dis.readInt();
        randomSeed = dis.readLong();
        final Level map = Dungeon.findLevel(dis.readUTF());
        // Entities must be restored before the map, because the player is then found by id among
        // the loaded entities.
        EntityFactory.load(dis);
        dis.close();
        loadMap(map);
        // If the saved id is not found, player is null and addMessage throws; init catches this and
        // deletes the save.
        player = (Player) world.findEntityById(difficulty);
        player.addMessage(Localiser.get("GAME_LOADED"));
        playScreen = new InventoryScreen(this, player);
        world.placePlayer(player);
        playMusic(world.getTheme().music, true);

        // do a garbage collect
        System.gc();
        log.debug("loadGame() DONE");
    }

    public void playMusic(final String name, final boolean loop) {
        if (getSettings().isMusicOn()) {
            platform.getMusic().play(name, "MUSIC", loop);
        }
    }

    public void stopMusic() {
        platform.getMusic().stop();
    }

    public final boolean hasSaveFile() {
        return storage.exists("save");
    }

    public final boolean isGameActive() {
        // The game counts as active only while there is a living player and the game is
        // not over.
        return player != null && !player.isDead() && !over;
    }

    /**
     * Exiting the game will automatically cause all the player data to be
     * written out
     */
    public final void quitGame() {
        try {
            saveGame();
        } catch (final Exception e) {
            log.error("Unable to save game");
        }
        platform.exit();
        platform.dispose();
    }

    /**
     * Schedules the provided UI on screen
     */
    public final void showScreen(final GameUI ui) {
        log.debug("show() " + ui + " pending = " + pendingScreen);

        // we have a pending dialog, which hasn't been displayed yet
        if (pendingScreen != null && pendingScreen == lastDialog) {
            return;
        }
        pendingScreen = ui;
    }

    /**
     * Advances the display by the elapsed time
     */
    public final synchronized void tick(final long ms) {
        display.update(ms);
    }

    /**
     * Show pending screen
     */
    private final synchronized void showPendingScreen() {
        if (pendingScreen == null) {
            return;
        }
        log.debug("showPendingUI() " + pendingScreen);
        // Asking again for the screen already shown only clears the request, and onHide and onShow
        // are not called.
        if (pendingScreen == currentScreen) {
            log.debug("showPendingUI() pending is current!");
            pendingScreen = null;
            return;
        }

        // clear focus and notify we are leaving
        display.clearFocus();
        if (currentScreen != null) {
            currentScreen.onHide();
        }

        // assign and schedule screen
        currentScreen = pendingScreen;
        pendingScreen = null;
        // Screens are initialized lazily, once, the first time they are shown.
        if (!currentScreen.isInitialized()) {
            currentScreen.initialize();
        }
        display.removeAllChildren();
        display.addChild(currentScreen);
        currentScreen.refresh();
        currentScreen.onShow();

        // flush rendering calls
        platform.getRenderer().flush();
    }

    public final void refresh() {
        showPendingScreen();
        display.revalidate();
    }

    /**
     * Show the debug popup menu
     */
    public final void showMainMenu() {
        mainMenu.refresh();
        showScreen(mainMenu);
    }

    /**
     * Show the game menu, over the map if a game is running
     */
    public final void showGameMenu() {
        log.debug("showGameMenu()");
        if (isGameActive()) {
            showMap();
            mapView.showMainMenu();
        } else {
            showScreen(new GameMenuUI(this, versionOk));
        }
    }

    /**
     * Display the about/credits screen
     */
    public void showAbout() {
        final MenuUI menu = new MenuUI(Localiser.get("TITLE_ABOUT"), this, false);
        menu.addItems(DwellerUtils.split(Localiser.format("TEXT_ABOUT", platform.getVersion()), '\n'));
        menu.addItems(DwellerUtils.split(Localiser.get("TEXT_THANKS"), '\n'));
        showScreen(menu);
    }

    /**
     * Show the level-up screen
     */
    public final void showPauseMenu() {
        if (!isGameActive()) {
            return;
        }

        // show level up thingy        
        showScreen(new GainLevelMenu(this));
    }

    /**
     * Enables map targeting mode
     */
    public final void showItemTarget(final Item item, final Position destination) {
        if (!isGameActive()) {
            return;
        }
        mapView.switchToTargetingMode(item, destination);
        showScreen(mapView);
    }

    /**
     * Show the quest list
     */
    public void showQuestList() {
        if (isGameActive()) {
            showScreen(new QuestListUI(this));
        }
    }

    /**
     * Show the details of a quest
     */
    public void showQuestDetails(final Quest quest) {
        if (!isGameActive()) {
            return;
        }
        showScreen(new QuestDetailsUI(this, quest));
    }

    /**
     * Show the equipment screen
     */
    public void showEquipment() {
        if (isGameActive()) {
            showScreen(new EquipmentMenu(this));
        }
    }

    /**
     * Show the inventory for the given item action
     */
    public final void showInventory(final ItemAction action) {
        if (!isGameActive()) {
            return;
        }
        // The shared inventory screen is reset each time, so settings from an earlier call do not
        // carry over.
        playScreen.setReturnScreen((GameUI) null);
        playScreen.setItemAction(action);
        showScreen(playScreen);
    }

    /**
     * Show the inventory of a creature together with another creature
     */
    public final void showExchange(final Creature owner, final Creature other) {
        if (!isGameActive()) {
            return;
        }
        final InventoryScreen screen = new InventoryScreen(this, owner);
        screen.setTrader(other);
        screen.enableSelection();
        showScreen(screen);
    }

    /**
     * Show the inventory, selecting items only when an action is given
     */
    public final void showInventorySelection(final ItemAction action) {
        if (!isGameActive()) {
            return;
        }
        playScreen.setReturnScreen((GameUI) null);
        playScreen.setItemAction(action);
        if (action != null) {
            playScreen.enableSelection();
        } else {
            playScreen.disableSelection();
        }
        showScreen(playScreen);
    }

    /**
     * Show a page of the inventory, returning to the given screen
     */
    public final void showInventoryPage(final int page, final GameUI returnScreen) {
        if (!isGameActive()) {
            return;
        }
        playScreen.showSubcategory(page);
        playScreen.setReturnScreen(returnScreen);
        showScreen(playScreen);
    }

    /**
     * Show information about a player, creature or item
     */
    public final void showEntityInfo(final Entity entity, final GameUI returnScreen) {
        if (entity == null) {
            return;
        }
        if (entity.isPlayer()) {
            showScreen(new EntityInfoMenu(this, (Player) entity, returnScreen));
        } else if (entity.isCreature()) {
            showScreen(new EntityInfoMenu(this, (Creature) entity, returnScreen));
        } else {
            // Anything that is neither player nor creature is taken to be an item and is compared
            // with what the player wears in the same slot.
            final Item equipped = player.getEquipment().getItemOfType(entity.getSize());
            showScreen(new EntityInfoMenu(this, (Item) entity, equipped, player, returnScreen));
        }
    }

    /**
     * Show the configuration settings
     */
    public final void showSettings() {
        showScreen(new SettingsMenu(this));
    }

    public final void showNewGame() {
        showScreen(new BirthUI(this));
    }

    /**
     * Show the map view
     */
    public final void showMap() {
        if (!isGameActive()) {
            return;
        }
        log.debug("showMap()");
        showScreen(mapView);
    }

    /**
     * Handle generic error by showing the log together with the error and
     * offering to send the save game
     */
    public final void handleError(final String message, final Throwable t) {
        // The display is unlocked first, so an error raised while it was locked does not leave the
        // screen frozen.
        display.unlock();
        String fullMessage = "";
        if (t != null) {
            fullMessage = t.toString() + "\n" + platform.stackTraceOf(t);
        }
        log.warn("handleError() " + message + " " + fullMessage);
        // With no canvas, only the log line is written and no dialog is shown.
        if (platform.getCanvas() == null) {
            return;
        }

        // stop autoplay    
        if (autoPlaying) {
            stopAutoPlay();
        }

        // show log dialog with error message
        final MenuUI menu = showLogDialog("ERROR");
        if (message != null && message.length() > 0) {
            menu.addItemFirst("MESSAGE:\n" + message);
        }
        if (t != null) {
            menu.addItemFirst("EXCEPTION:\n" + t.toString());
            t.printStackTrace();
        }

        // offer save game
        menu.queueModal(BaseMenu.createSendGameMenu(this));
    }

    public final MenuUI showLogDialog(final String title) {
        final MenuUI dialog = new MenuUI(title, this, false);
        dialog.addItem("LOG ENTRIES:");
        // Log lines are listed newest first.
        for (int n = logLines.size() - 1; n >= 0; n--) {
            dialog.addItem((String) logLines.elementAt(n));
        }
        // Remembering the dialog lets showScreen keep it from being replaced before it is shown.
        lastDialog = dialog;
        showScreen(dialog);
        return dialog;
    }

    /**
     * Move to a different map, while keeping the state intact
     */
    public final void moveToMap(final Level map, final boolean rewritePos) {
        final Level oldMap = world.getMapInfo();
        // The player is taken out before the map is saved, so the player is not stored in the
        // level it leaves.
        world.removeCreature(player);

        // save all data before switching maps 
        if (separateMapSaves) {
            saveMap();
        }

        // reset ui components
        mapView.reset();

        // load new map -> regen if it is a new map
        if (hasSavedMap(map)) {
            loadMap(map);
        } else {
            world.setMapInfo(map);
            WorldGenerator.createMap(world, randomSeed);
            QuestHandler.onMoveToWorld(map);
        }
        QuestHandler.loadMap();

        Object anchor = null;
        Position startPos;
        // Going up places the player on the stair that leads back to the level below.
        if (oldMap.getParent() == map) {
            startPos = world.getStair(map.stairIndexTo(oldMap));
            player.addMessage(Localiser.format("MAP_MOVEUP", world.getLevel(), world.getName()));
        } else if (oldMap.hasChild(map.getId())) {
            startPos = world.getExit();
            // fall back to a random free spot if there is no exit or the position is rewritten
            if (startPos == null || rewritePos) {
                startPos = world.getRandomFreeSpot();
            }
            player.addMessage(Localiser.format("MAP_MOVEDOWN", world.getLevel(), world.getName()));
        } else {
            // A jump to a level that is neither parent nor child lands on stair 0 of level 1 or at
            // the exit of deeper levels.
            if (world.getLevel() == 1) {
                startPos = world.getStair(0);
                player.addMessage(Localiser.get("MAP_TELEPORTUP"));
            } else {
                startPos = world.getExit();
                player.addMessage(Localiser.format("MAP_TELEPORTDOWN", world.getName()));
            }
        }

        // heal the player by praying on the way, if needed and possible
        if (player.enterLevel(oldMap, map) && !rewritePos) {
            if (player.isWounded()) {
                if (player.isPoisonedFlag()) {
                    player.addMessage(Localiser.get("MAP_MOVEDOWN_TOOWEAKTOPRAY"));
                } else {
                    player.addMessage(Localiser.get("MAP_MOVEDOWN_PRAY"));
                    EffectDataHandler.findEffect("HEAL").apply(world, player, 2, true);
                }
            }
        }

        // place player in position or somewhere random
        if (startPos == null) {
            // If no start position was found, any open spot is used, so the player is always
            // placed.
            startPos = world.findAllOpen();
        }
        player.setPosition(startPos);
        world.addCreature(player);
        world.placePlayer(player);
        player.discoverEncounters(world);
        player.setTarget((Entity) null);

        // show ui and save game
        showMap();
        try {
            // Every move between maps also saves the whole game.
            saveGame();
        } catch (final Exception e) {
            handleError("Unable to save game when moving up to " + map, e);
        }
        System.gc();

        // play a music track if we have moved up or down
        if (oldMap.getDepth() != world.getMapInfo().getDepth()) {
            playMusic(world.getTheme().music, true);
        }
    }

    public final long getTurn() {
        return turn;
    }

    /**
     * Called after the player acted; lets time pass for the player and the
     * world and notifies listeners
     */
    public final void onPlayerActed(final int elapsedTurns) {
        log.debug("handlePlayerActed() " + elapsedTurns);
        lastDialog = null;

        // Zero turns still notifies the listeners, but the world does not advance.
        if (elapsedTurns > 0) {
            display.lock();

            if (player != null) {
                player.onTimePassed(world, elapsedTurns);
            }
            if (elapsedTurns > 0) {
                WorldGenerator.fillNodes(world);
            }

            // place player again in case of move          
            world.placePlayer(player);
            // The player may act again only when turn has caught up to this value; processTurns
            // closes the gap.
            actionTurn = turn + elapsedTurns;
        }
        events.notifyListeners(new Integer(elapsedTurns));
    }

    /**
     * Returns true if player can act now
     */
    public final boolean isPlayerTurn() {
        return isGameActive() && actionTurn == turn;
    }

    /**
     * Handle key press
     */
    public final synchronized void handleKeyEvent(final KeyEvent e) {
        // stop AI auto play on the key, before the key may start it again
        if (autoPlaying) {
            stopAutoPlay();
        }
        display.handleKey(e);
    }

    public final synchronized void onHover(final Position location) {
        // stop AI auto play on first action
        if (autoPlaying) {
            stopAutoPlay();
        }
        display.handleHover(location);
    }

    public final synchronized void showLine(final Direction direction, final Position source,
            final Position target, final int effect, final int projectile) {
        display.dispatchEvent(direction, source, target, effect, projectile);
    }

    public final synchronized void showBeam(final Position source, final Position target,
            final long durationMS, final boolean show) {
        display.handleGesture(source, target, durationMS, show);
    }

    public final synchronized void showFlash(final Position source, final int duration,
            final int amount) {
        display.handleClick(source, duration, amount);
    }

    public final synchronized void showPulse(final Position source, final long durationMS,
            final boolean show) {
        display.handleTimedEvent(source, durationMS, show);
    }

    public final synchronized void advanceTurns(final long millis) {
        // The gap is closed at most 100 turns per call, so one call cannot stall the display; the
        // millis value is not used.
        processTurns(Math.min((actionTurn - turn), 100L));
    }

    /**
     * Continue processing NPC actions until player can act again
     */
    public final synchronized void catchUp() {
        processTurns(actionTurn - turn);
    }

    /**
     * Advances the world by the given amount of turns; with nothing to
     * advance, continues travel or auto-play when it is the player's turn
     */
    private final void processTurns(long amount) {
        if (amount > 0) {
            // The display was locked in onPlayerActed and is unlocked once it is the player's turn
            // again.
            advanceGameClock(amount);
            if (isPlayerTurn()) {
                player.takeTurn(this, world);
                currentScreen.onStateChanged(player);
                display.unlock();
            }
        } else if (isPlayerTurn()) {
            if (player.hasTravelDestination()) {
                player.continueTravel(this, world);
            } else if (autoPlaying) {
                autoPlayStep();
            }
        }
        // notify player if dead
        if (player != null && player.isDead()) {
            display.unlock();
            gameOver(Localiser.get("GAME OVER"), Localiser.get("YOU_DIED"));
        }
    }

    ////// -----------------------------------------------------------------////
    // AI HACKS - NOT INTENDED FOR PLAYER USE
    ////// ---------------------------------------------------------------- ////
    public final void startAutoPlay() {
        log.debug("startAutoPlay()");
        autoPlaying = true;
        player.setBehavior(new PlayerBot(player));
        // Auto-play gives the player fixed status and stat values so the bot can play on.
        player.addStatus(36);
        player.getEnergy().set(100);
        player.getHealth().set(30);
        player.getStamina().set(40);
    }

    public final void stopAutoPlay() {
        log.debug("stopAutoPlay()");
        autoPlaying = false;
        if (player != null) {
            player.setBehavior((AiBehavior) null);
        }
    }

    /**
     * Perform a single step of the AI auto-play action 
     */
    private final void autoPlayStep() {
        if (currentScreen instanceof GainLevelMenu) {
            showMap();
        }
        mapView.clearSelection();
        // An invalid map stops auto-play, but one more action is still asked for below.
        if (!world.isValid()) {
            log.warn("autoPlay() MAP NOT VALID!");
            stopAutoPlay();
        }
        showScreen(player.autoPlayAction(this));
    }

    ////// -----------------------------------------------------------------////
    // GAME WORLD CODE - create levels, process AI, process events
    ////// ---------------------------------------------------------------- ////
    private final void advanceGameClock(final long duration) {
        // A duration below 1 leaves the clock unchanged.
        if (duration < 1) {
            return;
        }
        turn += duration;

        // let time pass in the world
        world.elapseTime(this, turn);
    }

    /**
     * Current game has been completed
     */
    public final void gameOver(final String title, final String message) {
        // The game-over flag makes repeated deaths show the screen only once.
        if (over) {
            return;
        }
        markGameOver();
        try {
            log.debug("gameOver()");
            deleteSavedMaps();
            mapView.clearSelection();

            // add a fade animation to the menu
            final AnimationGroup fade = new AnimationGroup(true);
            // The map fades out over 2000 ms, then switches to the end screen, then the fade is
            // reset at once.
            fade.add(new FadeInOutAnimation(mapView, 255, 0, 2000L));
            fade.add(new SwitchViewAnimation(new GameOverUI(this, title, message), 100L));
            fade.add(new FadeInOutAnimation(mapView, 255, 255, 1L));
            mapView.addAnimation(fade);
        } catch (final Exception e) {
            handleError("Unable to show game over screen", e);
        }
    }

    // --------------------------------------------------------------------- //
    // Resources / Interfaces
    // --------------------------------------------------------------------- //
    public final MapUI getMap() {
        return mapView;
    }

    public final GameUI getCurrentScreen() {
        return currentScreen;
    }

    public void onMessage(int level, String text) {
        if (platform != null && platform.isLogging()) {
            platform.writeLog(text);
        }
        logLines.addElement(text);
        // The log buffer keeps only the newest 200 lines, dropping the oldest first.
        if (logLines.size() > 200) {
            logLines.removeElementAt(0);
        }
    }

    public void onChanged(ListenerList observable, Object object) {
        if (observable != GameSettings.CHANGE_OBSERVERS) {
            return;
        }
        final String key = (String) object;
        log.debug("update() SETTINGSCHANGED " + key);

        // settings have changed --> notify dependent objects
        if (key.equals("USELARGETILES")) {
            // get the canvas and notify the tile factory
            final Canvas canvas = platform.getCanvas();
            try {
                if (settings.isSmallTiles()) {
                    canvas.useSmallTiles();
                    if (mapView != null) {
                        mapView.useBrightPanels();
                    }
                } else {
                    canvas.useLargeTiles();
                    if (mapView != null) {
                        mapView.useDimPanels();
                    }
                }
            } catch (OutOfMemoryError e) {
                handleError("Unable to change tile size", e);
            } catch (Exception e) {
                handleError("Unable to change tile size", e);
            }
        } else if (key.equals("MUSICON")) {
            if (settings.isMusicOn()) {
                platform.getMusic().resume();
            } else {
                platform.getMusic().pause();
            }
        } else if (key.equals("FULLSCREENMODE")) {
            if (settings.isFullscreen()) {
                platform.enableFullscreen();
            } else {
                platform.disableFullscreen();
            }
        } else if (key.equals("DPADSCALE")) {
            if (mapView != null) {
                mapView.setDpadScale(settings.getInt("DPADSCALE"));
            }
        } else if (key.equals("DPADPOSITION")) {
            if (mapView != null) {
                mapView.showMessage(settings.getString("DPADPOSITION"));
            }
        } else if (key.equals("SHOWMESSAGELOG")) {
            if (mapView != null) {
                mapView.setMiniMapVisible(settings.getFlag("SHOWMESSAGELOG"));
            }
        }
    }

    // used to ensure singleton is only created once
    private static class InstanceHolder {

        /**
         * The holder class creates the singleton the first time getInstance is called, and the
         * JVM's class initialization makes this happen only once across threads.
         */
        private static final GameHandler INSTANCE = new GameHandler();
    }
}
