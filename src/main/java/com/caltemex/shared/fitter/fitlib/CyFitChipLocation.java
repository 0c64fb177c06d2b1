package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.CySharedResources;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Very specific location for a silicon resource, unique to this design.
 * */
@CyImmutable
public class CyFitChipLocation {

	/** Separates hierarchy levels. */
	@CyConst
	public static final char SEPARATOR = '.';
	
	/** Formatting of individual levels */
	@CyConst
	public static final String LEVEL_FORMAT = CySharedResources.verbatim("%1$s[%2$d]");
	
	/** Pattern used to parse levels from string. */
	@CyConst
	private static final Pattern LEVEL_PATTERN = Pattern.compile(
			CySharedResources.verbatim("(?<blk>[a-zA-Z0-9_]+)\\[(?<idx>[0-9]+)\\]"));
	
	/** Pattern of a whole location: levels joined by the separator, white space around them. */
	@CyConst
	private static final Pattern LOCATION_PATTERN = Pattern.compile(
			CySharedResources.verbatim("\\s*[a-zA-Z0-9_]+\\[[0-9]+\\](\\.[a-zA-Z0-9_]+\\[[0-9]+\\])*\\s*"));
	
	/** Components of the hierarchy with this location. */
	private final CyPair<String, Integer>[] mHierarchy;
	
	/** String representation of this location. */
	private String mStr;
	
	/**
	 * Wrapper for the other constructor. Constructor.
	 * @param blockType The type of the block.
	 * @param index The specific block instance of the type.
	 * */
	public CyFitChipLocation(
			@NotNull @Size(min=1) String blockType, 
			@Min(0) int index) {
		this(new CyPair<String, Integer>(blockType, index));
	}
	
	/**
	 * Constructor.
	 * @param hierarchy Describes the path to the target resource; what component blocks contain it, and how they are indexed.
	 * */
	@SafeVarargs
	public CyFitChipLocation(
			@NotNull @Size(min=1) CyPair<String, Integer>... hierarchy) {
		// The array is stored without a copy. A caller that passes its own array shares it with
		// this location.
		mHierarchy = hierarchy;
	}
	
	/** @return Returns the number of hierarchical levels. */
	public int getLevels() {
		return mHierarchy.length;
	}
	
	/**
	 * @param level Request location description at this level.
	 * @return Returns the coordinates where the resource lives at the given level.
	 * */
	public CyPair<String, Integer> getLevelLocation(int level) {
		return mHierarchy[level];
	}
	
	/**
	 * Adds a new leaf component to this location.
	 * @param block The type of the block.
	 * @param index The instance of the block.
	 * @return Returns a new location, with the leaf node appended to this location's hierarchy.
	 * */
	public CyFitChipLocation append(@NotNull String block, @Min(0) int index) {
		// Arrays.copyOf pads the new last slot with null, and the next line fills it. This
		// location is left unchanged.
		CyPair<String, Integer>[] newLoc = Arrays.copyOf(mHierarchy, mHierarchy.length+1);
		newLoc[mHierarchy.length] = new CyPair<String, Integer>(block, index);
		return new CyFitChipLocation(newLoc);
	}
	
	/**
	 * Removes the leaf node from this location.
	 * @return Returns new location, with the leaf removed.
	 * */
	public CyFitChipLocation pop() {
		// A one-level location pops to zero levels. After that, getLeafLocationName fails, and
		// popping again throws NegativeArraySizeException.
		CyPair<String, Integer>[] newLoc = Arrays.copyOf(mHierarchy, mHierarchy.length-1);
		return new CyFitChipLocation(newLoc);
	}
	
	/**
	 * Produces a string containing a list of the types of blocks separated by a delimiter.
	 * @return Returns sequential list of block types. Ex. alpha.beta.
	 * */
	public String getRawResourceType() {
		StringBuilder sb = new StringBuilder();
		for(CyPair<String, Integer> level : mHierarchy) {
			// The separator goes only between levels, so "alpha[0].beta[3]" gives "alpha.beta".
			if(sb.length() > 0) { sb.append(CyFitChipLocation.SEPARATOR); }
			sb.append(level.getItem1());
		}
		return sb.toString();
	}

	/**
	 * Builds string representing just the leaf node of the location.
	 * @return Returns the leaf node name.
	 * */
	public String getLeafLocationName() {
		CyPair<String, Integer> level = mHierarchy[mHierarchy.length-1];
		return String.format(CyFitChipLocation.LEVEL_FORMAT, level.getItem1(), level.getItem2());
	}
	
	/**
	 * Builds this hierarchy into string format.
	 * @return Returns this location in string format.
	 * */
	@Override
	public String toString() {
		// The string is built once and cached. equals and hashCode both rely on it.
		if(mStr == null) {
			StringBuilder sb = new StringBuilder();
			for(CyPair<String, Integer> level : mHierarchy) {
				if(sb.length() > 0) { sb.append(CyFitChipLocation.SEPARATOR); }
				sb.append(String.format(CyFitChipLocation.LEVEL_FORMAT, level.getItem1(), level.getItem2()));
			}
			mStr = sb.toString();
		}
		return mStr;
	}
	
	/**
	 * Parses string location to produce a location object.
	 * @param value Location in string format. The input must not contain any other data.
	 * @return Returns the parsed location or an error if the given value is not a properly formatted location string.
	 * */
	public static CyRsltOrErr<CyFitChipLocation> parse(@NotNull String value) {
		// find() collects each "type[index]" token in order. Only tokens joined by the separator,
		// with nothing but white space around them, make a location.
		Matcher matcher = CyFitChipLocation.LEVEL_PATTERN.matcher(value);
		List<CyPair<String, Integer>> levels = new LinkedList<>();
		while(matcher.find()) {
			String blk = matcher.group(CySharedResources.verbatim("blk"));
			// The pattern accepts any number of digits, so an index beyond the int range makes
			// valueOf throw NumberFormatException.
			Integer idx = Integer.valueOf(matcher.group(CySharedResources.verbatim("idx")));
			levels.add(new CyPair<String, Integer>(blk, idx));
		}
		CyRsltOrErr<CyFitChipLocation> rslt;
		if(levels.isEmpty() || !CyFitChipLocation.LOCATION_PATTERN.matcher(value).matches()) {
			rslt = new CyRsltOrErr<CyFitChipLocation>(new CyErr(String.format(
					CySharedResources.translate("Unable to parse '%1$s' as a valid chip location."), value)));
		}
		else {
			@SuppressWarnings("unchecked")
			CyPair<String, Integer>[] arr = (CyPair<String, Integer>[])Array.newInstance(CyPair.class, levels.size());
			levels.toArray(arr);
			// toString builds the string from the levels, so "a[01]" equals a location built as
			// "a[1]".
			CyFitChipLocation loc = new CyFitChipLocation(arr);
			rslt = new CyRsltOrErr<CyFitChipLocation>(loc);
		}
		return rslt;
	}
	
	/** @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public boolean equals(Object other) {
		// Equality is by string form, which keeps it consistent with hashCode.
		if (other instanceof CyFitChipLocation && toString().equals(other.toString())) { return true; }
		else { return false; }
	}
	
	/** @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
