/*
 * Renders all plotted alignments over one frame into a PNG whose height is fixed before drawing:
 * an annotation track TRACK_HEIGHT tall, one PANEL_HEIGHT panel per alignment stacked below it,
 * and a legend grid under the last panel. X maps a base linearly onto the 920 pixels between LEFT
 * and WIDTH - RIGHT, and Y maps a value between a min and a max onto a box, clamped to it.
 * Fill_Regions paints every kind of region and sets and clears its own clip. Graphics is created
 * in Draw and used by every helper, so the helpers run only within Draw.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.imageio.ImageIO;

/**
 * Draws the frame Start..End of the base sequence, left to right, into a PNG: an annotation track,
 * one panel for each plotted alignment, and a legend of the kinds of region drawn.
 */
class Plot {
	/**
	 * PANEL_HEIGHT is 20 + 120 + 8 + 14 + 40 + 16 = 218 pixels; Draw_Panel uses 206 of them,
	 * leaving a margin before the next panel.
	 */
	static final int WIDTH = 1000, LEFT = 60, RIGHT = 20, TRACK_HEIGHT = 80, TITLE_HEIGHT = 20,
			CURVE_HEIGHT = 120, GAPS_HEIGHT = 8, CONTIGS_HEIGHT = 14, MATCHES_HEIGHT = 40,
			PANEL_HEIGHT = TITLE_HEIGHT + CURVE_HEIGHT + GAPS_HEIGHT + CONTIGS_HEIGHT
					+ MATCHES_HEIGHT + 16,
			LEGEND_WIDTH = 130, LINE_HEIGHT = 16;
	static final Color SCORES_COLOR = Color.blue, MATCHES_COLOR = new Color(0,128,128),
			FRAME_COLOR = Color.lightGray;
	int Start, End, Resolution;
	Annotation Gene_Annotation;
	Regions Repeats;
	private Graphics2D Graphics;
	private Vector Legend = new Vector();	// pairs of TYPES label and Colors entry

	/**
	 * Repeats may be null. The frame is in base-sequence coordinates, with one score every
	 * resolution bases from start.
	 */
	Plot(int start, int end, int resolution, Annotation genes, Regions repeats) {
		Start = start;
		End = end;
		Resolution = resolution;
		Gene_Annotation = genes;
		Repeats = repeats;
	}

	/**
	 * Draws the alignments that have Make_Plot on and were not rejected, after Main has found
	 * their exact matches, gaps and plot range.
	 */
	void Draw(Vector alignments, String filename) throws IOException {
		Vector plotted = new Vector();
		boolean contigs = false;
		for (int i=0; i<alignments.size(); i++) {
			Alignment align = (Alignment)alignments.elementAt(i);
			if (align.Make_Plot && !align.Rejected) {
				plotted.addElement(align);
				contigs |= (align.Contigs != null);
			}
		}
		Add_Legend(Gene.TYPES, Gene.Colors);
		Add_Legend(Feature.TYPES, Feature.Colors);
		if (Repeats != null) Add_Legend(Repeat.TYPES, Repeat.Colors);
		Add_Legend(Gap.TYPES, Gap.Colors);
		if (contigs) Add_Legend(Contig.TYPES, Contig.Colors);
		int per_row = (WIDTH - LEFT) / LEGEND_WIDTH;
		int legend_top = TRACK_HEIGHT + plotted.size() * PANEL_HEIGHT;
		// The height covers the track, the panels and one LINE_HEIGHT row per per_row legend
		// entries, rounded up: per_row is 940 / 130 = 7, so two panels and 20 entries give 80 +
		// 436 + 3 * 16 + 8 = 572.
		BufferedImage image = new BufferedImage(WIDTH,
				legend_top + ((Legend.size() / 2 + per_row - 1) / per_row) * LINE_HEIGHT + 8,
				BufferedImage.TYPE_INT_RGB);
		Graphics = image.createGraphics();
		Graphics.setColor(Color.white);
		// A TYPE_INT_RGB image starts black, hence the white fill.
		Graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		Draw_Annotation();
		for (int i=0; i<plotted.size(); i++)
			Draw_Panel((Alignment)plotted.elementAt(i), TRACK_HEIGHT + i * PANEL_HEIGHT);
		for (int i=0; i<Legend.size(); i+=2) {
			// Entry i/2 goes in column i/2 % per_row and row i/2 / per_row; with seven to a row,
			// entry 9 sits in column 2 of row 1.
			int x = LEFT + (i / 2 % per_row) * LEGEND_WIDTH;
			int y = legend_top + (i / 2 / per_row) * LINE_HEIGHT + 4;
			Graphics.setColor((Color)Legend.elementAt(i+1));
			Graphics.fillRect(x, y, 12, 12);
			Graphics.setColor(Color.black);
			Graphics.drawString((String)Legend.elementAt(i), x + 16, y + 11);
		}
		Graphics.dispose();
		BufferedOutputStream file = Utils.Open_Output_Stream(filename, "");
		try { ImageIO.write(image, "png", file); }
		finally { file.close(); }
		if (Alignment.Verbose) System.out.println("Plot saved to file " + filename);
	}

