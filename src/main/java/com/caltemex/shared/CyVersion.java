/*
 * Represents a version of two to four non-negative parts: major.minor with an optional patch and
 * build, plus flags recording which optional parts were given so that toString writes back only
 * those. Instances come from the public constructors or from create. create rejects null or blank
 * input and hands the trimmed text to parse, which reports malformed text as an error result
 * instead of throwing. Ordering and hashing use only the four numbers, while equality also
 * compares the presence flags.
 */
package com.caltemex.shared;

import static com.caltemex.shared.CySharedResources.verbatim;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

@CyImmutable
public class CyVersion implements Comparable<CyVersion> {
   
   // version with major = minor = patch = build = 0
   @CyConst
   public static final CyVersion EMPTY_VERSION = new CyVersion(0, 0, 0, 0);
   
   /**
    * Absent patch and build are stored as 0, so for compareTo and hashCode a missing part looks
    * the same as an explicit zero.
    */
   @CyConst private static final int
      DEFAULT_PATCH = 0,
      DEFAULT_BUILD = 0;

   @CyConst
   private static final String SEPARATOR = verbatim(".");
   
   @CyConst private final int
      Major,
      Minor,
      Patch,
      Build;

   @CyConst private final boolean
      HasPatchElement,
      HasBuildElement;
   
   /**
    * Every constructor ends here, so validate rejects a negative part with
    * IllegalArgumentException before any field is set. The presence flags are stored apart from
    * the values.
    */
   private CyVersion (int major,
                      int minor,
                      boolean hasPatch,
                      int patch,
                      boolean hasBuild,
                      int build) {
      validate(major, minor, patch, build);
      this.Major = major;
      this.Minor = minor;
      this.HasPatchElement = hasPatch;
      this.Patch = patch;
      this.HasBuildElement = hasBuild;
      this.Build = build;
   }
   
   public CyVersion(@Min(0) int major, @Min(0) int minor, @Min(0) int patch, @Min(0) int build ) {
      this(major, minor, true, patch, true, build);
   }
   
   public CyVersion(@Min(0) int major, @Min(0) int minor, @Min(0) int patch ) {
      this(major, minor, true, patch, false, DEFAULT_BUILD);
   }
   
   public CyVersion(@Min(0) int major, @Min(0) int minor) {
      this(major, minor, false, DEFAULT_PATCH, false, DEFAULT_BUILD);
   }
   
   /**
    * Each later check runs only while rslt is still null, so the first failure wins: null input
    * first, then text blank after trimming, then whatever parse returns.
    */
   public static CyRsltOrErr<CyVersion> create(String version) {
      CyRsltOrErr<CyVersion> rslt = null;
      
      if ( version == null ) {
         rslt = new CyRsltOrErr<CyVersion>(new CyErr(verbatim("String version is null")));
      }
      
      String trimmed = null;
      
      if ( rslt == null ) {
         trimmed = version.trim();
         if ( trimmed.length() == 0 ) {
            rslt = new CyRsltOrErr<CyVersion>(new CyErr(verbatim("String version is empty")));
         }
      }
      
      if ( rslt == null ) {
         rslt = parse(trimmed);
      }
      
      return rslt;
   }

   private static CyRsltOrErr<CyVersion>
   parse(@NotNull String trimmed) { 
      CyRsltOrErr<CyVersion> rslt = null;
      int
         major = 0,
         minor = 0,
         build = 0,
         patch = 0;
      
      boolean
         hasBuild = false,
         hasPatch = false;
      
      try {
         // Passing true returns the dots as tokens, so each optional part first consumes its
         // separator and then parses the number; "1.2.3" yields 1, ".", 2, ".", 3.
         StringTokenizer st = new StringTokenizer(trimmed, SEPARATOR, true);
         
         // major (required field)
         major = Integer.parseInt(st.nextToken());
         
         // minor
         if ( st.hasMoreTokens() ) {
            st.nextToken();
            // "1..2" hands "." to parseInt here, and the NumberFormatException becomes an error
            // result.
            minor = Integer.parseInt(st.nextToken());
         }
         
         // patch
         if ( st.hasMoreTokens() ) {
            // A trailing dot, as in "1.2.", makes the second nextToken throw
            // NoSuchElementException, which is caught below.
            st.nextToken();
            patch = Integer.parseInt(st.nextToken());
            hasPatch = true;
         }
         
         // build
         if ( st.hasMoreTokens() ) {
            st.nextToken();
            build = Integer.parseInt(st.nextToken());
            hasBuild = true;
         }
         
         // A fifth part, as in "1.2.3.4.5", leaves tokens behind and is rejected.
         if ( st.hasMoreTokens() ) {
            rslt = new CyRsltOrErr<CyVersion>(new CyErr(verbatim("More tokens than expected")));
         }
         
      } catch (NoSuchElementException | NumberFormatException e) {
         // Both exceptions become an error result carrying their message, so malformed text never
         // escapes parse as an exception.
         rslt = new CyRsltOrErr<CyVersion>(new CyErr(e.getLocalizedMessage()));
      }
      
      if ( rslt == null ) {
         try {
            rslt = new CyRsltOrErr<CyVersion>(new CyVersion(major, minor, hasPatch, patch, hasBuild, build));
         } catch (IllegalArgumentException e) {
            // A negative element, as in "1.-2", is an error result too.
            rslt = new CyRsltOrErr<CyVersion>(new CyErr(e.getLocalizedMessage()));
         }
      }
      
      return rslt;
   }
   
