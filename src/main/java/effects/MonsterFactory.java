/*
 * Creates monsters and places them on a GameMap: at a fixed cell, at a random open spot in a
 * rectangle, or as packs whose leader template's attack value sets both the follower count and how
 * far away followers may stand. createMonster is the shared path: it builds the Monster, records
 * unique templates with EntityFactory, may randomise stats and gear, decides sleep, and restocks
 * traders. restockTrader and evolveTrader keep trader inventories topped up from the template's
 * spawn lists plus a capped number of generated items.
 */
package effects;

import dungeon.EntityData;
import dungeon.EntityDataHandler;
import dungeon.Faction;
import core.DwellerRandom;
import core.Position;
import core.Rng;
import game.Creature;
import game.Entity;
import game.GameHandler;
import game.GameMap;
import game.Inventory;
import game.Item;
import game.Monster;
import logging.Log;
import logging.Logger;

public class MonsterFactory extends EntityFactory {

	private static Logger log = Log.getLogger("MonsterFactory");

    /**
     * Spawns packs at the map's own level, with no level offset.
     */
    public static final void spawnMonsters(int count, GameMap map, int x1, int y1, int x2, int y2) {
        spawnMonsterPacks(count, map, x1, y1, x2, y2, 0);
    }

    /**
     * Does nothing if no template matches. Coordinates are cast to byte for placeCreature.
     */
    public static final void spawnMonsterAt(GameMap map, int x, int y) {
        
        Faction currentTheme = map.getTheme();
        int currentLevel = map.getLevel();
        int monsterCount = EntityDataHandler.getMonsterCount();
        
        // Places the first monster in index order that matches theme, uniqueness and level, so
        // placement is deterministic.
        for (int i = 0; i < monsterCount; i++) {
            
            EntityData monster = EntityDataHandler.getMonster(i);
            
            boolean match1 = monster.appliesTo(currentTheme);
            boolean match2 = monster.hasFlag(16);
            // The level must lie between frequency and depth. Example: at level 5 a template with
            // depth 7 and frequency 3 matches, but one with depth 4 does not.
            boolean match3 = monster.depth >= currentLevel && monster.frequency <= currentLevel;
            
            if (match1 && match2 && match3) {
               map.placeCreature(createMonster(monster, false, false), (byte) x, (byte) y);
               return;
            }
            
        }
        
    }
    
    /**
     * Returns null and leaves the map unchanged when no template fits or no open spot exists.
     * Example: on level 3 with levelDiff 2, templates are picked with a maximum depth of 5.
     */
    public static final Monster spawnMonsterInArea(GameMap map, int x1, int y1, int x2, int y2, int levelDiff, boolean asPrisoner, boolean sleep) {
        
        int difficulty = map.getLevel() + levelDiff;
        Faction theme = map.getTheme();
        
        EntityData entityData = pickMonsterType(difficulty, theme);
        if (entityData == null) {
            return null;
        }
        
        Position position = map.findOpenSpots(x1, y1, x2, y2);
        if (position == null) {
            return null;
        }
        
        Monster monster = createMonster(entityData, asPrisoner, sleep);
        map.placeCreatureAt(monster, position);
        return monster;
        
    }
    
    /**
     * Stops early when a leader cannot be spawned. On level 1, leaders and followers are created
     * asleep.
     */
    public static final void spawnMonsterPacks(int count, GameMap map, int x1, int y1, int x2, int y2, int levelDiff) {
        
        log.debug("createMonsterPacks() amount = " + count);
        
        // count goes down for pack followers; a leader counts itself only when it has no pack.
        while (count > 0) {
            
            Entity entity = spawnMonsterInArea(map, x1, y1, x2, y2, levelDiff, false, map.getLevel() == 1);
            if (entity == null) {
                break;
            }
            
            EntityData originData = entity.getOriginalTemplate();
            int entityX = entity.getX();
            int entityY = entity.getY();
            
            short monsterGroup = originData.attack;
            if (monsterGroup <= 0) {
                count--;
            }
            // Example: count 5 and attack 3 give three followers, and count falls to 2. Once
            // monsterGroup reaches 0, the short circuit skips the count decrement. Followers are
            // searched in a square reaching attack cells around the leader, and a failed search
            // ends only this pack.
            for (; monsterGroup-- > 0 && count-- > 0;) {
                
                Monster monster = createMonster(originData, false, map.getLevel() == 1);
                int tx1 = entityX - originData.attack;
                int ty1 = entityY - originData.attack;
                int tx2 = entityX + originData.attack;
                int ty2 = entityY + originData.attack;
                Position position = map.findOpenSpots(tx1, ty1, tx2, ty2);
                if (position == null) {
                    break;
                }
                
                map.placeCreatureAt(monster, position);
                
            }
            
        }
        
    }
	
