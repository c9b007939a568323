/*
 * Tests the Actor program end to end by starting it as a separate java process in a fresh
 * temporary folder of input text files and checking its console output, exit code and the files it
 * leaves behind. Each test builds its inputs with inputs, launches the program through run, which
 * also records the exit code in a field, and then compares files read back with lines. The create
 * and extract tests form a round trip: the text files that extract writes must match the ones
 * create read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Actor as a user does: a child java process started in a temporary folder of input files.
 */
public class ActorTest
{
	/**
	 * Two single-plane groups, each with two waypoints.
	 */
	private static final String WING = "[Wing]\n  r0100\n  r0102\n"
			+ "[r0100]\n  Planes 1\n  Skill 1\n  Class air.A_20C\n  Fuel 100\n  weapons default\n"
			+ "[r0102]\n  Planes 1\n  Skill 1\n  Class air.B_17D\n  Fuel 100\n  weapons default\n"
			+ "[r0100_Way]\n  NORMFLY 1050.0 900.0 500.00 300.00 &0\n  NORMFLY 2050.0 900.0 500.00 300.00 &0\n"
			+ "[r0102_Way]\n  NORMFLY 3100.0 4050.0 500.00 300.00 &0\n  NORMFLY 3100.0 5050.0 500.00 300.00 &0\n";
	/**
	 * Two static planes at different positions.
	 */
	private static final String NSTATIONARY = "[NStationary]\n"
			+ "  0_Static vehicles.planes.Plane$BI_1 1 1500.0 2500.0 0.0 0.0 null\n"
			+ "  1_Static vehicles.planes.Plane$BI_1 1 1700.5 2600.25 10.0 0.0 null\n";
	// The first two buildings share the 200-unit cell (6, 2).
	private static final String BUILDINGS = "[Buildings]\n"
			+ "  0_bld House$FurnitureSofa 1 1234.50 567.00 450.00\n"
			+ "  1_bld House$FurnitureSofa 1 1250.00 550.00 180.00\n"
			+ "  2_bld House$Hangar 1 5000.00 6000.00 270.00\n";
	// What extract writes for BUILDINGS: orientation 450 comes back as 90.
	private static final List<String> BUILDINGS_BACK = Arrays.asList(BUILDINGS.replace("450.00", "90.00").split("\n"));
	/**
	 * Three chiefs, each paired with a same-numbered road section in ROADS.
	 */
	private static final String CHIEFS = "[Chiefs]\n  0_Chief Armor.1-BT7 1\n  1_Chief Vehicles.GAZ67 1\n"
			+ "  2_Chief Vehicles.WillisMB_US 1\n";
	private static final String ROADS = "[0_Chief_Road]\n  100.0 200.0 120.00 0 2 2.3611111640930176\n  300.0 400.0 120.00\n"
			+ "[1_Chief_Road]\n  500.0 600.0 120.00 0 2 2.3611111640930176\n  700.0 800.0 120.00\n"
			+ "[2_Chief_Road]\n  900.0 1000.0 120.00\n";

	/**
	 * JUnit builds a new instance per test, so each test gets its own folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by run after the child process ends, so it always holds the exit code of the last run
	 * call in the current test.
	 */
	private int exit;

	@Test
	public void createWritesBridgeCellsAndStaticHeader() throws Exception
	{
		File dir = inputs(WING, NSTATIONARY, CHIEFS, ROADS);
		assertTrue(run(dir, "create").contains("Done"));
		assertEquals(0, exit);
		assertEquals(Arrays.asList("5 74 10 74 32 -0.25", "15 58 15 53 128 -0.25"), lines(dir, "inBridgesReal.txt"));
		// Checks only the first two big-endian ints of the binary file, as DataInputStream reads
		// them.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "MWactors.static")));
		assertEquals(-65535, in.readInt());
		assertEquals(2, in.readInt());
		in.close();
	}

