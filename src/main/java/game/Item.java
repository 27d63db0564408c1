/*
 * Models a carried item as an Entity whose behaviour is driven mostly by its size code and
 * numbered status flags. The size picks the action category, the pricing formula in value() and
 * predicates such as isWand or isAmmo. value() also sets melee damage and lets Inventory find the
 * cheapest item of a template, and splitOff backs Inventory's stack splitting and removal. The
 * display prefix joins a combination word, an effect name and a prefixTable word chosen from how
 * current stats deviate from the template. Charges exist only for non-flying size-20 items and are
 * stored in the fatigue stat.
 */
package game;

import area.Effect;
import core.BitFlags;
import core.Localiser;
import dungeon.EntityData;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import logging.Log;
import logging.Logger;

/**
 * A thing in your inventory.
 */
public class Item extends Entity {
    private static Logger LOG = Log.getLogger("Item");

    // prefix table;
    // an item's prefix is defined by the highest status modifier
    // - positive/negative
    // - attack/defence/magic/agility
    // - by how much the status differs from the default
    private static final String[][][][] prefixTable = {
        {
            {   // atk
                {"ITEMPREFIX_FINE", "ITEMPREFIX_DEADLY"}, // +1/+2
                {"ITEMPREFIX_WORN", "ITEMPREFIX_HARMLESS"} // -1/-2
            },
            { // def
                {"ITEMPREFIX_SOLID", "ITEMPREFIX_SOLID"},
                {"ITEMPREFIX_WORN", "ITEMPREFIX_WORN"}},
            { // mag
                {"ITEMPREFIX_ENCHANTED", "ITEMPREFIX_ENCHANTED"},
                {"ITEMPREFIX_DISENCHANTED", "ITEMPREFIX_DISENCHANTED"}},
            { // agi
                 {"ITEMPREFIX_FAST", "ITEMPREFIX_FAST"},
                {"ITEMPREFIX_SLOW", "ITEMPREFIX_SLOW"}}
        },
        {
            {   // atk
                {"ITEMPREFIX_DEADLY", "ITEMPREFIX_DEADLY"},
                {"ITEMPREFIX_HARMLESS", "ITEMPREFIX_HARMLESS"}},
            { // def
                {"ITEMPREFIX_STRONG", "ITEMPREFIX_UNBREAKABLE"},
                {"ITEMPREFIX_OLD", "ITEMPREFIX_WORNOUT"}},
            { // mag
                {"ITEMPREFIX_ENCHANTED", "ITEMPREFIX_ENCHANTED"},
                {"ITEMPREFIX_DISENCHANTED", "ITEMPREFIX_DISENCHANTED"}},
            { // agi
                {"ITEMPREFIX_LIGHT", "ITEMPREFIX_LIGHT"},
                {"ITEMPREFIX_HEAVY", "ITEMPREFIX_HEAVY"}}},
        {
            {   // atk
                {"ITEMPREFIX_WILD", "ITEMPREFIX_WILD"},
                {"ITEMPREFIX_MEEK", "ITEMPREFIX_MEEK"}
            },
            { // def
                {"ITEMPREFIX_SHIELDING", "ITEMPREFIX_IMPENETRABLE"},
                {"ITEMPREFIX_WEAK", "ITEMPREFIX_FEEBLE"}},
            { // mag
                {"ITEMPREFIX_CHARGED", "ITEMPREFIX_CHARGED"},
                {"ITEMPREFIX_DRAINED", "ITEMPREFIX_DRAINED"}},
            { // agi
                {"ITEMPREFIX_QUICK", "ITEMPREFIX_QUICK"},
                {"ITEMPREFIX_IDLE", "ITEMPREFIX_NUMBING"}}},
        {
            {   // atk
                {"ITEMPREFIX_DEADLY", "ITEMPREFIX_DEADLY"},
                {"ITEMPREFIX_WORN", "ITEMPREFIX_WORN"}},
            { // def
                {"ITEMPREFIX_GLOWING", "ITEMPREFIX_GLOWING"},
                {"ITEMPREFIX_WORN", "ITEMPREFIX_WORN"}},
            { // mag
                {"ITEMPREFIX_ENCHANTED", "ITEMPREFIX_ENCHANTED"},
                {"ITEMPREFIX_DISENCHANTED", "ITEMPREFIX_DISENCHANTED"}},
            { // agi
                {"ITEMPREFIX_LIGHT", "ITEMPREFIX_SWIFT"},
                {"ITEMPREFIX_HEAVY", "ITEMPREFIX_INERT"}}}
    };