   /**
    * Checks the parts in order and throws only for the first negative one.
    */
   private void validate(int major, int minor, int patch, int build) {
      if ( major < 0 ) {
         throw new IllegalArgumentException(verbatim("negative major"));
         
      } else if ( minor < 0 ) {
         throw new IllegalArgumentException(verbatim("negative minor"));
         
      } else if ( patch < 0 ) {
         throw new IllegalArgumentException(verbatim("negative patch"));
         
      } else if ( build < 0 ) {
         throw new IllegalArgumentException(verbatim("negative build"));
      }
   }
   
   public int getMajor() {
      return this.Major;
   }
   
   public int getMinor() {
      return this.Minor;
   }
   
   public boolean hasPatch() {
      return this.HasPatchElement;
   }
   
   public int getPatch() {
      return this.Patch;
   }
   
   public boolean hasBuild() {
      return this.HasBuildElement;
   }
   
   public int getBuild() {
      return this.Build;
   }
   
   public String toString() {
      return toString(true);
   }
   
   public String toString(boolean includePatchAndBuild) {
      StringBuilder
         sb = new StringBuilder(this.Major + SEPARATOR + this.Minor);
         
      if ( includePatchAndBuild ) {
         if ( this.HasPatchElement ) {
            sb.append(SEPARATOR).append(this.Patch);
         }
         
         if ( this.HasBuildElement ) {
            sb.append(SEPARATOR).append(this.Build);
         }
      }
      
      return sb.toString();
   }
   
   public int hashCode() {
      final int
         shift3bytes = 3 * Byte.SIZE,
         shift2bytes = 2 * Byte.SIZE,
         shift1byte =  1 * Byte.SIZE;
      
      return (this.Major << shift3bytes)
         + (this.Minor << shift2bytes)
         + (this.Patch << shift1byte)
         + this.Build;
   }

   public boolean equals(Object object) {
      boolean result = true;

      if ( object == this ) {
         result = true;
  
      } else if ( object instanceof CyVersion ) {
         CyVersion other = (CyVersion) object;

         // The presence flags take part, so 1.2 and 1.2.0 are not equal even though compareTo
         // returns 0 for them.
         result =
            this.Major == other.Major &&
            this.Minor == other.Minor &&
            this.Patch == other.Patch &&
            this.Build == other.Build &&
            this.HasPatchElement == other.HasPatchElement &&
            this.HasBuildElement == other.HasBuildElement;

      } else {
         result = false;
      }
      
      return result;
   }
   
   public int compareTo (CyVersion other) {
      int result = 0;
      
      if ( other != this ) {
         // Parts are compared in the order major, minor, patch, build, and the first nonzero
         // difference decides: 2.0 against 1.9 gives 1. All parts are validated non-negative, so
         // the differences cannot overflow.
         result = this.Major - other.Major;
         
         if ( result == 0 ) {
            result = this.Minor - other.Minor;
         }
         
         if ( result == 0 ) {
            result = this.Patch - other.Patch;
         }
         
         if ( result == 0 ) {
            result = this.Build - other.Build;
         }
      }
      
      return result;
   }
   
   // A version may replace another one that has the same major.minor.
   public boolean shouldReplace (CyVersion other){
      // Patch and build are ignored, so 1.2.9 may replace 1.2.0 and the reverse holds as well.
      if ((this.Major == other.Major) && (this.Minor == other.Minor))
         return true;
      return false;
   }
}
