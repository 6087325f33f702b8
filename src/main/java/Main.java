/*
 * Parses a command line of global options, which must all come before the first -align, and one or
 * more -align groups, each becoming an Alignment kept in Alignments in command-line order. Process
 * then takes each alignment through reading, framing, scoring, finding conserved regions and
 * classifying them against one shared annotation and an optional repeats table. When a plot is
 * asked for, it also gathers plot data and finally draws all alignments at once. Global settings
 * sit in Main's fields, written by Parse and read by Process, and the first alignment's frame sets
 * the score grid and plot range for all.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The start: reads the command line, creates the annotation and each alignment, and calls them in
 * the order that Alignment needs (Count_Lines, Read, Set_Frame, then the scores and regions).
 */
class Main {
	static final String BAD_REPEAT = "Bad repeat: ";
	static final String USAGE =
		"Usage: java -jar conservation.jar [options] -align FILE TYPE SEQ1 SEQ2 [alignment options]"
		+ " [-align ...]\n"
		+ "Options: -start N (1), -end N (end of sequence), -window N (100), -resolution N (10),"
		+ " -max, -cutoff X (0), -annotation FILE simple|gff, -repeats FILE, -plot FILE,"
		+ " -min_gap N (2), -quiet, -debug\n"
		+ "Alignment options: -id N (70), -length N (100), -scores FILE, -regions FILE,"
		+ " -save FILE glass|binary|blast, -contigs FILE, -use_order, -reverse, -connector K,"
		+ " -plot_min N (50), -plot_max N (100), -matches_min N (0), -matches_max N (100),"
		+ " -diffs N (-2), -noplot";

	int Start = 1, End = Integer.MAX_VALUE, Window = 100, Resolution = 10, Min_Gap = 2;
	int Annotation_Type = 0;
	double Cutoff = 0;
	boolean Show_Max_Score = false, Quiet = false, Debug = false;
	String Annotation_Filename = "", Repeats_Filename = null, Plot_Filename = null;
	/**
	 * Alignments in command-line order; -connector N looks up entry N-1, so only an alignment
	 * parsed earlier can be a connector.
	 */
	Vector Alignments = new Vector();

	public static void main(String[] args) {
		int status = new Main().Run(args);
		if (status != 0) System.exit(status);
	}

	/**
	 * Returns the exit status: 1 after printing the usage for a missing or unknown argument, or
	 * the message of a RuntimeException or IOException.
	 */
	int Run(String[] args) {
		// Any RuntimeException from parsing prints the usage, not its message: a missing value or
		// positional argument throws ArrayIndexOutOfBoundsException, a bad number
		// NumberFormatException, and an unknown option or type IllegalArgumentException.
		try { Parse(args); }
		catch (RuntimeException e) {
			System.err.println(USAGE);
			return 1;
		}
		try { Process(); }
		catch (RuntimeException | IOException e) {
			System.err.println(e.getMessage());
			return 1;
		}
		return 0;
	}

	private void Parse(String[] args) {
		int i;
		// Stops at the first -align, so a global option placed after it reaches Parse_Alignment
		// and is rejected there as unknown.
		for (i=0; i<args.length && !args[i].equals("-align"); i++) {
			String arg = args[i];
			if (arg.equals("-start")) Start = Integer.parseInt(args[++i]);
			else if (arg.equals("-end")) End = Integer.parseInt(args[++i]);
			else if (arg.equals("-window")) Window = Integer.parseInt(args[++i]);
			else if (arg.equals("-resolution")) Resolution = Integer.parseInt(args[++i]);
			else if (arg.equals("-max")) Show_Max_Score = true;
			else if (arg.equals("-cutoff")) Cutoff = Double.parseDouble(args[++i]);
			else if (arg.equals("-annotation")) {
				Annotation_Filename = args[++i];
				Annotation_Type = Index_Of(Annotation.TYPES, args[++i]);
			}
			else if (arg.equals("-repeats")) Repeats_Filename = args[++i];
			else if (arg.equals("-plot")) Plot_Filename = args[++i];
			else if (arg.equals("-min_gap")) Min_Gap = Integer.parseInt(args[++i]);
			else if (arg.equals("-quiet")) Quiet = true;
			else if (arg.equals("-debug")) Debug = true;
			else throw new IllegalArgumentException(arg);
		}
		// Reaching the end without an -align is an error; otherwise each Parse_Alignment call
		// returns the index of the next -align, and i+1 steps past that word.
		if (i == args.length) throw new IllegalArgumentException("-align");
		while (i < args.length) i = Parse_Alignment(args, i+1);
	}