	/**
	 * Stats and gear are rolled only for non-prisoners, with a chance of group percent: for group
	 * 30, a roll from 1 to 100 must be 30 or less.
	 */
	public static final Monster createMonster(EntityData monsterData, boolean asPrisoner, boolean sleep) {
		
		Monster monster = new Monster(monsterData);
		if (monster.isUnique()) {
			// SimpleMap.applyPiece checks EntityFactory.contains, so a template recorded here is
			// not placed again from a map piece.
			EntityFactory.add(monsterData);
		}
		
		if (!asPrisoner && Rng.nextByteBetween(1, 100) <= monsterData.group) {
			setMonsterStats(monster);
		}
		
		// A sleep request, a monster that can hear, or a false nextBoolean(10) leads to
		// sleepCheck, which is skipped for stunned monsters; otherwise fallAsleepEffect is
		// applied.
		if (sleep || monster.canHear() || Rng.nextBoolean(10) == false) {
			if (!monster.isStunned2()) {
				monster.sleepCheck();
			}
		} else {
			monster.fallAsleepEffect();
		}
		
		if (monster.isTrader()) {
			// 50 * 1000 = 50000, which gives a trader age of 10 in evolveTrader, the cap.
			restockTrader(monster, 50 * 1000);
		}
		
		return monster;
		
	}
	
	/**
	 * Each template stat gives a value from nextIntRange(half, full), plus 2, written to a meter
	 * with a different name: defence to health, accuracy to stamina, evasion to magic, speed to
	 * agility, health to energy, mana to fatigue. Example: defence 10 draws from nextIntRange(5,
	 * 10). Integer division makes defence 1 draw from (0, 1).
	 */
	private static final void setMonsterStats(Monster caster) {
		
		EntityData monsterData = caster.getOriginalTemplate();
		
        int defence = Rng.nextIntRange(monsterData.defence / 2, monsterData.defence);
        caster.getHealth().setValue(2 + defence);
        
        int accuracy = Rng.nextIntRange(monsterData.accuracy / 2, monsterData.accuracy);
        caster.getStamina().setValue(2 + accuracy);
        
        int evasion = Rng.nextIntRange(monsterData.evasion / 2, monsterData.evasion);
        caster.getMagic().setValue(2 + evasion);
        
        int speed = Rng.nextIntRange(monsterData.speed / 2, monsterData.speed);
        caster.getAgility().setValue(2 + speed);
        
        int health = Rng.nextIntRange(monsterData.health / 2, monsterData.health);
        caster.getEnergy().setValue(2 + health);
        
        int mana = Rng.nextIntRange(monsterData.mana / 2, monsterData.mana);
        caster.getFatigue().setValue(2 + mana);
        
        int experience = caster.getExperience();
        // Adds the monster's current experience to itself once more.
        caster.addExperience(experience);
        
        // Only monsters that can move receive a starting item and a random item matched to the
        // template's depth and tags.
        if (caster.canMove()) {
            caster.addToInventory(caster.getStartingItem());
            caster.addToInventory(ItemFactory.createItemByNames(caster.getTemplate().depth, caster.getTemplate().tags, 20));
        }
        
        caster.setAwake();
        
	}
	
	/**
	 * Delegates to EntityFactory.selectTemplate over the monster list; callers treat a null result
	 * as no suitable monster.
	 */
	public static EntityData pickMonsterType(int maxDepth, Faction theme) {
	    
	    return selectTemplate(EntityDataHandler.getMonsters(), maxDepth, theme, 0, true, true);
	    
	}
	
    /**
     * Non-traders skip evolveTrader but are still topped up from their spawn lists. For each spawn
     * template, a sample is found or added, and the maximum is the template's attack times its
     * spawn weight. Example: attack 2 and weight 3 give a maximum of 6; with 1 in stock, the
     * sample gains a random 1 to 5 levels.
     */
    public static void restockTrader(Creature trader, long timeSinceLastBarter) {
        
        if (trader.isTrader()) {
            evolveTrader(trader, timeSinceLastBarter);
        }
        
        Inventory inventory = trader.getInventory();
        EntityData traderData = trader.getTemplate();
        
        for (int i = 0; i < traderData.spawnTemplates.length; i++) {
            
            EntityData templateData = traderData.spawnTemplates[i];
            Item sample = inventory.findFirstOf(templateData);
            if (sample == null) {
                sample = ItemFactory.createItemFromTemplate(templateData, 1, true, true);
                inventory.addItem(sample);
            }
            
            int current = inventory.countOf(templateData);
            int maximum = templateData.attack * traderData.spawnWeights[i];
            if (current < maximum) {
                sample.addLevel(Rng.nextIntRange(1, maximum - current));
            }
            
        }
    }

    public static void evolveTrader(Creature trader, long traderLifetime) {
        
        log.debug("evolveTrader() " + traderLifetime);
        
        // Seeding with creation time plus the current turn makes item levels repeat for the same
        // trader on the same turn.
        DwellerRandom traderRng = new DwellerRandom(trader.getCreationTime() + GameHandler.getInstance().getTurn());
        int playerRank = GameHandler.getInstance().getPlayer().getRank();
        int traderLevel = playerRank;
        
        // Trim the stock down to at most six items
        Inventory inventory = trader.getInventory();
        // Random removals use the shared generator, not the seeded one, so which items survive
        // does not follow the seed.
        while (inventory.size() > 6) {
            Item item = inventory.getItem(DwellerRandom.shared.randomBetween(0, inventory.size() - 1));
            inventory.removeItem(item);
        }
        
        // Example: a lifetime of 12000 gives age 2 and two new items; 50000 or more gives the cap
        // of 10. Item level is drawn from 0 to player rank plus 10.
        long traderAge = traderLifetime / (5 * 1000);
        traderAge = Math.min(traderAge, 10);
        
        while (traderAge-- > 0) {
            Item customItem = ItemFactory.createItem(127, Faction.DEFAULT, traderRng.randomBetween(0, traderLevel + 10), false);
            trader.addToInventory(customItem);
        }
        
    }
	
}
