/*
 * Populates and ages a 35 by 35 game map. createMap seeds a random source from the seed plus the
 * level, clears the map, generates terrain, walls the edges, then places monsters, items and
 * overlay tiles in counts scaled from the map info. evolve later catches a map up on elapsed time:
 * it restocks and scatters existing monsters, randomly clears occupied and blocked marks, and tops
 * monsters and items back up toward the same scaled counts. fillNodes separately may spawn
 * monsters next to the exit and stairs.
 */
package effects;

import core.DwellerRandom;
import core.Position;
import core.Rng;
import dungeon.CellData;
import game.Creature;
import game.Entity;
import game.GameMap;
import logging.Log;
import logging.Logger;

import java.util.Enumeration;

public abstract class WorldGenerator 
{
    private static Logger log = Log.getLogger("WorldFactory");
    /**
     * One terrain factory is held in a static field and shared by every createMap call.
     */
    private static TiledMapFactory terrain = new TiledMapFactory();
    
    public static final void fillNodes( final GameMap node )
    {
        final Position e = node.getExit();
        // The exit and each stair roll independently, and stairs are only filled once the map
        // level is above 1.
        if( e != null && Rng.nextBoolean(150) )
        { 
            fillAround( node, e ); 
        }

        final Position[] stairs = node.getStairs();
        if( stairs != null )
        {
            for (int j = 0; j < stairs.length; j++)
            {
                if( Rng.nextBoolean(150) && node.getLevel() > 1 )
                {
                    fillAround( node, stairs[j] );
                }
            }
        }
    }
    
    private static final void fillAround( final GameMap node, final Position pos )
    {
        // Finished maps get no extra spawns. The spawn box is the three by three cells centred on
        // pos, so pos 10,5 gives 9,4 to 11,6.
        if( node.getMapInfo().isFinished() ) return;
  
        final int x = pos.getX(), y = pos.getY();
        MonsterFactory.spawnMonsterInArea(node, 
                x-1, y-1, 
                x+1, y+1,
                -1, true, true);
    }

    public static final void evolve( final GameMap node, final long time )
    {       
        log.debug("evolve() "+time);
        final Enumeration e = node.getEntities();        
        // Zero or negative elapsed time changes nothing; the enumeration is fetched before this
        // check but then left unused.
        if( time <= 0L ) { return; }
        
        int cCtr = 0, iCtr = 0;
        while( e.hasMoreElements() )
        {
            final Entity tester = (Entity)e.nextElement();
            if( tester.isMonster() )
            {
                final Creature player = (Creature)tester;
                MonsterFactory.restockTrader( player, time );
                
                // Charmed allies and uniques keep their place. Others move to an open spot within
                // a radius that grows by one cell per 100 time units, capped at 35, so time 1500
                // gives r 15 and a 31 by 31 box.
                if( !player.isCharmedAlly() && !player.isUnique() )
                { 
                    final int x = player.getX(), y = player.getY(); 
                    final int r = (int)Math.min( time / 100L, 35L );
                    final Position spot = node.findOpenSpots( x-r, y-r, x+r, y+r );
                    if( spot != null )
                    {
                        node.moveCreature( player, spot.getX(), spot.getY() );
                    }
                }
                
                // cCtr counts monsters and iCtr every other entity; both are subtracted from the
                // scaled targets below.
                cCtr++;
            }
            else
            {
                iCtr++;
            }
        } // while
        
        for (int i = 0; i < 35; i++)
        {
            for (int j = 0; j < 35; j++)
            {
                // The argument shrinks as time grows: time 3000 gives 7, and any time of 9000 or
                // more gives 1.
                if( node.isOccupied( i, j ) && Rng.nextBoolean( 10 - Math.min( (int)(time / 1000L), 9 ) ) )
                {
                    node.unmarkOccupied( i, j );
                }
                
                if( node.isBlocked( i, j ) && Rng.nextBoolean( 10 - Math.min( (int)(time / 1000L), 9 ) ) )
                {
                    node.unmarkBlocked( i, j );
                }
            }
        }
           

        // Only the deficit is refilled, and at most one per 1000 time units. With time 5000 and 3
        // missing monsters, 3 are spawned; with time 2000, 2 are spawned.
        int ct = countHills( node ) - cCtr;
        if( ct > 0 )
        {
            MonsterFactory.spawnMonsters( (int)Math.min( time / 1000L, ct ), node, 0, 0, 35, 35 );
        }

        ct = countTrees( node ) - iCtr;
        if( ct > 0 )
        {
            ItemFactory.createItems( (int)Math.min( time / 1000L, ct ), 0, node, 0, 0, 35, 35 );
        }
    }
    