	/**
	 * Reads one -align with its options, from the file name at args[i] to the next -align, and
	 * returns the index of that -align or args.length.
	 */
	private int Parse_Alignment(String[] args, int i) {
		String filename = args[i++], type = args[i++];
		String[] seq = { args[i++], args[i++] };
		int min_id = 70, min_length = 100, plot_min = 50, plot_max = 100;
		int matches_min = 0, matches_max = 100, diffs_mode = -2;
		// Name and compression suffix pairs from Split_Suffix; a null name means the option was
		// not given, and an empty suffix means an uncompressed file.
		String[] scores = { null, "" }, regions = { null, "" }, save = { null, "" };
		String save_type = null, contigs = null;
		boolean make_plot = true, use_order = false, reverse = false;
		Alignment connector = null;
		// -connector takes the 1-based number of an alignment given earlier; elementAt throws for
		// one not yet parsed, and Run then prints the usage.
		for (; i<args.length && !args[i].equals("-align"); i++) {
			String arg = args[i];
			if (arg.equals("-id")) min_id = Integer.parseInt(args[++i]);
			else if (arg.equals("-length")) min_length = Integer.parseInt(args[++i]);
			else if (arg.equals("-scores")) scores = Split_Suffix(args[++i]);
			else if (arg.equals("-regions")) regions = Split_Suffix(args[++i]);
			else if (arg.equals("-save")) {
				save = Split_Suffix(args[++i]);
				save_type = Alignment.TYPES[Index_Of(Alignment.TYPES, args[++i])];
			}
			else if (arg.equals("-contigs")) contigs = args[++i];
			else if (arg.equals("-use_order")) use_order = true;
			else if (arg.equals("-reverse")) reverse = true;
			else if (arg.equals("-connector"))
				connector = (Alignment)Alignments.elementAt(Integer.parseInt(args[++i])-1);
			else if (arg.equals("-plot_min")) plot_min = Integer.parseInt(args[++i]);
			else if (arg.equals("-plot_max")) plot_max = Integer.parseInt(args[++i]);
			else if (arg.equals("-matches_min")) matches_min = Integer.parseInt(args[++i]);
			else if (arg.equals("-matches_max")) matches_max = Integer.parseInt(args[++i]);
			else if (arg.equals("-diffs")) diffs_mode = Integer.parseInt(args[++i]);
			else if (arg.equals("-noplot")) make_plot = false;
			else throw new IllegalArgumentException(arg);
		}
		Alignment align = new Alignment(filename, type, seq, min_id, min_length, plot_min,
				plot_max, scores[0], scores[1], regions[0], regions[1], save[0], save[1], save_type,
				contigs, make_plot, matches_min, matches_max, diffs_mode, use_order);
		align.Reverse = reverse;
		align.Connector = connector;
		Alignments.addElement(align);
		return i;
	}