	private void Add_Legend(String[] types, Color[] colors) {
		for (int i=0; i<types.length; i++) {
			Legend.addElement(types[i]);
			Legend.addElement(colors[i]);
		}
	}

	/**
	 * The frame's first and last base, then the genes with their name and strand, the exons and
	 * UTRs, and the repeats.
	 */
	private void Draw_Annotation() {
		Graphics.setColor(Color.black);
		Graphics.drawString(String.valueOf(Start), LEFT, 14);
		String end = String.valueOf(End);
		Graphics.drawString(end, WIDTH - RIGHT - Graphics.getFontMetrics().stringWidth(end), 14);
		Fill_Regions(Gene_Annotation.Genes, Gene.Colors[0], 34, 4);
		Fill_Regions(Gene_Annotation.Exons, null, 42, 12);
		Fill_Regions(Gene_Annotation.UTRs, null, 42, 12);
		Fill_Regions(Repeats, null, 60, 8);
	}

	/**
	 * Title, then the conserved regions shaded under the scores curve, a strip of gaps, a strip
	 * of contigs, and the exact-match curve.
	 */
	private void Draw_Panel(Alignment align, int top) {
		Alignment connector = align.Connector;
		int seq0 = (align.Reverse? 1 : 0);
		Graphics.setColor(Color.black);
		Graphics.drawString(align.Seq[seq0] + " / " + align.Seq[seq0^1]
				+ (align.Diffs? " (differences)" : " (identity)"), LEFT, top + 15);
		// Rows from the panel top: title 20, curve box 120, 2 spare, gaps strip 8, contigs strip
		// 14, 2 spare, then the matches box 40.
		int curve_top = top + TITLE_HEIGHT;
		int strip_top = curve_top + CURVE_HEIGHT + 2;
		int matches_top = strip_top + GAPS_HEIGHT + CONTIGS_HEIGHT + 2;
		Draw_Box(curve_top, CURVE_HEIGHT, align.Plot_Max + "%", align.Plot_Min + "%");
		Draw_Box(matches_top, MATCHES_HEIGHT, align.Matches_Max + "bp", align.Matches_Min + "bp");
		// The shading goes in before the curve so that the curve is drawn over it.
		Fill_Regions(align.Conserved_Regions, null, curve_top + 1, CURVE_HEIGHT - 1);
		// Gaps and contigs are in this alignment's sequence 0, which a connector maps into the
		// base sequence.
		Regions base_gaps = align.Base_Gaps, second_gaps = align.Second_Gaps;
		Regions contigs = align.Contigs;
		if (connector != null) {
			base_gaps = connector.Map_Regions(base_gaps, 1, true);
			second_gaps = connector.Map_Regions(second_gaps, 1, true);
			contigs = connector.Map_Regions(contigs, 1, true);
		}
		Fill_Regions(base_gaps, Gap.Colors[0], strip_top, GAPS_HEIGHT);
		Fill_Regions(second_gaps, Gap.Colors[1], strip_top, GAPS_HEIGHT);
		Fill_Regions(contigs, Contig.Colors[0], strip_top + GAPS_HEIGHT, CONTIGS_HEIGHT);
		// The clip keeps the curve's x inside the frame, with its bottom at the curve box; Y
		// already clamps each point vertically.
		Graphics.setClip(LEFT, 0, WIDTH - LEFT - RIGHT + 1, curve_top + CURVE_HEIGHT + 1);
		Graphics.setColor(SCORES_COLOR);
		// Scores hold hundredths of a percent, one per Resolution bases from the plot's Start:
		// Scores[3] = 9710 with Resolution 10 plots 97.1 at base Start + 30, or 2.9 when Diffs is
		// set.
		for (int i=0, x0=0, y0=0; align.Scores != null && i<align.Scores.length; i++) {
			double value = align.Scores[i] / 100.;
			if (align.Diffs) value = 100 - value;
			int x = X(Start + i * Resolution);
			int y = Y(value, align.Plot_Min, align.Plot_Max, curve_top, CURVE_HEIGHT);
			if (i > 0) Graphics.drawLine(x0, y0, x, y);
			x0 = x;
			y0 = y;
		}
		Graphics.setClip(null);
		Graphics.setColor(MATCHES_COLOR);
		for (int k=0; align.Matches != null && k<align.Matches.length; k++) {
			int base = align.Start + k;
			// A zero entry draws nothing. Matches are indexed from the alignment's own Start; with
			// a connector each base is mapped into the base sequence and skipped when Map_Base
			// returns a negative number.
			if (align.Matches[k] == 0 || connector != null && (base=connector.Map_Base(base, 1)) < 0)
				continue;
			// Matches also hold hundredths, so an entry of 1000 reaches the 10bp mark on the
			// Matches_Min..Matches_Max scale.
			int y = Y(align.Matches[k] / 100., align.Matches_Min, align.Matches_Max, matches_top,
					MATCHES_HEIGHT);
			Graphics.drawLine(X(base), matches_top + MATCHES_HEIGHT, X(base), y);
		}
	}

