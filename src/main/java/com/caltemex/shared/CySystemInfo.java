/*
 * Collects JVM, operating-system, memory and processor details once per instance, and serves them
 * through getters and a formatted toString(). Most values come from system properties and Runtime
 * when the instance is built. The processor identity and architecture come from the
 * PROCESSOR_IDENTIFIER and PROCESSOR_ARCHITECTURE environment variables, with a fallback that runs
 * uname. getInstance() shares one instance through the shared state when one exists. The static
 * helpers look up a setting that may be given either as a system property or as an environment
 * variable.
 */
package com.caltemex.shared;

import static com.caltemex.shared.CySharedResources.verbatim;

import com.caltemex.shared.utils.CyStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.validation.constraints.NotNull;

public class CySystemInfo
{
    /**
     * Each value is read once per instance. A missing property leaves null, which toString()
     * prints as "null".
     */
    @CyConst private final String JavaVersion = System.getProperty(verbatim("java.version"));
    @CyConst private final String JavaVendor = System.getProperty(verbatim("java.vendor"));
    @CyConst private final String JavaVmVersion = System.getProperty(verbatim("java.vm.version"));
    @CyConst private final String JavaVmVendor = System.getProperty(verbatim("java.vm.vendor"));
    @CyConst private final String JavaVmName = System.getProperty(verbatim("java.vm.name"));
    @CyConst private final String OsName = System.getProperty(verbatim("os.name"));
    @CyConst private final String OsArch = System.getProperty(verbatim("os.arch"));
    @CyConst private final String OsVersion = System.getProperty(verbatim("os.version"));
    /**
     * Heap sizes in bytes are taken at construction, so they are a snapshot. totalMemory() changes
     * as the heap grows, and maxMemory() reports Long.MAX_VALUE when the JVM has no limit.
     */
    @CyConst private final long MemoryTotal = Runtime.getRuntime().totalMemory();
    @CyConst private final long MemoryMax = Runtime.getRuntime().maxMemory();
    @CyConst private final int ProcessorsAvailable = Runtime.getRuntime().availableProcessors();
    @CyConst private final String ProcessorIdent;
    @CyConst private final String ProcessorArch;

    public CySystemInfo()
    {
        // The environment variables are checked first. When a variable is missing or empty, uname
        // is run instead, which launches a process each time an instance is built.
        String processorIdent = System.getenv(verbatim("PROCESSOR_IDENTIFIER"));
        if (CyStringUtils.isNullOrEmpty(processorIdent))
        {
            processorIdent = tryGetResource(verbatim("uname -m"));
        }

        String processorArch = System.getenv(verbatim("PROCESSOR_ARCHITECTURE"));
        if (CyStringUtils.isNullOrEmpty(processorArch))
        {
            processorArch = tryGetResource(verbatim("uname -p"));
        }
        ProcessorIdent = processorIdent;
        ProcessorArch = processorArch;
    }

    public static CySystemInfo getInstance()
    {
        CySharedState sharedStateInstance = CySharedState.getInstance();
        // Without shared state, each call builds a new instance and reruns any uname fallbacks.
        CySystemInfo sysInfo = (sharedStateInstance == null) ?
            new CySystemInfo() :
            sharedStateInstance.getOrCreate(verbatim("CySystemInfo"), CySystemInfo::new);
        return sysInfo;
    }

    public static boolean isVariableSet(String variable)
    {
        // An empty value still counts as set, because only null is tested.
        if (getVariableValue(variable) != null) { return true; }
        return false;
    }

    public static String getVariableValue(String variable)
    {
        String envVal = System.getenv(variable);
        String propVal = System.getProperty(variable);
        // A system property wins over an environment variable of the same name. For example, -Dx=a
        // together with an environment variable x=b gives "a".
        return propVal == null ? envVal : propVal;
    }

    public String getJavaVersion()
    {
        return JavaVersion;
    }

    public String getJavaVendor()
    {
        return JavaVendor;
    }

    public String getJavaVmVersion()
    {
        return JavaVmVersion;
    }

    public String getJavaVmVendor()
    {
        return JavaVmVendor;
    }

    public String getJavaVmName()
    {
        return JavaVmName;
    }

