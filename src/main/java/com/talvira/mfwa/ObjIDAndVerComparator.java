package com.talvira.mfwa;

import com.talvira.mfwa.structs.ObjIDAndVer;

import java.util.Comparator;

/**
 *
 * Provides the code necessary to compare object IDs and version in a consistent way
 */
public class ObjIDAndVerComparator implements Comparator<ObjIDAndVer> {
    
	/**
	 * Implement code to sort object IDs (type, id, version)
	 * @param left first object ID
	 * @param right second object ID
	 */
	public int compare(ObjIDAndVer left, ObjIDAndVer right) {


        // The same reference, including both null, is equal without reading fields. Any other null
        // argument throws NullPointerException on the first field read.
        if (left == right) return 0;

        // Orders by Type, then ID, then Version, all ascending. For example, (0,5,2) sorts before
        // (0,5,3) and after (0,4,9).
        if (left.Type < right.Type) return -1;
        if (left.Type > right.Type) return 1;

        if (left.ID < right.ID) return -1;
        if (left.ID > right.ID) return 1;

        if (left.Version < right.Version) return -1;
        if (left.Version > right.Version) return 1;

        return 0;

	}

}
