/*
 * Opens text readers, writers and byte streams, choosing gzip or zip wrapping from the file name
 * suffix, compared without regard to case.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class Utils {
	static final String GZ = ".gz", ZIP = ".zip";

	static BufferedReader Open_Input_File(String filename) throws IOException {
		InputStream file;
		// "-" reads standard input. It is still unwrapped if the name ends in a compressed suffix,
		// which "-" does not.
		if (filename.equals("-"))
			 file = System.in;
		else file = new FileInputStream(filename);
		if (filename.toLowerCase().endsWith(GZ)) {
			// A bad gzip header throws here, and the file is closed before the error goes on.
			try { file = new GZIPInputStream(file); }
			catch (IOException e) { file.close(); throw e; }
		}
		else if (filename.toLowerCase().endsWith(ZIP)) {
			// Only the first zip entry is read, and a zip with no entries reads as empty.
			file = new ZipInputStream(file);
			((ZipInputStream)file).getNextEntry();
		}
		return new BufferedReader(new InputStreamReader(file));
	}

	static PrintWriter Open_Writer(String filename) throws IOException {
		OutputStream file = new FileOutputStream(filename);
		if (filename.toLowerCase().endsWith(GZ))
			file = new GZIPOutputStream(file);
		else if (filename.toLowerCase().endsWith(ZIP)) {
			// The single entry is named after the file minus its ".zip", with the directory path
			// included.
			file = new ZipOutputStream(file);
			((ZipOutputStream)file).putNextEntry(new ZipEntry(filename.substring(0, filename.length()-ZIP.length())));
		}
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(file)));
	}

	/**
	 * Here the suffix comes from the extension argument, which must be exactly ".gz" or ".zip" in
	 * any case. "-" writes to standard output. For example, "out" with ".zip" creates out.zip
	 * holding one entry named "out".
	 */
	static BufferedOutputStream Open_Output_Stream(String filename, String extension)
																		throws IOException {
		OutputStream file;
		if (filename.equals("-"))
			 file = System.out;
		else file = new FileOutputStream(filename+extension);
		filename += extension;
		if (extension.toLowerCase().equals(GZ)) file = new GZIPOutputStream(file);
		else
		if (extension.toLowerCase().equals(ZIP)) {
			file = new ZipOutputStream(file);
			((ZipOutputStream)file).putNextEntry(new ZipEntry(filename.substring(0,filename.length()-ZIP.length())));
		}
		return new BufferedOutputStream(file);
	}
}
