/*
 * Models the player-controlled creature on top of Creature. It turns taps and moves into actions,
 * equips and uses items, earns experience and ranks, keeps the message log, and walks toward a
 * travel destination one step per turn. Most action methods return a time cost, and 0 means
 * nothing happened; travel steps and bot actions pass that cost to GameHandler.onPlayerActed. Item
 * use flows from useItem through applyItemToCreature into useMissile, useChargedItem or castSpell,
 * while the quick slots and lastUsedItem track what the player keeps at hand. The save method
 * writes the state and the stream constructor reads it back in the same field order, and the four
 * ListenerList fields are static, so every Player instance shares their listeners.
 */
package game;

import area.Effect;
import anim.EntityTextAnimation;
import anim.FxAnimation;
import core.Direction;
import core.DwellerUtils;
import core.ListenerList;
import core.Localiser;
import core.PathFinder;
import core.Position;
import core.Rng;
import dungeon.CellData;
import dungeon.Dungeon;
import dungeon.EntityData;
import dungeon.Level;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import logging.Log;
import logging.Logger;
import ui.menu.ItemMenu;
import ui.menu.NpcMenu;
import quest.Quest;
import ui.GameUI;
import ui.ItemUseAction;

public class Player extends Creature {
    private static Logger log = Log.getLogger("Player");
    
    /**
     * These lists are shared by all players. chatLog is told whenever addMessage stores text,
     * usedItems gets each item whose use took time, equippedItems gets each item picked up, and
     * equippedTargets gets each new target, including null.
     */
    public static final ListenerList chatLog     = new ListenerList();
    public static final ListenerList usedItems       = new ListenerList();
    public static final ListenerList equippedItems   = new ListenerList();
    public static final ListenerList equippedTargets = new ListenerList();
    /**
     * Records which creatures the player has met and killed. discoverEncounters and onKill consult
     * it, and it is written by save and rebuilt from the stream on load.
     */
    private ProgressionTracker encounters;
    
    /**
     * messageHistory keeps every stored message, newest at index 0, with no cap. recentMessages
     * holds the same messages but keeps only the 50 newest.
     */
    private Vector messageHistory = new Vector();
    private Vector recentMessages = new Vector();
    /**
     * While true, addMessage drops all text. It is set during initial equipping and by the first
     * message stored after death.
     */
    private boolean suppressHistory = false;
    /**
     * Set when a rank-up grants a stat gain and kept until clearLevelUp is called; it is also
     * saved and loaded.
     */
    private boolean levelUpPending  = false;
    
    /**
     * Starts at 3 and moves up and down with ready entities in addStatsFrom and subtractStatsFrom.
     * getEffectiveStance adds 3 more while on cooldown.
     */
    private byte stance = 3;
    /**
     * visitedLevels holds each Level at most once, in the order first entered. previousLevel is
     * the level left most recently and must be non-null before save is called.
     */
    private Vector visitedLevels = new Vector();     private Level previousLevel = null;
    /**
     * Turn number taken from GameHandler when the current level was entered.
     */
    private long levelStartTime = 0;
    private boolean alerted  = false;
    /**
     * Counts down by one on each onTimePassed call; any positive value means on cooldown.
     */
    private int cooldown;
    private Entity target         = null;
    /**
     * Goal of multi-turn travel; null means no travel. It is cleared on arrival, on a step that
     * fails or takes no time, and whenever a hostile creature is seen.
     */
    private Position destination = null;
    
    /**
     * A second Equipment used as quick-use slots. useItem and useItems fill it, and forgetItem and
     * notifyRemovedInventory empty it.
     */
    private Equipment quickSlots;
    /**
     * Most recently used quick-slot item, reset to null when that item is forgotten or removed
     * from the inventory.
     */
    private Item lastUsedItem;

    /**
     * Registers the player in its own encounter tracker before any scan runs, then tries to equip
     * every starting inventory item. Hand-held items and containers also go into the quick slots.
     */
    public Player(String name, EntityData el) {
        super(el);
        
        this.quickSlots = new Equipment(this, Equipment.emptySlots);
        this.encounters = new ProgressionTracker();
        this.encounters.register(this);
        
        Enumeration e = inventory.elements();
        
        // With history suppressed, neither the equip messages nor any use-failed messages from the
        // loop reach the log. Suppression is lifted again right after the loop.
        suppressHistory = true;
        while(e.hasMoreElements()) {
            Item i =(Item)e.nextElement();
            
            this.equipItem(i);
            
            if(i.isHandHeld() || i.isContainer()) {
                this.useItem(i);
            }
        }
        suppressHistory = false;
    }
    
    /**
     * Reads fields in exactly the order save writes them, so both sides must change together.
     * Levels are resolved by key through Dungeon.findLevel, and the last used item is resolved by
     * id in the inventory Creature has already loaded. save writes -1 for no item.
     */
    public Player(DataInputStream dis) throws IOException {
        super(dis);
        
        log.debug("Player() loading from stream");
        
        this.quickSlots = new Equipment(this, Equipment.emptySlots, dis);
        this.previousLevel = Dungeon.findLevel(dis.readUTF());
        
        this.visitedLevels.removeAllElements();
        
        // The count was written with writeShort, so it is read back as a short.
        int n = dis.readShort();
        
        for(int i=0; i<n; i++) {
            this.visitedLevels.addElement(Dungeon.findLevel(dis.readUTF()));
        }
        
        this.stance       = dis.readByte();
        this.alerted    = dis.readBoolean();
        this.levelStartTime = dis.readLong();
        
        this.lastUsedItem = inventory.findById(dis.readInt());
        this.encounters = new ProgressionTracker(dis);
        this.levelUpPending = dis.readBoolean();
    }

    /**
     * Writes the Creature state, then the quick slots, the previous level key, the visited level
     * keys preceded by their count, stance, alerted flag, level start turn, the last used item id
     * or -1, encounters and the level-up flag.
     */
    public final void save(DataOutputStream dos) throws IOException {
        super.save(dos);
        
        quickSlots.save(dos);
        
        // Requires a previous level: a null previousLevel cannot be written here.
        dos.writeUTF(this.previousLevel.getKey());
        
        dos.writeShort(this.visitedLevels.size());
        
        Enumeration e = this.visitedLevels.elements();
        
        while(e.hasMoreElements()) {
            dos.writeUTF(((Level)e.nextElement()).getKey());
        }
        
        dos.writeByte(this.stance);
        dos.writeBoolean(this.alerted);
        dos.writeLong(this.levelStartTime);
        
        if(lastUsedItem != null) {
            dos.writeInt(this.lastUsedItem.getId());
        }
        else {
            dos.writeInt(-1);
        }
        
        this.encounters.save(dos);
        dos.writeBoolean(this.levelUpPending);
    }
    
    public Entity copy() {
        return null;
    }

    public Entity getTarget() {
        return this.target;
    }
    