    // --- The View -----------------------------------------------------------
    public int damageAgainst(Creature target) {
        // Damage equals the item's monetary value. Against monsters it is quartered but kept at
        // least 1, so value 10 gives 2 and value 3 gives 1.
        int dmg = value();
        if (target.isMonster()) {
            dmg = Math.max(1, dmg / 4);
        }
        return dmg;
    }

    /**
     * Splits of part of an Item.<br> I.e. part becomes the returned Item.
     */
    public Item splitOff(int amount) {
        // Asking for the whole stack or more returns this same object, which lets
        // Inventory.removeAmount drop the original entry. A smaller amount clones the item, lowers
        // this one's level and gives the clone the split count: level 5 split by 2 leaves 3 here
        // and returns a new item of level 2.
        if (amount >= this.getLevel()) {
            return this;
        }
        Item part = (Item) this.copy();
        this.addLevel(-amount);
        part.setLevel(amount);
        return part;
    }

    /**
     * Returns true if this Item can be used.
     */
    public boolean isUsable() {
        // Usability depends only on the size-derived category, as judged by ItemRules.matches.
        ActionType cat = this.category();
        return ItemRules.matches(cat);
    }

    /**
     * The answer comes from the filter argument alone; this item's own state is not consulted, and
     * blocksFilter works the same way.
     */
    public boolean fitsFilter(ActionType filter) {
        return ItemRules.matches(filter);
    }

    public boolean blocksFilter(ActionType filter) {
        return ItemRules.blocks(filter);
    }

