/*
 * Runs the program with -plot and checks the PNG's pixels and the plot fields that Main computes
 * for each alignment before drawing: Plot_Min, Plot_Max, Diffs, Base_Gaps, Second_Gaps and
 * Matches. Plotted puts -plot first, since a global option must precede -align, and swaps each "A"
 * for the pattern's file. Row_Of scans one pixel column for a colour.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotTest {
	@Rule public TemporaryFolder Dir = new TemporaryFolder();

	File File(String name) { return new File(Dir.getRoot(), name); }

	/** Runs the program with -plot on these arguments, A standing for pattern's file. */
	Alignment[] Plotted(String pattern, Object... options) throws Exception {
		File glass = TestData.Glass(File("a.glass"), pattern);
		Object[] args = new Object[options.length + 2];
		args[0] = "-plot";
		args[1] = File("p.png");
		System.arraycopy(options, 0, args, 2, options.length);
		for (int i=2; i<args.length; i++) if ("A".equals(args[i])) args[i] = glass;
		Main main = TestData.Run(0, args);
		return (Alignment[])main.Alignments.toArray(new Alignment[0]);
	}

	/** The first row of column x, from top down, that holds color, or -1. */
	static int Row_Of(BufferedImage image, int x, int top, Color color) {
		for (int y=top; y<image.getHeight(); y++) if (image.getRGB(x, y) == color.getRGB()) return y;
		return -1;
	}

	@Test public void Plot_Draws_The_Curve_And_Shades_The_Regions() throws Exception {
		Plotted(TestData.Pattern(1000, "xxx=", 1000, "="), "-align", "A", "glass", "human", "mouse");
		BufferedImage image = ImageIO.read(File("p.png"));
		int curve_top = Plot.TRACK_HEIGHT + Plot.TITLE_HEIGHT;
		// A quarter and three quarters of the 1000-pixel width fall near bases 414 and 1501 of the
		// 2000-base frame, in the one-in-four and the matching half.
		int low = image.getWidth() / 4, high = image.getWidth() * 3 / 4;
		// 25% identity lies under Plot_Min, at the bottom; 100% at the top.
		assertEquals(curve_top + Plot.CURVE_HEIGHT, Row_Of(image, low, curve_top, Plot.SCORES_COLOR));
		assertEquals(curve_top, Row_Of(image, high, curve_top, Plot.SCORES_COLOR));
		int shaded = Feature.Colors[2].getRGB();
		// The region found without annotation is noncoding and is shaded in Feature.Colors[2] down
		// the curve box, while the low half has no region and stays white.
		assertEquals(shaded, image.getRGB(high, curve_top + 60));
		assertEquals(Color.white.getRGB(), image.getRGB(low, curve_top + 60));
	}

	@Test public void Plot_Range_Follows_The_Diffs_Mode() throws Exception {
		File low = TestData.Glass(File("low.glass"), TestData.Pattern(1000, "xxx="));
		Alignment[] aligns = Plotted(TestData.Pattern(1200, "=====x"), "-align", "A", "glass", "h", "m",
				"-diffs", -1, "-align", low, "glass", "h", "m", "-diffs", -1,
				"-align", low, "glass", "h", "m", "-diffs", 0, "-align", low, "glass", "h", "m",
				"-diffs", 30, "-align", low, "glass", "h", "m", "-align", low, "glass", "h", "m",
				"-diffs", 0, "-noplot");
		int[][] ranges = new int[aligns.length][];
		for (int i=0; i<aligns.length; i++)
			ranges[i] = new int[] { aligns[i].Plot_Min, aligns[i].Plot_Max, aligns[i].Diffs? 1 : 0 };
		// 5/6 identity gives ceil(130/6) = 22; 1/4 gives ceil(130 * 3/4) = 98; -noplot leaves it.
		assertArrayEquals(new int[][] { {0, 22, 1}, {50, 100, 0}, {0, 98, 1}, {0, 30, 1},
				{50, 100, 0}, {50, 100, 0} }, ranges);
		// An alignment with no differences still gets Plot_Max 1 under -diffs 0, so Plot.Y's max -
		// min is not zero.
		assertEquals(1, Plotted(TestData.Pattern(200, "="), "-align", "A", "glass", "h", "m", "-diffs", 0)[0]
				.Plot_Max);
	}

	@Test public void Gaps_Need_Two_Columns_And_Min_Gap() throws Exception {
		String pattern = TestData.Pattern(100, "=", 3, "i", 100, "=", 5, "d", 100, "=", 1, "d",
				100, "=", 3, "d");
		Alignment align = Plotted(pattern, "-align", "A", "glass", "h", "m")[0];
		// With the default -min_gap 2 the single d column gives no gap, the 3 i columns give a
		// base gap, and the 5 and 3 d columns give second-sequence gaps at base positions 201..205
		// and 407..409.
		assertEquals("[101\t102\tgap]", align.Base_Gaps.toString());
		assertEquals("[201\t205\tgap, 407\t409\tgap]", align.Second_Gaps.toString());
		align = Plotted(pattern, "-min_gap", 4, "-align", "A", "glass", "h", "m")[0];
		assertEquals("[]", align.Base_Gaps.toString());
		assertEquals("[201\t205\tgap]", align.Second_Gaps.toString());
	}

	@Test public void Exact_Matches_Hold_Run_Lengths() throws Exception {
		String pattern = TestData.Pattern(10, "=", 1, "x", 5, "=", 2, "i", 3, "=", 20, "x");
		short[] matches = Plotted(pattern, "-window", 10, "-align", "A", "glass", "h", "m",
				"-length", 10)[0].Matches;
		// The 2 i columns take no base position, so the frame has 10 + 1 + 5 + 3 + 20 = 39 bases;
		// each base of an exact run holds the run length in hundredths, and the i columns split
		// the 5 and the 3 into separate runs.
		assertEquals(39, matches.length);
		short[] expected = new short[39];
		java.util.Arrays.fill(expected, 0, 10, (short)1000);
		java.util.Arrays.fill(expected, 11, 16, (short)500);
		java.util.Arrays.fill(expected, 16, 19, (short)300);
		assertArrayEquals(expected, matches);
		// A frame with no matching column leaves them all 0.
		matches = Plotted(TestData.Pattern(4, "x"), "-window", 4, "-align", "A", "glass", "h", "m",
				"-length", 4)[0].Matches;
		assertArrayEquals(new short[4], matches);
	}
}
