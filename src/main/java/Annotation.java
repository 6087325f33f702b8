/*
 * Reads a gene annotation file, in the "simple" format or in GFF, into three region lists: genes,
 * exons and UTRs. The constructor opens the file through Utils, picks a reader by the type index,
 * then trims, sorts and (when verbose) checks each list for overlaps. Both readers parse line by
 * line, throw a RuntimeException naming the offending line on any malformed record, and send exon
 * and UTR records through Add_Feature, which drops exact duplicates. Genes are added without that
 * check.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

class Annotation implements Serializable {
	/**
	 * Index order matches the constructor's type argument: 0 selects the simple reader, and any
	 * other value selects GFF.
	 */
	static final String[] TYPES = {"simple","gff"};
	static final String BAD_GENE = "Bad gene: ";
	static final String BAD_REGION = "Bad region: ";
	static boolean Debug = false, Verbose = true;

	Regions Genes = new Regions();
	Regions Exons = new Regions();
	Regions UTRs = new Regions();

	/**
	 * An empty filename returns at once, leaving all three lists empty and unsorted.
	 */
	Annotation(String filename, int type) throws IOException, RuntimeException {
		if (filename.length() == 0) return; // no file - quit constructor
		if (Verbose) System.out.println("Reading annotation file "+filename);
		BufferedReader file = Utils.Open_Input_File(filename);
		try {
			if (type == 0) Read_Simple(file);
			else           Read_GFF(file);
		}
		finally { file.close(); }
		// ---------- sort genes ----------
		Genes.trimToSize();
		// Sorting must come before Check_Regions, because Overlapped only compares neighbouring
		// entries.
		if (Verbose) System.out.println("Sorting " + Gene.TYPES[0]+'s');
		Genes.Sort(); if (Verbose) Check_Regions(Genes,Gene.TYPES[0]);
		// ---------- sort exons ----------
		Exons.trimToSize();
		if (Verbose) System.out.println("Sorting " + Feature.TYPES[0]+'s');
		Exons.Sort(); if (Verbose) Check_Regions(Exons,Feature.TYPES[0]);
		// ---------- sort UTRs ----------
		UTRs.trimToSize();
		if (Verbose) System.out.println("Sorting " + Feature.TYPES[1]+'s');
		UTRs.Sort(); if (Verbose) Check_Regions(UTRs,Feature.TYPES[1]);
	}

  private void Check_Regions(Regions regs, String type) {
      System.out.println("Checking "+type+'s');
      String overlap = regs.Overlapped();
      if (overlap.length() != 0) {
          System.out.println("Overlapping regions:");
          System.out.println(overlap);
      }
  }

	private void Read_Simple(BufferedReader file) throws IOException, RuntimeException {
		char strand; String tmp; StringBuffer name;
		String feature_type;
		int start, end, i;
		String s;
		while ((s=file.readLine())!=null) {
			StringTokenizer line = new StringTokenizer(s);
			if (!line.hasMoreTokens()) continue;	// blank line
			// '0' means no strand marker was seen, so the line is read as a region rather than a
			// gene.
			strand = '0';
			// ------ Read strand if exists ------
			tmp = line.nextToken();
			if (tmp.startsWith(">"))  strand = '>';
			else
			if (tmp.startsWith("<"))  strand = '<';
			// ------ Process gene or region record ------
			if (strand != '0') {	// it's gene
				try {
					// The start may be attached to the marker or be the next token: ">100 200 abc"
					// and "> 100 200 abc" both give start 100 and end 200.
					start=Integer.parseInt(tmp.length()>1? tmp.substring(1) : line.nextToken());
					end=Integer.parseInt(line.nextToken());
				}
				catch (Exception e) { throw new RuntimeException(BAD_GENE+s); }
				name = new StringBuffer();
				while (line.hasMoreTokens()) name.append(line.nextToken()+" ");
				// ------ Check for errors and save gene ------
				if (start>=end) throw new RuntimeException(BAD_GENE+s);
				// '<' marks a reverse gene. The name is every remaining token joined by single
				// spaces.
				Genes.Add_Region(new Gene(start, end, strand!='>', name.toString().trim()));
			}
			else {	// it's region
				try {
					start=Integer.parseInt(tmp);
					end=Integer.parseInt(line.nextToken());
				}
				catch (Exception e) { throw new RuntimeException(BAD_REGION+s); }
				// A missing type defaults to exon. The loop accepts only the first two Feature
				// types, so "CNS" leaves i at 2 and is rejected.
				feature_type = line.hasMoreTokens()? line.nextToken() : Feature.TYPES[0];
				for (i=0; i<2 && !feature_type.equalsIgnoreCase(Feature.TYPES[i]); i++) ;
				if (i==2 || start>=end) throw new RuntimeException(BAD_REGION+s);	// check for errors
				Add_Feature(i==0? Exons : UTRs, start, end, i);
			}
		}
  }

	private void Read_GFF(BufferedReader file) throws IOException, RuntimeException {
		char strand;
		String str;
		StringBuffer name = new StringBuffer();
		String feature_type = null;
		int start, end, i;
		while((str=file.readLine())!=null) {
			// A '#' at column 0 skips the line, and anywhere else it cuts off the rest as a
			// comment.
			int pound_pos = str.indexOf('#');
			if (pound_pos==0) continue;
			if (pound_pos >0) str = str.substring(0, pound_pos);
			StringTokenizer line = new StringTokenizer(str);
			if (!line.hasMoreTokens()) continue;	// blank line
			feature_type = null;
			end = start = 0;
			strand = '+';
			name.setLength(0);
			// ------ Read characteristics of GFF region ------
			try {
				// Expected column order is name, source, type, start, end, score, strand, frame.
				// Any token after these becomes the name.
				line.nextToken();				// name
				line.nextToken();				// source
				feature_type = line.nextToken();// feature type
				start        = Integer.parseInt(line.nextToken());
				end          = Integer.parseInt(line.nextToken());
				line.nextToken();				// score
				strand = line.nextToken().charAt(0);
				line.nextToken();				// frame
			}
			catch (Exception e) { throw new RuntimeException(BAD_REGION+str); }
			while (line.hasMoreTokens()) { name.append(line.nextToken()); name.append(" "); }
			// ------ Add gene or select region ------
			if (feature_type.equalsIgnoreCase(Gene.TYPES[0])) {
				if (start>=end) throw new RuntimeException(BAD_REGION+str);
				// Only '+' counts as forward, so '-' or '.' both give a reverse gene.
				Genes.Add_Region(new Gene(start, end, strand!='+', name.toString().trim()));
				feature_type = null;
			}
			else
			if (feature_type.equalsIgnoreCase("CDS") || feature_type.equalsIgnoreCase("exon"))
				feature_type = Feature.TYPES[0];
			else
			if (feature_type.equalsIgnoreCase("3'UTR") || feature_type.equalsIgnoreCase("5'UTR"))
				feature_type = Feature.TYPES[1];
			else feature_type = null;
			// ------ Add region ------
			if (feature_type != null) {
				// feature_type is now one of the first two Feature types, so this loop always
				// matches.
				for (i=0; i<2; i++) if (feature_type.equalsIgnoreCase(Feature.TYPES[i])) {
					if (start>=end) throw new RuntimeException(BAD_REGION+str);
					Add_Feature(i==0? Exons : UTRs, start, end, i);
					break;
				}
			}
		}
	}

	/**
	 * Scans the whole list for a region with the same start and end, so each add costs time linear
	 * in the list size. Regions that only overlap are still added.
	 */
	private void Add_Feature(Regions regs, int start, int end, int type) {
		Region reg;
		int i;
		for (i=0; i<regs.size(); i++) {
			reg = regs.Get_Region(i);
			if (reg.Start==start && reg.End==end) return;
		}
		regs.Add_Region(new Feature(start, end, type));
	}
}