    /**
     * Returns the action category of this Item, based on its size.
     */
    public ActionType category() {
        // Sizes 11 to 16 and 25 are equipped, 8 and 10 used, 19 eaten, 24 read and 9 magic. Every
        // other size, including 17, 18 and 20, falls to GENERAL.
        switch (getSize()) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 25:
                return ActionType.EQUIP;
            case 8:
            case 10:
                return ActionType.USE;
            case 19:
                return ActionType.EAT;
            case 24:
                return ActionType.READ;
            case 9:
                return ActionType.MAGIC;
            default:
                return ActionType.GENERAL;
        }
    }

    /**
     * Gets monetary value of this item.
     */
    public int value() {
        EntityData template = getTemplate();
        // The template's sortOrder, lifted to at least 1, divides 50 in several formulas below.
        // sortOrder 10 gives 5, and anything above 50 rounds to 0 before Math.max raises it back
        // to 1.
        int diffFactor = Math.max(1, template.sortOrder);
        int powerFactor = ItemRules.baseMultiplier();
        int statSum = 0;
        int v = 0;
        // With status 31 the sum uses base stats plus the template's resistance, otherwise current
        // stats plus shield. Health, stamina, magic and agility are clamped at 0, but energy is
        // added unclamped, so it can lower the sum.
        if (hasStatus(31)) {
            statSum = Math.max(0, health.getBase()) + Math.max(0, stamina.getBase()) + Math.max(0, magic.getBase()) + Math.max(0, agility.getBase()) + energy.getBase() + template.resistance;
        } else {
            statSum = Math.max(0, health.getCurrent()) + Math.max(0, stamina.getCurrent()) + Math.max(0, magic.getCurrent()) + Math.max(0, agility.getCurrent()) + energy.getCurrent() + getShield();
        }
        switch (getSize()) {
            case 8:
                // A flying size-8 item ignores its stats. A non-flying one with statSum 4,
                // diffFactor 10 and powerFactor 2 is worth 4 * 5 * 2 = 40.
                if (this.isFlying()) {
                    v = v + 10 * Math.max(1, (50 / diffFactor));
                } else {
                    v = Math.max(1, statSum) * Math.max(1, (50 / diffFactor)) * Math.max(1, powerFactor);
                }
                break;
            // There is no break here: sizes 16 and 25 add 200 and then run the default formula, so
            // the bonus is multiplied by the tier factor and by the unique factor too.
            case 16:
            case 25:
                v = v + 200;
            default:
                v = v + (statSum + powerFactor);
                if (hasStatus(40)) {
                    v = v + 5;
                }
                if (hasStatus(34)) {
                    v = v + 5;
                }
                if (hasStatus(41)) {
                    v = v + 5;
                }
                if (this.isStunned()) {
                    v = v + 5;
                }
                if (this.isCharmed()) {
                    v = v + 5;
                }
                // Trace: statSum 6, powerFactor 2, status 40 set, tier 1, not unique gives (6 + 2
                // + 5) * 5 * 2 = 130. The same item at size 16 starts at 200, giving 213 * 10 =
                // 2130.
                v = v * 5 * (1 + getTier());
                if (this.isUnique()) {
                    v = v * 10;
                }
                break;
            case 17: // worth its level
                // Size 17 returns its level directly and skips the final clamp, so a level of 0
                // yields 0.
                return getLevel();
            case 18: // ammo
                // Ammo ignores stats entirely: diffFactor 10 and powerFactor 2 give 5 * 4 * 20 =
                // 400.
                v = 1 * Math.max(1, (50 / diffFactor)) * Math.max(1, powerFactor * powerFactor) * 20;
                break;
            case 24:
                v = Math.max(1, statSum * 50) * Math.max(1, (50 / diffFactor)) * Math.max(1, powerFactor * powerFactor) * 10;
                break;
            case 19:
                // Food has no inner clamp, so a negative sum can go below 1 here; the final
                // Math.max then lifts it to 1.
                v = (statSum + powerFactor) * 250;
                break;
            case 20:
                // With powerFactor 2 and 3 charges, a non-unique charm is worth 400 + 150 = 550.
                // The unique factor applies before the charge bonus, so charges are never
                // multiplied by 10.
                v = 200 * Math.max(1, powerFactor);
                if (this.isUnique()) {
                    v = v * 10;
                }
                if (this.hasCharges()) {
                    v = v + (50 * this.getCharges());
                }
                break;
        }
        // Every size except 17 is clamped to at least 1, including sizes the switch does not list,
        // which leave v at 0.
        return Math.max(1, v);
    }

    /**
     * Gets the new number of charges this item should have, or 0 if it cannot be recharged
     */
    public int chargesFor(Creature player) {
        // Scrolls get one more than their shield. Containers defer to the player's armor and give
        // 0 when none is worn. Food, charms and ammo ask ItemRules by category, and every other
        // item gets 1.
        if (this.isScroll()) {
            return 1 + shield;
        } else if (this.isContainer()) {
            Item armor = player.getArmor();
            if (armor != null) {
                return armor.chargesFor(player);
            }
            return 0;
        } else if (this.isFood() || this.isCharm() || this.isAmmo()) {
            return ItemRules.chargesFor(this.category(), player);
        }
        return 1;
    }

    /**
     * Translates a base price into an economy-specific price
     */
    public int priceAt(int basePrice) {
        // The tier-dependent figure passed to the BitFlags chain is 100 + (tier - 5) * 5, so tier
        // 5 gives 100 and tier 7 gives 110.
        return BitFlags.DEFAULT.assign(basePrice).remove(100 + (this.getTier() - 5) * 5).add(100).getFlags();
    }

    public final boolean isDead() {
        return false;
    }

    /**
     * Checks whether this item is of a ranged size.
     */
    public final boolean isRanged() {
        int size = getSize();
        // Exactly the four sizes 21, 22, 23 and 27 count as ranged.
        return size == 23 || size == 21 || size == 22 || size == 27;
    }

    public final boolean isEnchanted() {
        return Equipment.isEquippable(this);
    }

    public final boolean isHandHeld() {
        // Wands and scrolls are hand-held only with an unfinished GENERAL effect. Other items also
        // qualify through an unfinished effect of their own category, unless that category is
        // EQUIP; && binds before || here.
        if (isWand() || isScroll()) {
            return this.hasUnfinishedEffect(ActionType.GENERAL);
        } else {
            ActionType cat = this.category();
            return this.hasUnfinishedEffect(ActionType.GENERAL)
                || this.hasUnfinishedEffect(cat) && cat != ActionType.EQUIP;
        }
    }

    protected boolean hasExtraInfo() {
        // Extra information is reported exactly when isDestroyed() holds.
        return this.isDestroyed();
    }

    /**
     * A unique item or a fragile one counts as destroyed, and a destroyed item is never stacked
     * by Inventory.findStackable.
     */
    public final boolean isDestroyed() {
        // Because findStackable refuses such items, Inventory.addItem always inserts them as their
        // own entry instead of raising another stack's level.
        return super.isUnique() || this.isFragile();
    }

    public final boolean isFragile() {
        // All three conditions are required: stat deviation above 5, bound per Equipment.isBound,
        // and equippable through isEnchanted.
        return this.getStatDeviation() > 5 && Equipment.isBound(this) && this.isEnchanted();
    }

    public final boolean isTwoHanded() {
        return hasStatus(12);
    }

    public final boolean isWand() {
        return getSize() == 9;
    }

    public final boolean isScroll() {
        return getSize() == 10;
    }

    public final boolean isFood() {
        return getSize() == 19;
    }

    public final boolean isHeavy() {
        return hasStatus(39);
    }

    public final boolean isKey() {
        return getSize() == 29;
    }

    public final boolean isCharm() {
        return getSize() == 20;
    }

    public final boolean isAmmo() {
        return getSize() == 18;
    }
    
    public final boolean isContainer() {
        return getSize() == 8;
    }

    public final boolean isMap() {
        return getSize() == 24;
    }

    /**
     * Can be equipped
     */
    public final boolean canEquip() {
        // Any nonzero current stat qualifies, negative ones included, as does being bound. A
        // flying item, a map or status 35 always rules equipping out.
        return (health.getCurrent() != 0 || stamina.getCurrent() != 0 || magic.getCurrent() != 0 || agility.getCurrent() != 0
            || Equipment.isBound(this)) && !this.isFlying() && !this.isMap()
            && !hasStatus(35);
    }

    /**
     * Checks whether this item can be sold.
     */
    public boolean isSellable() {
        // Only status 28 stops an item from being sold.
        return !this.hasStatus(28);
    }

    
    // --- Rendering ----------------------------------------------------------
    /**
     * Gets the item suffix
     */
    protected final String getSuffix() {
        // Status 11 suppresses the suffix. Otherwise it is the suffix of the first effect for the
        // item's category, or empty when there is none.
        if (hasStatus(11)) {
            return "";
        }
        String suffix = "";
        Enumeration e = this.getEffectsFor(this.category());
        if (e.hasMoreElements() && suffix.length() == 0) {
            Effect ef = (Effect) e.nextElement();
            suffix = ef.getSuffix();
        }
        return suffix;
    }

    /**
     * Returns the item prefix
     */
    protected final String getPrefix() {
        // Status 29 suppresses the whole prefix.
        if (hasStatus(29)) {
            return "";
        }

        // find out some base prefixes
        int atkDiff = health.getCurrent() - getTemplate().defence;
        int defDiff = stamina.getCurrent() - getTemplate().accuracy;
        int magDiff = magic.getCurrent() - getTemplate().evasion;
        int agiDiff = agility.getCurrent() - getTemplate().speed;
        // Current health, stamina, magic and agility are compared with the template's defence,
        // accuracy, evasion and speed. When all four match, only the MAGIC effect name is
        // returned, without the trailing space added below.
        if (atkDiff == 0 && defDiff == 0 && magDiff == 0 && agiDiff == 0) {
            return getEffectName(ActionType.MAGIC);
        }
                                                                    
        // The first matching rule wins, and the order matters because the GODLY test implies
        // several later ones. Diffs atk 2, def 1, mag 0, agi 3 fail GODLY and ROYAL and give
        // KNIGHTLY; when only one stat rises, no combination word is used.
        String p = "";
        if (atkDiff > 0 && defDiff > 0 && magDiff > 0 && agiDiff > 0) {
            p = "ITEMPREFIX_GODLY";
        } else if (atkDiff < 0 && defDiff < 0 && magDiff < 0 && agiDiff < 0) {
            p = "ITEMPREFIX_CURSED";
        } else if (atkDiff > 0 && defDiff > 0 && magDiff > 0) {
            p = "ITEMPREFIX_ROYAL";
        } else if (atkDiff > 0 && defDiff > 0 && agiDiff > 0) {
            p = "ITEMPREFIX_KNIGHTLY";
        } else if (atkDiff > 0 && agiDiff > 0) {
            p = "ITEMPREFIX_VORPAL";
        } else if (atkDiff > 0 && defDiff > 0) {
            p = "ITEMPREFIX_WARRIORS";
        } else if (agiDiff > 0 && magDiff > 0) {
            p = "ITEMPREFIX_NIMBLE";
        } else if (agiDiff > 0 && defDiff > 0) {
            p = "ITEMPREFIX_DEFENDERS";
        }
        String s = "";
        // The first table index follows the dominant-stat checks in the order health, stamina,
        // magic, with 3 as the fallback.
        int preferenceTableIndex;   // chosen by the item's dominant stat
        if (isHealthDominant()) {
            preferenceTableIndex = 0;
        } else if (isStaminaDominant()) {
            preferenceTableIndex = 1;
        } else if (isMagicDominant()) {
            preferenceTableIndex = 2;
        } else {
            preferenceTableIndex = 3;
        }

        // Ties go to the earliest of atk, def, mag and agi because each test uses >=. The second
        // index names that stat, the third picks raised (0) or lowered (1), and the fourth picks a
        // change of exactly one (0) or more (1). With table 1 and defDiff -3 as the largest, the
        // word is prefixTable[1][1][1][1], ITEMPREFIX_WORNOUT.
        int statValueIndex;    // the stat with the largest absolute difference
        int absAtkDiff = Math.abs(atkDiff);
        int absDefDiff = Math.abs(defDiff);
        int absMagDiff = Math.abs(magDiff);
        int absAgiDiff = Math.abs(agiDiff);
        if (absAtkDiff >= absDefDiff && absAtkDiff >= absMagDiff && absAtkDiff >= absAgiDiff) {
            statValueIndex = 0;
            if (atkDiff == 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][0];
            } else if (atkDiff > 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][1];
            } else if (atkDiff == -1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][0];
            } else if (atkDiff < 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][1];
            }
        } else if (absDefDiff >= absAtkDiff && absDefDiff >= absMagDiff && absDefDiff >= absAgiDiff) {
            statValueIndex = 1;
            if (defDiff == 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][0];
            } else if (defDiff > 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][1];
            } else if (defDiff == -1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][0];
            } else if (defDiff < 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][1];
            }
        } else if (absMagDiff >= absAtkDiff && absMagDiff >= absDefDiff && absMagDiff >= absAgiDiff) {
            statValueIndex = 2;
            if (magDiff == 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][0];
            } else if (magDiff > 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][1];
            } else if (magDiff == -1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][0];
            } else if (magDiff < 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][1];
            }
        } else {
            statValueIndex = 3;
            if (agiDiff == 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][0];
            } else if (agiDiff > 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][0][1];
            } else if (agiDiff == -1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][0];
            } else if (agiDiff < 1) {
                s = prefixTable[preferenceTableIndex][statValueIndex][1][1];
            }
        }
        String en = getEffectName(ActionType.MAGIC);
        // The localised combination word, the raw effect name and the localised table word are
        // joined in that order, each followed by a space, so any non-empty result ends in a space.
        String ret = "";
        if (p.length() > 0) {
            ret = ret + Localiser.get(p) + " ";
        }
        if (en.length() > 0) {
            ret = ret + en + " ";
        }
        if (s.length() > 0) {
            ret = ret + Localiser.get(s) + " ";
        }
        return ret;
    }

    private String getEffectName(ActionType a) {
        String ret = "";
        // Only the first effect listed for the category is named, and only when
        // hasUnfinishedEffect reports one.
        if (this.hasUnfinishedEffect(a)) {
            Effect e = (Effect) this.getEffectsFor(a).nextElement();
            ret = e.getName();
        }
        return ret;
    }

    public final String statsString(boolean isIntern) {
        // The isIntern flag is ignored; the output is always the four current stats separated by
        // slashes.
        return "" + health.getCurrent() + "/" + stamina.getCurrent()
            + "/" + magic.getCurrent() + "/" + agility.getCurrent();
    }

    public final byte getKind() {
        return 1;
    }

    public final boolean hasCharges() {
        // Outside this case getCharges returns -1, isCharged returns false and setCharges changes
        // nothing.
        return (this.getSize() == 20 && !this.isFlying());
    }

    public final int getCharges() {
        if (this.hasCharges()) {
            return fatigue.getCurrent();
        }
        return -1;
    }

    public final boolean isCharged() {
        if (this.hasCharges()) {
            return fatigue.isFull();
        }
        return false;
    }

    public final void setCharges(int charges) {
        if (this.hasCharges()) {
            fatigue.setValue(charges);
        }
    }

    public final void addMessage(String name) {
        // nop
    }

    protected int computeRank(int turn) {
        // Items always rank 1, whatever the turn.
        return 1;
    }

    // --- Constructor --------------------------------------------------------
    public Item(EntityData pattern, boolean generated) {
        super(pattern, generated);
    }

    public Item(Entity copy) {
        super(copy);
    }

    public Item(DataInputStream dis) throws IOException {
        super(dis);
    }

    public final Entity copy() {
        // splitOff relies on this copy to create the split-off part, which then gets its own
        // level.
        return new Item(this);
    }

    public String describeDetails() {
        String s = "";
        // Base stats appear only for bound equippable items, scrolls and containers. Then each
        // effect description for the item's category follows, each with a trailing space.
        if (Equipment.isEquippable(this) && Equipment.isBound(this) || this.isScroll() || this.isContainer()) {
            s = s + health.base + "/" + stamina.base + "/" + magic.base + "/" + agility.base + " ";
        }
        for (Enumeration elist = this.getEffectList().effectsOf(this.category()); elist.hasMoreElements();) {
            Effect ef = (Effect) elist.nextElement();
            s = s + ef.getDescription() + " ";
        }
        return s;
    }    

    /**
     * A weapon's agility speeds up the attacks made with it.
     */
    public int applyAttackSpeed(int time) {
        // Every point of non-negative agility adds 5 percent speed: time 100 with agility 4 gives
        // 10000 / 120 = 83. Negative agility counts as 0, and the result never drops below 1.
        return Math.max(1, time * 100 / (100 + Math.max(0, agility.getCurrent()) * 5));
    }

    /** Skill-based items carry the status 23 that their user needs too. */
    public final boolean isSkillBased() {
        return hasStatus(23);
    }

    public final boolean hasUnlimitedAmmo() {
        return hasStatus(45);
    }

    public final boolean isIndestructible() {
        // Indestructibility is the same test as uniqueness.
        return isUnique();
    }

    public final boolean isHostile(ActionType action) {
        // Both this and isBeneficial defer to the item's effect list for the given action
        // category.
        return getEffectList().rejectsCategory(action);
    }

    public final boolean isBeneficial(ActionType action) {
        return getEffectList().acceptsCategory(action);
    }
}