    public String getOsName()
    {
        return OsName;
    }

    public String getOsArch()
    {
        return OsArch;
    }

    public String getOsVersion()
    {
        return OsVersion;
    }

    public long getMemoryTotal()
    {
        return MemoryTotal;
    }

    public long getMemoryMax()
    {
        return MemoryMax;
    }

    public int getProcessorsAvailable()
    {
        return ProcessorsAvailable;
    }

    public String getProcessorIdent()
    {
        return ProcessorIdent;
    }

    public String getProcessorArch()
    {
        return ProcessorArch;
    }

    public boolean isWindows()
    {
        // Matches a substring of the OS name after lower-casing it with Locale.ROOT, so locale
        // rules such as the Turkish dotless i cannot change the result. For example, "Windows 10"
        // contains "win".
        if (getOsName().toLowerCase(Locale.ROOT).indexOf(verbatim("win")) >= 0) { return true; }
        return false;
    }

    public boolean isLinux()
    {
        if (getOsName().toLowerCase(Locale.ROOT).indexOf(verbatim("linux")) >= 0) { return true; }
        return false;
    }

    public boolean isCaseSensitiveOs()
    {
        // Only Linux is treated as case sensitive here, and every other OS returns false.
        return isLinux();
    }

    public boolean isMac()
    {
        if (getOsName().toLowerCase(Locale.ROOT).indexOf(verbatim("mac")) >= 0) { return true; }
        return false;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        appendEntry(sb, CySharedResources.translate("OS Name"), OsName);
        appendEntry(sb, CySharedResources.translate("OS Arch"), OsArch);
        appendEntry(sb, CySharedResources.translate("OS Version"), OsVersion);
        appendEntry(sb, CySharedResources.translate("Processor Ident"), ProcessorIdent);
        appendEntry(sb, CySharedResources.translate("Processor Arch"), ProcessorArch);
        appendEntry(sb, CySharedResources.translate("Proccessors Available"), Integer.toString(ProcessorsAvailable));
        appendEntry(sb, CySharedResources.translate("Memory Total"), Long.toString(MemoryTotal));
        appendEntry(sb, CySharedResources.translate("Memory Max"), Long.toString(MemoryMax));
        appendEntry(sb, CySharedResources.translate("Java Version"), JavaVersion);
        appendEntry(sb, CySharedResources.translate("Java Vendor"), JavaVendor);
        appendEntry(sb, CySharedResources.translate("Java VM Version"), JavaVmVersion);
        appendEntry(sb, CySharedResources.translate("Java VM Vendor"),  JavaVmVendor);
        appendEntry(sb, CySharedResources.translate("Java VM Name"),  JavaVmName);
        return sb.toString();
    }

    private static void appendEntry(@NotNull StringBuilder sb, @NotNull String key, @NotNull String value)
    {
        // The format string passes through translate(), so a bundle entry can replace it. By
        // default the key is padded on the left to 22 characters and the line ends with the
        // platform line separator.
        sb.append(String.format(CySharedResources.translate("%1$22s: %2$s%n"), key, value));
    }

    private static String tryGetResource(@NotNull String command)
    {
        String result;
        try
        {
            // exec() splits the command on whitespace, and waitFor() blocks until the process
            // exits before its output is read. Only the first line is kept, and readLine() gives
            // null when there is no output.
            Process p = Runtime.getRuntime().exec(command);
            p.waitFor();

            try (InputStreamReader isr = new InputStreamReader(p.getInputStream(), Charset.defaultCharset()))
            {
                try (BufferedReader reader = new BufferedReader(isr))
                {
                    result = reader.readLine();
                }
            }
        }
        catch (InterruptedException | IOException unused)
        {
            // Covers failing to launch the command, for example where no uname program exists, as
            // well as being interrupted while waiting.
            result = CySharedResources.translate("Unknown");
        }
        return result;
    }

    public static boolean isIntegrationTest()
    {
        // Only the exact, case-sensitive string "true" counts. "TRUE" or an unset setting gives
        // false.
        String value = getVariableValue(verbatim("cypress.integration.test"));
        if (value == null) return false;
        return value.equals(verbatim("true"));
    }
}
