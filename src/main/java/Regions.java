/*
 * A Vector of Region objects with set operations on sorted span lists. Difference, Overlap,
 * Overlapped and Count_Overlapped assume lists sorted by Sort; Union sorts its own result.
 */
import java.util.Vector;

class Regions extends Vector {
	private static final String NL = System.getProperty("line.separator", "\n");

	void Add_Region(Region reg) { addElement(reg); }

	void Add_Region(Region reg, int start, int end) {
		Region new_reg = (Region)reg.clone();
		new_reg.Start = start; new_reg.End = end;
		addElement(new_reg);
	}

	Region Get_Region(int n) { return (Region)elementAt(n); }

	void Set_Region(Region reg, int n) { setElementAt(reg, n); }

	void Sort() { Quick_Sort(0, size()-1); }

	/**
	 * For each region, the covering regions in other trim it from the left, trim it from the
	 * right, or split it. Example: [10,50] minus [20,30] adds [10,19] and then [31,50]. The loop
	 * stops at the first other region starting past end, so other must be sorted.
	 */
	Regions Difference(Regions other) {	// return (this \ other)
		Regions new_regs = new Regions();	// difference for this and other
		int i, j, start, end;
		Region reg1, reg2;
		for (i=0; i<size(); i++) {
			reg1 = Get_Region(i);
			start = reg1.Start;
			end = reg1.End;
			for (j=0; j<other.size(); j++) {
				reg2 = other.Get_Region(j);
				if (end<reg2.Start) break;	// end region1
				if (start<=reg2.End)
					// region1 in region2? -> start=0
					if (start>=reg2.Start && end <=reg2.End) {
						// Start 0 marks the region as fully covered, so nothing is added after the
						// loop.
						start = 0;
						break;
					}
					else {
						// region1 overlaps start of region2?
						if (start<reg2.Start && end <=reg2.End) {
							end = reg2.Start-1;
							break;
						}
						else
						if (start>=reg2.Start && end >reg2.End)
							start = reg2.End+1;
						else {
							// add part of region1
							new_regs.Add_Region(reg1, start, reg2.Start-1);
							start = reg2.End+1;
						}
					}
			}
			if (start!=0 && start <=end) {
				// An untouched region is added as the same object, and a trimmed one as a clone
				// with new bounds.
				if (start==reg1.Start && end==reg1.End)
					 new_regs.Add_Region(reg1);
				else new_regs.Add_Region(reg1, start, end);
			}
		}
		new_regs.trimToSize();
		return new_regs;
	}

	/**
	 * Intersection as A minus (A minus B): the parts of this covered by other.
	 */
	Regions Overlap(Regions other) { return this.Difference(this.Difference(other)); }

	String Overlapped() {
		StringBuffer str = new StringBuffer();
		Region reg1, reg2;
		for (int i=0; i<size()-1; i++) {
			reg1 = Get_Region(i);
			reg2 = Get_Region(i+1);
			// Only neighbours are compared, so the list must be sorted. Pairs print separated by
			// "-----" lines.
			if (reg1.End >= reg2.Start) {
				if (str.length() > 0)
					str.append(NL+"-----"+NL);
				str.append(" "+reg1+NL+" "+reg2);
			}
		}
		return str.toString();
	}

	Regions Union(Regions other) {	// return (this \/ other)
		// Vector.clone copies the list but not the regions. Duplicates from both lists are kept.
		Regions new_regs = (Regions)clone();
		for (int i=0; i<other.size(); i++)
			new_regs.Add_Region(other.Get_Region(i));
		new_regs.trimToSize();
		new_regs.Sort();
		return new_regs;
	}

	// count this with other - needs Sort
	int Count_Overlapped(Regions other) {
		int i, j = 0, count = 0;
		Region reg1,reg2;
		for (i=0; i<size(); i++) {
			reg1 = Get_Region(i);
			while (j<other.size()) {
				reg2 = other.Get_Region(j);
				// j never moves back, so this needs both lists sorted. Each region of this counts
				// at most once, tested only against the first region of other that does not end
				// before it.
				if (reg1.Start > reg2.End) j++; else {
					if (reg1.End >= reg2.Start)
						count++;
					break;	// out of second loop
				}
			}
		}
		return count;
	}

    private void Quick_Sort(int low, int high) {
		int lo, hi;
		Region mid;
        if (low >= high) return;
        lo = low; hi = high;
        // Hoare-style partition around the middle element. Equal elements may land on either side.
        mid = Get_Region((low + high) / 2);
        while (lo <= hi) {
			while (Get_Region(lo).compareTo(mid)<0) lo++;
			while (Get_Region(hi).compareTo(mid)>0) hi--;
            if (lo <= hi) { Swap(lo, hi); lo++; hi--; }
        }
        Quick_Sort(low, hi); Quick_Sort(lo, high);
    }

    private void Swap(int first, int second) {
        if (first == second) return;
		Region reg1 = Get_Region(first);
		Region reg2 = Get_Region(second);
		// Equal regions are not swapped, which spares a pointless write.
		if (reg1.compareTo(reg2)==0) return;
		Set_Region(reg2, first);
		Set_Region(reg1, second);
    }
}