    public boolean hasTarget() {
        return this.target != null;
    }
    
    /**
     * Listeners hear of every change, including a change to null.
     */
    public void setTarget(Entity t) {
        this.target = t;
        
        equippedTargets.notifyListeners(target);
    }
    
    /**
     * Travel begins on a later turn, when takeTurn calls continueTravel.
     */
    public void setDestination(Position p) {
        this.destination = p;
    }
    
    public final boolean isTarget(Entity e) {
        return(this.target == e);
    }
    
    public final void markAlerted() {
        this.alerted = true;
    }
    
    public final boolean isAlerted() {
        return(this.alerted);
    }
    
    public final void setStance(byte s) {
        this.stance = s;
    }
    
    public final void setCooldown(int i) {
        this.cooldown = i;
    }
    
    public final boolean isOnCooldown() {
        return(cooldown > 0);
    }
    
    /**
     * Starts from the Creature cost. An equipped type-9 item rescales melee cost and an equipped
     * type-10 item rescales missile cost through applyAttackSpeed; other actions keep the base
     * cost.
     */
    public int getActionCost(ActionType a) {
        int t = super.getActionCost(a);
        
        if(a == ActionType.MELEE && hasEquipmentOfType(9)) {
            t = equipment.getItemOfType(9).applyAttackSpeed(t);
        }
        else if(a == ActionType.MISSILE && hasEquipmentOfType(10)) {
            t = equipment.getItemOfType(10).applyAttackSpeed(t);
        }
        
        log.debug("---------------------------------------------------------------actiontime = " + t);
        
        return(t);
    }
    
    /**
     * Counts up from rank 1 while xp reaches the threshold of the next rank. For example, 42 xp
     * passes the thresholds 10 (rank 2) and 42 (rank 3) but not 96, giving rank 3; 0 xp gives rank
     * 1.
     */
    protected final int computeRank(int xp) {
        int rank = 0;
        
        do {
            rank++;
        }
        while(xp >= experienceForLevel(rank + 1));
        
        return(rank);
    }
    
    /**
     * With L = level - 1, the threshold is 10*L*L plus 5*L*L*L/20, and the second term is
     * truncated by integer division. Level 1 needs 0, level 2 needs 10, level 3 needs 40 + 2 = 42,
     * and level 4 needs 90 + 6 = 96.
     */
    public final int experienceForLevel(int level) {
        level -= 1;
        
        return((level*level) * 10 + (level*level*level)*5/20);
    }
    
    /**
     * Negative when the player's experience is below that level's threshold.
     */
    public final int xpAboveLevel(int level) {
        return getExperience() - this.experienceForLevel(level);
    }
    
    public final int xpAboveCurrentLevel() {
        return getExperience() - this.experienceForLevel(getRank());
    }
    
    /**
     * Width of one rank's band; for example, level 2 spans 42 - 10 = 32 xp.
     */
    public final int xpNeededForLevel(int level) {
        return(experienceForLevel(level + 1) - experienceForLevel(level));
    }
    
    public final int xpNeededForCurrentLevel() {
        return(experienceForLevel(getRank() + 1) - experienceForLevel(getRank()));
    }
    
    /**
     * Scans every cell of a 35 by 35 grid from 0 to 34. For each flagged cell holding a creature
     * the tracker reports as new, it registers the creature and logs a new-encounter message. A
     * cell that claims a creature but yields null is reported through handleError and skipped.
     */
    public final void discoverEncounters(GameMap map) {
        log.debug("lookForNewEncounters()");
        
        for(int x=0; x<35; x++) {
            for(int y=0; y<35; y++) {
                if(map.hasCreature(x, y) && map.isFlagged(x, y)) {
                    Creature e = map.getCreature(x, y);
                    
                    if(e == null) {
                        GameHandler.getInstance().handleError("lookForNewEncounter() there's supposed to be a creature here!", null);
                    }
                    else if(this.encounters.isNew(e) && e != this) {
                        this.encounters.register(e);
                        this.addMessage(Localiser.format("PLAYER_NEWENCOUNTER", e.getFullName(false), e.getTemplateName()));
                    }
                }
            }
        }
    }
    
    /**
     * Returns true at the first flagged cell whose entity is hostile, scanning the same 35 by 35
     * grid. It checks only hostility and the flag.
     */
    public final boolean hasVisibleAwakeCreature(GameMap map) {
        for(int i=0; i<35; i++) {
            for(int j=0; j<35; j++) {
                Entity e = map.getCreature(i, j);
                
                if(e != null && e.isHostile() && map.isFlagged(i, j)) {
                    return(true);
                }
            }
        }
        return(false);
    }
    
    public final ProgressionTracker getEncounters() {
        return encounters;
    }
    
    public final Level getPreviousLevel() {
        return previousLevel;
    }
        
    /**
     * The message log: each text is capitalised, then pushed to the front
     * of the full history and of the recent list. Null or empty text, and any text while history
     * is suppressed, is dropped.
     */
    public final void addMessage(String text) {
        if(suppressHistory || text == null || text.length() == 0) {
            return;
        }
        
        // Text is capitalised before storing, so both lists and the chatLog listeners see the same
        // form.
        text = DwellerUtils.capitalize(text);
        
        messageHistory.insertElementAt(text, 0);
        recentMessages.insertElementAt(text, 0);
        
        // After the insert at the front, index 50 is the oldest of 51 entries, so removing it
        // keeps exactly 50.
        if(recentMessages.size() > 50) {
            recentMessages.removeElementAt(50);
        }
        
        // Once isDead() holds, the first logged message switches logging off. Later messages are
        // dropped until suppressHistory is cleared again.
        if(this.isDead()) {
            this.suppressHistory = true;
        }
        
        // Listeners are told only when text was actually stored.
        Player.chatLog.notifyChanged();
    }
    
    public final Vector getMessageHistory() {
        return(messageHistory);
    }
    
    public final Vector getRecentMessages() {
        return(recentMessages);
    }
    
    /**
     * Rng.nextBoolean(getRank() + 2) chooses the branch. On true, the cell's door is opened if
     * placeTile accepts OPEN, and otherwise the player tries to move there. On false, the cell is
     * disarmed, 5 xp is granted and a disarm action's cost is returned.
     */
    public final int handleTap(GameMap map, int x, int y) {
        int time = 0;
        
        if(Rng.nextBoolean(getRank() + 2)) {
            if(map.placeTile(ActionType.OPEN, x, y)) {
                time = openDoor(map, x, y);
            }
            else {
                time = tryMove(map, x, y);
            }
        }
        else {
            map.applyTileEffect(this, ActionType.DISARM, x, y);
            addExperience(5);
            
            time = getActionCost(ActionType.DISARM);
        }
        
        return(time);
    }
    
