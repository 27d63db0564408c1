/*
 * Stores name format strings by identifier and expands one into a name with a shared DwellerRandom
 * reseeded from the entity's creation time, so a given seed and format always give the same name.
 * loadNameData must fill the table before generateName can return anything other than null.
 */
package effects;

import core.DwellerRandom;
import core.DwellerUtils;
import dungeon.EntityData;
import game.Entity;
import logging.Log;
import logging.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class NameGenerator {

    private static Logger log = Log.getLogger("NameGenerator");

    /**
     * Reseeded on every expandPattern call, so the output depends only on the seed and the
     * pattern.
     */
    private static DwellerRandom random = new DwellerRandom();
    private static Hashtable nameFormats = new Hashtable();
    
    /**
     * A count byte is followed by that many pairs of identifier and format; a repeated identifier
     * overwrites the earlier entry. The stream is closed after all pairs are read.
     */
    public static final void loadNameData(DataInputStream stream) throws IOException {
        
        log.debug("Loading name/language data");
        byte nameFormatCount = stream.readByte();
        // Runs once per pair; a count of zero or less reads nothing.
        for (; --nameFormatCount >= 0;) {
            String identifier = stream.readUTF();
            String nameFormat = stream.readUTF();
            log.debug(identifier);
            nameFormats.put(identifier, nameFormat);
        }
        
        stream.close();
        
    }
    
    /**
     * Looks up the format by the template's spriteKey and returns null when it is missing or
     * empty.
     */
    public static String generateName(Entity entity) {
        
        EntityData template = entity.getTemplate();
        String nameStructure = (String) nameFormats.get(template.spriteKey);
        if (nameStructure == null || nameStructure.length() <= 0) {
            return null;
        }
        
        return expandPattern(entity.getCreationTime(), nameStructure);
        
    }
    
    // The pattern is a '|'-separated list of comma-separated word lists, followed by the name structure
    public static String expandPattern(long seed, String pattern) {
        
        // Example: "ka,ri|on,us|(0)(1)" gives lists [ka,ri] and [on,us] and structure "(0)(1)".
        // Each group is replaced by a word from its list, giving a name such as "Rius" after
        // capitalisation.
        random.setSeed(seed);
        
        String[] patternComponents = DwellerUtils.split(pattern, '|');
        String[][] wordLists = new String[patternComponents.length - 1][];
        for (int i = 0; i < patternComponents.length - 1; i++) {
            String[] wordList = DwellerUtils.split(patternComponents[i], ',');
            wordLists[i] = wordList;
        }
        
        String nameStructure = patternComponents[patternComponents.length - 1];
        int nameStructureLength = nameStructure.length();
        int componentStartIndex = 0;
        // The substring covers the whole structure, because it starts at 0 and runs to its length.
        StringBuffer nameBuffer = new StringBuffer(nameStructure.substring(componentStartIndex, nameStructureLength));
        int j = 0;
        while (j < nameBuffer.length()) {
            
            if (nameBuffer.charAt(j) != '(') {
                j++;
                continue;
            }
            
            int endIndex = DwellerUtils.indexOfChar(nameBuffer, ')', j);
            
            // One character between the parentheses is chosen at random, so a group such as (01)
            // picks list 0 or list 1.
            char key = nameBuffer.charAt(random.randomBetween(j + 1, endIndex - 1));
            String[] wordList = null;
            switch (key) {
            // Any character with no case of its own uses the first list.
            default:
                wordList = wordLists[0];
                break;
                
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // Subtracting 48, the code of '0', turns a digit into a list index: '2' selects
                // list 2.
                wordList = wordLists[key - 48];
                break;
                
            case '?':
                wordList = wordLists[random.randomBetween(0, wordLists.length - 1)];
                break;
                
            case '.':
                // For a three-character group such as (.), all text after the group is dropped,
                // and the group itself is removed below, so the name ends here.
                nameBuffer.delete(j + 3, nameBuffer.length());
                break;
                
            // A space leaves wordList null, so the group is simply removed.
            case ' ':
                break;
            }
            
            String replacement = "";
            if (wordList != null) {
                replacement = wordList[random.randomBetween(0, wordList.length - 1)];
            }
            
            // The inserted text is scanned again from the same position
            nameBuffer.delete(j, endIndex + 1);
            nameBuffer.insert(j, replacement);
            
        }
        
        // Upper-cases only the first character of the finished name.
        nameBuffer.setCharAt(0, new StringBuffer().append("").append(nameBuffer.charAt(0)).toString().toUpperCase().charAt(0));
        
        return nameBuffer.toString();
        
    }
    
}
