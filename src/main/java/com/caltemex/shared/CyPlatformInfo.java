package com.caltemex.shared;

import com.caltemex.shared.utils.CyStringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * For our purposes we recognize these operating system versions based on os.name:
 *   - Windows (e.g. 10)
 *   - Linux (e.g. 3.13.0-163-generic but related to specific Ubuntu, e.g. 18.04). We
 *     can obtain a specific Ubuntu release by searching /etc for a file that ends with
 *     '-release', hence '/etc/os-release', '/etc/lsb-release', and so on. The contents 
 *     will state a PRETTY_NAME (e.g. Ubuntu 18.04 LTS). We do not know how reliable
 *     this approach is.
 *   - macOS
 * 
 * Processor architecture is derived from os.arch. We're interested in:
 *   - x86 (32- & 64-bit), referred to as X86_32 and X86_64
 *   - ARM
 * 
 * All interactions are thread safe (basically safe to share and multiple
 * instances are the same instance).
 * ----------------------------------------------------------------------------
 */
@CyImmutable
public class CyPlatformInfo
{
    public enum CyOS { WINDOWS, LINUX, MACOS, UNKNOWN };
    public enum CyLinuxDist { UBUNTU, UNKNOWN };
    public enum CyArch { X86_32, X86_64, ARM, UNKNOWN };
    
    /** Arbitrary object key. */
    @CyConst
    private static final String OBJ_KEY = CySharedResources.verbatim("Platform info");
    
    @CyConst
    private static final String WINDOWS = CySharedResources.verbatim("windows");
    
    @CyConst
    private static final String MAC = CySharedResources.verbatim("mac");
    
    @CyConst
    private static final String LINUX = CySharedResources.verbatim("linux");
    
    /** Root folder (where to search for '/etc') */
    @CyConst
    private static final Path ROOT = Paths.get( CySharedResources.verbatim("/") );
    
    @CyConst
    public final CyOS OS;
    
    /** Full version (e.g. Windows "10", Ubuntu "18.04 LTS") **/
    @CyConst
    public final String OSVersion;
    
    @CyConst
    public final CyLinuxDist LinuxDist;
    
