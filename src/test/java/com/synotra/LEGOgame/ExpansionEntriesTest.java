/*
 * Checks how entries from the main and patch expansion zips are handed to the engine once the
 * storage permission is granted, and how ExpansionFile finds stored entries. writeObb builds the
 * zips and grantedGame starts the game and answers the permission. The test then parses each "obb
 * entry" line in the engine log and reads that many bytes from the named file at the logged
 * offset, checking that they are the entry's data.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;

import com.wb.goog.lnjgo.GameActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class ExpansionEntriesTest extends GameTestBase {
	/**
	 * shared.dat is written to both the main and the patch file with different contents, so the
	 * test can see which copy gets registered.
	 */
	static final byte[] SHARED_MAIN = "main's copy".getBytes(StandardCharsets.UTF_8);
	static final byte[] SHARED_PATCH = "the patch's copy".getBytes(StandardCharsets.UTF_8);
	static final byte[] MOVIE = "stored movie bytes".getBytes(StandardCharsets.UTF_8);
	static final byte[] TEXT = "deflated text deflated text deflated text".getBytes(StandardCharsets.UTF_8);

	/** Starts the game, grants the storage permission and lets the render loop register the OBB entries. */
	static GameActivity grantedGame(GameTestBase test) throws Exception {
		GameActivity game = test.startGame(new Intent());
		answerPermissions(game, true);
		// The log is cleared after the permission is answered, so it holds only what
		// updatePermissionsAccess registers; the returned 1 is what a granted permission gives.
		clearEngineLog();
		assertEquals(1, game.updatePermissionsAccess(game));
		return game;
	}

	static byte[] read(File file, long offset, long length) throws Exception {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			// The length is cast to int, so each entry read back must fit in one array.
			byte[] data = new byte[(int) length];
			f.seek(offset);
			f.readFully(data);
			return data;
		}
	}

	static byte[] inflate(byte[] raw) throws Exception {
		// nowrap mode reads raw deflate data with no zlib header, which is how a zip entry holds
		// its deflated bytes.
		Inflater inflater = new Inflater(true);
		inflater.setInput(raw);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		while (!inflater.finished())
			out.write(buffer, 0, inflater.inflate(buffer));
		return out.toByteArray();
	}

	@Test
	public void grantingRegistersEachObbsEntriesWithTheirDataOffsetAndLength() throws Exception {
		File main = writeObb("main.1000.com.wb.goog.lnjgo.obb", "movie.mp4", MOVIE, true, "text.txt", TEXT, false,
				"shared.dat", SHARED_MAIN, true);
		File patch = writeObb("patch.1000.com.wb.goog.lnjgo.obb", "shared.dat", SHARED_PATCH, true);
		grantedGame(this);

		// Each registered entry's bytes, read back from its file at the offset and length the engine got.
		Map<String, byte[]> registered = new HashMap<String, byte[]>();
		Pattern entry = Pattern.compile("engine:   obb entry \"(.*)\" in \"(.*)\" offset (\\d+) length (\\d+)");
		List<String> lines = engineLines();
		for (String line : lines) {
			Matcher m = entry.matcher(line);
			if (m.matches())
				registered.put(m.group(2) + "!" + m.group(1), read(new File(m.group(2)), Long.parseLong(m.group(3)), Long.parseLong(m.group(4))));
		}
		// Three entries, not four: main's shared.dat is left out because the patch's copy of that
		// name is registered instead, which leaves main with 2 entries.
		assertEquals(lines.toString(), 3, registered.size());
		assertArrayEquals(MOVIE, registered.get(main + "!movie.mp4"));
		// text.txt was deflated, so its offset and length point at compressed bytes and must be
		// inflated before comparing.
		assertArrayEquals(TEXT, inflate(registered.get(main + "!text.txt")));
		assertArrayEquals(SHARED_PATCH, registered.get(patch + "!shared.dat"));
		assertTrue(lines.contains("engine: addOBBEntriesToFusion(\"" + main + "\", 2 entries)"));
		assertTrue(lines.contains("engine: addOBBEntriesToFusion(\"" + patch + "\", 1 entries)"));

		AssetFileDescriptor movie = ExpansionFile.getAssetFileDescriptor("movie.mp4");
		byte[] opened = new byte[(int) movie.getLength()];
		try (FileInputStream in = movie.createInputStream()) {
			assertEquals(opened.length, in.read(opened));
		}
		assertArrayEquals(MOVIE, opened);
		// Only stored entries get a descriptor; the deflated text.txt and a name that is not there
		// both give null.
		assertNull(ExpansionFile.getAssetFileDescriptor("text.txt"));
		assertNull(ExpansionFile.getAssetFileDescriptor("missing.txt"));
	}

	@Test
	public void withoutObbNothingIsRegisteredAndLookupsFindNothing() throws Exception {
		grantedGame(this);
		assertTrue(engineLines().isEmpty());
		assertNull(ExpansionFile.getAssetFileDescriptor("movie.mp4"));
	}

	@Test
	public void aCorruptObbRegistersNothingAndTheGameRuns() throws Exception {
		// writeObb with no entries makes an empty zip, and the next line overwrites it with bytes
		// that are not a zip.
		File main = writeObb("main.1000.com.wb.goog.lnjgo.obb");
		Files.write(main.toPath(), "not a zip file".getBytes(StandardCharsets.UTF_8));
		GameActivity game = grantedGame(this);
		assertTrue(engineLines().isEmpty());
		renderer(game).onDrawFrame(null);
		// The bad file leaves no registration lines, so the first line after a frame is the render
		// call itself.
		assertEquals("engine: nativeRender()", engineLines().get(0));
	}
}
