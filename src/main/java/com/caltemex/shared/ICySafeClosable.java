package com.caltemex.shared;

/// <summary>
/// This interface defines a class that does not throw checked exceptions when <code>AutoCloseable::close()</code>
/// is called. It's a bit difficult to determine the exceptions thrown by the classes derived from AutoCloseable,
/// but inspecting the source for the classes and only implementing those classes that don't throw checked
/// exceptions acts as a sanity check to make sure that whoever is implementing this is aware of the risk.
/// This should be used sparingly.
/// </summary>
/// <threadsafety instance="false" static="false"/>
public interface ICySafeClosable
    extends AutoCloseable
{
    /// <summary>
    /// ICySafeClosable does not throw any checked exceptions
    /// </summary>
    @Override
    void close();
}
