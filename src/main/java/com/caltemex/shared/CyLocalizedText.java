package com.caltemex.shared;

import java.util.Locale;

/**
 * Maintains the 'best' localized text based on user locale.
 * 
 * Call setCurrentLocaleTag() and setCurrentText() for each text (including the
 * default). Call getBestText() at the end to return the 'best' text: default text
 * or specialized (higher precision) locale text.
 * 
 * --------------------------------------------------------------------------------
 */
public class CyLocalizedText
{
    /** User locale. */
    private final Locale mUserLocale;
    
    /** Default text. */
    private String mDefaultText;
    
    /** Default locale (if known; must have at least language tag). */
    private Locale mDefaultLocale;
    
    /** Locale associated with the text passed to setCurrentText(). */
    private Locale mCurrentLocale;
    
    /** Best text that matches the user locale. */
    private String mBestText;
    
    /** Best text locale (if known). */
    private Locale mBestLocale;
    
    
    // -------------------------------------------------------------------------------
    /**
     * Initialize the object with the current system locale.
     */
    public CyLocalizedText()
    {
        this( Locale.getDefault() );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Initialize the localized text manager with a specific locale.
     * 
     * @param locale  User locale.
     */
    CyLocalizedText( Locale locale )
    {
        // The user locale must not be null: getScore() calls equals() on it for every text.
        mUserLocale = locale;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Get the user locale (see constructors).
     * 
     * @return User locale.
     */
    public Locale getUserLocale()
    {
        return mUserLocale;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Set the current locale. Future calls to setCurrentText() will
     * have this locale associated with the current text.
     * 
     * @param tag  Locale tag (e.g. "en-US", etc.).
     */
    public void setCurrentLocaleTag( String tag )
    {
        // Applies to every following setCurrentText() call until changed. Before the first call
        // the current locale is null, and such texts score 0.
        mCurrentLocale = Locale.forLanguageTag( tag );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Set the current text.
     * 
     * @param text  Text to set.
     */
    public void setCurrentText( String text )
    {
        // English is the default
        if ( (mDefaultText == null) || (mCurrentLocale == Locale.ENGLISH) ) {
            // The first text always becomes the default, whatever its locale. A later text
            // replaces it only when its locale is the Locale.ENGLISH constant, compared by
            // identity.
            mDefaultText = text;
            mDefaultLocale = mCurrentLocale;
        }
        
        // Only a strictly higher score replaces the best text, so among equally good texts the
        // first one passed in wins. A text whose locale scores 0 never becomes the best text.
        if ( isMoreSpecificLocaleMatch(mUserLocale, mBestLocale, mCurrentLocale) ) {
            mBestText = text;
            mBestLocale = mCurrentLocale;
        }
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Get the user's best text, including a possible higher-precision locale-specific
     * text on top of the default (which is typically English).
     * 
     * @return The user's best text.
     */
    public String getBestText()
    {
        // Falls back to the default when no text shared the user's language. Returns null if
        // setCurrentText() was never called.
        return (mBestText == null)?(mDefaultText):(mBestText);
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Get the best text locale. The default locale if there is no best text.
     * 
     * @return The locale of the best text.
     */
    public Locale getBestLocale()
    {
        // Tests mBestText rather than mBestLocale, so the locale returned always belongs to the
        // text getBestText() returns.
        return (mBestText == null)?(mDefaultLocale):(mBestLocale);
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Get the baseline (default) text.
     * 
     * @return Baseline text.
     */
    public String getDefaultText()
    {
        return mDefaultText;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return true if the candidate is a more specific match for the reference.
     * The candidate is more specific if it contains greater precision and matches
     * the reference exactly or up to its precision. For instance, if the user
     * locale is en-GB, then "en-GB" is more specific than "en", which is more
     * specific than "", etc.
     * 
     * @param user Reference user locale.
     * @param incumbent  Current locale.
     * @param candidate  Test candidate.
     * @return True if "candidate" is a more specific match than "incumbent".
     */
    static boolean isMoreSpecificLocaleMatch( Locale user, Locale incumbent, Locale candidate )
    {
        boolean more = false;
        // A null incumbent scores 0, so any candidate sharing the user's language beats "no best
        // text yet".
        int icmb = getScore( user, incumbent );
        int icnd = getScore( user, candidate );
        if ( icnd > icmb ) {
            more = true;
        }
        return more;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Get the score of a locale. Provide a zero score if empty. Higher scores are more precise.
     * 
     * An exact match scores 4. Otherwise calculate as language tag 
     * match (1) and country match (another 1).
     * @param tgtLocale  Locale against which to calculate score, usually the user's.
     * @param testLocale  Locale to test relative to the user locale.
     * @return Scalar score of the locale.
     */
    private static int getScore( Locale tgtLocale, Locale testLocale )
    {
        int score = 0;
        
        // Example for user en-GB: "en-GB" scores 4, "en" and "en-US" score 1 (language only), and
        // "fr" scores 0. A score of 2 needs equal language and country plus some other difference,
        // such as a variant.
        if ( tgtLocale.equals(testLocale) ) {
            // Best match is identical language tags.
            score = 4;
        } else if ( (testLocale != null)
                    && (testLocale.getLanguage().equals(tgtLocale.getLanguage())) ) {
            score++;
            
            // Additional points if country tag also equal
            if ( testLocale.getCountry().equals(tgtLocale.getCountry()) ) {
                score++;
            }
        }
        
        return score;
    }
}
