/*
 * Base for all creatures: it wraps an Entity with an inventory, equipment and a quest tracker.
 * Each constructor builds these three together, and save and the stream constructor write and read
 * them in one fixed order. Most actions (moving, dropping, picking up, handling doors, melee,
 * spells) post localised messages and return an energy cost from getActionCost. They return 0 when
 * the attempt is refused. Many checks read numbered status flags through hasStatus, and some also
 * consult equipment flags. act hands the turn to an optional AiBehavior.
 */
package game;

import anim.AnimationGroup;
import anim.EntityTextAnimation;
import anim.SpellAnimation;
import ai.AiBehavior;
import area.Effect;
import area.ScanState;
import core.BitFlags;
import core.Direction;
import core.ListenerList;
import core.Localiser;
import core.Position;
import core.Rng;
import dungeon.CellData;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.QuestData;
import effects.ItemFactory;
import logging.Log;
import logging.Logger;
import quest.Quest;
import quest.QuestHandler;
import quest.QuestTracker;
import ui.Colour;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public abstract class Creature extends Entity {
    private static Logger creatureLogger = Log.getLogger("Creature");

    /**
     * Listeners told through notifyChanged after each call to setSleeping, setHasted or setSlowed.
     */
    public final ListenerList buffs = new ListenerList();

    // properties
    protected Inventory inventory = null;
    protected Equipment equipment = null;
    protected QuestTracker quests = null;
    /**
     * Set by onKilledBy when the killer is the player. It is written last by save, read back last
     * by the stream constructor, and reported by isBlessed.
     */
    private boolean killedByPlayer = false;
    /**
     * Optional AI; while it is null, act returns 0.
     */
    private AiBehavior behavior = null;

    public Creature(EntityData data) {
        super(data, false);
        
        inventory = new Inventory(this);
        equipment = new Equipment(this, Equipment.slotTypes);
        quests = new QuestTracker(this);
        
        // Fills the inventory from the template. Template i spawns spawnWeights[i] separate items
        // at the template's depth, so a weight of 3 adds three items and a weight of 0 adds none.
        // spawnWeights needs at least as many entries as spawnTemplates.
        for (int i = 0; i < data.spawnTemplates.length; ++i) {
            for (int f = 0; f < data.spawnWeights[i]; ++f) {
                Item item = ItemFactory.createItemFromTemplate(data.spawnTemplates[i], data.depth, true, true);
                getInventory().addItem(item);
            }
        }
    }

    public Creature(Entity thing) {
        super(thing);
        
        inventory = new Inventory(this);
        equipment = new Equipment(this, Equipment.slotTypes);
        quests = new QuestTracker(this);
    }

    /**
     * Must read exactly what save writes, in the same order after the Entity fields: inventory,
     * equipment, quest tracker, then the killed-by-player flag. A change to one side needs the
     * same change to the other.
     */
    public Creature(DataInputStream is) throws IOException {
        super(is);
        
        creatureLogger.debug("Creature() loading from stream");

        inventory = new Inventory(this, is);
        equipment = new Equipment(this, Equipment.slotTypes, is);
        quests = new QuestTracker(this, is);
        killedByPlayer = is.readBoolean();
        
        GameHandler.getInstance();
    }
    
    public void save(DataOutputStream os) throws IOException {
        super.save(os);

        inventory.save(os);
        equipment.save(os);
        quests.save(os);
        os.writeBoolean(killedByPlayer);
    }

    /**
     * Only unique creatures block movement.
     */
    protected boolean blocksMovement() {
        return isUnique();
    }

    public final void addQuest(Quest quest) {
        addMessage(Localiser.format("QUEST_ACCEPTED", quest.getDescription()));
        quests.add(quest);
        
        // quest is already done - can happen
        if (quest.isComplete() && !quest.hasLinkedQuest() && isPlayer()) {
            QuestHandler.completeQuest(quest, 0);
        }
    }

    public final boolean removeQuest(Quest quest) {
        return quests.removeActive(quest);
    }

    public final Enumeration getQuests() {
        return quests.getActiveQuests();
    }

    public final Enumeration getCompletedQuests() {
        return quests.getCompletedQuests();
    }

    public final int getCompletedCount() {
        return quests.getCompletedCount();
    }
    
    public final boolean hasMatchingQuest(Player player) {
        return quests.hasMatching(player);
    }

    public final boolean hasActiveQuests() {
        return quests.getActiveQuests().hasMoreElements();
    }
    
    public final boolean hasCompletedQuest(QuestData quest) {
        return quests.hasCompleted(quest);
    }

    public final boolean isQuestActive(QuestData quest) {
        return quests.isActive(quest);
    }
    
    /**
     * Combines the two checks: true for a quest that is either still running or already completed.
     */
    public final boolean hasQuest(QuestData data) {
        return isQuestActive(data)
            || hasCompletedQuest(data);
    }

    public boolean isLit() {
        return getLightLevel() > 0;
    }

    /**
     * Starts from the Entity light level and adds one for each equipped light source, then caps
     * the total at MAX_LIGHT. A base of 1 with three lit items gives 4, which is returned as 3.
     */
    public int getLightLevel() {
        int extraLight = super.getLightLevel();

        // equipment
        Enumeration items = equipment.getItems();
        while (items.hasMoreElements()) {
            if (((Item)items.nextElement()).isLightSource()) {
                ++extraLight;
            }
        }

        return Math.min(MAX_LIGHT, extraLight);
    }
    
    /**
     * Takes the highest of the template's defence, accuracy, evasion and speed. The result is
     * never below 0 because the fold starts at 0.
     */
    public final int getMaxStat() {
        int maxStat = 0;
        
        EntityData data = getTemplate();
        maxStat = Math.max(maxStat, data.defence);
        maxStat = Math.max(maxStat, data.accuracy);
        maxStat = Math.max(maxStat, data.evasion);
        maxStat = Math.max(maxStat, data.speed);
        
        return maxStat;
    }
    
    /**
     * The bonus shrinks as stat approaches the highest stat. With a maximum of 9, stat 3 gives
     * (9+3-3)/3 = 3 and stat 9 gives 1. Stat 10 or more gives 0 or less, which is raised to the
     * floor of 1.
     */
    public final int getBonus(int stat) {
        return Math.max(1, (getMaxStat() + 3 - stat) / 3);
    }
    
    public boolean isItemEquipped(Item item) {
        return equipment.isEquipped(item);
    }
    
    public final boolean hasEquipmentOfType(int type) {
        return equipment.hasItemOfType(type);
    }
    
    /**
     * A cell holds one item stack. Dropping onto a different item is refused at no cost, while an
     * equivalent item merges by adding the dropped level to the stack already there. The amount is
     * removed from the inventory before placing. The message is chosen afterwards by asking the
     * map whether the cell still holds an item.
     */
    public final int dropItem(GameMap map, Item item, int count) {
        int x = getX();
        int y = getY();
        
        Item groundItem = map.getItem(x, y);

        if (groundItem != null
            && !item.isEquivalentTo(groundItem)) {
            addMessage(Localiser.get("DROP_FLOORFULL"));
            return 0;
        }

        // drop it
        Item dropped = inventory.removeAmount(item, count);

        if (groundItem != null) {
            groundItem.addLevel(dropped.getLevel());
        } else {
            map.placeItem(dropped, x, y);
        }

        // check if the floor would destroy it
        if (!map.hasItem(x, y)) {
            addMessage(Localiser.format(
                "DROP_ITEM_LOST", dropped.getFullName(false),
                map.getTileName(x, y).toLowerCase()
                ));
        } else if (dropped.getLevel() == 1) {
            addMessage(Localiser.format("DROP_OK_SINGLE", 
                                         dropped.getFullName(false)));
        } else {
            addMessage(Localiser.format("DROP_OK_MANY",
                             dropped.getLevel(), dropped.getTooltipName(false)));
        }
        
        return getActionCost(ActionType.DROP);
    }
    
    /**
     * Drops the whole stack, using the item's level as the count.
     */
    public final int dropItem(GameMap map, Item item) {
        return dropItem(map, item, item.getLevel());
    }
    
    /**
     * Charges a REMOVE action only when equipment actually unequipped the item. If it was not
     * equipped, nothing is said and 0 is returned.
     */
    public int unequipItem(Item item) {
        if (equipment.unequip(item)) {
            String name = item.getFullName(false);
            
            if (item.isDestroyed()) {
                addMessage(Localiser.format("ACTION_REMOVE_UNIQUE", 
                                             name));
            } else {
                addMessage(Localiser.format("ACTION_REMOVE", name));
            }

            return getActionCost(ActionType.REMOVE);
        }
        return 0;
    }
    
    /**
     * Starts from the type's energy, multiplies it by the base 100 and divides by 100 plus five per
     * agility point; haste then doubles it. With energy 100 and agility 2 the cost is 90, or 180
     * when hasted.
     */
    public int getActionCost(ActionType type) {
        int cost = BitFlags.DEFAULT
                       .assign(type.getEnergy())
                       .remove(100)
                       .add(100 + agility.getCurrent() * 5)
                       .getFlags();
        if (isHastedFlag()) {
            cost *= 2;
        }
        return cost;
    }
    
    // gold functions

    public final int getGoldCount() {
        // Unlimited-gold creatures report Integer.MAX_VALUE. Otherwise the gold count is the level
        // of the inventory's special item, or 0 when there is none.
        if (hasUnlimitedGold()) {
            return Integer.MAX_VALUE;
        }
        Entity item = getInventory().findSpecial();
        if (item == null) return 0;
        return item.getLevel();
    }

    /**
     * Does nothing for unlimited-gold creatures. Negative amounts spend gold, and the total is
     * clamped at 0: holding 5 and adding -8 gives -3, which is stored as 0.
     */
    public final void addGold(int coins) {
        if (hasUnlimitedGold()) return;

        Item item = getInventory().findSpecial();
        // With no gold item yet, one is built from a fixed template and set to level 0 before it
        // is added. The addLevel below then leaves exactly the added coins.
        if (item == null) {
            item = ItemFactory.createItemFromTemplate
                   (EntityDataHandler.getEntity(17, 
                                                0), 1, true, true);
            item.setLevel(0);
            inventory.addItem(item);
        }
        item.addLevel(coins);
        if (item.getLevel() < 0) item.setLevel(0);
    }

    /**
     * The floor item is removed from the map only when pickUpItem returns a positive cost, so a
     * refused pickup leaves it in place. An empty cell costs nothing.
     */
    public int pickUpFromFloor(GameMap map, boolean forcePickup) {
        Item item = map.getItem(getX(), getY());

        if (item != null) {
            int cost = pickUpItem(item, forcePickup);
            if (cost > 0) map.removeItem(item);
            return cost;
        } else {
            addMessage(Localiser.get("ACTION_PICKUP_NOTHING")
            );
            return 0;
        }
    }
    
    public int pickUpItem(Item item, boolean force) {
        // Weightless items (scaled tier 0) always fit; others need tier plus current weight to
        // stay within getCarryLimit, unless force is set. With a limit of 21 and 18 already
        // carried, a tier 4 item (22) is refused and a tier 3 item (21) fits.
        boolean canFit = (item.getScaledTier() == 0)
                          || (item.getScaledTier() 
                                  + inventory.totalWeight() <= getCarryLimit())
                          || force;
         
        // check if the player can carry it
        if (canFit) {
            // pick it up
            int count = item.getLevel();
            // count is read before the add, and the many-items message reports it rather than the
            // level of the item addItem returns.
            Item pickedUp = inventory.addItem(item);

            // message
            if (pickedUp.isDestroyed()) {
                addMessage(Localiser.format("ACTION_PICKUP_UNIQUE", 
                    pickedUp.getFullName(false), 
                    ""+pickedUp.getLevel()));
            } else if (count <= 1) {
                addMessage(Localiser.format("ACTION_PICKUP",
                    pickedUp.getFullName(false)));
            } else {
                addMessage(Localiser.format("ACTION_PICKUP_MANY", 
                    pickedUp.getTooltipName(false),
                    count));
            }
            // The quest hook runs only after a successful pickup. It receives the item passed in,
            // not the one addItem returned.
            QuestHandler.onItemGained(item);
        } else {
            addMessage(Localiser.get("INVENTORY_FULL"));
            return 0;
        }
        return getActionCost(ActionType.PICKUP);
    }
    
    public final void addToInventory(Item item) {
        inventory.addItem(item);
    }
    
    public final Inventory getInventory() {
        return inventory;
    }
    
    public Equipment getEquipment() {
        return equipment;
    }
    
    public final Item getItem(int type) {
        return equipment.getItemOfType(type);
    }
    
    /**
     * A template health of 10 at rank 3 gives 5 + 10 + 6 = 21.
     */
    public final int getCarryLimit() {
        return 5 + getTemplate().health + getRank() * 2;
    }
    
    public final void wakeUpIfHit() {
        energy.setValue(0);
    }

    public final void fallAsleep() {
        addStatus(13);
    }
    
    public final void stun() {
        removeStatus(13);
    }    

    /**
     * When the creature is invisible, energy is refilled to the template health and nothing else
     * happens. Otherwise the quest kill hooks run, the creature leaves the world map and the death
     * message is posted. The player stops there. Any other creature may spawn a loot item and then
     * scatters its whole inventory.
     */
    protected void onStatsChanged() {
        // check if invisible
        if (isInvisible()) {
            energy.setValue(getTemplate().health);
            return;
        }
        
        creatureLogger.debug("die()");

        QuestHandler.onKill(this);
        
        GameMap map = GameHandler.getInstance().getWorld();
        map.removeCreature(this);

        addMessage(Localiser.get("YOU_DIED"));

        // monsters
        if (isPlayer()) return;
        
        int x = getX();
        int y = getY();

        // create an item
        if (canMove() && (Rng.nextIntRange(1, 10) + getExperience()) > 15) {
            // Loot needs canMove and a roll of nextIntRange(1, 10) plus experience above 15. The
            // level argument passed is experience / 5, for example 2 for experience 12.
            ItemFactory.createItems(1, getExperience() / 5, map, x, y, x, y);
        }
        
        // drop all items
        while (!inventory.isEmpty()) {
            // Items leave the inventory one at a time until it is empty. While the creature's cell
            // is free, the item goes there. Once the cell holds an item, each further item looks
            // for a spot in the surrounding 3x3 area and is not placed anywhere if none is found.
            Item item = inventory.removeFirst();

            if (map.hasItem(getX(), getY())) {
                Position position = null;
                // Items reporting isDestroyed pass true to findSpotsInArea; others pass their
                // isIndestructible value.
                if (item.isDestroyed()) {
                    position = map.findSpotsInArea(x - 1, y - 1, x + 1, y + 1, 
                                                   true);
                } else {
                    position = map.findSpotsInArea(x - 1, y - 1, x + 1, y + 1, 
                                                   item.isIndestructible()); 
                }
                if (position != null) {
                    map.placeItemAt(item, position);
                }
            } else {
                map.placeItem(item, x, y);
            }
        }
    }

    public abstract boolean canUse(Item item);

    public final boolean isPoisoned() {
        return fatigue.getBase() > 0;
    }
    
    /**
     * Raises fatigue by one per call, but only while it is not yet full.
     */
    protected void takeDamageTick() {
        if (!fatigue.isFull()) {
            fatigue.addCapped(1);
        }
    }
    
    /**
     * Uses the same figure as a move, so agility and haste affect attacks and moves alike.
     */
    public int getAttackSpeed() {
        return getActionCost(ActionType.MOVE);
    }
    
    public int tryMove(GameMap map, Direction dir) {
        return tryMove(map, getX() + dir.dx, getY() + dir.dy);
    }

    /**
     * Targets outside 0..34 on either axis cost nothing, and so does any move by a rooted
     * creature. When movement is blocked by something other than a creature, door actions are
     * tried in this order: open, unlock, pick lock, bash. The first one that returns a positive
     * cost wins. A cell holding a creature just returns 0.
     */
    public int tryMove(GameMap map, int x, int y) {
        // can't move out of area
        if (x < 0 || y < 0 || x > 34 || y > 34) {
            return 0;
        }

        // rooted
        if (isRooted()) return 0;

        // store current tile
        CellData prevTile = map.getTile(getX(), getY());
        
        // try to move there - will not move if there is something in the square
        if (map.moveCreature(this, x, y)) {
            // slow down on bad terrain
            byte cost = 1;
            // prevTile was read before moveCreature changed the position, so the terrain cost
            // comes from the tile being left, not the one entered. Flying uses 1. A cost of 2 with
            // a 90-point MOVE action gives 180.
            if (!isFlying()) cost = prevTile.getMoveCost();
            return cost * getActionCost(ActionType.MOVE);
        } else if (!map.hasCreature(x, y)) {
            int cost = 0;

            // attempt to open door from any side
            if (map.placeTile(ActionType.OPEN, x, y) && canHandleDoors()) {
                cost = openDoor(map, x, y);
                if (cost > 0) return cost;
            }
            if (map.placeTile(ActionType.UNLOCK, x, y) && canHandleDoors()) {
                cost = unlockDoor(map, x, y);
                if (cost > 0) return cost;
            }
            if (map.placeTile(ActionType.PICKLOCK, x, y) && canHandleDoors()) {
                cost = pickLock(map, x, y);
                if (cost > 0) return cost;
            }
            if (map.placeTile(ActionType.MELEE, x, y)) {
                cost = bashDoor(map, x, y);
                if (cost > 0) return cost;
            }
        }

        // could not move there, must be something blocking
        return 0;
    }
    
    // find an item in inventory that unlocks the tile and
    // unlock it, consuming the key
    public final int unlockDoor(GameMap map, int x, int y) {
        // The key is the entity found by the tile's sprite name. A tile with no such key returns 0
        // without any message.
        CellData tile = map.getTile(x, y);
        
        // check what unlocks the tile
        EntityData key = EntityDataHandler.findItem(tile.spriteName);
        if (key == null) return 0;
        
        // check if player has the key
        Item item = getInventory().findFirstOf(key);
        // If the creature does not hold the key, a message names both the key and the tile, and
        // nothing is charged.
        if (item == null) {
            addMessage(Localiser.format("ACTION_UNLOCK_FAILED", 
                key.getName(2), 
                tile.getDescription()));
            return 0;
        }
        
        // unlock and consume the key
        addMessage(Localiser.format("ACTION_UNLOCK_SUCCESS",
            tile.getDescription(),
            key.getName(2)));

        // Exactly one key is consumed from the stack before the map applies the unlock effect.
        getInventory().removeAmount(item, 1);
        map.applyTileEffect(this, ActionType.UNLOCK, x, y);
        return getActionCost(ActionType.UNLOCK);
    }

    /**
     * The player needs a weapon that isVeteran; without one, the player gets a message at no cost.
     * Others roll nextIntRange(0, current health) and fail below 5, so a creature whose current
     * health is under 5 always fails. For anyone other than the player, a failed roll still costs
     * a MELEE action.
     */
    public final int bashDoor(GameMap map, int x, int y) {
        CellData tile = map.getTile(x, y);

        if (isPlayer()) {
            Entity weapon = getWeapon();
            if (weapon == null || !weapon.isVeteran()) {
                addMessage(Localiser.format("BASH_FAILED_NOHEAVYWEAPON", 
                                             tile.getDescription()));
                return 0;
            }
            addMessage(Localiser.format("BASH_SUCCESS", 
                                         tile.getDescription()));

            map.applyTileEffect(this, ActionType.MELEE, x, y);
        } else if (Rng.nextIntRange(0, health.getCurrent()) < 5) {
            addMessage(Localiser.format("BASH_FAILED", 
                                         tile.getDescription()));
        } else {
            addMessage(Localiser.format("BASH_SUCCESS", 
                                         tile.getDescription()));

            map.applyTileEffect(this, ActionType.MELEE, x, y);
        }

        return getActionCost(ActionType.MELEE);
    }

    /**
     * Without the pick-lock ability (from status or equipment), nothing is charged. Once
     * attempted, success and failure both cost an OPEN action. Failure is Rng.nextBoolean(2 + rank
     * / 3) returning true, so at rank 6 the argument is 4.
     */
    public final int pickLock(GameMap map, int x, int y) {
        // check if player has unlock skill
        if (!canPickLock()) {
            addMessage(Localiser.get("PICKLOCK_NOSKILL"));
            return 0;
        }

        if (Rng.nextBoolean(2 + getRank() / 3)) {
            addMessage(Localiser.get("PICKLOCK_FAILED"));
        } else {
            addMessage(Localiser.get("PICKLOCK_SUCCESS"));
            
            map.applyTileEffect(this, ActionType.PICKLOCK, x, y);
        }

        return getActionCost(ActionType.OPEN);
    }
    
    // player tries to manually close a door
    public final int closeDoor(GameMap map, int x, int y) {
        // do not close if there is something in the way
        if (!map.isEmptyFloor(x, y)) {
            addMessage(Localiser.get("CLOSE_BLOCKED"));
            return 0;
        }

        // close it
        if (map.applyTileEffect(this, ActionType.CLOSE, x, y)) {
            // Charged only when the map applied a close effect at the cell; otherwise the creature
            // gets the CLOSE_NOTHING message and 0 is returned.
            return getActionCost(ActionType.CLOSE);
        } else {
            addMessage(Localiser.get("CLOSE_NOTHING"));
            return 0;
        }
    }

    /**
     * Returns 0 without a message when no open effect applies; tryMove then moves on to its next
     * door action.
     */
    public final int openDoor(GameMap map, int x, int y) {
        // open it
        if (map.applyTileEffect(this, ActionType.OPEN, x, y)) {
            return getActionCost(ActionType.OPEN);
        } else {
            return 0;
        }
    }

    /**
     * The item stack on the cell is reported first. Only an empty cell falls through to stairs,
     * which use their own description, or to a passable or opaque cell, named in lower case. Any
     * other cell produces no message.
     */
    public final void describeStandingOn(GameMap map) {
        int x = getX();
        int y = getY();
        
        Item item = map.getItem(x, y);
        if (item != null) {
            if (item.isDestroyed()) addMessage(
                Localiser.format("PLAYER_STANDINGON_ARTIFACT", 
                                 item.getTitledName(false)));
            else if (item.getLevel() <= 1) addMessage(
                Localiser.format("PLAYER_STANDINGON_SINGLEITEM", 
                                 item.getTitledName(false)));
            else addMessage(
                Localiser.format("PLAYER_STANDINGON_MANYITEMS", 
                                 item.getLevel(), item.getTooltipName(false)));
        } else {
            if (map.isStairs(x, y)) {
                addMessage(map.getDescription(x, y));
            } else if (map.isPassableTile(x, y) || map.isOpaque(x, y)) {
                addMessage(Localiser.format("PLAYER_STANDINGON", 
                                             map.getCellName(x, y).toLowerCase()));
            }
        }
    }
    
    /**
     * Status 33 makes the attack do nothing at zero cost. Otherwise, Rng.nextBoolean(4 + current
     * health) returning true is a miss: it messages both sides and calls notifyMissed. Hit or
     * miss, a MELEE action is charged.
     */
    public int meleeAttack(Creature attacked, GameMap map) {
        if (isInvisible2()) {
            return 0;
        } else if (Rng.nextBoolean(4 + getHealth().getCurrent())) {
            attacked.addMessage(Localiser.format("EFFECT_MELEE_MISS_TARGET",
                getFullName(false)));
            addMessage(Localiser.format("EFFECT_MELEE_MISS_ATTACKER",
                attacked.getFullName(false)));
            notifyMissed(attacked, 0);
        } else {
            // Damage effects apply only while the target lives; extra damage is always 0 here.
            if (!attacked.isDead()) {
                int extraDamage = 0;

                // getWeapon returns null in this class, so unless a subclass overrides it, the
                // attacker's own MELEE effects apply.
                Entity weapon = this.getWeapon();
                if (weapon != null) {
                    weapon.applyEffects(ActionType.MELEE, map, this, attacked, extraDamage, false);
                } else {
                    this.applyEffects(ActionType.MELEE, map, this, attacked, extraDamage, false);
                }
            }
        }
        return getActionCost(ActionType.MELEE);
    }
    
    public Item getWeapon() {
        return null;
    }

    public Item getArmor() {
        return null;
    }

    /**
     * The cost is first checked against current fatigue, then the target is validated, and only
     * then is the cost deducted, so an invalid target spends nothing. freeCast skips both the
     * check and the payment. Every path past validation, including fizzle and backfire, charges a
     * SPELL action.
     */
    public int castSpell(GameMap map, Entity target, Effect spell,
                         int multiplier, boolean freeCast, boolean iterating) {
        creatureLogger.debug("castSpell() caster = " + this + 
                             " target = " + target + " spell = " + spell +
                             " mod = " + multiplier);

        // check the spell cost
        int cost = spell.getCost();
        if (!freeCast) {
            if (cost > getFatigue().current) {
                addMessage(Localiser.get("CASTSPELL_NOTENOUGHENERGY"));
                return 0;
            }
        }

        if (!spell.canApply(this, target, this)) {
            addMessage(Localiser.format("CASTSPELL_INVALIDTARGET", 
                                         spell.getName(), 
                                         target.getFullName(false)));
            return 0;
        }

        // pay the spell cost once the target is valid, from the current mana only; the maximum
        // stays
        if (!freeCast) {
            getFatigue().addCapped(-cost);
        }

        // The target is told it is targeted only when the caster has status 7 and is not targeting
        // itself.
        if (isAlerted() && target != this) {
            target.addMessage(Localiser.format("CASTSPELL_TARGETED", 
                                                this.getFullName(false)));
        }

        // cast the spell
        ScanState state = spell.apply(map, this, target, multiplier, iterating);
        creatureLogger.debug("castSpell() effect = " + state.count);
        // On a zero count, a fizzle needs a failed Rng.nextBoolean(magic) roll and magic above 0.
        // A passed roll, or magic of 0, sends the spell back onto the caster with multiplier 0.
        if (state.count == 0) {
            // check if magic roll succeeded
            if (!Rng.nextBoolean(magic.getCurrent()) && magic.getCurrent() > 0) {
                // spell failed to cast
                addMessage(Localiser.get("CASTSPELL_FIZZLES"));
            } else {
                addMessage(Localiser.get("CASTSPELL_BACKFIRES"));

                // backfire
                spell.apply(map, this, this, 0, false);
            }
        } else {
            Player player = GameHandler.getInstance().getPlayer();
            // Groups the spell's own animation, when it has one, with the cells the scan visited.
            AnimationGroup animGroup = new AnimationGroup(true);
            if (spell.hasAnimation()) {
                animGroup.add(new SpellAnimation(spell, target, this));
            }
            animGroup.add(state.visited);

            // only animate if player knows about it
            if (map.canReach(player, target) && map.canReach(player, this)) {
                GameHandler.getInstance().getMap().addAnimation(animGroup);
            }
        }

        return getActionCost(ActionType.SPELL);
    }
    
    public void notifyRemovedInventory(Item item) {
        creatureLogger.debug("notifyRemovedInventory() " + item);
        equipment.unequip(item);
    }

    public void onAttackedBy(Creature source) {
        wakeUp();
        wakeOnSight();
    }

    /**
     * Only a player killer sets the flag, and nothing here ever clears it.
     */
    public void onKilledBy(Creature source) {
        if (source != null && source.isPlayer()) {
            killedByPlayer = true;
        }
    }
    
    public void onAllyKilled(Creature source, Creature target) {}
    
    public void notifyAttacked(Entity defender, int damage) {}
    public void notifyMissed(Entity defender, int damage) {}
    
    public void notifyHitBy(Entity attacker, int damage) {}
    public void onHit(Entity attacker, int damage) {}
    
    /**
     * Runs after Entity's damage handling. When the player can reach this creature, its cell is
     * flagged and damage is positive, a red negative number such as -7 for 7 damage floats over
     * it. The creature is woken either way.
     */
    public void takeDamage(Creature source, int damage) {
        super.takeDamage(source, damage);
        
        GameHandler game = GameHandler.getInstance();
        Player player = game.getPlayer();
        GameMap map = game.getWorld();
        
        // if player can see, show text in the area
        if (map.canReach(this, player)) {
            if (map.isFlagged(getX(), getY()) && damage > 0) {
                game.getMap().addAnimation(new EntityTextAnimation(
                        "" + (-damage), this, Colour.RED));
            }
        }

        wakeUp();
        wakeOnSight();
    }
    
    /**
     * The guard means repeated calls post the falling-asleep message only once; wakeUp mirrors
     * this when removing status 17.
     */
    public final void fallAsleepEffect() {
        if (isSleeping()) return;

        addMessage(Localiser.get("EFFECT_SLEEP_FALLASLEEP"));
        addStatus(17);
    }
    
    public final void wakeUp() {
        if (!isSleeping()) return;
        
        addMessage(Localiser.get("EFFECT_SLEEP_WAKEUP"));
        GameHandler.getInstance().getMap().addAnimation(
            new EntityTextAnimation("!", this));
        removeStatus(17);
    }

    /**
     * Does nothing unless status 25 is set; otherwise it clears the status and shows a "!" marker
     * over the creature.
     */
    public final void wakeOnSight() {
        if (!isFeared()) return;
        
        removeStatus(25);
        GameHandler.getInstance().getMap().addAnimation(
            new EntityTextAnimation("!", this));
    }
    
    /**
     * Sets status 25 unless it is already set or status 32 is present.
     */
    public final void sleepCheck() {
        if (isFeared()) return;
        if (isStunned2()) return;
        
        addStatus(25);
    }

    /**
     * Dead once the hit points (energy) have run down to 0 or below.
     */
    public final boolean isDead() {
        return energy.current <= 0;
    }
    
    /**
     * Outside the charmed-or-friendly group, a hostile creature sides with hostile things and any
     * other creature sides with neutral ones. Inside that group, allies are exactly the charmed or
     * friendly things.
     */
    public boolean isAlliedWith(Entity thing) {
        if (!isCharmedAlly() && !isFriendly()) {
            return isHostile() ? 
                    thing.isHostile() : 
                    thing.isNeutral();
        } else {
            return thing.isCharmedAlly()
                    || thing.isFriendly();
        }
    }

    // basic checks
    public boolean isAlerted() {
        return hasStatus(7);
    }

    public final boolean canHandleDoors() {
        return hasStatus(9);
    }

    public final boolean isFlying() {
        return hasStatus(13);
    }

    public final boolean hasUnlimitedGold() {
        return hasStatus(14);
    }

    public final boolean isRooted() {
        return hasStatus(20);
    }

    public final boolean isBlessed() {
        return killedByPlayer;
    }
    
    /**
     * These compare hit points (energy) against fractions of the maximum: nearly dead below a
     * quarter, badly hurt below half, hurt below three quarters, wounded below the maximum.
     */
    public boolean isNearlyDead() {
        return (energy.getCurrent() * 4) < energy.getBase();
    }
    
    public boolean isBadlyHurt() {
        return (energy.getCurrent() * 4) < (energy.getBase() * 2);
    }
    
    public boolean isHurt() {
        return (energy.getCurrent() * 4) < (energy.getBase() * 3);
    }
    
    public boolean isWounded() {
        return energy.getCurrent() < energy.getBase();
    }
    
    // buff checks
    public boolean canSee() {
        return hasStatus(15);
    }
    
    public boolean canHear() {
        return hasStatus(18);
    }
    
    public boolean isStunned2() {
        return hasStatus(32);
    }
    
    public boolean isSleeping() {
        return hasStatus(17);
    }
    
    public boolean isFeared() {
        return hasStatus(25);
    }
    
    public boolean isInvisible2() {
        return hasStatus(33);
    }
    
    public final boolean isPoisonedFlag() {
        return hasStatus(8);
    }
    
    public boolean isHastedFlag() {
        return hasStatus(26);
    }
    
    public boolean isSlowed() {
        return hasStatus(43);
    }
    
    public final boolean canMove() {
        return !hasStatus(6);
    }
    
    public boolean canOpenDoors() {
        return hasStatus(34) || isSilenced() ||
                equipment.hasStatusFlag(34);
    }
    
    public boolean canPickUp() {
        return hasStatus(40) || isSilenced() ||
                equipment.hasStatusFlag(40);
    }
    
    public boolean canUseItems() {
        return hasStatus(41) || 
                equipment.hasStatusFlag(41);
    }
    
    public boolean canCast() {
        return hasStatus(44) ||
                equipment.hasStatusFlag(44);
    }
    
    public boolean canPickLock() {
        if (hasStatus(36)) return true;
        return equipment.hasStatusFlag(36);
    }
    
    // buff flags
    public final void setSleeping(boolean sleeping) {
        if (sleeping) {
            addStatus(8);
        } else {
            removeStatus(8);
        }
        buffs.notifyChanged();
    }
    
    public final void setHasted(boolean hasted) {
        if (hasted) {
            addStatus(26);
        } else {
            removeStatus(26);
        }
        buffs.notifyChanged();
    }

    public final void setSlowed(boolean slowed) {
        if (slowed) {
            addStatus(43);
        } else {
            removeStatus(43);
        }
        buffs.notifyChanged();
    }
    
    public int act(GameHandler game) {
        if (behavior != null) {
            return behavior.act(game);
        } else {
            return 0;
        }
    }
    
    public void setBehavior(AiBehavior behavior) {
        this.behavior = behavior;
    }
    
    protected String getSuffix() {
        return "";
    }
    
    protected String getPrefix() {
        return "";
    }
    
    // status text
    public String getStatusText(boolean header) {
        short hitpoints = energy.getCurrent();
        byte maxhitpoints = energy.getBase();
        
        // Holds a quarter of the maximum, by integer division. With a maximum of 20 it is 5, so
        // hit points above 10 show white, 6 to 10 yellow, and 5 or less red.
        int thirdHP = maxhitpoints / 4;
        
        String healthColour = "FFFFFF";
        if (hitpoints > (thirdHP * 2)) {
            healthColour = "FFFFFF";
        } else if (hitpoints > thirdHP) {
            healthColour = "FFFF00";
        } else {
            healthColour = "FF0000";
        }
        
        String text = 
               "{c:" + healthColour + "}" + hitpoints + "{c}" +
               "{c:b4b4b4}/{c}" + maxhitpoints;
        
        // Header mode labels the line "HP:" and uses the long "Pois" marker; compact mode uses a
        // bare space and "!P".
        text = (header ? " HP:" : " ") + text;

        // Then the current health, stamina, magic and agility follow, separated by grey slashes.
        text +=  "  " +
                health.getCurrent() + "{c:b4b4b4}/{c}" +
                stamina.getCurrent() + "{c:b4b4b4}/{c}" +
                magic.getCurrent() + "{c:b4b4b4}/{c}" +
                agility.getCurrent();
        
        if (isPoisonedFlag()) {
            if (header) {
                text += "  Pois";
            } else {
                text += " !P";
            }
        }
        
        return text;
    }
    
    public byte getKind() {
        return 0;
    }

    /**
     * Cap applied by getLightLevel.
     */
    public static final int MAX_LIGHT = 3;

    protected boolean hasExtraInfo() {
        return isItem();
    }

    /**
     * The creature counts as a caster when its effect list holds at least one SPELL effect.
     */
    public boolean isCaster() {
        return getEffectList().effectCount(ActionType.SPELL) > 0;
    }

    /** Traders, and the player, who buys from them. */
    public boolean isTrader() {
        return hasUnlimitedGold() || this instanceof Player;
    }

    public void notifySwapped(Creature other) {
        addMessage(Localiser.format("ACTION_MOVE_SWAP", other.getTitledName(false)));
    }

    /**
     * Being pushed is handled like an attack: onAttackedBy wakes the creature and clears status
     * 25.
     */
    public void pushedBy(Creature other) {
        onAttackedBy(other);
    }

    /**
     * What the creature says reaches the player's message log.
     */
    public void say(String text) {
        GameHandler.getInstance().getPlayer().addMessage(text);
    }

    /** Burning creatures carry status 2. */
    public boolean isBurning() {
        return hasStatus(2);
    }
}