	private void Draw_Box(int top, int height, String max, String min) {
		Graphics.setColor(FRAME_COLOR);
		Graphics.drawRect(LEFT, top, WIDTH - LEFT - RIGHT, height);
		Graphics.setColor(Color.black);
		int width = Graphics.getFontMetrics().stringWidth(max);
		Graphics.drawString(max, LEFT - 4 - width, top + 10);
		width = Graphics.getFontMetrics().stringWidth(min);
		Graphics.drawString(min, LEFT - 4 - width, top + height);
	}

	/**
	 * Fills each region from y down height pixels, clipped to the frame, in color, or for a
	 * Feature or Repeat in the colour of its Type. A gene is labelled with its name and strand, a
	 * contig with its entry number.
	 */
	private void Fill_Regions(Regions regions, Color color, int y, int height) {
		// The clip's top is 0 rather than y, so gene labels drawn 3 pixels above their bar stay
		// visible, while x stays inside the frame.
		Graphics.setClip(LEFT, 0, WIDTH - LEFT - RIGHT + 1, y + height);
		for (int i=0; regions != null && i<regions.size(); i++) {
			Region reg = regions.Get_Region(i);
			if (reg instanceof Feature) color = Feature.Colors[((Feature)reg).Type];
			if (reg instanceof Repeat) color = Repeat.Colors[((Repeat)reg).Type];
			int x = X(reg.Start);
			Graphics.setColor(color);
			// At least one pixel wide: 5 bases in a 10000-base frame scale to 5 * 920 / 10000 = 0
			// pixels.
			Graphics.fillRect(x, y, Math.max(1, X(reg.End) - x), height);
			Graphics.setColor(Color.black);
			if (reg instanceof Gene) {
				Gene gene = (Gene)reg;
				Graphics.drawString(gene.Name + " (" + (gene.Reverse? "-" : "+") + ")",
						Math.max(x, LEFT), y - 3);
			}
			if (reg instanceof Contig)
				Graphics.drawString(String.valueOf(((Contig)reg).Entry), Math.max(x, LEFT) + 2,
						y + height - 2);
		}
		Graphics.setClip(null);
	}

	private int X(int base) {
		// The product is taken in long because (base - Start) * 920 passes the int range for spans
		// over about 2.3 million bases. With Start 1 and End 2001, base 1001 lands at 60 + 1000 *
		// 920 / 2000 = 520.
		return LEFT + (int)((long)(base - Start) * (WIDTH - LEFT - RIGHT) / (End - Start));
	}

	/**
	 * The pixel row of value on a scale from min at the bottom of the box to max at its top,
	 * kept inside the box.
	 */
	private static int Y(double value, int min, int max, int top, int height) {
		// With min 50, max 100, top 100 and height 120, value 75 gives 220 - 25 * 120 / 50 = 160,
		// while 25 gives 280 and is held at the bottom row 220.
		double y = top + height - (value - min) * height / (max - min);
		return (int)Math.round(Math.max(top, Math.min(top + height, y)));
	}
}