    public static final void createMap( final GameMap map, final long seed )
    {
        log.debug("createMap()");        
        final long t0 = System.currentTimeMillis();

        // Seed plus level gives each level of one world its own random stream, and setTime stores
        // that same value on the map.
        final long time = seed + map.getLevel();
        final DwellerRandom rd = new DwellerRandom( time );
        
        map.setTime( time );
        // Order matters: the map is cleared before terrain is generated, walls come after terrain
        // so they overwrite its edge cells, and counts are read only after generation.
        map.clear();
        terrain.generate( map, rd );
        drawBorders( map );

            final int monsterCount = countHills( map );
            final int treeCount = countTrees( map );
            final int ruinCount = countRuins( map );
            final int lakeCount = countLakes( map );
                
            // Spawning and item creation run after the borders are drawn. Their area ends at 34,
            // while evolve passes 35.
            MonsterFactory.spawnMonsters( monsterCount, map, 0, 0, 34, 34 );
            ItemFactory.createItems( treeCount, 0, map, 0, 0, 34, 34 );

            for( int i = 0; i < ruinCount; i++ )
            {
                // A free spot is taken for each ruin, and the result is dereferenced without a
                // null check; a map with no base tile places nothing.
                final Position pos = map.getRandomFreeSpot();
                final CellData cell = placeTile( map, pos.getX(), pos.getY() );
                if( cell != null ) log.debug( cell.cellId );
            }

            for( int i = 0; i < lakeCount; i++ )
            {
                final Position pos = map.getRandomFreeSpot();
                placeAltTile( map, pos.getX(), pos.getY() );
            }        
            
            if( map.getMapInfo().needsFlagAll() )
            {
                // Runs after every monster, item and overlay has been placed.
                map.flagAll();
            }
        
        // Logs the finished map and the elapsed milliseconds.
        log.debug(map.toString()+"\n"+(System.currentTimeMillis() - t0));
           
    }            
    
    public static void drawBorders( final GameMap map )
    {
        // Walls use the theme's wall index on rows 0 and 34 and columns 0 and 34, so the corners
        // are written twice.
        final byte wid = map.getTheme().wall.index;
        map.fillTiles( 0, 0, 34, 0, wid );
        map.fillTiles( 0, 34, 34, 34, wid ); 
        map.fillTiles( 0, 0, 0, 34, wid ); 
        map.fillTiles( 34, 0, 34, 34, wid );
    }    
    
    private static final int countHills( final GameMap map )
    {
        return scaleCount( map.getMapInfo().getHills() );
    }
    
    private static final int countTrees( final GameMap map )
    {
        return scaleCount( map.getMapInfo().getTrees() );
    }
    
    private static final int countRuins( final GameMap map )
    {
        return scaleCount( map.getMapInfo().getRuins() );
    }   
    
    private static final int countLakes( final GameMap map )
    {
        return scaleCount( map.getMapInfo().getLakes() );
    }
    
    private static final int scaleCount( final int baseCount )
    {
        final int pct = 1225; // 35 x 35 map cells
        // Scales by 1225/65536 and then divides by 100, truncating at each step, so a base of
        // 10000 gives 186 and then 1.
        final int baseCount2 = ( pct * baseCount ) >> 16;
        return ( baseCount2 / 100 );
    }
    
    /**
     * Thin accessors that read tiles straight from the map info.
     */
    public static final CellData getDefaultTile( final GameMap map ) 
    {
        return map.getMapInfo().getDefaultTile();
    }

    public static final CellData getAltTile( final GameMap map ) 
    {
        return map.getMapInfo().getAltTile();
    }    
    
    public static final CellData getBaseTile( final GameMap map ) 
    {
        return map.getMapInfo().getBaseTile();
    } 
    
    private static final CellData placeTile( final GameMap map, final int tx, final int ty )
    {
        // Returns the tile so createMap can log its cellId; when it is null, the cell is left
        // untouched.
        final CellData ret = map.getMapInfo().getBaseTile();
        if( ret != null )
        {
            map.setOverlay( tx, ty, ret );
        }
        return ret;
    }    
    
    private static final void placeAltTile( final GameMap map, final int tx, final int ty )
    {
        final CellData ret = getAltTile( map );
        if( ret != null )
        {
            map.setOverlay( tx, ty, ret );
        }
    }    
}
