/*
 * Test helpers that write input files and run Main in-process. Pattern builds a per-column code
 * string, Glass turns it into an alignment file with seeded random bases, and Write and Read
 * handle plain text files. Run calls Main with "-quiet" prepended, and stores its standard error
 * in the shared static Err, which each successful Run overwrites.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Random;

/**
 * Writes the small files that the tests run the program on, and runs it as its command line does.
 */
class TestData {
	static final String BASES = "acgt";
	/**
	 * Holds standard error from the last Run whose status matched. It is empty before any Run.
	 */
	static String Err = "";

	/**
	 * Repeats each unit up to its column count: Pattern(1000, "x=", 500, "=") gives 500 "x="
	 * then 500 "=".
	 */
	static String Pattern(Object... blocks) {
		StringBuilder pattern = new StringBuilder();
		for (int i=0; i<blocks.length; i+=2) {
			String unit = (String)blocks[i+1];
			// Units cycle within their count, so count 3 with "x=" gives "x=x".
			for (int j=0; j<(Integer)blocks[i]; j++) pattern.append(unit.charAt(j % unit.length()));
		}
		return pattern.toString();
	}

	/**
	 * Writes a glass alignment as Save_Glass does, one line for each character of pattern: '=' a
	 * match, 'x' a mismatch, 'd' a gap in the second sequence and 'i' a gap in the first.
	 */
	static File Glass(File file, String pattern) throws IOException {
		// The fixed seed makes the same pattern always yield the same bases.
		Random random = new Random(1);
		int count1 = 0, count2 = 0;
		PrintWriter out = new PrintWriter(file);
		for (char c : pattern.toCharArray()) {
			int base = random.nextInt(4);
			// A mismatch shifts the base by one modulo 4, so 't' becomes 'a' and the two bases
			// always differ.
			char base1 = BASES.charAt(base), base2 = BASES.charAt(c == 'x'? (base+1) % 4 : base);
			// Each side's position counter advances only when that side has a base. 'i' skips
			// count1 and 'd' skips count2.
			out.println((c == 'i'? "     |" : ++count1 + "  " + base1) + " " + (c == '='? '-' : ' ')
					+ " " + (c == 'd'? "|" : base2 + "  " + ++count2));
		}
		out.close();
		return file;
	}

	static File Write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	static String Read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Runs the program quietly with these arguments, keeps what it printed on standard error in
	 * Err, and returns it after checking its exit status.
	 */
	static Main Run(int status, Object... args) {
		String[] strings = new String[args.length+1];
		strings[0] = "-quiet";
		for (int i=0; i<args.length; i++) strings[i+1] = String.valueOf(args[i]);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old_err = System.err;
		System.setErr(new PrintStream(err, true));
		Main main = new Main();
		try {
			// The finally block restores System.err even when this assertion throws. In that case
			// Err keeps its earlier value.
			if (main.Run(strings) != status) throw new AssertionError("exit status: " + err);
		}
		finally { System.setErr(old_err); }
		Err = err.toString();
		return main;
	}
}
