/*
 * Loads a pairwise sequence alignment into parallel per-column arrays and derives from them
 * sliding-window identity scores, exact-match run lengths, conserved regions, gaps and coordinate
 * mappings between the two sequences. The alignment is stored either as text lines or as one byte
 * per aligned column. Count_Lines must run first to size the arrays, then Read fills them, then
 * Set_Frame fixes the visible base range; the scoring, region, filtering and saving methods then
 * work on positions Start_Pos..End_Pos. Each coordinate conversion goes through one shared cursor,
 * Cur_Pos with the base counters Cur_Base, which Seek_To_Base and Seek_To_Pos move. Callers read
 * Cur_Base straight after seeking, so they depend on that shared state. When a Connector alignment
 * is set, score positions and regions are translated through it into the connector's other
 * sequence.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.StringTokenizer;

class Alignment implements Serializable {

    /**
     * Index 0 is the text format and index 1 the one-byte-per-column format; index 2 can only be
     * produced by Read's save step, because the constructor refuses it as an input type.
     */
    static final String[] TYPES = { "glass", "binary", "blast" };
    static final String EMPTY_ALIGNMENT = "Alignment file is empty";
    static final String BAD_START = "Illegal START parameter";
    static final String BAD_END = "Illegal END parameter";
    static final String BAD_ALIGN_FILE = "Illegal line in alignment file: ";
    static final String BAD_CONTIG = "Bad contig: ";
    static final String WRITE_ERROR = "Couldn't write to file ";
    /**
     * Debug and Verbose are static, so they switch diagnostic output for every Alignment instance
     * at once.
     */
    static boolean Debug = false;
    static boolean Verbose = true;
    /**
     * Reverse decides which alignment column Read_Glass and Read_Binary treat as sequence 0, the
     * base sequence, when they fill Base, so it has to be set before Read.
     */
    boolean Reverse = false;
    /**
     * Set by Set_Frame when the requested range is empty in the base sequence or maps to an empty
     * range in the other sequence.
     */
    boolean Rejected = false;
    boolean Make_Plot = true;
    boolean Diffs = false;
    /**
     * Plot_Min and Plot_Max can be overwritten by the constructor or by Calc_Plot_Max when
     * difference plotting is turned on.
     */
    int Min_Id, Min_Length, Plot_Min, Plot_Max, Matches_Min, Matches_Max;
    int Start, End, Other_Start = 1, Other_End = 1, Cur_Contig = 0;
    /**
     * Num_Bases[0] counts bases of the first column and Num_Bases[1] of the second, regardless of
     * Reverse, which is why Set_Frame indexes it with Reverse.
     */
    int[] Num_Bases = new int[2];
    /**
     * One value per resolution step, holding percent identity times 100; it stays null until
     * Calc_Scores, which does nothing once it is set.
     */
    short[] Scores = null;
    /**
     * One entry per base of the range passed to Find_Exact_Matches, holding the length of the
     * exact-match run covering that base times 100.
     */
    short[] Matches = null;
    String Filename;
    String[] Seq;
    /**
     * When set, the connector's sequence 1 is this alignment's base sequence: score positions are
     * mapped with Connector.Map_Base(base, 1) and regions with Connector.Map_Regions.
     */
    Alignment Connector = null;
    Regions Conserved_Regions = null, Base_Gaps = null, Second_Gaps = null,
            Contigs = null;
    /**
     * Arrays indexed by alignment position. Score is 1 for a matching column and 0 otherwise. Base
     * is 0 where sequence 0 has no base, 1 where sequence 1 has none, and 2 where both do.
     * Base_Pair packs the first column's nucleotide code in the high nibble and the second's in
     * the low nibble. Being transient, they come back null after deserialization, so Read loads
     * them again.
     */
    private transient byte[] Score = null, Base = null, Base_Pair = null;
    private boolean Use_Order;
    /**
     * Start_Pos..End_Pos is the inclusive position range of the frame. Diffs_Mode above 0 fixes
     * the difference-plot maximum, -2 disables automatic difference plotting, 0 forces it, and any
     * other value lets Calc_Plot_Max choose by identity.
     */
    private int Num_Lines, Start_Pos = 0, End_Pos, Cur_Pos = 0, Diffs_Mode;
    /**
     * Cur_Base[s] is one more than the number of the last base of sequence s before Cur_Pos, so it
     * is the number of the next base of s at or after Cur_Pos. Start_Base holds the same values
     * for Start_Pos; both start at 1 for position 0.
     */
    private int[] Start_Base = { 1, 1 }, Cur_Base = { 1, 1 };
    private String Type, Reg_Filename, Reg_Suffix, Score_Filename,
            Score_Suffix, Save_Filename, Save_Suffix, Save_Type;
    private String Contigs_Filename;


    /**
     * Only stores settings; no file is touched until Count_Lines. An input type equal to TYPES[2]
     * is refused with a message-less RuntimeException. The Contigs list is created only when a
     * contigs filename is given, which Read and Get_Contigs_File rely on.
     */
    Alignment(
            String filename, String type, String[] seq,
            int min_id, int min_length, int plot_min, int plot_max,
            String score_filename, String score_suffix, String reg_filename,
            String reg_suffix, String save_filename, String save_suffix,
            String save_type, String contigs_filename, boolean make_plot,
            int matches_min, int matches_max, int diffs_mode,
            boolean use_order ) throws RuntimeException {
        Filename = filename;
        if ( type.equals( TYPES[2] ) )
            throw new RuntimeException();
        Type = type;
        Seq = seq;
        Min_Id = min_id;
        Min_Length = min_length;
        Plot_Min = plot_min;
        Plot_Max = plot_max;
        Score_Filename = score_filename;
        Score_Suffix = score_suffix;
        Reg_Filename = reg_filename;
        Reg_Suffix = reg_suffix;
        Save_Filename = save_filename;
        Save_Suffix = save_suffix;
        Save_Type = save_type;
        Contigs_Filename = contigs_filename;
        if ( Contigs_Filename != null )
            Contigs = new Regions();
        Make_Plot = make_plot;
        Use_Order = use_order;
        Matches_Min = matches_min;
        Matches_Max = matches_max;
        Diffs_Mode = diffs_mode;
        // A positive diffs_mode fixes the plot range to 0..diffs_mode, and Calc_Plot_Max then
        // leaves it unchanged.
        if ( diffs_mode > 0 ) {
            Plot_Max = diffs_mode;
            Plot_Min = 0;
            Diffs = true;
        }
    }


    /**
     * First pass over the file, needed because Read allocates its arrays from Num_Lines. An empty
     * file, or a sequence made entirely of gaps, gives a zero count and raises EMPTY_ALIGNMENT.
     */
    void Count_Lines() throws IOException, RuntimeException {
        // Slot 0 counts alignment columns, slot 1 bases in the first column and slot 2 bases in
        // the second column.
        int[] length = new int[] { 0, 0, 0 };
        if ( Verbose )
            System.out.println( "Counting lines in alignment file " + Filename );
        BufferedReader file = Utils.Open_Input_File( Filename );
        try {
            if ( Type.equals( TYPES[0] ) )
                Count_Glass( file, length );
            else
                Count_Binary( file, length );
        }
        finally {
            file.close();
        }
        if ( length[0] == 0 || length[1] == 0 || length[2] == 0 )
            throw new RuntimeException( EMPTY_ALIGNMENT );
        Num_Lines = length[0];
        Num_Bases[0] = length[1];
        Num_Bases[1] = length[2];
        if ( Verbose ) {
            System.out.println( "Lines = " + Num_Lines );
            System.out.println(
                    "Bases = " + Num_Bases[0] + " (" + Seq[0] + "), "
                            + Num_Bases[1] + " (" + Seq[1] + ")" );
        }
    }


    /**
     * Second pass over the file, filling arrays sized by the earlier Count_Lines call. A non-null
     * Score means the data is already loaded and the call returns at once.
     */
    void Read() throws IOException, RuntimeException {
        if ( Score != null )
            return;
        if ( Verbose )
            System.out.println( "Reading alignment file " + Filename );
        Score = new byte[Num_Lines];
        Base = new byte[Num_Lines];
        Base_Pair = new byte[Num_Lines];
        BufferedReader file = Utils.Open_Input_File( Filename );
        try {
            if ( Type.equals( TYPES[0] ) )
                Read_Glass( file );
            else
                Read_Binary( file );
        }
        finally {
            file.close();
        }
        // Now that the alignment is in memory, save it in a different format
        // if directed to do so.
        if ( Save_Filename != null ) {
            // Any non-empty save suffix is announced as a compressed file;
            // Utils.Open_Output_Stream receives the suffix separately for the binary format.
            if ( Verbose )
                System.out.println( "Saving" +
                        ( Save_Suffix.equals( "" ) ? "" : " compressed" ) +
                        " alignment file " + Save_Filename + Save_Suffix );
            if ( Save_Type.equals( TYPES[0] ) )
                Save_Glass();
            else if ( Save_Type.equals( TYPES[1] ) )
                Save_Binary();
            else if ( Save_Type.equals( TYPES[2] ) )
                Save_Blast();
        }
        // Contigs are loaded only after the alignment, so Set_Frame can later map them.
        if ( Contigs_Filename != null )
            Get_Contigs_File( Contigs_Filename );
    }


    /**
     * Fixes the visible base range of the base sequence and pads the position range so that
     * windows centred near the frame edges still cover full alignment columns. It must follow
     * Read, because seeking reads Base.
     */
    void Set_Frame( int start_base, int end_base, int window )
            throws RuntimeException {
        if ( Verbose )
            System.out.println( "Setting frame for alignment " + Filename );
        // Clamps the end to the length of the base sequence, which is the second column's count
        // when Reverse is set.
        if ( end_base > Num_Bases[Reverse ? 1 : 0] )
            end_base = Num_Bases[Reverse ? 1 : 0];
        Start = start_base;
        End = end_base;
        End_Pos = Num_Lines - 1;
        if ( Start >= End )
            // Already know that this alignment will be rejected.
            Rejected = true;
        else {
            // After Seek_To_Base, Cur_Pos - 1 is the column of start_base. With window 100 and
            // start_base at column 500, Cur_Pos is 501 and Start_Pos moves to 401, so columns
            // 401..500 give 99 columns of padding before the start.
            window = Math.max( window, Min_Length );
            if ( !Seek_To_Base( start_base, 0 ) )
                throw new RuntimeException( BAD_START );
            // Start_Pos only ever moves forward here, and Start_Base is recorded with it because
            // Seek_To_Base and Seek_To_Pos restart from these values.
            if ( Cur_Pos - window > Start_Pos ) {
                // Move Start_Pos to one window before the start of the frame.
                Seek_To_Pos( Cur_Pos - window );
                Start_Pos = Cur_Pos;
                Start_Base[0] = Cur_Base[0];
                Start_Base[1] = Cur_Base[1];
            }
            if ( !Seek_To_Base( end_base, 0 ) )
                throw new RuntimeException( BAD_END );
            // Mirrors the start padding: with end_base at column 900 and window 100, Cur_Pos is
            // 901 and End_Pos becomes 999, giving 99 columns after the end, never past the last
            // column.
            if ( Cur_Pos + window - 2 < End_Pos )
                End_Pos = Cur_Pos + window - 2;
            // If there is a second alignment with this one then the second
            // alignment calculates these itself.
            if ( Connector == null ) {
                // Map_Start and Map_End convert the frame to second-sequence bases. A frame lying
                // entirely opposite a gap maps to start greater than end, which rejects the
                // alignment.
                Other_Start = Map_Start( Start, 0 );
                Other_End = Map_End( End, 0 );
                if ( Other_Start >= Other_End )
                    Rejected = true;
            }
        }
        // Reversed alignments have their contigs mapped into the other
        // sequence's coordinates.
        if ( !Rejected && Reverse )
            Contigs = Map_Regions( Contigs, 1, false );
        if ( Debug ) {
            System.out.println( "Start = " + Start + "   End = " + End );
            if ( Connector == null )
                System.out.println( "Other_Start = " + Other_Start +
                        "   Other_End = " + Other_End );
            System.out.println( "Start_Pos = " + Start_Pos + "   End_Pos = " +
                    End_Pos );
            System.out.println( "Start_Base1 = " + Start_Base[0] +
                    "   Start_Base2 = " + Start_Base[1] );
        }
        if ( Rejected && Verbose )
            System.out.println( "Alignment " + Filename + " rejected" );
    }


    /**
     * Fills Scores once, then writes them out through Save_Scores. The slot count is (end - start)
     * / resolution + 1: start 1, end 1000 and resolution 10 give 100 slots at bases 1, 11, ...,
     * 991. Slots that no column reaches stay 0.
     */
    void Calc_Scores( int start, int end, int window, int resolution,
                      boolean show_max_score ) {
        if ( start > end )
            return;
        if ( Scores != null )
            return;
        if ( Verbose )
            System.out.println( "Calculating scores for alignment " +
                    Filename );
        Scores = new short[( end - start ) / resolution + 1];
        for ( int i = 0; i < Scores.length; i++ )
            Scores[i] = 0;
        if ( show_max_score )
            Calc_Max_Scores( start, end, window, resolution );
        else
            Calc_Window_Scores( start, end, window, resolution );
        Save_Scores( start, resolution );
    }


    /**
     * Slides a window over the frame's Score values and records, at each slot base, the window's
     * match count scaled to percent times 100. Windows cut off by the frame edge are still divided
     * by the full window size.
     */
    private void Calc_Window_Scores( int start, int end, int window,
                                     int resolution ) {
        int score = 0;
        int next_score_num = 0; // index of the next entry in Scores
        // The window around column i is i - left_win .. i + right_win, for example 50 before and
        // 49 after for window 100, 100 columns in all.
        int left_win = window / 2, right_win = window - left_win - 1;
        int next_score_base = start;
        // Preloads the columns to the right of Start_Pos so that the first iteration only needs to
        // add one more column.
        for ( int i = Start_Pos; i < Start_Pos + right_win; i++ )
            score += Score[i];
        for ( int i = Start_Pos; i <= End_Pos; i++ ) {
            // Each step drops the column that has just left the window on the left and adds the
            // one entering on the right, staying within Start_Pos..End_Pos.
            int left_pos = i - left_win - 1, right_pos = i + right_win;
            if ( left_pos >= Start_Pos )
                score -= Score[left_pos];
            if ( right_pos <= End_Pos )
                score += Score[right_pos];
            // Only columns with a base in sequence 0 have a base number, so gap columns move the
            // window but never produce a score.
            if ( Base[i] != 0 ) {
                Seek_To_Pos( i );
                int base = Cur_Base[0];
                // Through the connector, the base is renumbered in the connector's sequence 0; a
                // result of -1, meaning out of range or opposite a gap, skips the column.
                if ( Connector == null ||
                        ( base = Connector.Map_Base( base, 1 ) ) >= 0 ) {
                    if ( base > end )
                        break;
                    // Advances past slots whose base had no column; those slots keep 0.
                    for ( ; next_score_base < base;
                          next_score_num++, next_score_base += resolution )
                        continue;
                    if ( base == next_score_base ) {
                        // A score is due at this base.
                        Scores[next_score_num] =
                                (short) Math.round( 10000.0 * score / window );
                        next_score_num++;
                        next_score_base += resolution;
                    }
                }
            }
        }
    }


    /**
     * Like Calc_Window_Scores, but each slot holds the highest window score among the bases within
     * half a resolution step of the slot base, so peaks between slot bases are not lost. A
     * max_score of -1 means no base has fallen in the current slot yet.
     */
    private void Calc_Max_Scores( int start, int end, int window,
                                  int resolution ) {
        int score = 0;
        int next_score_num = 0; // index of the next entry in Scores
        int max_score = -1;
        // With resolution 10, left_res_win is 5 and right_res_win 4, so the slot at base 11 takes
        // the best window over bases 6..15.
        int left_res_win = resolution / 2;
        int right_res_win = resolution - left_res_win - 1;
        int left_win = window / 2, right_win = window - left_win - 1;
        int next_score_base = start;
        for ( int i = Start_Pos; i < Start_Pos + right_win; i++ )
            score += Score[i];
        for ( int i = Start_Pos; i <= End_Pos; i++ ) {
            int left_pos = i - left_win - 1, right_pos = i + right_win;
            if ( left_pos >= Start_Pos )
                score -= Score[left_pos];
            if ( right_pos <= End_Pos )
                score += Score[right_pos];
            if ( Base[i] != 0 ) {
                Seek_To_Pos( i );
                int base = Cur_Base[0];
                if ( Connector == null ||
                        ( base = Connector.Map_Base( base, 1 ) ) >= 0 ) {
                    // If this base has passed the current resolution window
                    // then the current maximum score must be put into Scores.
                    if ( base > next_score_base + right_res_win &&
                            max_score >= 0 ) {
                        // The current maximum score is converted to equivalent
                        // percent identity as value fits in a "short".
                        Scores[next_score_num] =
                                (short) Math.round( 10000.0 * max_score /
                                        window );
                        next_score_num++;
                        next_score_base += resolution;
                        max_score = -1;
                    }
                    // The flush above comes before this exit, so a slot completed by a base beyond
                    // end is still recorded.
                    if ( base > end )
                        break;
                    // Skips slots whose range no base reached; they stay 0, like the gap slots in
                    // Calc_Window_Scores.
                    for ( ; base > next_score_base + right_res_win;
                          next_score_num++, next_score_base += resolution )
                        continue;
                    // The range test matters for the first slot, where bases below start -
                    // left_res_win must not count.
                    if ( base >= next_score_base - left_res_win &&
                            base <= next_score_base + right_res_win &&
                            score > max_score )
                        max_score = score;
                }
            }
        }
        // If this is within resolution bases of the end of the visible section
        // of the alignment and a maximum score is outstanding it must be put
        // into Scores.
        if ( next_score_base <= end && max_score >= 0 )
            Scores[next_score_num] =
                    (short) Math.round( 10000.0 * max_score / window );
    }


    /**
     * Marks, for each base from start to end of the base sequence, the length of the exact-match
     * run containing it, with 0 for unmatched bases. Runs are measured in base-sequence bases, not
     * in alignment columns.
     */
    void Find_Exact_Matches( int start, int end ) {
        boolean in_region = false;
        int base = 0, reg_start = -1, reg_end = -1;
        if ( start > end )
            return;
        if ( Matches != null )
            return;
        if ( Verbose )
            System.out.println( "Finding exact matches in alignment " +
                    Filename );
        Matches = new short[end - start + 1];
        // Cur_Pos - 1 is then the column of the start base, so the loop begins there and the
        // counter base numbers bases from 1 at start.
        Seek_To_Base( start, 0 );
        for ( int i = Cur_Pos - 1; i <= End_Pos; i++ ) {
            if ( Base[i] != 0 )
                base++;
            // The loop stops once the count passes the range length, stepping base back so that it
            // names the last base inside the range.
            if ( base > end - start + 1 ) {
                base--;
                break;
            }
            if ( Score[i] != 0 ) {
                if ( !in_region ) {
                    // The position is a matching base and is the start of a
                    // region.
                    reg_start = base;
                    in_region = true;
                    // The stretch between the preceding region and this one
                    // can now be stored in Matches.
                    if ( reg_end > 0 )
                        Fill_Matches( reg_end + 1, reg_start - 1, false );
                }
            }
            else {
                // The position is not a matching base.
                if ( in_region ) {
                    // This is the first position after a region.
                    reg_end = base;
                    // base was already incremented if this mismatching column holds a base, so the
                    // run ended one base earlier. With matches on bases 3, 4 and 5 and a mismatch
                    // on base 6, reg_end becomes 5.
                    if ( Base[i] != 0 )
                        reg_end--;
                    in_region = false;
                    Fill_Matches( reg_start, reg_end, true );
                }
            }
        }
        // Closes a run still open at the end of the range, or zero-fills the tail after the last
        // run.
        if ( in_region )
            Fill_Matches( reg_start, base, true );
        else if ( reg_end > 0 )
            Fill_Matches( reg_end + 1, base, false );
    }


    /**
     * Writes one value for every base from start to end, where the bases are numbered from 1. A
     * matching run of 12 bases stores 1200 in each; runs are capped at 327 so that the value, at
     * most 32700, fits in a short.
     */
    private void Fill_Matches( int start, int end, boolean match ) {
        int y;
        y = ( match ? end - start + 1 : 0 );
        // Ensures that the value stored can fit into a "short".
        if ( y > 327 )
            y = 327;
        for ( int x = start; x <= end; x++ )
            Matches[x - 1] = (short) ( y * 100 );
    }


    /**
     * Slides a Min_Length-column window across the frame and merges every window whose match count
     * reaches the cutoff into regions. Overlapping or touching windows join one region, and each
     * finished region is converted to base numbers by Add_Conserved_Region.
     */
    void Find_Conserved_Regions() throws IOException {
        boolean in_region = false;
        int start = -1, end = -1, score = 0;
        if ( Verbose )
            System.out.println( "Searching for conserved regions (" +
                    Min_Id + "%, " + Min_Length + "bp) in alignment " +
                    Filename );
        Conserved_Regions = new Regions();
        // The cutoff is rounded up: 70% over 100 bp needs 70 matches, 75% over 50 bp gives 37.5,
        // so 38 are needed.
        int min_score = Min_Id * Min_Length / 100;
        if ( Min_Id * Min_Length % 100 != 0 )
            min_score++;
        // Scores the first window, which covers columns Start_Pos .. Start_Pos + Min_Length - 1.
        for ( int i = Start_Pos; i < Start_Pos + Min_Length; i++ )
            score += Score[i];
        if ( score >= min_score ) {
            start = Start_Pos;
            in_region = true;
        }
        // After the two updates, score belongs to the window starting at column i + 1, so failing
        // windows end regions at i + Min_Length - 1, the last column of the window starting at i.
        for ( int i = Start_Pos; i <= End_Pos - Min_Length; i++ ) {
            score -= Score[i];
            score += Score[i + Min_Length];
            if ( score < min_score ) {
                if ( in_region ) {
                    // This is the last position in the region.
                    end = i + Min_Length - 1;
                    in_region = false;
                }
            }
            else if ( !in_region ) {
                // This is the first position in a region.
                if ( end >= 0 && i > end ) {
                    // The preceding region doesn't overlap this new region,
                    // so save the preceding region.
                    Add_Conserved_Region( start, end );
                    end = -1;
                }
                if ( end < 0 )
                    start = i + 1;
                else
                    // Always merge regions that overlap.
                    end = -1;
                in_region = true;
            }
        }
        // Save the last region.
        if ( start >= 0 ) {
            // The region runs to the end of the frame.
            if ( end < 0 )
                end = End_Pos;
            Add_Conserved_Region( start, end );
        }
        // Only entries longer than one base are kept, because Add_Conserved_Region drops regions
        // whose start is not below their end.
        Conserved_Regions.trimToSize();
        if ( Verbose )
            System.out.println( Conserved_Regions.size() +
                    " conserved regions found" );
        if ( Debug && Reg_Filename != null )
            Save( Conserved_Regions, Reg_Filename + ".hidra" + Reg_Suffix,
                    false );
    }


    // If show_all is true then mapped regions no longer containing mapped bases
    // are kept with zero length, otherwise they are removed.
    Regions Map_Regions( Regions regions, int seq, boolean show_all ) {
        Regions mapped_regs = new Regions();
        if ( regions == null )
            return null;
        for ( int i = 0; i < regions.size(); i++ ) {
            Region reg = regions.Get_Region( i );
            // Coordinates are mapped from sequence seq to the other sequence. A region that lies
            // wholly opposite a gap maps to start greater than end and is dropped, or collapsed to
            // zero length if show_all is set.
            int start = Map_Start( reg.Start, seq );
            int end = Map_End( reg.End, seq );
            if ( start >= end ) {
                if ( !show_all )
                    continue;
                end = start;
            }
            // Regions are cloned, so the input list keeps its original coordinates.
            Region mapped_reg = (Region) reg.clone();
            mapped_reg.Start = start;
            mapped_reg.End = end;
            mapped_regs.Add_Region( mapped_reg );
        }
        mapped_regs.trimToSize();
        return mapped_regs;
    }


    /**
     * Returns the base of the other sequence aligned to base in sequence seq. The result is -1
     * when base lies before the frame, cannot be found, or faces a gap.
     */
    int Map_Base( int base, int seq ) {
        int other_base = -1;
        if ( base >= Start_Base[seq] && Seek_To_Base( base, seq ) ) {
            // Finds the other sequence coordinate of base.
            Cur_Pos--;
            if ( Is_Base( seq ^ 1 ) )
                other_base = Cur_Base[seq ^ 1] - 1;
            Cur_Pos++;
        }
        return other_base;
    }


    /**
     * Needs a Connector and a non-null regs. It maps the features from the connector's sequence 0
     * into its sequence 1, which is this alignment's base sequence. An empty list produces no
     * message and no debug file.
     */
    Regions Map_Annotation( Regions regs ) throws IOException {
        String type = null;
        if ( regs.size() > 0 )
            type = Feature.TYPES[ ( (Feature) regs.Get_Region( 0 ) ).Type ];
        if ( Verbose && type != null )
            System.out.println( "Mapping " + type + "s into " +
                    Seq[ Reverse ? 1 : 0 ] + " coordinates" );
        Regions mapped_regs = Connector.Map_Regions( regs, 0, false );
        if ( Debug && type != null && Reg_Filename != null )
            Save( mapped_regs, Reg_Filename + "." + type + "s" + Reg_Suffix,
                    false );
        return mapped_regs;
    }


    /**
     * Runs the opposite way to Map_Annotation: conserved regions go from the connector's sequence
     * 1 to its sequence 0, and the result replaces Conserved_Regions before being saved.
     */
    void Map_Conserved( String coord_org ) throws IOException {
        if ( Verbose )
            System.out.println(
                    "Mapping conserved regions into " + coord_org +
                            " coordinates" );
        Conserved_Regions = Connector.Map_Regions( Conserved_Regions, 1, false );
        if ( Reg_Filename != null )
            Save_Regions( Reg_Filename + "." + coord_org + Reg_Suffix );
    }


    /**
     * Writes one region per line using each region's string form, and writes nothing when the list
     * is empty.
     */
    private void Save_Regions( String filename ) throws IOException {
        PrintWriter file = null;
        if ( filename == null || Conserved_Regions.size() == 0 )
            return;
        file = Utils.Open_Writer( filename );
        for ( int i = 0; i < Conserved_Regions.size(); i++ )
            file.println( Conserved_Regions.Get_Region( i ) );
        file.close();
        // PrintWriter does not throw on write failures, so the error flag is checked after closing
        // and turned into an IOException.
        if ( file.checkError() )
            throw new IOException( WRITE_ERROR + filename );
        if ( Verbose )
            System.out.println( Conserved_Regions.size() +
                    " regions saved to file " + filename );
    }


    /**
     * Keeps the exons that reach Min_Id over their aligned columns inside the frame. Exons below
     * that identity survive only through their overlap with conserved regions, and then only when
     * that overlap spans at least Min_Length columns. All results are clipped to Start..End.
     */
    Regions Filter_Exons( Regions exons ) throws IOException {
        if ( exons.size() == 0 )
            return exons;
        if ( Verbose )
            System.out.println( "Filtering exons" );
        Regions filt_exons = Filter( exons, Min_Id, 0, false );
        // Exons below the identity cutoff are kept where they overlap
        // conserved regions of sufficient length.
        Regions other_exons = exons.Difference( filt_exons );
        other_exons = Conserved_Regions.Overlap( other_exons );
        for ( int i = 0; i < other_exons.size(); i++ )
            ( (Feature) other_exons.Get_Region( i ) ).Type = 0;
        other_exons = Filter( other_exons, 0, Min_Length, false );
        filt_exons = filt_exons.Union( other_exons );
        if ( Debug && Reg_Filename != null )
            Save( filt_exons,
                    Reg_Filename + ".filt_exons" + Reg_Suffix, false );
        return filt_exons;
    }


    /**
     * Same procedure as Filter_Exons for UTRs, with the rescued pieces marked with type 1.
     */
    Regions Filter_UTRs( Regions utrs ) throws IOException {
        if ( utrs.size() == 0 )
            return utrs;
        if ( Verbose )
            System.out.println( "Filtering utrs" );
        Regions filt_utrs = Filter( utrs, Min_Id, 0, false );
        // UTRs below the identity cutoff are kept where they overlap
        // conserved regions of sufficient length.
        Regions other_utrs = utrs.Difference( filt_utrs );
        other_utrs = Conserved_Regions.Overlap( other_utrs );
        for ( int i = 0; i < other_utrs.size(); i++ )
            ( (Feature) other_utrs.Get_Region( i ) ).Type = 1;
        other_utrs = Filter( other_utrs, 0, Min_Length, false );
        filt_utrs = filt_utrs.Union( other_utrs );
        if ( Debug && Reg_Filename != null )
            Save( filt_utrs,
                    Reg_Filename + ".filt_utrs" + Reg_Suffix, false );
        return filt_utrs;
    }


    /**
     * Non-coding conserved sequence is what remains of Conserved_Regions after subtracting exons,
     * UTRs and, if given, repeats, keeping only pieces of at least Min_Length aligned columns
     * inside the frame.
     */
    Regions Filter_Noncoding( Regions exons, Regions utrs, Regions repeats )
            throws IOException {
        Regions cns;
        if ( Conserved_Regions.size() == 0 )
            return Conserved_Regions;
        cns = Conserved_Regions.Difference( exons ).Difference( utrs );
        if ( repeats != null )
            cns = cns.Difference( repeats );
        if ( Debug && Reg_Filename != null )
            Save( cns, Reg_Filename + ".cns" + Reg_Suffix, false );
        if ( cns.size() == 0 )
            return cns;
        if ( Verbose )
            System.out.println( "Filtering non-coding regions" );
        cns = Filter( cns, 0, Min_Length, false );
        if ( Debug && Reg_Filename != null )
            Save( cns, Reg_Filename + ".filt_cns" + Reg_Suffix, false );
        return cns;
    }


    /**
     * Replaces Conserved_Regions with the union of the three filtered sets; a positive cutoff then
     * trims each region's weakly matching ends before the result is saved.
     */
    void Combine_Regions( Regions exons, Regions utrs, Regions cns,
                          double cutoff ) throws IOException {
        Conserved_Regions = exons.Union( utrs ).Union( cns );
        if ( cutoff > 0 )
            Trim_Regions( cutoff );
        if ( Reg_Filename != null )
            Save( Conserved_Regions, Reg_Filename + Reg_Suffix, false );
    }


    /**
     * Builds a trimmed copy of each region, leaving the originals untouched. Type 0 regions
     * shorter than Min_Length columns are copied unchanged. Otherwise each end is cut back to the
     * edge of a run of matching columns chosen by Trim_Region.
     */
    private void Trim_Regions( double cutoff ) {
        Regions trimmed_regs = new Regions();
        for ( int i = 0; i < Conserved_Regions.size(); i++ ) {
            Feature reg = (Feature) Conserved_Regions.Get_Region( i );
            reg = (Feature) reg.clone();
            trimmed_regs.Add_Region( reg );
            // Cur_Pos - 1 after each seek is the column holding the region's first or last base.
            Seek_To_Base( reg.Start, 0 );
            int start_pos = Cur_Pos - 1;
            Seek_To_Base( reg.End, 0 );
            int end_pos = Cur_Pos - 1;
            if ( reg.Type != 0 ||
                    end_pos - start_pos + 1 >= Min_Length ) {
                // Trim_Region narrows to one column; the loops below then move from that column to
                // the start of the matching run at or after it.
                int pos =
                        Trim_Region( start_pos, end_pos, true, cutoff );
                if ( pos != start_pos ) {
                    // Find the first conserved position if any.
                    for ( ; Score[pos] == 0; pos++ )
                        continue;
                    // Going backwards, continue until hit the start or the
                    // first preceding position that is not conserved.
                    for ( ; pos > start_pos && Score[pos - 1] != 0; pos-- )
                        continue;
                    // pos now contains the new 5' end.
                    Seek_To_Pos( pos );
                    // The new start is taken only if it still lies before the region's end, so a
                    // trim never empties a region.
                    if ( Cur_Base[0] < reg.End ) {
                        // A non-null region results.
                        reg.Start = Cur_Base[0];
                        start_pos = pos;
                    }
                }
                // start_pos may already have been moved by the 5' trim, so the 3' search runs over
                // the shortened region.
                pos = Trim_Region( start_pos, end_pos, false, cutoff );
                if ( pos != end_pos ) {
                    // Find the last conserved position if any.
                    for ( ; Score[pos] == 0; pos-- )
                        continue;
                    // Going forwards, continue until hit the end or the
                    // first succeeding position that is not conserved.
                    for ( ; pos < end_pos && Score[pos + 1] != 0; pos++ )
                        continue;
                    // pos now contains the new 3' end.
                    Seek_To_Pos( pos );
                    // At a gap column Cur_Base[0] names the next base, so one is subtracted to
                    // keep the last base at or before pos.
                    int new_end = ( Is_Base( 0 ) ? Cur_Base[0] : Cur_Base[0] -
                            1 );
                    if ( new_end > reg.Start )
                        // A non-null region results.
                        reg.End = new_end;
                }
            }
        }
        Conserved_Regions = trimmed_regs;
        Conserved_Regions.trimToSize();
    }


    /**
     * Binary search narrowing start_pos..end_pos to a single column. Forward, it moves into the
     * right half while the right half's match density is at least cutoff times the left's. For
     * example, with cutoff 2 over columns 0..9, 1 match in 0..4 and 4 in 5..9 give ratio 4, so the
     * search continues in 5..9. Backward mirrors this with the halves swapped.
     */
    private int Trim_Region( int start_pos, int end_pos, boolean forward,
                             double cutoff ) {
        int left_score = 0, right_score = 0, new_start_pos, new_end_pos;
        if ( start_pos == end_pos )
            return start_pos;
        int mid_pos = ( start_pos + end_pos ) / 2;
        // For an odd-sized range searched backwards, the middle column goes to the right half
        // instead of the left.
        if ( !forward && ( start_pos + end_pos ) % 2 == 0 )
            mid_pos--;
        for ( int i = start_pos; i <= mid_pos; i++ )
            left_score += Score[i];
        // The left half has no matches, so search the right half.
        if ( forward && left_score == 0 )
            return Trim_Region( mid_pos + 1, end_pos, true, cutoff );
        for ( int i = mid_pos + 1; i <= end_pos; i++ )
            right_score += Score[i];
        // The right half has no matches, so search the left half.
        if ( !forward && right_score == 0 )
            return Trim_Region( start_pos, mid_pos, false, cutoff );
        // Each ratio divides by a half already known to have matches, so it never divides by zero;
        // a half with no matches makes the ratio 0.
        double ratio = ( forward ? right_score * ( mid_pos - start_pos + 1. ) /
                left_score / ( end_pos - mid_pos ) : (double) left_score *
                ( end_pos - mid_pos ) / right_score / ( mid_pos - start_pos +
                1. ) );
        // Read as (ratio < cutoff) == forward: forward keeps the left half on a low ratio, and
        // backward keeps the left half on a high one.
        if ( ratio < cutoff == forward ) {
            new_start_pos = start_pos;
            new_end_pos = mid_pos;
        }
        else {
            new_start_pos = mid_pos + 1;
            new_end_pos = end_pos;
        }
        return Trim_Region( new_start_pos, new_end_pos, forward, cutoff );
    }


    /**
     * Collects runs of columns where sequence seq has no base, keeping runs of at least two
     * columns and at least min_gap columns. Both gap kinds are given in base-sequence numbers, and
     * each list is built once and then cached.
     */
    void Find_Gaps( int seq, int min_gap ) {
        boolean in_gap = false, gap;
        int start = -1, end_base, start_base;
        String[] which = { "base", "second" };
        switch ( seq ) {
        case 0:
            if ( Base_Gaps != null )
                return;
            break;
        case 1:
            if ( Second_Gaps != null )
                return;
            break;
        }
        if ( Verbose )
            System.out.println( "Searching for gaps in the " + which[seq] +
                    " sequence of alignment " + Filename );
        Regions gaps = new Regions();
        for ( int i = Start_Pos; i <= End_Pos; i++ ) {
            // Base equals seq exactly where sequence seq lacks a base, matching the codes Read
            // assigns.
            gap = ( Base[i] == seq );
            if ( !gap ) {
                if ( in_gap ) {
                    if ( i - start > 1 ) {
                        // This is the end of a gap.
                        Seek_To_Pos( start );
                        start_base = Cur_Base[0];
                        // A gap in sequence 0 is marked by the two base numbers starting at the
                        // one current at the gap. A gap in sequence 1 spans the sequence 0 bases
                        // it faces: 5 columns starting where Cur_Base[0] is 100 give 100..104.
                        end_base = ( seq == 0 ?
                                start_base + 1 :
                                start_base + i - start - 1 );
                        if ( i - start >= min_gap )
                            gaps.Add_Region( new Gap( start_base, end_base ) );
                    }
                    in_gap = false;
                }
            }
            else {
                if ( !in_gap ) {
                    // This is the start of a gap.
                    start = i;
                    in_gap = true;
                }
            }
        }
        // A gap still open at End_Pos is closed here with the same rules, counting End_Pos as its
        // last column.
        if ( in_gap && start < End_Pos ) {
            Seek_To_Pos( start );
            start_base = Cur_Base[0];
            end_base = ( seq == 0 ?
                    start_base + 1 :
                    start_base + End_Pos - start );
            if ( End_Pos - start + 1 >= min_gap )
                gaps.Add_Region( new Gap( start_base, end_base ) );
        }
        gaps.trimToSize();
        switch ( seq ) {
        case 0:
            Base_Gaps = gaps;
            break;
        case 1:
            Second_Gaps = gaps;
            break;
        }
    }


    /**
     * Chooses difference plotting from the frame's mean identity. At 85 matches per 100 columns,
     * Plot_Max becomes ceil(0.15 * 130) = 20. Identity below 0.8 turns it off by setting
     * Diffs_Mode to -2, unless Diffs_Mode is 0, which forces it on. Since Diffs_Mode then becomes
     * positive or -2, later calls return at once.
     */
    void Calc_Plot_Max() {
        int score = 0;
        if ( Diffs_Mode == -2 || Diffs_Mode > 0 )
            return;
        for ( int i = Start_Pos; i <= End_Pos; i++ )
            score += Score[i];
        double id = (double) score / ( End_Pos - Start_Pos + 1 );
        if ( id >= .8 || Diffs_Mode == 0 ) {
            Plot_Max = (int) Math.min( 100.0, Math.ceil( ( 1 - id ) * 130 ) );
            // A fully identical frame would give a maximum of 0, so it is raised to 1.
            if ( Plot_Max == 0 )
                Plot_Max++;
            Plot_Min = 0;
            Diffs_Mode = Plot_Max;
            Diffs = true;
        }
        else
            Diffs_Mode = -2;
    }


    /**
     * Moves the cursor until the given base of sequence seq has been passed, leaving its column at
     * Cur_Pos - 1. For example, seeking base 1 when column 0 holds both bases leaves Cur_Pos at 1
     * and Cur_Base at {2, 2}. It returns false if End_Pos is reached first.
     */
    private boolean Seek_To_Base( int base, int seq ) {
        if ( Cur_Base[seq] > base ) {
            // Cur_Pos is pointing too far along, so have to go back to the
            // start.
            Cur_Base[0] = Start_Base[0];
            Cur_Base[1] = Start_Base[1];
            Cur_Pos = Start_Pos;
        }
        while ( Cur_Pos <= End_Pos && Cur_Base[seq] <= base ) {
            // A column with a base in seq advances the other counter only if the other sequence
            // also has a base; a gap in seq always means the other sequence has one.
            if ( Is_Base( seq ) ) {
                Cur_Base[seq]++;
                if ( Is_Base( seq ^ 1 ) )
                    Cur_Base[seq ^ 1]++;
            }
            else
                Cur_Base[seq ^ 1]++;
            Cur_Pos++;
        }
        // Check whether base was found.
        if ( Cur_Base[seq] <= base )
            return false;
        return true;
    }


    /**
     * Moves the cursor to column pos and keeps Cur_Base consistent, so that Cur_Base[s] is the
     * next base of s at or after pos.
     */
    private void Seek_To_Pos( int pos ) {
        if ( Cur_Pos > pos ) {
            // Steps backwards when pos is nearer the current column than the midpoint to
            // Start_Pos; otherwise it restarts from Start_Pos and walks forward.
            if ( ( Cur_Pos + Start_Pos ) / 2 < pos ) {
                // Likely that going backwards is faster.
                for ( Cur_Pos--; Cur_Pos >= pos; Cur_Pos-- ) {
                    // Have to go backwards.
                    if ( Is_Base( 0 ) ) {
                        Cur_Base[0]--;
                        if ( Is_Base( 1 ) )
                            Cur_Base[1]--;
                    }
                    else
                        Cur_Base[1]--;
                }
                // The backward loop stops one column before pos after undoing columns pos..old
                // Cur_Pos - 1, so this puts the cursor back on pos.
                Cur_Pos++;
                return;
            }
            Cur_Base[0] = Start_Base[0];
            Cur_Base[1] = Start_Base[1];
            Cur_Pos = Start_Pos;
        }
        while ( Cur_Pos < pos ) {
            if ( Is_Base( 0 ) ) {
                Cur_Base[0]++;
                if ( Is_Base( 1 ) )
                    Cur_Base[1]++;
            }
            else
                Cur_Base[1]++;
            Cur_Pos++;
        }
    }


    /**
     * Gives the first base of the other sequence at or after the column of base. If base 10 faces
     * a gap and the other sequence's next base is 6, it returns 6; Map_End at that column returns
     * 5, so a region within a gap maps to start greater than end.
     */
    private int Map_Start( int base, int seq ) {
        int start = 0;
        if ( base < Start_Base[seq] )
            return Start_Base[seq ^ 1];
        if ( Seek_To_Base( base, seq ) ) {
            // Checks whether the other sequence has a base at this position.
            Cur_Pos--;
            if ( Is_Base( seq ^ 1 ) )
                start--;
            Cur_Pos++;
        }
        return start + Cur_Base[seq ^ 1];
    }


    /**
     * Gives the last base of the other sequence at or before the column of base; before the frame
     * it returns one less than the frame's first base.
     */
    private int Map_End( int base, int seq ) {
        if ( base < Start_Base[seq] )
            return Start_Base[seq ^ 1] - 1;
        Seek_To_Base( base, seq );
        return Cur_Base[seq ^ 1] - 1;
    }


    /**
     * Reads the column under Cur_Pos; Base codes 0 and 1 mark the sequence that is missing there.
     */
    private boolean Is_Base( int seq ) {
        if ( seq == 0 )
            return ( Base[Cur_Pos] != 0 );
        return ( Base[Cur_Pos] != 1 );
    }


    /**
     * Turns a column range into base-sequence numbers. An end column at a gap is stepped back to
     * the preceding base, and ranges that shrink to one base or less are dropped. New regions get
     * type 2, which Save prints as noncoding.
     */
    private void Add_Conserved_Region( int start, int end ) {
        Seek_To_Pos( start );
        start = Cur_Base[0];
        Seek_To_Pos( end );
        end = Cur_Base[0];
        if ( !Is_Base( 0 ) )
            end--;
        if ( start < end )
            Conserved_Regions.Add_Region( new Feature( start, end, 2 ) );
    }


    /**
     * Writes one line per slot, the slot's base and its percent identity, for example "11\t75.0";
     * a failure to open or write ends the process with status 1 instead of throwing.
     */
    private void Save_Scores( int start, int resolution ) {
        PrintWriter file = null;
        if ( Score_Filename == null || Scores == null )
            return;
        try {
            file = Utils.Open_Writer(
                    Score_Filename + Score_Suffix );
        }
        catch ( IOException e ) {
            System.err.println( e );
            System.exit( 1 );
        }
        for ( int i = 0; i < Scores.length; i++ ) {
            file.println( start + "\t" + (double)Scores[i] / 100 );
            start += resolution;
        }
        file.close();
        if ( file.checkError() ) {
            System.err.println( WRITE_ERROR + Score_Filename + Score_Suffix );
            System.exit( 1 );
        }
        if ( Verbose )
            System.out.println( Scores.length + " scores saved to file " +
                    Score_Filename + Score_Suffix );
    }


    /**
     * Clips each region to Start..End and keeps clones that reach min_length and, if min_score is
     * positive, min_score percent identity. nogap measures length in base-sequence bases;
     * otherwise it counts alignment columns, gaps included.
     */
    private Regions Filter( Regions regions, int min_score, int min_length,
                            boolean nogap ) {
        double score_min = min_score / 100.;
        int length, score, start, start_pos, end, end_pos;
        Regions filt_regs = new Regions();
        // An empty or inverted frame yields an empty list, matching rejected alignments.
        if ( Start >= End ) {
            filt_regs.trimToSize();
            return filt_regs;
        }
        for ( int i = 0; i < regions.size(); i++ ) {
            Region reg = regions.Get_Region( i );
            end = reg.End;
            // If reg ends before View then ignore region.
            if ( end > Start ) {
                if ( end > End )
                    end = End;
                start = reg.Start;
                if ( start < Start )
                    start = Start;
                if ( start < end ) {
                    Seek_To_Base( start, 0 );
                    start_pos = Cur_Pos - 1;
                    Seek_To_Base( end, 0 );
                    end_pos = Cur_Pos - 1;
                    if ( nogap )
                        length = end - start + 1;
                    else
                        length = end_pos - start_pos + 1;
                    if ( length >= min_length ) {
                        if ( min_score > 0 ) {
                            score = 0;
                            for ( int j = start_pos; j <= end_pos; j++ )
                                score += Score[j];
                            // Identity is matches per measured length, so with nogap false 60
                            // matches over 80 columns gives 0.75 against a min_score of 70 turned
                            // into 0.70.
                            if ( (double)score / length < score_min )
                                continue;
                        }
                        Region filt_reg = (Region) reg.clone();
                        filt_reg.Start = start;
                        filt_reg.End = end;
                        filt_regs.Add_Region( filt_reg );
                    }
                }
            }
        }
        filt_regs.trimToSize();
        return filt_regs;
    }


    // Saves the intersection of regions with (Start..End), optionally ignoring
    // gaps in the alignment.
    private void Save( Regions regions, String filename, boolean nogap )
            throws IOException {
        int length, score, start, start_pos, end, end_pos;
        int type, total_length = 0, total_score = 0;
        int offset, other_start, other_end;
        double percent;
        String spaces = "                    ";
        PrintWriter file = null;
        // Nothing is written for a missing filename, an empty list or an empty frame.
        if ( filename == null || regions.size() == 0 || Start >= End )
            return;
        file = Utils.Open_Writer( filename );
        file.println( "Criteria: " + Min_Id + "% identity over " + Min_Length +
                " bp" );
        file.println();
        file.println( "*************** Conserved Regions - " +
                Seq[Reverse ? 1 : 0] + " (" + Seq[Reverse ? 0 : 1] +
                ") " + "***************" );
        file.println();
        for ( int i = 0; i < regions.size(); i++ ) {
            Feature reg = (Feature) regions.Get_Region( i );
            // If reg ends before View then ignore region.
            end = reg.End;
            if ( end > Start ) {
                if ( end > End )
                    end = End;
                start = reg.Start;
                if ( start < Start )
                    start = Start;
                if ( start < end ) {
                    Seek_To_Base( start, 0 );
                    start_pos = Cur_Pos - 1;
                    offset = 0;
                    // Same test as Map_Start: if the other sequence has a base in the start base's
                    // column, that base is reported, otherwise the next one.
                    Cur_Pos--;
                    if ( Is_Base( 1 ) )
                        offset--;
                    Cur_Pos++;
                    other_start = offset + Cur_Base[1];
                    Seek_To_Base( end, 0 );
                    end_pos = Cur_Pos - 1;
                    other_end = Cur_Base[1] - 1;
                    if ( nogap )
                        length = end - start + 1;
                    else
                        length = end_pos - start_pos + 1;
                    score = 0;
                    for ( int j = start_pos; j <= end_pos; j++ )
                        score += Score[j];
                    type = reg.Type;
                    // Rounded to one decimal place: 87 matches over 120 columns give round(725.0)
                    // / 10 = 72.5.
                    percent = Math.round( 1000. * score / length ) / 10.;
                    // Each number is right-aligned by prefixing spaces to a fixed width (8, 8, 9,
                    // 8, 9 and 6 characters), with the other sequence's bases in parentheses and
                    // type 2 printed as noncoding.
                    file.println(
                            spaces.substring( 0, 8 -
                                    String.valueOf( start ).length() ) +
                                    start +
                            spaces.substring( 0, 8 -
                                    String.valueOf( other_start ).length() ) +
                                    "(" + other_start + ")  to" +
                            spaces.substring( 0, 9 -
                                    String.valueOf( end ).length() ) + end +
                            spaces.substring( 0, 8 -
                                    String.valueOf( other_end ).length() ) +
                                    "(" + other_end + ")  =" +
                                    spaces.substring(0, 9 -
                                            String.valueOf( length ).length() ) +
                                    length + "bp  at" +
                                    spaces.substring(0, 6 -
                                            String.valueOf( percent ).length() ) +
                                    percent + "%  " +
                                    ( type == 2 ?
                                            "noncoding" :
                                            Feature.TYPES[type] ) );
                    total_length += length;
                    total_score += score;
                }
            }
        }
        file.println();
        // The total identity is weighted by length, since it divides the summed matches by the
        // summed lengths.
        percent = Math.round( 1000. * total_score / total_length ) / 10.;
        file.println( "Total " + total_length + "bp at " + percent + "%" );
        file.close();
        if ( file.checkError() )
            throw new IOException( WRITE_ERROR + filename );
        if ( Verbose )
            System.out.println( regions.size() +
                    " regions saved to file " + filename );
    }


    /**
     * Counts non-blank text lines. A '|' at character 5 marks a first-column gap, so only the
     * second column has a base. Otherwise the first column has a base, and the second column does
     * too unless a '|' appears elsewhere in the line.
     */
    private void Count_Glass( BufferedReader file, int[] length )
            throws IOException {
        String s;
        while ( ( s = file.readLine() ) != null ) {
            if ( s.trim().length() == 0 )
                continue;
            length[0]++;
            if ( s.charAt( 5 ) == '|' )
                length[2]++;
            else {
                length[1]++;
                if ( s.indexOf( '|' ) < 0 )
                    length[2]++;
            }
        }
    }


    /**
     * Each byte is one column, with the first column's code in the high nibble and the second's in
     * the low nibble; a zero nibble means a gap in that column.
     */
    private void Count_Binary( BufferedReader file, int[] length ) throws IOException {
        int read;
        while ( ( read = file.read() ) != -1 ) {
            if ( ( read & 0xF0 ) == 0 )
                length[2]++;
            else {
                length[1]++;
                if ( ( read & 0x0F ) != 0 )
                    length[2]++;
            }
            length[0]++;
        }
    }


    /**
     * Fills the arrays from the text format, skipping blank lines as Count_Lines does so that
     * indexes match. A '-' anywhere on the line marks a match, and the '|' position gives the gap
     * as in Count_Glass. Reverse swaps the Base codes.
     */
    private void Read_Glass( BufferedReader file ) throws IOException, RuntimeException {
        String s;
        int n = 0;
        while ( ( s = file.readLine() ) != null ) {
            if ( s.trim().length() == 0 )
                continue;
            Score[n] = ( s.indexOf( '-' ) < 0 ? (byte) 0 : (byte) 1 );
            int pos = s.indexOf( '|' );
            if ( pos < 0 )
                Base[n] = 2;
            else if ( pos == 5 )
                Base[n] = ( Reverse ? (byte) 1 : (byte) 0 );
            else
                Base[n] = ( Reverse ? (byte) 0 : (byte) 1 );
            Base_Pair[n] = Get_Base_Pair( s );
            n++;
        }
    }


    /**
     * Fills the arrays from packed bytes, which are kept unchanged in Base_Pair. A column counts
     * as a match when both codes are equal and not 5, the code Get_Base_Pair gives n.
     */
    private void Read_Binary( BufferedReader file) throws IOException {
        int read, base1, base2;
        int n = 0;
        while ( ( read = file.read() ) != -1 ) {
            Base_Pair[n] = (byte) read;
            base1 = read >> 4 & 0x0F;
            base2 = read & 0x0F;
            Score[n] = ( base1 == base2 && base1 != 5 ? (byte) 1 : (byte) 0 );
            if ( base1 != 0 && base2 != 0 )
                Base[n] = 2;
            else if ( base1 == 0 )
                Base[n] = ( Reverse ? (byte) 1 : (byte) 0 );
            else
                Base[n] = ( Reverse ? (byte) 0 : (byte) 1 );
            n++;
        }
    }


    /**
     * Parses one text line into a packed byte. A leading '|' means no base in the first column;
     * otherwise a count token precedes the nucleotide letter. The second nucleotide follows, after
     * an optional '-' match marker. Any parse failure, such as a missing token, is reported as a
     * bad line.
     */
    private byte Get_Base_Pair( String str ) throws RuntimeException {
        int base1, base2;
        StringTokenizer line = new StringTokenizer( str );
        try {
            base1 = line.nextToken().charAt( 0 );
            if ( base1 == '|' )
                base1 = 0;
            else {
                base1 = line.nextToken().charAt( 0 );
                switch( base1 ) {
                case 'a':
                case 'A':
                    base1 = 1;
                    break;
                case 'c':
                case 'C':
                    base1 = 2;
                    break;
                case 't':
                case 'T':
                    base1 = 3;
                    break;
                case 'g':
                case 'G':
                    base1 = 4;
                    break;
                case 'n':
                case 'N':
                    base1 = 5;
                }
            }
            base2 = line.nextToken().charAt( 0 );
            if ( base2 == '-' )
                base2 = line.nextToken().charAt( 0 );
            switch( base2 ) {
            case 'a':
            case 'A':
                base2 = 1;
                break;
            case 'c':
            case 'C':
                base2 = 2;
                break;
            case 't':
            case 'T':
                base2 = 3;
                break;
            case 'g':
            case 'G':
                base2 = 4;
                break;
            case 'n':
            case 'N':
                base2 = 5;
                break;
            case '|':
                base2 = 0;
            }
        }
        catch ( Exception e ) {
            throw new RuntimeException( BAD_ALIGN_FILE + str );
        }
        // For example, 'a' against 'c' packs to 1 << 4 | 2 = 0x12.
        return (byte) ( base1 << 4 | base2 );
    }


    /**
     * Writes the packed columns exactly as Read_Binary reads them, so a reloaded file reproduces
     * Base_Pair.
     */
    private void Save_Binary() throws IOException {
        BufferedOutputStream file = Utils.Open_Output_Stream( Save_Filename,
                Save_Suffix );
        try {
            file.write( Base_Pair, 0, Num_Lines );
        }
        finally {
            file.close();
        }
    }


    /**
     * Writes one line per column in the text format that Count_Glass and Read_Glass parse. A gap
     * is written as '|', and each base is preceded (first column) or followed (second column) by
     * its running base number.
     */
    private void Save_Glass() throws IOException {
        final char[] bases = { '|', 'a', 'c', 't', 'g', 'n' };
        int base1, base2, base1_count = 0, base2_count = 0;
        PrintWriter file = Utils.Open_Writer( Save_Filename + Save_Suffix );
        for ( int i = 0; i < Num_Lines; i++ ) {
            base1 = Base_Pair[i] >> 4 & 0x0F;
            base2 = Base_Pair[i] & 0x0F;
            if ( base1 != 0 ) {
                base1_count++;
                file.print( base1_count + "  " );
            }
            else
                file.print( "     " );
            file.print( bases[base1] + " " );
            file.print( Score[i] != 0 ? '-' : ' ' );
            file.print( " " + bases[base2] );
            if ( base2 != 0 ) {
                base2_count++;
                file.print( "  " + base2_count );
            }
            file.println();
        }
        file.close();
        if ( file.checkError() )
            throw new IOException( WRITE_ERROR + Save_Filename + Save_Suffix );
    }


    /**
     * Writes a side-by-side text view in blocks of 60 columns, with a match bar between the two
     * sequence lines and tick numbers above and below at every tenth base.
     */
    private void Save_Blast() throws IOException {
        boolean tick1_done = false, tick2_done = false;
        final char[] bases = { '-', 'a', 'c', 't', 'g', 'n' };
        int score = 0, base1, base2, base1_count = 0, base2_count = 0,
                width = 60;
        StringBuffer ticks1 = new StringBuffer( 80 ),
                ticks2 = new StringBuffer( 80 ),
                line1 = new StringBuffer( 80 ),
                line2 = new StringBuffer( 80 ),
                match = new StringBuffer( 80 );
        PrintWriter file = Utils.Open_Writer( Save_Filename + Save_Suffix );
        file.println( "seq1 = " + Seq[0] );
        file.println( "seq2 = " + Seq[1] );
        for ( int i = 0; i < Num_Lines; i++ )
            score += Score[i];
        file.println();
        // Identity is truncated, not rounded, to two decimals: 873 matches over 1000 columns print
        // 87.3% identity.
        file.println( (double) (int) ( 10000. * score / Num_Lines ) / 100 +
                "% identity." );
        for ( int i = 0; i < Num_Lines; i++ ) {
            base1 = Base_Pair[i] >> 4 & 0x0F;
            base2 = Base_Pair[i] & 0x0F;
            line1.append( bases[base1] );
            line2.append( bases[base2] );
            if ( base1 != 0 ) {
                base1_count++;
                tick1_done = false;
            }
            if ( base2 != 0 ) {
                base2_count++;
                tick2_done = false;
            }
            match.append( Score[i] != 0 ? '|' : ' ' );
            // The done flags stop a count that stays on a multiple of 10 through gap columns from
            // being ticked again.
            if ( !tick1_done && base1_count % 10 == 0 && base1_count > 0 ) {
                Add_Tick( ticks1, base1_count, i, width );
                tick1_done = true;
            }
            if ( !tick2_done && base2_count % 10 == 0 && base2_count > 0 ) {
                Add_Tick( ticks2, base2_count, i, width );
                tick2_done = true;
            }
            // After every 60th column the block is printed and fresh buffers are started; the
            // partial last block is printed after the loop.
            if ( ( i + 1 ) % width == 0 ) {
                Save_Lines( file, line1, line2, ticks1, ticks2, match );
                ticks1 = new StringBuffer( 80 );
                ticks2 = new StringBuffer( 80 );
                line1 = new StringBuffer( 80 );
                line2 = new StringBuffer( 80 );
                match = new StringBuffer( 80 );
            }
        }
        if ( line1.length() != 0 )
            Save_Lines( file, line1, line2, ticks1, ticks2, match );
        file.close();
        if ( file.checkError() )
            throw new IOException( WRITE_ERROR + Save_Filename + Save_Suffix );
    }


    /**
     * The 9-character label on each sequence line is the offset Add_Tick allows for.
     */
    private void Save_Lines( PrintWriter file, StringBuffer line1,
                             StringBuffer line2, StringBuffer ticks1,
                             StringBuffer ticks2, StringBuffer match ) {
        file.println();
        file.println( ticks1 );
        file.println( "seq1     " + line1 );
        file.println( "         " + match );
        file.println( "seq2     " + line2 );
        file.println( ticks2 );
    }


    /**
     * Prints the same block as Save_Lines, wrapping each sequence line in optional start and end
     * strings, where null counts as empty.
     */
    private void Save_Lines_Html( PrintWriter file, StringBuffer line1,
                                  StringBuffer line2, StringBuffer ticks1,
                                  StringBuffer ticks2, StringBuffer match,
                                  String line1_start, String line1_end,
                                  String line2_start, String line2_end ) {
        file.println();
        file.println( ticks1 );
        file.println( "seq1     " +
                ( line1_start != null ? line1_start : "" ) +
                line1 + ( line1_end != null ? line1_end : "" ) );
        file.println( "         " + match );
        file.println( "seq2     " + ( line2_start != null ? line2_start : "" ) +
                line2 + ( line2_end != null ? line2_end : "" ) );
        file.println( ticks2 );
    }


    /**
     * Pads the tick line so that the last digit of count sits above column pos. Tick 20 at pos 19
     * in an empty buffer needs 20 + 9 - 0 - 2 = 27 spaces, putting its final digit at character
     * 28, the same place as the column's letter after the 9-character label. A tick with no room
     * left is omitted.
     */
    private void Add_Tick( StringBuffer line, int count, int pos, int width ) {
        int space, num_digits;
        space = ( pos + 1 ) % width;
        if ( space == 0 )
            space = width;
        space += 9 - line.length();
        num_digits = String.valueOf( count ).length();
        space -= num_digits;
        if ( space > 0 ) {
            for ( ; space > 0; space-- )
                line.append( ' ' );
            line.append( count );
        }
    }

    
    /**
     * Reads contigs as pairs of lines and adds them to Contigs, sorted; it does nothing if Contigs
     * already has entries. The first line of a pair may carry the entry number after ".contig",
     * and is not used when Use_Order is set. The second line holds a number, start, end, four
     * ignored fields and a strand.
     */
    private void Get_Contigs_File( String filename ) throws IOException,
            RuntimeException {
        char strand = '+';
        int entry = 0, start, end;
        String str = null;
        StringTokenizer line;
        if ( Contigs.size() != 0 )
            return;
        if ( Verbose )
            System.out.println( "Reading contigs file " + filename );
        BufferedReader file = Utils.Open_Input_File( filename );
        try {
            while ( ( str = file.readLine() ) != null ) {
                if ( !Use_Order ) {
                    // Read the entry number from the preceding line.
                    str = str.trim().toLowerCase();
                    int pos;
                    if ( ( pos = str.indexOf( ".contig" ) ) >= 0 ) {
                        line = new StringTokenizer( str.substring( pos + 7 ) );
                        if ( line.hasMoreTokens() )
                            try {
                                entry = Integer.parseInt( line.nextToken() );
                            }
                            catch ( Exception e ) {}
                    }
                }
                // The data line is always the second of a pair, so a trailing unpaired line ends
                // the loop.
                if ( ( str = file.readLine() ) == null )
                    break;
                line = new StringTokenizer( str );
                // Without a number from the header line, the data line's first field becomes the
                // entry; otherwise that field is skipped.
                if ( entry == 0 )
                    entry = Integer.parseInt( line.nextToken() );
                else
                    // Skip contig number.
                    line.nextToken();
                start = Integer.parseInt( line.nextToken() );
                end = Integer.parseInt( line.nextToken() );
                // Skip the next four fields.
                line.nextToken();
                line.nextToken();
                line.nextToken();
                line.nextToken();
                strand = line.nextToken().charAt( 0 );
                // An entry below 1 or a strand other than '+' or '-' rejects the file, while a
                // contig with start below 1 or end not after start is just left out.
                if ( entry < 1 || strand != '-' && strand != '+' )
                    throw new RuntimeException( BAD_CONTIG + str );
                if ( start >= 1 && end > start )
                    Contigs.Add_Region( new Contig( start, end, strand != '+',
                            entry ) );
                entry = 0;
            }
        }
        catch ( RuntimeException e ) {
            throw e;
        }
        catch ( Exception e ) {
            throw new RuntimeException( BAD_CONTIG + str );
        }
        finally {
            file.close();
        }
        Contigs.Sort();
    }

}