	private void Process() throws IOException, RuntimeException {
		// Verbose and Debug are static flags shared by every Alignment and Annotation, so they are
		// set before the first object is made.
		Alignment.Verbose = Annotation.Verbose = !Quiet;
		Alignment.Debug = Annotation.Debug = Debug;
		Annotation annotation = new Annotation(Annotation_Filename, Annotation_Type);
		Regions repeats = (Repeats_Filename == null? null : Read_Repeats(Repeats_Filename));
		Alignment first = (Alignment)Alignments.firstElement();
		for (int i=0; i<Alignments.size(); i++) {
			Alignment align = (Alignment)Alignments.elementAt(i);
			Alignment connector = align.Connector;
			align.Count_Lines();
			align.Read();
			// A connected alignment takes as its frame the span Other_Start..Other_End of its
			// connector, covering the same stretch as the alignment before it; without a connector
			// the -start and -end options apply.
			if (connector == null) align.Set_Frame(Start, End, Window);
			else align.Set_Frame(connector.Other_Start, connector.Other_End, Window);
			// A rejected alignment, such as one whose -start lies past the sequence, gets no
			// scores, regions or plot data, and Plot.Draw leaves it out.
			if (align.Rejected) continue;
			align.Calc_Scores(first.Start, first.End, Window, Resolution, Show_Max_Score);
			align.Find_Conserved_Regions();
			Regions exons = annotation.Exons, utrs = annotation.UTRs, align_repeats = repeats;
			if (connector != null) {
				// The annotation and repeats are in base coordinates, and this alignment's
				// sequence 0 is the connector's sequence 1.
				exons = align.Map_Annotation(exons);
				utrs = align.Map_Annotation(utrs);
				align_repeats = connector.Map_Regions(repeats, 0, false);
			}
			// Noncoding stretches are filtered against exons, UTRs and repeats, then all three
			// kinds are merged; in MainTest, -cutoff 2 shrinks a noncoding region from 1960..2340
			// to 2000..2300.
			align.Combine_Regions(align.Filter_Exons(exons), align.Filter_UTRs(utrs),
					align.Filter_Noncoding(exons, utrs, align_repeats), Cutoff);
			// The name passed is the connector's sequence 0, or 1 when the connector is reversed;
			// in MainTest this yields the file r.txt.human holding the regions in human
			// coordinates.
			if (connector != null)
				align.Map_Conserved(connector.Seq[connector.Reverse? 1 : 0]);
			if (Plot_Filename != null && align.Make_Plot) {
				align.Find_Exact_Matches(align.Start, align.End);
				align.Find_Gaps(0, Min_Gap);
				align.Find_Gaps(1, Min_Gap);
				align.Calc_Plot_Max();
			}
		}
		// Plot.X divides by End - Start, so nothing is drawn when the first frame is empty or
		// reversed.
		if (Plot_Filename != null && first.Start < first.End)
			new Plot(first.Start, first.End, Resolution, annotation, repeats)
					.Draw(Alignments, Plot_Filename);
	}

	/**
	 * Reads a RepeatMasker .out table: three header lines, then one repeat a line, with its begin
	 * in field 6, its end in field 7 and its class/family in field 11. Blank lines are skipped.
	 */
	static Regions Read_Repeats(String filename) throws IOException, RuntimeException {
		Regions repeats = new Regions();
		String s;
		if (Annotation.Verbose) System.out.println("Reading repeats file "+filename);
		BufferedReader file = Utils.Open_Input_File(filename);
		try {
			// Three lines are skipped whatever they hold; MainTest's header is two lines and a
			// blank one.
			for (int i=0; i<3; i++) file.readLine();
			while ((s=file.readLine())!=null) {
				StringTokenizer line = new StringTokenizer(s);
				if (!line.hasMoreTokens()) continue;	// blank line
				// Tokens past the eleventh are ignored; a line with fewer than seven leaves
				// fields[5] or fields[6] null, which Integer.parseInt rejects.
				String[] fields = new String[11];
				for (int i=0; i<fields.length && line.hasMoreTokens(); i++)
					fields[i] = line.nextToken();
				// Any failure, such as a non-numeric end field, becomes one RuntimeException
				// naming the whole line, which Run prints with status 1.
				try {
					repeats.Add_Region(new Repeat(Integer.parseInt(fields[5]),
							Integer.parseInt(fields[6]), fields[10]));
				}
				catch (Exception e) { throw new RuntimeException(BAD_REPEAT+s); }
			}
		}
		finally { file.close(); }
		repeats.Sort();
		return repeats;
	}

	/**
	 * Returns the index of type in types, and throws for a type that is not there.
	 */
	private static int Index_Of(String[] types, String type) {
		for (int i=0; i<types.length; i++)
			if (types[i].equals(type)) return i;
		throw new IllegalArgumentException(type);
	}

	/**
	 * Splits a ".gz" or ".zip" ending off a file name, since the classes add the suffix themselves
	 * and compress by it: "a.txt.gz" gives { "a.txt", ".gz" } and "a.txt" gives { "a.txt", "" }.
	 */
	private static String[] Split_Suffix(String filename) {
		// The lower-cased name is tested, but the substrings keep the given case, so "S.TXT.GZ"
		// gives { "S.TXT", ".GZ" }.
		for (String suffix : new String[] { Utils.GZ, Utils.ZIP }) {
			int pos = filename.length() - suffix.length();
			if (filename.toLowerCase().endsWith(suffix))
				return new String[] { filename.substring(0, pos), filename.substring(pos) };
		}
		return new String[] { filename, "" };
	}
}