    @CyConst
    public final CyArch Arch;
    
    
    // -----------------------------------------------------------------------------------
    /**
     * Construct an immutable instance.
     * 
     * @param os What is it.
     * @param osVersion A string describing this particular OS.
     *          For Windows, you could have the string "10". For Ubuntu-based Linux,
     *          the string "20.04". See the general class description.
     * @param dist Linux distribution.
     * @param arch Architecture designation.
     */
    protected CyPlatformInfo( @NotNull CyOS os, @NotNull String osVersion, 
                                @NotNull CyLinuxDist dist, @NotNull CyArch arch )
    {
        // The fields are public and final, so an instance cannot change after construction.
        this.OS = os;
        this.OSVersion = osVersion;
        this.LinuxDist = dist;
        this.Arch = arch;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Return an object with the platform information. Create the object upon the 
     * first call.
     * 
     * All calls return the same shared instance.
     * 
     * @return Platform information. For unhandled information (e.g. architecture
     *   'mips'), return architecture 'unknown', and so on.
     */
    public static CyPlatformInfo getPlatformInfo()
    {
        // The cast assumes only a CyPlatformInfo is ever stored under OBJ_KEY. On a hit, the
        // system properties are not read at all.
        CyPlatformInfo inst = (CyPlatformInfo) CySharedState.getInstance().get( OBJ_KEY );
        
        if ( inst == null ) {
            // Create on demand
            final String osname = CySystemInfo.getInstance().getOsName();
            final String osversion = CySystemInfo.getInstance().getOsVersion();
            final String osarch = CySystemInfo.getInstance().getOsArch();
            
            inst = CySharedState.getInstance().getOrCreate( 
                    OBJ_KEY, 
                    () -> { return CyPlatformInfo.readSystemInfo(osname, osversion, osarch, ROOT); } );
        }
        
        return inst;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Read the system information using a specific root directory (relevant for
     * obtaining Linux-based version info).
     * 
     * @param osname The value that Java reported for the os.name value.
     * @param osversion The value that Java reported for the os.version value, though
     *                  this value may be replaced.
     * @param osarch The value that Java reported for the os.arch value.
     * @param rootDir The root directory.
     * @return The platform information.
     */
    static CyPlatformInfo readSystemInfo( @NotNull String osname, @NotNull String osversion,
                                            @NotNull String osarch, @NotNull Path rootDir )
    {
        // Prefer original symbols, but override if we get better details
        CyOS os = parseOSName( osname );
        // Computed first so that a non-Ubuntu Linux keeps Java's os.version, a kernel version such
        // as "3.13.0-163-generic".
        String osVersion = parseOSVersion( os, osname, osversion );
        CyLinuxDist linuxDist = CyLinuxDist.UNKNOWN;
        
        // Is the version Ubuntu Linux?
        if ( os == CyOS.LINUX ) {
            String ubuntuVer = getUbuntuVersion( rootDir );
            if ( ubuntuVer != null ) {
                osVersion = ubuntuVer;
                linuxDist = CyLinuxDist.UBUNTU;
            }
        }
        
        // Architecture
        CyArch arch = parseArchitecture( osarch );
        
        return ( new CyPlatformInfo(os, osVersion, linuxDist, arch) );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Parse the operating system.
     */
    static CyOS parseOSName( @NotNull String osname )
    {
        CyOS os = CyOS.UNKNOWN;
        
        if ( osname != null ) {
            String osnameLower = osname.toLowerCase(Locale.ROOT);
            
            // Checks run by substring in this order: "windows", then "mac", then "linux". "Mac OS
            // X" gives MACOS, and any other name (e.g. "SunOS") or a null name gives UNKNOWN.
            int windowsIdx = osnameLower.indexOf( WINDOWS );
            if ( windowsIdx >= 0 ) {
                os = CyOS.WINDOWS;
            } else if ( osnameLower.indexOf(MAC) >= 0 ) {
                os = CyOS.MACOS;
            } else if ( osnameLower.indexOf(LINUX) >= 0 ) {
                os = CyOS.LINUX;
            }
        }
        
        return os;
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Parse the operating system version.
     */
    static String parseOSVersion( @NotNull CyOS os, @NotNull String osname, @NotNull String osversion )
    {
        String ret = osversion;
        
        if ( os == CyOS.WINDOWS ) {
            // Windows names include the version
            int nonSpaceIdx = CyStringUtils.getFirstNonSpaceChar( osname, WINDOWS.length() );
            // The offset counts from the start of osname, so this assumes the name begins with
            // "Windows". "Windows 10" yields "10"; otherwise the reported os.version is kept.
            if ( nonSpaceIdx > WINDOWS.length() ) {
                // Use the text after "Windows" (e.g. "10")
                ret = osname.substring( nonSpaceIdx, osname.length() );
            }
        }
        
        return ( ret );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Parse out the Ubuntu platform version. On some Linux machines, files beneath 
     * /etc contain the year-based version. Look for such files of form:
     * 
     *   "PRETTY_NAME="Ubuntu 18.04 LTS"
     * 
     * Can occur anywhere within an '/etc' file that ends with '-release' (e.g. os-release).
     * 
     * @param root The root directory (see ROOT).
     * @return The version string, or null if failed.
     */
    static String getUbuntuVersion( @NotNull Path root )
    {
        String ubuntuVer = null;
        
        File etc = root.resolve( CySharedResources.verbatim("etc") ).toFile();
        // listFiles() returns null when etc is missing or cannot be listed, which leads to a null
        // result. File.listFiles() defines no order, so when several files match, which version
        // wins is not fixed.
        File[] releaseFiles = etc.listFiles( (dir, name) -> name.endsWith( CySharedResources.verbatim("-release") ) );
        if ( releaseFiles != null ) {
            for ( File releaseFile : releaseFiles ) {
                ubuntuVer = CyPlatformInfo.getUbuntuVersion( releaseFile );
                if ( ubuntuVer != null ) {
                    break;
                }
            }
        }
        
        return ( ubuntuVer );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Parse out Ubuntu string from the file.
     *      
     * @param releaseFile The file to parse.
     * @return The version string, or null if failed.
     */
    static String getUbuntuVersion( @NotNull File releaseFile )
    {
        String ver = null;
        
        // Read the file line by line
        try ( FileInputStream fs = new FileInputStream(releaseFile) ) {
            // Uses the platform default charset. Any read failure, including a matching name that
            // is a directory, ends in the IOException catch with a null result.
            try ( InputStreamReader isr = new InputStreamReader(fs, Charset.defaultCharset().toString()) ) {
                try ( BufferedReader br = new BufferedReader(isr) ) {
                    String line;
                    
                    // Stop at the first line that yields a version.
                    while ( (line = br.readLine()) != null ) {
                        ver = CyPlatformInfo.getUbuntuVersion( line );
                        if ( ver != null ) {
                            break;
                        }
                    }
                }
            }
        } catch ( IOException e ) {
            // Unreadable file: no version
        }
        
        return ( ver );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Determine whether this is an Ubuntu line, and if so, the version.
     * 
     * Search for patterns like:
     *    "Ubuntu 18.04 LTS"
     *
     * @param line The file content to be checked (e.g. line).
     * @return String version, or null if we cannot find a match.
     *     Example result: "18.04 LTS".
     */
    protected static String getUbuntuVersion( @NotNull String line )
    {
        // Case insensitive
        Pattern pattern = Pattern.compile( CySharedResources.verbatim("\\\"Ubuntu\\s+([^\\\"]+)\\\""), Pattern.CASE_INSENSITIVE );
        // The text must be in double quotes: PRETTY_NAME="Ubuntu 18.04 LTS" gives "18.04 LTS",
        // while an unquoted DISTRIB_DESCRIPTION=Ubuntu 18.04 does not match. The pattern is
        // compiled on every call.
        Matcher matcher = pattern.matcher( line );
        
        return ( (matcher.find()) ? (matcher.group(1)) : (null) );
    }
    
    // -------------------------------------------------------------------------------
    /**
     * Parse the architecture into a system code. See general class description.
     */
    static CyArch parseArchitecture( @NotNull String osarch )
    {
        CyArch ret = CyArch.UNKNOWN;
        
        if ( osarch != null ) {
            String archLower = osarch.toLowerCase(Locale.ROOT);
            
            // x86 32-bit
            String[] x86names = new String[] { CySharedResources.verbatim("x86"), 
                            CySharedResources.verbatim("i386"), 
                            CySharedResources.verbatim("i486"),
                            CySharedResources.verbatim("i586"),
                            CySharedResources.verbatim("i686") };
            for ( String x86name : x86names ) {
                // 32-bit names must match the whole string, so "i386" matches but "i386-pc" does
                // not.
                if ( x86name.equals(archLower) ) {
                    ret = CyArch.X86_32;
                    break;
                }
            }
            
            // 64-bit names must also match exactly. ARM matches any name containing "arm" (e.g.
            // "armv7l"), so "aarch64" falls to UNKNOWN.
            if ( ret == CyArch.UNKNOWN ) {
                // x86 64-bit
                if ( CySharedResources.verbatim("x86_64").equals(archLower) 
                        || CySharedResources.verbatim("amd64").equals(archLower) ) {
                    ret = CyArch.X86_64;
                } else if ( archLower.indexOf(CySharedResources.verbatim("arm")) >= 0 ) {
                    ret = CyArch.ARM;
                }
            }
        }
        
        return ret;
    }
}