	@Test
	public void extractGivesTheCreatedRecordsBack() throws Exception
	{
		File dir = inputs(WING, NSTATIONARY, CHIEFS, ROADS);
		run(dir, "create");
		File other = tmp.newFolder();
		// Only the map size and the binary file are copied, so every out file compared below must
		// have been rebuilt from MWactors.static alone.
		Files.copy(new File(dir, "MapSize.txt").toPath(), new File(other, "MapSize.txt").toPath());
		Files.copy(new File(dir, "MWactors.static").toPath(), new File(other, "MWactors.static").toPath());
		assertTrue(run(other, "extract", "MWactors.static").contains("Done"));
		assertEquals(0, exit);
		assertEquals(lines(dir, "inWing.txt"), lines(other, "outWing.txt"));
		assertEquals(lines(dir, "inNStationary.txt"), lines(other, "outNStationary.txt"));
		assertEquals(BUILDINGS_BACK, lines(other, "outBuildings.txt"));
		assertEquals(lines(dir, "inChiefs.txt"), lines(other, "outChiefs.txt"));
		assertEquals(lines(dir, "inChiefsRoad.txt"), lines(other, "outChiefsRoad.txt"));
	}

	@Test
	public void roundTripWithoutTakeoffPointsKeepsBuildings() throws Exception
	{
		// Empty wing and road files and header-only sections; the fixed BUILDINGS text is still
		// written, so buildings must survive on their own.
		File dir = inputs("", "[NStationary]\n", "[Chiefs]\n", "");
		run(dir, "create");
		// Extract writes out files, so running it in the same folder leaves the in files
		// untouched.
		run(dir, "extract", "MWactors.static");
		assertEquals(0, exit);
		assertEquals(BUILDINGS_BACK, lines(dir, "outBuildings.txt"));
	}

	@Test
	public void unknownArgumentsPrintUsage() throws Exception
	{
		String out = run(tmp.getRoot());
		assertTrue(out.contains("java -jar Act extract <filename>"));
		assertFalse(out.contains("Done"));
		// A misspelled command must fall back to the usage text and not do any work.
		out = run(tmp.getRoot(), "extrct", "MWactors.static");
		assertTrue(out.contains("java -jar Act extract <filename>"));
		assertFalse(out.contains("Done"));
	}

	@Test
	public void failuresPrintErrorAndExit255() throws Exception
	{
		// An empty folder has none of the input files create needs.
		File dir = tmp.newFolder();
		assertTrue(run(dir, "create").contains("Error"));
		assertEquals(255, exit);
		Files.write(new File(dir, "bad.static").toPath(), "not a static file".getBytes());
		assertTrue(run(dir, "extract", "bad.static").contains("Error"));
		assertEquals(255, exit);
	}

	/**
	 * Builds a new folder per call; only the buildings input is fixed, the other four sections
	 * come from the arguments.
	 */
	private File inputs(String wing, String nstationary, String chiefs, String roads) throws Exception
	{
		File dir = tmp.newFolder();
		String[][] files = {{"MapSize.txt", "[MapSize]\n16000\n"}, {"inWing.txt", wing},
				{"inNStationary.txt", nstationary}, {"inBuildings.txt", BUILDINGS}, {"inChiefs.txt", chiefs},
				{"inChiefsRoad.txt", roads}};
		for (int i = 0; i < files.length; i++)
			Files.write(new File(dir, files[i][0]).toPath(), files[i][1].getBytes());
		return dir;
	}

	/**
	 * Line terminators are stripped, so comparisons don't depend on how line endings were written.
	 */
	private static List<String> lines(File dir, String name) throws Exception
	{
		return Files.readAllLines(new File(dir, name).toPath());
	}

	private String run(File dir, String... args) throws Exception
	{
		// Finds where Actor was loaded from, so the child runs the same compiled classes as the
		// test.
		String classes = new File(Actor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Uses the java binary of the running JVM instead of whatever is on the path.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes, "Actor"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets the tests find usage and error text whichever stream it
		// went to.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Draining the output before waitFor keeps the child from blocking on a full pipe; the
		// loop ends when read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		exit = process.waitFor();
		return out.toString();
	}
}