    /**
     * A zero time from Creature.pickUpItem means nothing was taken, so no listener hears of it.
     * Otherwise, if nothing is equipped of the item's type and the item is equippable and usable,
     * an ItemMenu modal is queued for it.
     */
    public final int pickUpItem(Item i, boolean forced) {
        int time = super.pickUpItem(i, forced);
        
        if(time == 0) {
            return time;
        }
        
        Player.equippedItems.notifyListeners(i);
        
        if(!equipment.hasItemOfType(i.getSize()) && Equipment.isEquippable(i) && this.canUse(i)) {
            GameHandler.getInstance().getCurrentScreen().queueModal(ItemMenu.create(i));
        }
        
        return time;
    }
    
    /**
     * Rolls once for each of the nine cells around and including the player's own. A quick search
     * adds 3 to the roll's bound, as does each rank, and a roll above 5 applies the SEARCH effect
     * to that cell.
     */
    public final void searchNearby(GameMap map, boolean quick) {
        int bonus = quick ? 3 : 0;
        int sx   = getX()-1;
        int ex   = getX()+1;
        int sy   = getY()-1;
        int ey   = getY()+1;
        
        for(int x=sx; x<=ex; x++) {
            for(int y=sy; y<=ey; y++) {
                if(Rng.nextIndex(4 + getRank() + bonus) > 5) {
                    map.applyTileEffect(this, ActionType.SEARCH, x, y);
                }
            }
        }
    }
    
    /**
     * The first matching rule decides. Type 20 needs base magic above 0 or a ready item, type 19
     * needs canCast, types 10 and 8 need status 5, skill-based items need status 23, and heavy
     * items are refused. Anything else is usable, and a heavy type-20 item can still pass through
     * the first rule.
     */
    public boolean canUse(Item i) {
        if(i.getSize() == 20) {
            return(magic.getBase() > 0 || i.isReady());
        }
        
        if(i.getSize() == 19) {
            return this.canCast();
        }
        
        if(i.getSize() == 10 || i.getSize() == 8) {
            return this.hasStatus(5);
        }
        
        if(i.isSkillBased()) {
            return this.hasStatus(23);
        }
        
        if(i.isHeavy()) {
            return(false);
        }
        
        return(true);
    }
    
    /**
     * Each ready entity added raises stance by one and subtractStatsFrom lowers it by one, so the
     * two calls must pair up to keep stance balanced.
     */
    public void addStatsFrom(Entity e) {
        super.addStatsFrom(e);
        
        if(e.isReady()) {
            this.stance++;
        }
    }
    
    public void subtractStatsFrom(Entity e) {
        super.subtractStatsFrom(e);
        
        if(e.isReady()) {
            this.stance--;
        }
    }
    
    /**
     * Returns 0 with no change for null, unusable, unequippable or already equipped items, and for
     * refused combinations, which log a message naming the conflicting item. Otherwise it frees
     * the slot, equips the item, applies its EQUIP effects to the player and returns an equip
     * action's cost.
     */
    public final int equipItem(Item item) {
        if(item == null || !canUse(item) || !Equipment.isEquippable(item) || this.isItemEquipped(item)) {
            return 0;
        }
        
        boolean twoHanded = item.isTwoHanded();
        
        boolean weaponSlot = item.getSize() == 9;
        boolean armorSlot  = item.getSize() == 10;
        boolean shieldSlot = item.getSize() == 11;
        
        Item weapon = equipment.getItemOfType(9);
        Item armor  = equipment.getItemOfType(10);
        Item shield = equipment.getItemOfType(11);
        
        boolean hasWeapon = weapon != null;
        boolean hasArmor  = armor != null;
        boolean hasShield = shield != null;
        
        // refuse combinations that cannot be worn together; a two-handed item removes the shield
        if(weaponSlot && twoHanded && hasArmor) {
            addMessage(Localiser.format("ACTION_EQUIP_BAD_COMBINATION", item.getTitledName(false), armor.getFullName(false)));
            return 0;
        }
         else if(shieldSlot && hasWeapon && weapon.isTwoHanded()) {
            addMessage(Localiser.format("ACTION_EQUIP_BAD_COMBINATION", item.getTitledName(false), weapon.getFullName(false)));
            return 0;
        }
        else if(shieldSlot && hasArmor && armor.isTwoHanded()) {
            addMessage(Localiser.format("ACTION_EQUIP_BAD_COMBINATION", item.getTitledName(false), armor.getFullName(false)));
            return 0;
        }
        else if(armorSlot && hasShield) {
            addMessage(Localiser.format("ACTION_EQUIP_BAD_COMBINATION", item.getTitledName(false), shield.getFullName(false)));
            return 0;
        }
        else if(armorSlot && hasWeapon && weapon.isTwoHanded()) {
            addMessage(Localiser.format("ACTION_EQUIP_BAD_COMBINATION", item.getTitledName(false), weapon.getTitledName(false)));
            return 0;
        }
        else if(twoHanded && hasShield) {
            addMessage(Localiser.format("ACTION_EQUIP_SHIELD_REMOVED", shield.getTitledName(false)));
            
            this.equipment.unequipType(11);
        }
        
        // An item's size doubles as its slot type, so whatever already fills that slot is
        // unequipped first through unequipItem.
        Item existing = equipment.getItemOfType(item.getSize());
        
        if(existing != null) {
            this.unequipItem(existing);
        }
        
        this.equipment.equip(item);
        
        Enumeration e = item.getEffectsFor(ActionType.EQUIP);
        
        while(e.hasMoreElements()) {
            Effect ef = (Effect)e.nextElement();
            
            ef.apply(GameHandler.getInstance().getWorld(), null, this, ef.getPower(), false);
        }
        
        // Types 21, 22 and 23 are announced as ability changes. onKill, notifyMissed and
        // applyTrait look up items by these same numbers.
        if(item.getSize() == 23 || item.getSize() == 22 || item.getSize() == 21) {
            addMessage(Localiser.format("ACTION_EQUIP_CHANGE_ABILITY", item.getTitledName(false)));
        }
        else {
            addMessage(Localiser.format("ACTION_EQUIP", item.getTitledName(false)));
        }
        
        return getActionCost(ActionType.EQUIP);
    }
    
    public final int unequipItem(Item item) {
        return super.unequipItem(item);
    }
    
    public final boolean isInQuickSlots(Item item) {
        return quickSlots.isEquipped(item);
    }
    
    public final boolean hasFreeQuickSlot() {
        return quickSlots.hasEmptySlot();
    }
    
    /**
     * Puts the item into the quick slots without spending game time, so it returns 0 on success
     * and on failure. lastUsedItem is set only when nothing was recorded yet.
     */
    public final int useItem(Item item) {
        if(!canUse(item)) {
            addMessage(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));
            return 0;
        }
        
        quickSlots.equip(item);
        
        if(lastUsedItem == null) {
            lastUsedItem = item;
        }
        
