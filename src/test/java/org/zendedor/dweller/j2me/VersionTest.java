package org.zendedor.dweller.j2me;

import static org.junit.Assert.assertFalse;
import static org.zendedor.dweller.j2me.GamePlay.pressUntil;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import game.GameHandler;
import ui.LanguageSelectUI;

/**
 * Starts another minor version of the MIDlet on the record store the earlier runs left: it clears
 * the store, so the game starts as on its first run.
 */
public class VersionTest
{
	@Test
	public void storageOfAnotherVersionIsCleared() throws Exception
	{
		String jad = new String(Files.readAllBytes(Paths.get("roguelike.jad")), "UTF-8");
		FileWriter out = new FileWriter("target/next.jad");
		// The dot does not match line ends, so only the value on the version line is replaced.
		out.write(jad.replaceAll("MIDlet-Version: .*", "MIDlet-Version: 1.1.0"));
		out.close();
		GameHandler game = GamePlay.start(false, "target/next.jad");
		// Both the save and the language setting must be gone for the game to count as on its
		// first run.
		assertFalse(game.hasSaveFile());
		assertFalse(game.getSettings().hasSetting("DEFAULTLANGUAGE"));
		pressUntil('5', LanguageSelectUI.class);
	}
}
