/*
 * Runs the whole program through TestData.Run, given the expected exit status, on alignments built
 * by TestData.Pattern, where each count gives that many columns cycling through its string, "="
 * matching and "x" not, and then reads back the files it writes. The error text of a run is left
 * in TestData.Err. Every test works in a fresh temporary folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule public TemporaryFolder Dir = new TemporaryFolder();

	/** An exon at 501..800, a UTR at 1201..1500 and a noncoding block at 2001..2300. */
	static final String BLOCKS = TestData.Pattern(500, "xxx=", 300, "=", 400, "xxx=", 300, "=",
			500, "xxx=", 300, "=", 300, "xxx=");

	File File(String name) { return new File(Dir.getRoot(), name); }

	File Glass(String pattern) throws Exception { return TestData.Glass(File("a.glass"), pattern); }

	@Test public void Glass_Alignment_Gives_Scores_And_Regions() throws Exception {
		File glass = Glass(TestData.Pattern(1000, "xxx=", 1000, "="));
		TestData.Run(0, "-align", glass, "glass", "human", "mouse", "-scores", File("s.txt"),
				"-regions", File("r.txt"));
		List<String> scores = java.nio.file.Files.readAllLines(File("s.txt").toPath());
		// 2000 columns at Resolution 10 give 200 scores; base 1491 lies wholly in the matching
		// half and base 491 wholly in the one-in-four half.
		assertEquals(200, scores.size());
		assertEquals("1491\t100.0", scores.get(149));
		assertEquals("491\t25.0", scores.get(49));
		String regions = TestData.Read(File("r.txt"));
		assertTrue(regions, regions.contains("*** Conserved Regions - human (mouse) ***"));
		// The region starts 40 bases before the matching half: its columns 960..1000 of xxx= match
		// at 960, 964, ..., 1000, so 11 + 1000 of 1041 columns match, 97.1%.
		assertTrue(regions, regions.contains("     960     (960)  to     2000    (2000)  =     1041bp"
				+ "  at  97.1%  noncoding"));
	}

	@Test public void Max_Score_Takes_The_Best_Window_Of_Each_Sample() throws Exception {
		File glass = Glass(TestData.Pattern(1000, "xxx=", 1000, "="));
		TestData.Run(0, "-max", "-align", glass, "glass", "h", "m", "-scores", File("s.txt"));
		List<String> scores = java.nio.file.Files.readAllLines(File("s.txt").toPath());
		assertEquals(200, scores.size());
		// The sample for base 951 covers bases 946..955, and the best window is the one centred at
		// 955, which holds 4 of the conserved columns; the plain score is centred at 951.
		assertEquals("951\t28.0", scores.get(95));
	}

	@Test public void Binary_Input_And_Saving_Round_Trip() throws Exception {
		File glass = Glass(TestData.Pattern(1000, "xxx=", 10, "d", 500, "=", 10, "i", 500, "x="));
		TestData.Run(0, "-align", glass, "glass", "h", "m", "-save", File("a.bin"), "binary",
				"-regions", File("r1.txt"));
		TestData.Run(0, "-align", File("a.bin"), "binary", "h", "m", "-save", File("b.glass"),
				"glass", "-regions", File("r2.txt"));
		assertEquals(TestData.Read(glass), TestData.Read(File("b.glass")));
		assertEquals(TestData.Read(File("r1.txt")), TestData.Read(File("r2.txt")));
	}

	@Test public void Blast_Output() throws Exception {
		TestData.Run(0, "-align", Glass(TestData.Pattern(70, "=x")), "glass", "h", "m",
				"-save", File("a.blast"), "blast", "-length", 10);
		String[] lines = TestData.Read(File("a.blast")).split("\n");
		assertEquals("seq1 = h", lines[0]);
		assertEquals("50.0% identity.", lines[3]);
		assertTrue(lines[6].startsWith("seq1     ") && lines[6].length() == 69);
		assertEquals("         | | | ", lines[7].substring(0, 15));
		assertEquals("                 10", lines[5].substring(0, 19));
		assertEquals(10, lines[11].length() - 9);
	}

	@Test public void Compressed_Output() throws Exception {
		TestData.Run(0, "-align", Glass(BLOCKS), "glass", "h", "m", "-scores", File("s.txt.gz"));
		// Main splits the .gz suffix off and the file is written compressed, so no plain s.txt
		// appears.
		assertFalse(File("s.txt").exists());
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new GZIPInputStream(new FileInputStream(File("s.txt.gz")))));
		assertEquals("1\t12.0", in.readLine());
		in.close();
	}

	String Classify(File annotation, String type, Object... options) throws Exception {
		// Extra options go in front, since Main reads global options only before the first -align.
		Object[] args = { "-annotation", annotation, type, "-align", Glass(BLOCKS), "glass", "h",
				"m", "-regions", File("r.txt") };
		Object[] all = java.util.Arrays.copyOf(options, options.length + args.length);
		System.arraycopy(args, 0, all, options.length, args.length);
		TestData.Run(0, all);
		return TestData.Read(File("r.txt"));
	}

	static final String CLASSES =
			  "     501     (501)  to      800     (800)  =      300bp  at 100.0%  exon\n"
			+ "    1201    (1201)  to     1500    (1500)  =      300bp  at 100.0%  UTR\n";

	@Test public void Annotation_Classifies_Exons_UTRs_And_Noncoding() throws Exception {
		// In the simple format a '>' line gives a gene's span and name, and each line under it a
		// region, with a third field naming a UTR; the exon and UTR come out at exactly their
		// annotated bounds.
		File simple = TestData.Write(File("a.txt"), ">400 1600 geneA\n501 800\n1201 1500 utr\n");
		String regions = Classify(simple, "simple");
		assertTrue(regions, regions.contains(CLASSES + "    1960    (1960)  to     2340    (2340)"
				+ "  =      381bp  at  84.3%  noncoding\n"));
		// A comment glued to the last field is cut at its '#'.
		File gff = TestData.Write(File("a.gff"), "# genes\nchr1 src gene 400 1600 . + . geneA\n"
				+ "chr1 src CDS 501 800 . + .#coding\nchr1 src 5'UTR 1201 1500 . - .\n"
				+ "chr1 src intron 801 1200 . + .\n");
		// The GFF file, with its comment line and an intron feature, must classify exactly as the
		// simple one does.
		assertEquals(regions, Classify(gff, "gff"));
	}

	@Test public void Repeats_Are_Left_Out_Of_Noncoding_Regions() throws Exception {
		// Two header lines and a blank one make up the three lines Read_Repeats skips.
		String header = "   SW  perc perc perc  query  position in query  matching  repeat\n"
				+ "score  div. del. ins.  sequence  begin  end  (left)  repeat  class/family\n\n";
		File repeats = TestData.Write(File("r.out"), header
				+ "  463  1.3  0.6  1.7  chr1  2101  2400  (197)  +  AluY  SINE/Alu  1  311  (0)  1\n");
		File annotation = TestData.Write(File("a.txt"), "501 800 exon\n");
		// Without -repeats the noncoding region runs to 2340; the repeat from 2101 cuts it back to
		// 1960..2100.
		assertTrue(Classify(annotation, "simple").contains("    1960    (1960)  to     2340"));
		String regions = Classify(annotation, "simple", "-repeats", repeats);
		assertTrue(regions, regions.contains("    1960    (1960)  to     2100    (2100)  =      141bp"
				+ "  at  78.7%  noncoding\n\nTotal"));
		// An end field of letters rather than digits must fail with status 1 and BAD_REPEAT
		// followed by the whole line.
		TestData.Write(repeats, header + "  463  1.3  0.6  1.7  chr1  2101  24OO  (197)  +  AluY\n");
		TestData.Run(1, "-repeats", repeats, "-align", Glass(BLOCKS), "glass", "h", "m");
		assertEquals(Main.BAD_REPEAT + "  463  1.3  0.6  1.7  chr1  2101  24OO  (197)  +  AluY\n",
				TestData.Err);
	}

	@Test public void Cutoff_Trims_The_Low_Edges() throws Exception {
		String regions = Classify(TestData.Write(File("a.txt"), "501 800 exon\n1201 1500 UTR\n"),
				"simple", "-cutoff", 2);
		// -cutoff 2 trims the noncoding region from 1960..2340 to 2000..2300 and leaves the exon
		// and UTR as they were.
		assertTrue(regions, regions.contains(CLASSES + "    2000    (2000)  to     2300    (2300)"));
	}

	@Test public void Connector_Maps_Regions_Into_The_Base_Sequence() throws Exception {
		File human_mouse = TestData.Glass(File("hm.glass"), TestData.Pattern(1000, "=", 10, "i", 1000, "="));
		File mouse_rat = TestData.Glass(File("mr.glass"), TestData.Pattern(1000, "xxx=", 1010, "="));
		// The mouse/rat alignment takes its frame from the human/mouse one, and its region
		// 960..2010 in mouse coordinates comes out as 960..2000 in human ones, without the 10 i
		// columns of the first alignment.
		TestData.Run(0, "-align", human_mouse, "glass", "human", "mouse", "-align", mouse_rat, "glass",
				"mouse", "rat", "-connector", 1, "-regions", File("r.txt"));
		assertTrue(TestData.Read(File("r.txt")).contains("     960     (960)  to     2010    (2010)"));
		assertEquals("960\t2000\tCNS\n", TestData.Read(File("r.txt.human")));
	}

	@Test public void Reversed_Contigs_Are_Mapped_Into_Sequence_0() throws Exception {
		File glass = Glass(TestData.Pattern(500, "=", 20, "d", 500, "="));
		File contigs = TestData.Write(File("c.txt"), ">a.contig 3\n1 600 900 x x x x -\n>b\n"
				+ "7 50 0 x x x x +\n");
		Main main = TestData.Run(0, "-align", glass, "glass", "h", "m", "-reverse", "-contigs",
				contigs);
		Regions mapped = ((Alignment)main.Alignments.get(0)).Contigs;
		assertEquals(1, mapped.size());
		// Only the first contig is kept, and its 600..900 comes back 20 lower, matching the 20 d
		// columns before it.
		assertEquals("580\t880\tcontig 3 (-)", mapped.Get_Region(0).toString());
	}

	@Test public void Errors_End_With_Status_1() throws Exception {
		// Four failures: an empty alignment file, an unknown region kind in the annotation, an
		// unknown global option, and a missing second sequence name; the last two print the usage.
		TestData.Run(1, "-align", TestData.Write(File("e.glass"), "\n"), "glass", "h", "m");
		assertEquals(Alignment.EMPTY_ALIGNMENT + "\n", TestData.Err);
		TestData.Run(1, "-annotation", TestData.Write(File("a.txt"), "100 200 intron\n"), "simple",
				"-align", Glass(BLOCKS), "glass", "h", "m");
		assertEquals(Annotation.BAD_REGION + "100 200 intron\n", TestData.Err);
		TestData.Run(1, "-bogus", "-align", Glass(BLOCKS), "glass", "h", "m");
		assertTrue(TestData.Err.startsWith("Usage: "));
		TestData.Run(1, "-align", Glass(BLOCKS), "glass", "h");
		assertTrue(TestData.Err.startsWith("Usage: "));
	}

	@Test public void Start_Past_The_Sequence_Rejects_The_Alignment() throws Exception {
		// BLOCKS is 2600 columns long, so a frame starting at 5000 is rejected and no scores file
		// is written.
		Main main = TestData.Run(0, "-start", 5000, "-align", Glass(BLOCKS), "glass", "h", "m",
				"-scores", File("s.txt"));
		assertTrue(((Alignment)main.Alignments.get(0)).Rejected);
		assertFalse(File("s.txt").exists());
	}
}