        return 0;
    }
    
    /**
     * Same as useItem(Item), but amount is passed on to equipAt.
     */
    public final int useItems(Item item, int amount) {
        if(!canUse(item)) {
            addMessage(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));
            return 0;
        }
        
        quickSlots.equipAt(item, amount);
        
        if(lastUsedItem == null) {
            lastUsedItem = item;
        }
        
        return 0;
    }
    
    /**
     * Uses whatever sits in quick slot i; an empty slot costs no time.
     */
    public final int useInventoryItem(GameHandler handler, int i) {
        Item item = quickSlots.getItemAt(i);
        
        if(item != null) {
            return useItem(handler, item);
        }
        
        return 0;
    }
    
    /**
     * Snapshots six base stats, adds the item's stats, removes one unit from the inventory and
     * applies the EAT effects. It then logs one good or bad message for each stat whose base
     * changed, carrying the signed difference. For example, a base that goes from 10 to 8 gives -2
     * and the matching BAD message. Returns an eat action's cost.
     */
    private final int consumeComestible(GameHandler handler, Item item) {
        short before = getHealth().base;
        short bdv    = getStamina().base;
        short blk    = getAgility().base;
        short spd    = getMagic().base;
        short meter  = getEnergy().base;
        short hp     = getEnergy().base;
        
        this.addStatsFrom(item);
        this.inventory.removeAmount(item, 1);
        
        addMessage(Localiser.format("ACTION_USE_COMESTIBLE", item.getTitledName(false)));
        
        // The effects run before the differences are taken, so changes they make to the bases show
        // up in the messages.
        Enumeration e = item.getEffectsFor(ActionType.EAT);
        
        while(e.hasMoreElements()) {
            Effect ef = (Effect)e.nextElement();
            
            ef.apply(handler.getWorld(), null, this, ef.getPower(), false);
        }
        
        int uAtk   = getHealth().base - before;
        int uDef   = getStamina().base - bdv;
        int uSpd   = getAgility().base - blk;
        int uMag   = getMagic().base - spd;
        int uBonus = getEnergy().base - meter;
        int uHp    = getEnergy().base - hp;
        
        if(uAtk > 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_GOOD_ATTACK", uAtk));
        }
        else if(uAtk < 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_BAD_ATTACK", uAtk));
        }
        
        if(uDef > 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_GOOD_DEFENSE", uDef));
        }
        else if(uDef < 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_BAD_DEFENSE", uDef));
        }
        
        if(uMag > 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_GOOD_MAGIC", uMag));
        }
        else if(uMag < 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_BAD_MAGIC", uMag));
        }
        
        if(uSpd > 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_GOOD_SPEED", uSpd));
        }
        else if(uSpd < 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_BAD_SPEED", uSpd));
        }
        
        if(uBonus > 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_GOOD_ENERGY", uBonus));
        }
        else if(uBonus < 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_BAD_ENERGY", uBonus));
        }
        
        if(uHp > 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_GOOD_HP", uHp));
        }
        else if(uHp < 0) {
            addMessage(Localiser.format("EFFECT_MUTATE_BAD_HP", uHp));
        }
        
        return getActionCost(ActionType.EAT);
    }
    
    /**
     * Returns the time spent. Items failing canUse are refused at once. The branches handle type
     * 24 as food, types 18, 19 and 20 through target selection, containers by firing at the
     * target, and everything else through the generic USE rules.
     */
    public final int useItem(GameHandler handler, Item item) {
        log.debug("use() " + item + " amount = " + item.getLevel() + " isEquipped = " + equipment.isEquipped(item));
        int dt = 0;
        
        if(!canUse(item)) {
            addMessage(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));
            return 0;
        }
        
        GameMap map    = handler.getWorld();
        ActionType action = item.category();
        
        // Equippable items not yet held in either equipment or the quick slots are equipped rather than
        // used. Every other branch below treats the item as already held.
        if(Equipment.isEquippable(item) && !equipment.isEquipped(item) && !quickSlots.isEquipped(item)) {
            dt = equipItem(item);
        }
        else if(item.getSize() == 24) {
            log.debug("use() comestible");
            dt = consumeComestible(handler, item);
        }
        else if((item.getSize() == 18 || item.getSize() == 20 || item.getSize() == 19) && this.canUse(item)) {
            log.debug("use() singleuse, trinket, book");
            // An item that has charges but none left is refused before any targeting.
            if(item.hasCharges() && item.getCharges() == 0) {
                    log.debug("use() no charges");
                    addMessage(Localiser.format("ACTION_USE_NOCHARGES", item.getTitledName(false)));
                    return 0;
            }
            
            // When the effects of the item's own category do not allow that action, this branch
            // does nothing and 0 is returned.
            boolean useOnTarget      = item.getEffectList().allows(action);
            Entity t                 = this.getTarget();
            
            if(useOnTarget) {
                // Items that pass fitsFilter need a target. Items needing confirmation open an
                // inventory selection. A current target on the right side (friendly when the
                // effects target allies, unfriendly otherwise) is used directly, and otherwise a
                // target picker opens at the player. Items that fail the filter are applied to the
                // player.
                if(item.fitsFilter(action)) {
                    boolean needsAlly = item.getEffectList().targetsAllies(action);
                    
                    if(item.getEffectList().needsConfirm(action)) {
                        handler.showInventorySelection(new ItemUseAction(item));
                    }
                    else if(t != null && (needsAlly && t.isFriendly() || !needsAlly && !t.isFriendly())) {
                        dt = this.applyItemToCreature(handler, item, t);
                    }
                    else {
                        handler.showItemTarget(item, new Position(getX(), getY()));
                    }
                }
                else {
                    log.debug("use() use");
                    dt = this.applyItemToCreature(handler, item, this);
                }
            }
        }
        else if(item.isContainer()) {
            // Without a type-10 item the player is told, and a target picker opens with no item.
            if(!equipment.hasItemOfType(10)) {
                addMessage(Localiser.get("TARGET_SELECT_AMMONORANGED"));
                handler.showItemTarget(null, new Position(getX(), getY()));
            }
            else {
                // A new target is picked when the player targets itself with a self-targeting
                // item, has no target, or targets an item. A target the map says can be reached is
                // fired at directly, and any other target opens the picker.
                boolean selectNewTarget = (target == this && item.getEffectList().targetsSelf(action)) || (!this.hasTarget() || target.isItem());
                
                if(selectNewTarget) {
                    handler.showItemTarget(item, new Position(getX(), getY()));
                }
                else if (this.hasTarget() && map.canReach(this, target)) {
                    dt = this.applyItemToCreature(handler, item, target);
                }
                else {
                    handler.showItemTarget(item, new Position(getX(), getY()));
                }
            }
        }
        else {
            // Generic items follow the same targeting pattern as the charged types, but for the
            // USE action.
            if(!item.getEffectList().allows(ActionType.USE)) {
                addMessage(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));
                return 0;
            }
            
            if(item.fitsFilter(ActionType.USE)) {
                boolean needsAlly = item.getEffectList().targetsAllies(ActionType.USE);
                
                if(item.getEffectList().needsConfirm(ActionType.USE)) {
                    handler.showInventorySelection(new ItemUseAction(item));
                }
                else if(target != null && (needsAlly && target.isFriendly() || !needsAlly && !target.isFriendly())) {
                    dt = applyItemToCreature(handler, item, target);
                }
                else {
                    handler.showItemTarget(item, new Position(getX(), getY()));
                }
            }
            else {
                log.debug("use() use");
                dt = applyItemToCreature(handler, item, this);
            }
        }
        
        // Records the item as last used only while it is still in the quick slots. An item used up
        // above is left out.
        if(quickSlots.isEquipped(item)) {
            this.lastUsedItem = item;
        }
        
        return dt;
    }
    
    /**
     * Hostile-only items are refused on the player and on allies before anything else. Containers
     * go to useMissile, which checks range itself. Other items need the recipient within
     * chargesFor(this) cells by Chebyshev distance, so a diagonal step counts as one, unless the
     * recipient is in the inventory. When an effect loop runs, the time of the last effect cast
     * becomes the result.
     */
    public final int applyItemToCreature(GameHandler handler, Item item, Entity recipient) {
        log.debug("use() " + item + " on " + recipient);
        
        GameMap map    = handler.getWorld();
        ActionType action = item.category();
        
        if(item.isHostile(action) && !item.isBeneficial(action)) {
            if(this == recipient) {
                addMessage(Localiser.get("ACTION_USE_NOTONSELF"));
                return 0;
            }
            else if(this.isAlliedWith(recipient)) {
                addMessage(Localiser.format("ACTION_USE_NOTONFRIENDLY", recipient.getTitledName(false)));
                return 0;
            }
        }
        
        int dt       = 0;
        Enumeration e = item.getEffectsFor(action);
        boolean able  = canUse(item);
        
        if(item.isContainer() && able) {
            dt = useMissile(handler, item, recipient);
        }
        else if(!inventory.contains(recipient) && Position.chebyshevDistance(this, recipient) > item.chargesFor(this)) {
            addMessage(Localiser.format("ACTION_MISSILE_OUTOFRANGE", recipient.getTitledName(false), item.getDisplayName(false)));
            return 0;
        }
        else if(item.isAmmo() && able) {
            while(e.hasMoreElements()) {
                Effect ef = (Effect)e.nextElement();
                
                dt = castSpell(map, recipient, ef, 1, true, true);
            }
            
            // One unit of ammo is used up only when casting took time.
            if(dt > 0) {
                getInventory().removeAmount(item, 1);
            }
        }
        else if(item.isCharm() && able) {
            dt = useChargedItem(map, item, recipient);
        }
        else if(item.isFood() && able) {
            while(e.hasMoreElements()) {
                Effect ef = (Effect)e.nextElement();
                
                dt = castSpell(map, recipient, ef, 0, false, false);
            }
        }
        else if(!item.getEffectList().allows(ActionType.USE)) {
            addMessage(Localiser.format("ACTION_USE_FAILED", item.getTitledName(false)));
            return 0;
        }
        else {
            e = item.getEffectsFor(ActionType.USE);
            
            while(e.hasMoreElements()) {
                Effect en = (Effect)e.nextElement();
                
                dt = castSpell(map, recipient, en, 0, true, true);
            }
        }
        
        if(quickSlots.isEquipped(item)) {
            this.lastUsedItem = item;
        }
        
        // Only an action that took time notifies usedItems and fires the item's ONUSE effects.
        if(dt > 0) {
            usedItems.notifyListeners(item);
            
            item.applyEffects(ActionType.ONUSE, map, this, item, 1, true);
        }
        
        return dt;
    }
    
    /**
     * Refuses an item with 0 charges, or one not fully charged that has status 38. Otherwise one
     * charge is spent before casting. When level is above 1, one unit is split off with
     * removeAmount, charged down and added back; a single item is charged down in place. Effects
     * marked silent are cast with the last castSpell flag off.
     */
    private int useChargedItem(GameMap map, Item item, Entity recipient) {
        if(item.getCharges() == 0) {
            addMessage(Localiser.format("ACTION_USE_NOCHARGES", item.getTitledName(false)));
            return 0;
        }
        else if (!item.isCharged() && item.hasStatus(38)) {
            addMessage(Localiser.format("ACTION_USE_NOTFULLYCHARGED", item.getTitledName(false)));
            return 0;
        }
        else {
            if(item.hasCharges()) {
                if(item.getLevel() > 1) {
                    Item new_ = inventory.removeAmount(item, 1);
                    
                    new_.setCharges(new_.getCharges() - 1);
                    
                    inventory.addItem(new_);
                }
                else {
                    item.setCharges(item.getCharges() - 1);
                }
            }
        }
        
        int dt       = 0;
        Enumeration e = item.getEffectsFor(item.category());
        
        while(e.hasMoreElements()) {
            Effect en = (Effect)e.nextElement();
            
            dt = castSpell(map, recipient, en, 1, true, !en.isSilent());
        }
        
        return(dt);
    }
    
    /**
     * Fires the container at the recipient, using the type-10 item for range. Adjacent targets are
     * refused when the container has status 42, and targets beyond ammo.chargesFor(this) are
     * refused. Unless ammo is unlimited, one unit of the container is split off, set to level 0
     * and fired instead of the stack.
     */
    public int useMissile(GameHandler handler, Item item, Entity recipient) {
        log.debug("useMissile()");
        
        if(!item.isContainer() || !canUse(item)) {
            return 0;
        }
        
        int d = Position.chebyshevDistance(this, recipient);
        
        if(d == 0) {
            addMessage(Localiser.get("ACTION_USE_NOTONSELF"));
            return 0;
        }
        else if(this.isAlliedWith(recipient)) {
            addMessage(Localiser.format("ACTION_USE_NOTONFRIENDLY", recipient.getTitledName(false)));
            return 0;
        }
        
        Item ammo = getArmor();
        
        if(ammo == null) {
            addMessage(Localiser.get("TARGET_SELECT_AMMONORANGED"));
            return 0;
        }
        else if(d == 1 && item.hasStatus(42)) {
            addMessage(Localiser.format("ACTION_MISSILE_TOOCLOSE", recipient.getTitledName(false), ammo.getDisplayName(false)));
            return 0;
        }
        
        // Here d is at least 1, so a max of 0 or less always fails the range check and the
        // division below never divides by zero.
        int max = ammo.chargesFor(this);
        
        if(d > max) {
            addMessage(Localiser.format("ACTION_MISSILE_OUTOFRANGE", recipient.getTitledName(false), ammo.getDisplayName(false)));
            return 0;
        }
            
        GameMap map = handler.getWorld();
        
        if(!item.hasUnlimitedAmmo()) {
            log.debug("useMissile() not unlimited ammo, removing one");
            
            Item temp = this.getInventory().removeAmount(item, 1);
            
            temp.setLevel(0);
            
            log.debug("useMissile() fired item = " + temp);
            
            item = temp;
        }
        
        // effects weaken with distance relative to the maximum range
        int fury = (5 * d / max);
        
        // With d = 3 and max = 6, fury is 15 / 6 = 2, so both effect sets get power -2. At full
        // range it reaches -5, and an adjacent shot with max 6 gives 0.
        ammo.applyEffects(ammo.category(), map, this, recipient, -fury, false);
        
        // The container's own effects are skipped when the ammo's effects already killed the
        // recipient.
        if(!(recipient.isDead())) {
            item.applyEffects(item.category(), map, this, recipient, -fury, false);
        }
        
        return(this.getActionCost(ActionType.MISSILE));
    }
    
    /**
     * When Creature.tryMove spends no time, the blocked cell decides the outcome. A pushable
     * overlay is pushed, an empty cell logs a blocking message, a friendly creature opens its
     * NpcMenu at no cost, an ally swaps places for a move's cost, and any other creature is set to
     * state 4 and attacked.
     */
    public int tryMove(GameMap map, int x, int y) {
        int dt = super.tryMove(map, x, y);
        
        if(dt == 0) {
            Creature e      = map.getCreature(x, y);
            String description = map.getDescription(x, y);
            
            description = description.toLowerCase();
            
            if(map.hasPushableOverlay(x, y)) {
                dt = pushTile(map, x, y);
            }
            else if(e == null) {
                this.addMessage(Localiser.format("ACTION_MOVE_BLOCKING", DwellerUtils.capitalize(description)));
            }
            else if(e.isFriendly()) {
                GameHandler.getInstance().getCurrentScreen().queueModal(NpcMenu.create(e));
            }
            else if(this.isAlliedWith(e)) {
                map.placeCreatureSwap(this, e);
                
                this.addMessage(Localiser.format("ACTION_MOVE_SWAP", e.getTitledName(false)));
                dt = getActionCost(ActionType.MOVE);
            }
            else if(e != this) {
                e.setState((short) 4);
                dt = meleeAttack(e, map);
            }
            else {
                addMessage(Localiser.get("ACTION_MOVE_FAILED"));
            }
        }
        
        // This checks position rather than time, so it covers both a normal step and a push that
        // moved the player. A tier-0 item on the cell is picked up automatically; otherwise the
        // cell is described.
        if(this.isAtPosition(x, y)) {
            Entity item = map.getItem(x, y);
            
            log.debug("move() " + item);
            
            if(item != null && item.getScaledTier() == 0) {
                pickUpFromFloor(map, false);
            }
            else {
                describeStandingOn(map);
            }
        }
        
        // Any action here that took time also triggers a passive search around the player.
        if(dt != 0) {
            searchNearby(map, false);
        }
        
        return(dt);
    }
    
    /**
     * Pushes the overlay at x, y one cell further in the player's facing direction; diagonal
     * pushes are refused.
     */
    private final int pushTile(GameMap map, int x, int y) {
        if(!map.hasPushableOverlay(x, y)) {
            return 0;
        }
        
        CellData overlay  = map.getOverlay(x, y);
        String name       = map.getDescription(x, y);
        Direction dir    = Direction.directionTo(this, x, y);
        
        name = name.toLowerCase();
        
        if(dir.isDiagonal()) {
            addMessage(DwellerUtils.capitalize(Localiser.format("ACTION_MOVE_NODIAGONALPUSH", name)));
            return 0;
        }
        
        int dx = x + dir.dx;
        int dy = y + dir.dy;
        
        CellData destTile    = map.getTile(dx, dy);
        CellData destOverlay = map.getOverlay(dx, dy);
        
        // A chasm swallows the pushed overlay. It is cleared and the push costs a move, but the
        // player stays put.
        if(destTile.isChasm()) {
            map.setOverlayId(x, y, (byte) -1);
            
            return getActionCost(ActionType.MOVE);
        }
        
        // Active, visible MELEE effects on the destination tile or its overlay are triggered with
        // no source. When that happens the wall check is not made.
        if(destTile.hasEffect(ActionType.MELEE) && !destTile.isDisabled() && !destTile.isHidden()) {
            map.applyTileEffect(null, ActionType.MELEE, dx, dy);
        }
        else if(destOverlay != null && destOverlay.hasEffect(ActionType.MELEE) && !destOverlay.isDisabled() && !destOverlay.isHidden()) {
            map.applyTileEffect(null, ActionType.MELEE, dx, dy);
        }
        else if(destTile.isWall() || !destTile.isWalkable()) {
            this.addMessage(Localiser.format("ACTION_MOVE_BLOCKING", DwellerUtils.capitalize(destTile.getDescription())));
            return(0);
        }
        
        // Any overlay still at the destination blocks the push.
        if(destOverlay != null) {
            this.addMessage(Localiser.format("ACTION_MOVE_BLOCKING", DwellerUtils.capitalize(destOverlay.getDescription())));
            return(0);
        }
        
        map.setOverlay(dx, dy, overlay);
        map.setOverlayId(x, y, (byte) -1);
        
        // An item or creature at the destination is moved into the pushed overlay's old cell. The
        // player steps into that cell only when no creature was moved there.
        Item item      = map.getItem(dx, dy);
        Creature mon = map.getCreature(dx, dy);
        
        if(item != null) {
            map.moveItem(item, x, y);
        }
        
        if(mon != null) {
            map.moveCreature(mon, x, y);
            mon.pushedBy(this);
        }
        
        if(mon == null) {
            map.moveCreature(this, x, y);
        }
        
        return(getActionCost(ActionType.MOVE));
    }
    
    public final Equipment getQuickSlots() {
        return quickSlots;
    }
    
    public final Item getLastUsedItem() {
        return lastUsedItem;
    }
    
    /**
     * Does the same quick-slot cleanup as notifyRemovedInventory, without the Creature part.
     */
    public void forgetItem(Item item) {
        quickSlots.unequip(item);
        
        if(lastUsedItem == item) {
            lastUsedItem = null;
        }
    }
    
    public final byte getKind() {
        return 2;
    }

    /**
     * Type 9 is the weapon slot and type 10 the armor slot; useMissile reads getArmor as its ammo.
     */
    public Item getWeapon() {
        return equipment.getItemOfType(9);
    }
    
    public Item getArmor() {
        return equipment.getItemOfType(10);
    }
    
    /**
     * Zero xp changes nothing and returns the total. Gains are capped at one rank per call. For
     * example, at 5 xp and rank 1 a gain of 100 becomes 42 - 1 - 5 = 36, leaving 41 xp, one short
     * of rank 3. On a rank-up it logs the new rank, may set levelUpPending and open the pause
     * menu, refills fatigue when poisoned and refills energy.
     */
    public final int addExperience(int xp) {
        if(xp == 0) {
            return getExperience();
        }
        
        int r = getRank();
        
        xp = Math.min(this.experienceForLevel(r + 2) - 1 - getExperience(), xp);
        
        super.addExperience(xp);
        
        // When isDead() is true the experience is already added but no floating text, level-up
        // message or energy refill happens, and 0 is returned instead of the new total.
        if(this.isDead()) {
            return(0);
        }
        
        GameHandler h = GameHandler.getInstance();
        
        // The floating text shows the gain after capping.
        h.getMap().addAnimation(new EntityTextAnimation("+" + xp + " xp", this));
        
        int rank = getRank();
        
        if(r < rank) {
            if(rank - r >= 2) {
                super.addExperience(getExperience() - (this.experienceForLevel(r + 2) - 1));
                
                rank = r + 1;
            }
            
            addMessage(Localiser.format("PLAYER_LEVELUP", rank));
            
            if(this.grantsStatOnLevel()) {
                levelUpPending = true;
                h.showPauseMenu();
            }
            
            if(this.isPoisoned()) {
                fatigue.setValue(fatigue.getBase());
            }
            
            energy.setValue(energy.getBase());
        }
        
        return(getExperience());
    }
    
    public final boolean isLevelUpPending() {
        return levelUpPending;
    }
    
    public final void clearLevelUp() {
        levelUpPending = false;
    }
    
    /**
     * For example, stance 4 during a cooldown gives 7.
     */
    public final int getEffectiveStance() {
        return stance + (isOnCooldown() ? 3 : 0);
    }
    
    /**
     * True when any of six template variances falls due at the current rank, as judged by
     * isStatGainLevel.
     */
    public final boolean grantsStatOnLevel() {
        EntityData t = getTemplate();
        
        return isStatGainLevel(t.defenceVariance) || isStatGainLevel(t.accuracyVariance) || isStatGainLevel(t.speedVariance) || isStatGainLevel(t.evasionVariance) || isStatGainLevel(t.manaVariance) || isStatGainLevel(t.healthVariance);
    }
    
    /**
     * A zero variance never grants a gain. Any other variance grants one when the rank is a
     * multiple of its period; variance 3 gives period 3, so ranks 3, 6 and 9.
     */
    public final boolean isStatGainLevel(int level) {
        if(level == 0) {
            return false;
        }
        
        int modulo = statPeriod(level);
        
        return getRank() % modulo == 0;
    }
    
    /**
     * Always replaces the level left and restarts the timer. Returns true only the first time
     * the given dungeon is recorded, so it is never added twice.
     */
    public final boolean enterLevel(Level previous, Level dungeon) {
        levelStartTime = GameHandler.getInstance().getTurn();
        
        previousLevel = previous;
        
        if(!this.hasVisited(dungeon)) {
            this.visitedLevels.addElement(dungeon);
            
            return(true);
        }
        
        return(false);
    }
    
    public final boolean hasVisited(Level dungeon) {
        return(this.visitedLevels.contains(dungeon));
    }
    
    /**
     * The message is logged only when cancel reports success.
     */
    public void abandonQuest(Quest quest) {
        if(this.quests.cancel(quest)) {
            this.addMessage(Localiser.format("QUEST_ABANDON", quest.getDescription()));
        }
    }
    
    public boolean canCompleteQuest(Quest quest) {
        return(this.quests.canStart(quest, this));
    }
    
    public boolean isQuestTarget(Quest quest, Creature e) {
        return(this.quests.isReadyToComplete(quest, e));
    }
    
    public boolean isQuestGiver(Creature e) {
        return(this.quests.hasReadyQuest(e));
    }
    
    /**
     * After the Creature handling, the item leaves the quick slots and stops being the last used
     * item, so neither keeps pointing at an item no longer held.
     */
    public void notifyRemovedInventory(Item item) {
        log.debug("notifyRemovedInventory() "+ item);
        
        super.notifyRemovedInventory(item);
        
        quickSlots.unequip(item);
        
        if(lastUsedItem == item) {
            lastUsedItem = null;
        }
    }
    
    /**
     * Runs after Creature's own handling, and zero damage does nothing more. It warns when current
     * energy is at or below a third of its base, but never below 2, so base 30 warns at 10 and
     * base 4 at 2. It may randomly mark the player's own cell as occupied. Item 23 strikes back at
     * double damage when a roll from 1 to 10 plus rank exceeds 8; at rank 3 that is any roll above
     * 5.
     */
    public void applyTrait(Creature attacker, int actual) {
        log.debug("notifyDamageTaken() attacker = " + attacker + " dmg = " + actual);
        
        super.applyTrait(attacker, actual);
        
        GameHandler handler = GameHandler.getInstance();
        
        if(actual == 0) {
            return;
        }
        
        int hpWarn = Math.max(2, getEnergy().getBase() / 3);
        
        log.debug("HP WARN " + hpWarn);
        
        if(getEnergy().getCurrent() <= hpWarn) {
            addMessage("{c:FF0000}" + Localiser.get("PLAYER_LOWHITPOINTS"));
        }
        
        if(Rng.nextBoolean(4)) {
            handler.getWorld().markOccupied(getX(), getY());
        }
        
        Entity item = this.getItem(23);
        
        if(item == null) {
            return;
        }
        
        int chance = Rng.nextIntRange(1, 10) + getRank();
        
        if(chance > 8) {
            this.addMessage(Localiser.format("PLAYER_ABILITY_USEON", item.getTitledName(false), attacker.getTitledName(false)));
            item.applyEffects(ActionType.USE, handler.getWorld(), this, attacker, actual*2, false);
        }
    }
    
    /**
     * Every attack makes the attacker the target. A damaging hit may mark the attacker's cell as
     * occupied unless the attacker is silenced; a harmless one floats an unharmed text over the
     * attacker.
     */
    public void notifyAttacked(Entity attacker, int actual) {
        GameHandler handler = GameHandler.getInstance();
        
        this.setTarget(attacker);
        
        if(actual > 0) {
            if(Rng.nextBoolean(4) && !attacker.isSilenced()) {
                handler.getWorld().markOccupied(attacker.getX(), attacker.getY());
            }
        }
        else {
            handler.getMap().addAnimation(new EntityTextAnimation(Localiser.get("SCT_UNHARMED"), attacker));
        }
    }
    
    /**
     * A miss with a positive combo fires item 22 at the attacker with power comboLength * 2, so a
     * combo of 3 gives 6. A combo of 0 floats a miss text instead.
     */
    public void notifyMissed(Entity attacker, int comboLength) {
        GameHandler handler = GameHandler.getInstance();
        
        this.setTarget(attacker);
        
        if(comboLength > 0) {
            Entity shield = this.getItem(22);
            
            if(shield != null) {
                shield.applyEffects(ActionType.USE, GameHandler.getInstance().getWorld(), this, attacker, comboLength * 2, false);
            }
        }
        else {
            handler.getMap().addAnimation(new EntityTextAnimation(Localiser.get("SCT_MISS"), attacker));
        }
    }
    
    public void notifyHitBy(Entity attacker, int dmg) {
        GameHandler handler = GameHandler.getInstance();
        
        this.setTarget(attacker);
        
        if(Rng.nextBoolean(4) && !attacker.isSilenced()) {
            handler.getWorld().markOccupied(attacker.getX(), attacker.getY());
        }
    }

    public void onHit(Entity target, int dmg) {
        this.setTarget(target);
    }
    
    /**
     * XP equals the victim's experience value, and the kill is recorded even when an ally made it.
     * A recordKill result of 1 counts as the first kill of that creature. Ally kills are only
     * reported, while the player's first kill awards the xp a second time. Afterwards the death
     * animation runs, the cell is marked blocked, ONKILL inventory effects fire at xp / 10 (35
     * gives 3), and item 21 fires at rank * 2.
     */
    public void onKill(Creature target, Creature killer) {
        int rank = target.getExperience();
        
        addExperience(rank);
        
        boolean discovered = encounters.recordKill(target) == 1;
        boolean allyKill   = (killer != null) && (killer != this);
        
        if(allyKill) {
            addMessage(Localiser.format("PLAYER_ALLY_KILL", killer.getShortName(false), target.getTitledName(false)) + " (" + rank + "xp)");
        }
        else if(discovered) {
            addExperience(rank);
            addMessage(Localiser.format("PLAYER_FIRSTKILL", target.getShortName(false)) + " (" + rank + "xp)");
        }
        else {
            addMessage(Localiser.format("PLAYER_KILL", target.getTitledName(false)) + " (" + rank + "xp)");
        }
        
        GameHandler handler = GameHandler.getInstance();
        GameMap map = handler.getWorld();
        
        handler.getMap().addAnimation(FxAnimation.create(target));
        
        map.markBlocked(target.getX(), target.getY());
        
        inventory.totalEffect(ActionType.ONKILL, map, rank / 10);
        this.quickSlots.changeHandlers.notifyChanged();
        
        Entity shield = this.getItem(21);
        
        if(shield != null) {
            shield.applyEffects(ActionType.USE, map, this, target, this.getRank() * 2, false);
        }
        
        // The target is cleared only if it was the victim, so a kill of some other creature keeps
        // the current target.
        if(this.target == target) {
            this.setTarget(null);
        }
    }
    
    /**
     * Appends progress within the current rank. At 50 xp and rank 3 the band runs from 42 to 96,
     * so it shows 8/54; the detailed form puts "XP:" before it.
     */
    public String getStatusText(boolean detailed) {
        String text = super.getStatusText(detailed);
        
        if(detailed) {
            text += "  XP:";
        }
        else {
            text += "  ";
        }
        
        int lower = this.experienceForLevel(this.getRank());
        int max = this.experienceForLevel(this.getRank() + 1);
        
        return(text + (this.getExperience() - lower) + "{c:b4b4b4}/{c}" + (max - lower));
    }
    
    /**
     * Clears the target when it is no longer valid after time has passed
     * and ticks down the cooldown.
     */
    public void onTimePassed(GameMap map, int dt) {
        if(dt > 0) {
            clearInvalidTarget(map);
        }
        
        // The cooldown drops by one on every call, even when dt is 0.
        if(this.isOnCooldown()) {
            this.cooldown--;
        }
    }
    
    /**
     * False with no destination, or when the player already stands on it.
     */
    public final boolean hasTravelDestination() {
        if(destination == null) {
            return false;
        }
        
        return !isAtPosition(destination);
    }
    
    /**
     * A player turn runs in this order: stun removed, per-action effects on the player and then
     * the inventory, quick-slot listeners refreshed, damage tick, wake-up and encounter scan. A
     * visible hostile clears the destination before continueTravel, so no travel step is taken on
     * that turn.
     */
    public void takeTurn(GameHandler handler, GameMap map) {
        this.startTurn();
        this.applyEffects(ActionType.ONACTION, map, 0, false);
        
        inventory.totalEffect(ActionType.ONACTION, map, 1);
        this.quickSlots.changeHandlers.notifyChanged();
        
        this.takeDamageTick();
        this.wakeUp();
        this.discoverEncounters(map);
        
        if(hasVisibleAwakeCreature(map)) {
            this.destination = null;
        }
        
        this.clearInvalidTarget(map);
        this.continueTravel(handler, map);
    }
    
    /**
     * Drops the target when its cell is not flagged or the map no longer contains it. Unlike
     * setTarget, it does not notify equippedTargets.
     */
    private final void clearInvalidTarget(GameMap map) {
        //clear target if out of view range
        if(target != null && (!map.isFlagged(target.getX(), target.getY()) || !map.containsEntity(target))) {
            target = null;
        }
    }
    
    public final void cancelTravel() {
        log.debug("cancelTravel()");
        
        destination = null;
    }
    
    public final void continueTravel(GameHandler handler, GameMap map) {
        if(!hasTravelDestination()) {
            return;
        }
        
        // Travel stops when no path exists, when a step takes no time, or when the destination is
        // reached. The step's time, which may be 0, passes as after any other action.
        Direction direction = PathFinder.nextStepTo(map, this, destination);
        
        log.debug("travel() direction = " + direction);
        
        if(direction == null) {
            log.debug("travel() direction is null");
            this.destination = null;
            
            return;
        }
        
        int dt = tryMove(map, direction);
        
        if(dt == 0) {
            log.debug("travel() time is zero");
            this.destination = null;
        }
        else if(this.isAtPosition(destination)) {
            log.debug("travel() is at destination");
            this.destination = null;
        }
        
        handler.onPlayerActed(dt);
    }

    /**
     * A growth of n falls on every (10 / n)th rank, at least every rank.
     */
    private int statPeriod(int growth) {
        // For example, growth 3 or -3 gives period 3, growth 4 gives 2, and any growth above 10
        // divides to 0 and is raised to 1.
        return Math.max(1, 10 / Math.abs(growth));
    }

    /**
     * A stun wears off when the player's turn starts.
     */
    private void startTurn() {
        removeStatus(32);
    }

    /**
     * Allies cast at targets the player can see.
     */
    public final int getSpellRange() {
        return getEffectiveStance();
    }

    public final int getSearchResult() {
        return getActionCost(ActionType.SEARCH);
    }

    /**
     * Lets the bot take one action for the player; the map is shown afterwards.
     */
    public final GameUI autoPlayAction(GameHandler game) {
        game.onPlayerActed(act(game));
        return game.getMap();
    }
}
