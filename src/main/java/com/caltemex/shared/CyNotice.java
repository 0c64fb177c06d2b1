package com.caltemex.shared;

import com.caltemex.shared.utils.CyObjectUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Generic notice information, possibly including FixIt hints.
 * 
 * Notice info can be simple, but can also include hierarchical data, e.g.
 * 'hier.infonode.simpleinfo' note.
 * --------------------------------------------------------------------------------
 */
@CyImmutable
public class CyNotice
{
    public enum Severity { ERROR, WARNING, INFO };
    
    private final List<String> mOwnerPath;
    private final Severity mSeverity;
    private final String mMessage;
    private final List<CyFixIt> mFixIts;


    // -------------------------------------------------------------------------------
    /**
     * Construct notice info with no FixIt hints.
     *
     * @param ownerPath  Owner hierarchy, see the other constructor.
     * @param severity  Severity, see enum.
     * @param message  Message string.
     */
    public CyNotice( @NotNull @Min(1) List<String> ownerPath, 
                        @NotNull Severity severity, 
                        @NotNull String message )
    {
        // No fix-its means an empty immutable list, so getFixIts() never returns null on this
        // path.
        this( ownerPath, severity, message, Collections.emptyList() );
    }

    // -------------------------------------------------------------------------------
    /**
     * Construct notice info with FixIt hints.
     * 
     * @param  ownerPath Ordered list with the first entry being the name of the
     *         item that owns the notice and with each successive name being a
     *         child (e.g. <level1><level2>...<leveln>). The parent names are
     *         valid CyItem hierarchy names that are used to make LogNode
     *         names (e.g. hier.infonode.simpleinfo -> ["hier", "infonode", 
     *         "simpleinfo"].
     * @param  severity  Severity, see enum.
     * @param  message  Message string.
     * @param  fixits  A possibly empty list of FixIt hints.
     */
    public CyNotice( @NotNull @Min(1) List<String> ownerPath, 
                        @NotNull Severity severity, 
                        @NotNull String message, 
                        @NotNull List<CyFixIt> fixits )
    {
        // unmodifiableList wraps the caller's lists without copying, so later changes to them show
        // through this notice. A null list throws NullPointerException here.
        mOwnerPath = Collections.unmodifiableList( ownerPath );
        mSeverity = severity;
        mMessage = message;
        mFixIts = Collections.unmodifiableList( fixits );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return the hierarchy of the notice.
     * @return Hierarchy with name of owner first.
     */
    public List<String> getOwnerPath()
    {
        // Read-only view; callers cannot modify the path through it.
        return mOwnerPath;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return the notice severity.
     * @return Severity.
     */
    public Severity getSeverity()
    {
        return mSeverity;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return the message.
     * @return Message.
     */
    public String getMessage()
    {
        return mMessage;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return the FixIt hints.
     * @return FixIt hints.
     */
    public List<CyFixIt> getFixIts()
    {
        return mFixIts;
    }

    // -------------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj )
    {
        boolean equal;
        
        if ( obj instanceof CyNotice ) {
            CyNotice other = (CyNotice) obj;
            
            // Equality covers severity, message and the owner path element by element. Fix-its are
            // compared only by count and, in order, by Description, so fix-its differing in other
            // fields still compare equal.
            equal =    (this.mSeverity.equals(other.mSeverity)) 
                    && (this.mMessage.equals(other.mMessage))
                    && (this.mOwnerPath.size() == other.mOwnerPath.size())
                    && (this.mFixIts.size() == other.mFixIts.size());
            
            if ( equal ) {
                for ( int i = 0; i < this.mOwnerPath.size(); i++ ) {
                    equal &= (this.mOwnerPath.get(i).equals(other.mOwnerPath.get(i)));
                }
            }
            
            if ( equal ) {
                for ( int i = 0; i < this.mFixIts.size(); i++ ) {
                    equal &= (this.mFixIts.get(i).Description.equals(other.mFixIts.get(i).Description));
                }
            }
        } else {
            equal = false;
        }
        
        return ( equal );
    }

    // -------------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Fix-its are left out of the hash. Equal notices still hash equal, because every part
        // hashed here is also compared in equals().
        int pathHashCode = Arrays.hashCode( mOwnerPath.toArray() );
        
        return ( CyObjectUtils.generateHashCode(
                pathHashCode,
                mSeverity.hashCode(),
                mMessage.hashCode()
            ) );
    }
}
