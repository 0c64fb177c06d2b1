/*
 * Pairs an integer schema version with a schema file path and the name of the attribute that
 * carries the version. The two-argument constructor sets that name to "version". The fields are
 * public and final, so callers read them directly.
 */
package com.caltemex.shared;

import static com.caltemex.shared.CySharedResources.verbatim;

import javax.validation.constraints.NotNull;

@CyImmutable
public class CyVersionedSchema {
   
   @CyConst
   public static final String DEFAULT_VERSION_ATTR_NAME = verbatim("version");

   @CyConst
   public final int Version;
   
   @CyConst
   public final String SchemaFile;
   
   @CyConst
   public final String AttributeName;
   
   public CyVersionedSchema(int version, @NotNull String schemaFilePath, @NotNull String attrName) {
      this.Version = version;
      this.SchemaFile = schemaFilePath;
      this.AttributeName = attrName;
   }
   
   public CyVersionedSchema(int version, @NotNull String schemaFilePath) {
      this(version, schemaFilePath, DEFAULT_VERSION_ATTR_NAME);
   }
   
}
