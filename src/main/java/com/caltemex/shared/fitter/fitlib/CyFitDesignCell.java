/*
 * Describes one design cell by its name, type, terminals and a map of string properties. The
 * collections are stored as read-only views over what the caller passed. The cell itself cannot
 * change them, but changes to the caller's originals still show through.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyImmutable;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@CyImmutable
public class CyFitDesignCell {
  private final String mName;
  private final String mType;

  private final Collection<CyFitDesignTerm> mTerminals;

  private final Map<String, String> mProperties;

  public CyFitDesignCell(@NotNull @Size(min = 1) String name, @NotNull @Size(min = 1) String type,
                         @NotNull Collection<CyFitDesignTerm> terminals, @NotNull Map<String, String> properties) {
    this.mName = name;
    this.mType = type;

    this.mTerminals = Collections.unmodifiableCollection(terminals);
    this.mProperties = Collections.unmodifiableMap(properties);
  }

  public String getName() {
    return this.mName;
  }

  public String getType() {
    return this.mType;
  }

  public Collection<CyFitDesignTerm> getTerminals() {
    return this.mTerminals;
  }

  public Map<String, String> getProperties() {
    return this.mProperties;
  }
}
