/*
 * Base for every game object. Each entity holds six stats, a shield, per-action effects, status
 * bits and a faction state, all seeded from an EntityData template. An entity is built in one of
 * three ways: from a template (with fixed or rolled stats), as a copy of another entity, or from a
 * stream that save wrote in the same field order. A status counts as set when either the entity's
 * own bits or the template's flags hold it. Stats call back through notifyChanged, and the energy
 * stat also calls onStatsChanged once it drops to zero or below, which matters for takeDamage.
 * Subclasses supply the kind, the rank formula, the name pieces and the death test.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import area.ActionEffects;
import area.Effect;
import area.ScanState;
import core.BitArray;
import core.DwellerUtils;
import core.ListenerList;
import core.Position;
import core.Rng;
import dungeon.EntityData;
import dungeon.EntityDataHandler;
import effects.NameGenerator;
import logging.Log;
import logging.Logger;

public abstract class Entity extends ListenerList {
  private static Logger log = Log.getLogger("Entity");

  /**
   * Shared id counter. The stream constructor raises it past each loaded id, so after loading id
   * 41 the next new entity gets at least 42.
   */
  private static int nextId = 1;

  /**
   * Read by canAdvance, which passes cap + 1 to the roll.
   */
  protected static int cap = 4;

  private final int entityId;

  private long creationTime;

  private int level;

  private int experience;

  private int rank;

  protected final Position position;

  protected final Stat health;

  protected final Stat stamina;

  protected final Stat magic;

  protected final Stat agility;

  protected final CallbackStat energy;

  protected final Stat fatigue;

  protected byte shield;

  protected ActionEffects effects;

  /**
   * Starts at 2, which isNeutral tests for. The template constructor replaces it with the
   * template's tier.
   */
  private short state = 2;

  private BitArray statuses;

  /**
   * The original template survives setTemplate, so resetTemplate can return to it. Both templates
   * are saved by key.
   */
  private final EntityData originalTemplate;

  private EntityData template;

  /**
   * Every constructor except the stream one passes through here. Each new entity therefore takes
   * the next id and the current time, and a copy gets its own. All stats start at 0; only fatigue
   * is created capped.
   */
  private Entity(EntityData template) {
    originalTemplate = template;
    this.template = template;
    entityId = nextId;
    nextId++;
    health = new Stat(this, false);
    stamina = new Stat(this, false);
    magic = new Stat(this, false);
    agility = new Stat(this, false);
    energy = new CallbackStat(this);
    fatigue = new Stat(this, true);
    shield = template.resistance;
    position = new Position(0, 0);
    creationTime = System.currentTimeMillis();
  }

  public Entity(EntityData template, boolean useEase) {
    this(template);
    // getKind is the subclass's, so items roll their level from the template and every other kind
    // starts at level 1.
    level = isItem() ? template.rollAttack() : 1;

    // With useEase each stat takes the template's fixed field; otherwise each one is rolled
    // separately.
    if (useEase) {
      health.set(template.defence);
      stamina.set(template.accuracy);
      magic.set(template.evasion);
      agility.set(template.speed);
      energy.set(template.health);
      fatigue.set(template.mana);
    } else {
      health.set(template.rollDefence());
      stamina.set(template.rollAccuracy());
      magic.set(template.rollEvasion());
      agility.set(template.rollSpeed());
      energy.set(template.rollHealth());
      fatigue.set(template.rollMana());
    }

    // Rank is never set directly; it is always derived from experience through the subclass's
    // computeRank.
    experience = template.sight;
    rank = computeRank(template.sight);
    state = (short)template.tier;
    statuses = new BitArray(template.flags);
    effects = template.getAttackType().copy();
  }

  public Entity(Entity source) {
    // The copy keeps the source's original template and takes over its current one.
    this(source.originalTemplate);
    // Id and creation time come fresh from the private constructor; the stats, statuses and
    // effects are copied from the source.
    template = source.template;
    experience = source.experience;
    rank = source.rank;
    position.setPosition(source.position);
    level = source.level;
    statuses = new BitArray(source.statuses);
    health.copyFrom(source.health);
    stamina.copyFrom(source.stamina);
    magic.copyFrom(source.magic);
    agility.copyFrom(source.agility);
    energy.copyFrom(source.energy);
    fatigue.copyFrom(source.fatigue);
    shield = source.shield;
    effects = source.effects.copy();
    state = source.state;
  }

  public Entity(DataInputStream stream) throws IOException
  {
    // The read order below must match save field for field. Both template keys come first, then
    // the id.
    originalTemplate = EntityDataHandler.findEntity(stream.readUTF());
    template = EntityDataHandler.findEntity(stream.readUTF());
    entityId = stream.readInt();

    log.debug("Entity() loading from stream. " + originalTemplate.key);

    creationTime = stream.readLong();
    nextId = Math.max(nextId, entityId + 1);
    level = stream.readInt();
    experience = stream.readInt();
    // Rank is not stored in the stream; it is rebuilt from the experience just read.
    rank = computeRank(experience);
    position = new Position(stream);
    health = new Stat(this, stream, false);
    stamina = new Stat(this, stream, false);
    magic = new Stat(this, stream, false);
    agility = new Stat(this, stream, false);
    energy = new CallbackStat(this, stream);
    fatigue = new Stat(this, stream, true);
    shield = stream.readByte();
    effects = new ActionEffects(stream);
    state = stream.readShort();
    statuses = new BitArray(stream);
  }

  /**
   * Writes the fields in the exact order the stream constructor reads them. Rank is left out
   * because it is derived.
   */
  public void save(DataOutputStream stream) throws IOException {
    stream.writeUTF(originalTemplate.key);
    stream.writeUTF(template.key);
    stream.writeInt(entityId);
    stream.writeLong(creationTime);
    stream.writeInt(level);
    stream.writeInt(experience);
    position.write(stream);
    health.save(stream);
    stamina.save(stream);
    magic.save(stream);
    agility.save(stream);
    energy.save(stream);
    fatigue.save(stream);
    stream.writeByte(shield);
    effects.write(stream);
    stream.writeShort(state);
    statuses.write(stream);
  }

  public final EntityData getTemplate() {
    return template;
  }

  public final EntityData getOriginalTemplate() {
    return originalTemplate;
  }

  /**
   * Sums how far each current value, the effect count and the shield sit from the template. For
   * example, health current 12 against defence 10 adds 2, and shield 3 against resistance 5 adds
   * -2, so the two cancel out.
   */
  public final int getStatDeviation() {
    int total = 0;
    total += health.current - template.defence;
    total += stamina.current - template.accuracy;
    total += magic.current - template.evasion;
    total += agility.current - template.speed;
    total += energy.current - template.health;
    total += fatigue.current - template.mana;
    total += effects.totalEffectCount() - template.attackType.totalEffectCount();
    total += shield - template.resistance;
    return total;
  }

  /**
   * Templates are compared by identity and stats by both base and current. Id, position, level and
   * creation time are ignored, so two entities in different places can still be equivalent.
   */
  public final boolean isEquivalentTo(Entity other) {
    return (effects.sameAs(other.effects)) && (originalTemplate == other.originalTemplate) && (template == other.template) && 
      (health.equalsStat(other.health)) && (stamina.equalsStat(other.stamina)) && (magic.equalsStat(other.magic)) && (agility.equalsStat(other.agility)) && (energy.equalsStat(other.energy)) && (fatigue.equalsStat(other.fatigue)) && 
      (experience == other.experience) && (state == other.state) && (statuses.equals(other.statuses)) && 
      (shield == other.shield);
  }

  /**
   * True only for an unaltered instance of the given template: both template references are that
   * object, and each stat has base and current equal to its template field.
   */
  public final boolean matchesTemplate(EntityData entity) {
    return (effects.sameAs(entity.attackType)) && (originalTemplate == entity) && (this.template == entity) && 
      (health.isAt(entity.defence)) && (stamina.isAt(entity.accuracy)) && (magic.isAt(entity.evasion)) && (agility.isAt(entity.speed)) && (energy.isAt(entity.health)) && (fatigue.isAt(entity.mana)) && 
      (experience == entity.sight) && (state == entity.tier) && (statuses.equals(entity.flags)) && 
      (shield == entity.resistance);
  }

  public final int getId()
  {
    return entityId;
  }

  public final long getCreationTime() {
    return creationTime;
  }

  public final int getX() {
    return position.getX();
  }

  public final int getY() {
    return position.getY();
  }

  public final void setPosition(int x, int y) {
    position.setPosition(x, y);
  }

  public final void setPosition(Position p) {
    position.setPosition(p);
  }

  public final int getLevel() {
    return level;
  }

  public final void setLevel(int newLevel) {
    level = newLevel;
  }

  public final int addLevel(int delta) {
    level += delta;
    return level;
  }

  /**
   * The sum is cast to byte, so it wraps: shield 120 plus 10 gives -126.
   */
  public final int addShield(int delta) {
    shield = ((byte)(shield + delta));
    return shield;
  }

  public final Stat getHealth() {
    return health;
  }

  public final Stat getStamina() {
    return stamina;
  }

  public final Stat getMagic() {
    return magic;
  }

  public final Stat getAgility() {
    return agility;
  }

  public final Stat getEnergy() {
    return energy;
  }

  public final Stat getFatigue() {
    return fatigue;
  }

  public final int getShield() {
    return shield;
  }

  /**
   * Health through agility are uncapped, so addCapped changes only their current value. Energy and
   * fatigue go through add, which moves base too and is clamped. Because of that clamp,
   * subtractStatsFrom does not always undo this exactly.
   */
  public void addStatsFrom(Entity source) {
    health.addCapped(source.health.current);
    stamina.addCapped(source.stamina.current);
    magic.addCapped(source.magic.current);
    agility.addCapped(source.agility.current);
    energy.add(source.energy.current);
    fatigue.add(source.fatigue.current);
  }

  public void subtractStatsFrom(Entity source) {
    health.addCapped(-source.health.current);
    stamina.addCapped(-source.stamina.current);
    magic.addCapped(-source.magic.current);
    agility.addCapped(-source.agility.current);
    energy.add(-source.energy.current);
    fatigue.add(-source.fatigue.current);
  }

  /**
   * Hook with no effect here. takeDamage passes the damage amount as the type.
   */
  public void applyTrait(Creature source, int type) {
  }

  public final boolean isActive() {
    return hasStatus(0);
  }

  public final boolean isNotPassive() {
    return !hasStatus(1);
  }

  public boolean isFlying() {
    return hasStatus(4);
  }

  public final boolean isInvisible() {
    return hasStatus(27);
  }

  public final boolean isStunned() {
    return hasStatus(10);
  }

  public final boolean isVeteran() {
    return getTier() >= 5;
  }

  public final boolean isSolid() {
    return !hasStatus(3);
  }

  public final boolean isPlayer()
  {
    return getKind() == 2;
  }

  public final boolean isMonster() {
    return getKind() == 0;
  }

  public final boolean isItem() {
    return getKind() == 1;
  }

  /**
   * Because a template flag also counts, removeStatus cannot clear a status that the template
   * grants.
   */
  public final boolean hasStatus(int status) {
    return (statuses.get(status)) || (template.hasFlag(status));
  }

  public final void addStatus(int status) {
    statuses.set(status);
  }

  protected final void removeStatus(int status) {
    statuses.clearBit(status);
  }

  public boolean isUnique() {
    return hasStatus(16);
  }

  public abstract boolean isDead();

  public boolean isSilenced() {
    return hasStatus(22);
  }

  public final boolean isAtPosition(int x, int y) {
    return position.isAt(x, y);
  }

  public final boolean isAtPosition(Position p) {
    return position.isAt(p);
  }

  public final boolean isCharmedAlly() {
    return state == 8;
  }

  public final boolean isFriendly() {
    return state == 1;
  }

  /**
   * Bit test, unlike the equality checks above. A state of 3 passes hasStateFlag(1) but fails
   * isFriendly.
   */
  public final boolean hasStateFlag(int flag) {
    return (state & flag) != 0;
  }

  public final boolean isNeutral() {
    return state == 2;
  }

  public final boolean isHostile() {
    return state == 4;
  }

  public final void setState(short newState) {
    state = newState;
  }

  /**
   * Empty hook, called by the energy CallbackStat whenever a change leaves it at zero or below.
   */
  protected void onStatsChanged() {
  }

  public final int getExperience() {
    return experience;
  }

  /**
   * Rank is recomputed on every change, including a negative value.
   */
  public int addExperience(int value) {
    experience += value;
    rank = computeRank(experience);
    return experience;
  }

  public final int getRank() {
    return rank;
  }

  protected abstract int computeRank(int paramInt);

  public final short getMoveSpeed() {
    return template.tile;
  }

  public final int getTier() {
    return template.ageLimit;
  }

  /**
   * Tier times level; tier 3 at level 4 gives 12.
   */
  public final int getScaledTier() {
    return template.ageLimit * level;
  }

  /**
   * Effects apply only while the target lives. A permanent effect that reports a zero count
   * stops the rest.
   */
  public final void applyEffects(ActionType type, GameMap map, Creature source, Entity target, int rank, boolean legacy) {
    GameHandler handler = GameHandler.getInstance();
    Player player = handler.getPlayer();
    Enumeration effects = getEffectsFor(type);
    while ((effects.hasMoreElements()) && (!target.isDead())) {
      Effect effect = (Effect)effects.nextElement();
      ScanState state = effect.applyFromSource(map, source, target, rank, legacy);
      // Animations are queued only if the player can reach the target and the target's tile is
      // flagged on the given map. They go to the handler's current map, using the tiles the effect
      // visited.
      if ((map.canReach(player, target)) && (map.isFlagged(target.getX(), target.getY()))) {
        log.debug("applyEffects() adding animations");
        handler.getMap().addAnimation(state.visited);
      }
      if ((effect.isPermanent()) && (state.count == 0))
        break;
    }
  }

  /**
   * Same as the applyEffects above, but each effect is applied to this entity itself, with no
   * source and no isDead check.
   */
  public final void applyEffects(ActionType type, GameMap map, int rank, boolean legacy) {
    GameHandler handler = GameHandler.getInstance();
    Player player = handler.getPlayer();
    Enumeration effects = getEffectsFor(type);
    while (effects.hasMoreElements()) {
      Effect effect = (Effect)effects.nextElement();
      // Each effect works on this entity itself, so no target or source is passed.
      ScanState state = effect.apply(map, this, rank, legacy);
      if ((map.canReach(player, this)) && (map.isFlagged(getX(), getY()))) {
        log.debug("applyEffects() adding animations");
        handler.getMap().addAnimation(state.visited);
      }
      if ((effect.isPermanent()) && (state.count == 0))
        break;
    }
  }

  public Enumeration getEffectsFor(ActionType type) {
    return effects.effectsOf(type);
  }

  public ActionEffects getEffectList()
  {
    return effects;
  }

  public Effect findEffect(ActionType type, int offset) {
    return effects.effectAt(type, offset);
  }

  /**
   * Only the first effect for the type is checked; any later unfinished ones are not looked at.
   */
  public boolean hasUnfinishedEffect(ActionType type) {
    Enumeration e = getEffectsFor(type);
    if (!e.hasMoreElements())
      return false;
    return !((Effect)e.nextElement()).isFinished();
  }

  public boolean containsEffect(Effect effect, ActionType type) {
    return effects.contains(effect, type);
  }

  /**
   * True as soon as any effect for the type is triggered.
   */
  public boolean hasTriggeredEffect(ActionType type) {
    Enumeration e = getEffectsFor(type);
    if (!e.hasMoreElements()) {
      return false;
    }
    while (e.hasMoreElements()) {
      Effect effect = (Effect)e.nextElement();
      if (effect.isTriggered()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True as soon as any effect for the type is not permanent.
   */
  public boolean hasTransientEffect(ActionType type) {
    Enumeration e = getEffectsFor(type);
    if (!e.hasMoreElements()) {
      return false;
    }
    while (e.hasMoreElements()) {
      if (!((Effect)e.nextElement()).isPermanent()) {
        return true;
      }
    }
    return false;
  }

  public final void addEffect(Effect effect, ActionType type) {
    effects.add(type, effect);
  }

  public final void removeEffect(Effect effect, ActionType type) {
    effects.remove(type, effect);
  }

  public abstract byte getKind();

  public abstract Entity copy();

  public final int getSize()
  {
    return template.kind;
  }

  public String describe() {
    return getDisplayName(false);
  }

  public abstract void addMessage(String value);

  protected abstract String getPrefix();

  protected abstract String getSuffix();

  protected abstract boolean hasExtraInfo();

  /**
   * nameType picks the template's name variant, 0 to 4 in the public getters. When a generated
   * name is used, the result is "Name 'Generated'" and the prefix and suffix stay empty. If
   * generation is skipped or returns null, the plain template name is used along with the subclass
   * prefix and suffix.
   */
  private String buildName(boolean noColor, int nameType) {
    String result = null;
    String fullName = null;
    String prefix = "";
    String postfix = "";
    fullName = getTemplate().getName(nameType);
    // A generated personal name is appended unless suppressed by status 30
    if ((hasExtraInfo()) && (!noColor) && (!hasStatus(30)))
    {
      result = NameGenerator.generateName(this);
      if (result != null)
      {
        result = fullName + " '" + result + "'";
      }
    }
    if (result == null) {
      result = fullName;
      prefix = getPrefix();
      postfix = getSuffix();
    }
    return DwellerUtils.replaceSlots01(result, "@", prefix, postfix);
  }

  public String getDisplayName(boolean noColor) {
    return buildName(noColor, 0);
  }

  public String getShortName(boolean noColor) {
    return buildName(noColor, 1);
  }

  public String getFullName(boolean noColor) {
    return buildName(noColor, 2);
  }

  public String getTitledName(boolean noColor) {
    return buildName(noColor, 3);
  }

  public String getTooltipName(boolean noColor) {
    return buildName(noColor, 4);
  }

  public String getTemplateName() {
    return template.getDescription();
  }

  public String toString() {
    return getDisplayName(false) + " " + getId() + " " + getX() + ":" + getY();
  }

  public void resetTemplate() {
    setTemplate(originalTemplate);
  }

  /**
   * Switching template also resets state from the new template's tier, which drops any value set
   * through setState.
   */
  public void setTemplate(EntityData template) {
    this.template = template;
    state = ((short)template.tier);
  }

  public int getCharmValue() {
    return hasStatus(19) ? 1 : 0;
  }

  public boolean isCharmed() {
    return hasStatus(19);
  }

  /**
   * Uncharmed entities never advance. A charmed one with the default cap of 4 calls
   * rollPercent(getCharmValue(), 5), and a subclass may override the charm value.
   */
  public boolean canAdvance() {
    if (!isCharmed()) {
      return false;
    }
    return Rng.rollPercent(getCharmValue(), cap + 1);
  }

  /**
   * Ties count as dominant, so with four equal bases all four dominance checks return true.
   */
  public final boolean isHealthDominant() {
    return (health.getBase() >= stamina.getBase()) && (health.getBase() >= magic.getBase()) && (health.getBase() >= agility.getBase());
  }

  public final boolean isStaminaDominant() {
    return (stamina.getBase() >= health.getBase()) && (stamina.getBase() >= magic.getBase()) && (stamina.getBase() >= agility.getBase());
  }

  public final boolean isMagicDominant() {
    return (magic.getBase() >= health.getBase()) && (magic.getBase() >= stamina.getBase()) && (magic.getBase() >= agility.getBase());
  }

  public final boolean isAgilityDominant() {
    return (agility.getBase() >= health.getBase()) && (agility.getBase() >= stamina.getBase()) && (agility.getBase() >= magic.getBase());
  }

  public final boolean isCreature() {
    return this instanceof Creature;
  }

  /**
   * Light sources carry status 21.
   */
  public final boolean isLightSource() {
    return hasStatus(21);
  }

  public int getLightLevel() {
    return isLightSource() ? 1 : 0;
  }

  /**
   * Ready items (status 24) work without the magic they would otherwise need.
   */
  public final boolean isReady() {
    return hasStatus(24);
  }

  /**
   * Takes the damage from the health pool, which calls onStatsChanged once it is used up, then
   * tells applyTrait how much was taken. A creature killed by the player or an ally of the player
   * is reported to the player, who gains its experience.
   */
  public void takeDamage(Creature source, int damage) {
    // The alive flag is taken before the hit, so a kill is reported only when this hit takes
    // energy from above zero to zero or below. A negative delta is never cut by the cap.
    boolean alive = energy.getCurrent() > 0;
    energy.addCapped(-damage);
    applyTrait(source, damage);
    Player player = GameHandler.getInstance().getPlayer();
    // Reported only for a creature other than the player, killed by the player or by one of the
    // player's allies.
    if (alive && energy.getCurrent() <= 0 && this instanceof Creature && player != null && this != player
        && source != null && (source == player || player.isAlliedWith(source))) {
      player.onKill((Creature) this, source);
    }
  }
}
