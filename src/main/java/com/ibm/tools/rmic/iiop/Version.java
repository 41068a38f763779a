/*
 * Reports this tool's fixed build identity and, when the ORB runtime class can be loaded, that
 * runtime's build level and major version, read once in the static initializer. Compatibility
 * compares the runtime major version with the inline major constant.
 */
package com.ibm.tools.rmic.iiop;

import com.ibm.rmi.util.PartnerVersionUtil;

public class Version
{
  public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
  
  /**
   * BUILD is declared before FULL, so static initialization fills it first and FULL embeds the
   * build id rather than null.
   */
  public static final String BUILD = getBuildId();
  
  public static final String FULL = "IBM Compiler for RMI over IIOP build " + BUILD;
  
  private static String runtimeBuildLevel;
  
  private static short runtimeVersionMajor = 0;
  
  private static short inlineVersionMajor = PartnerVersionUtil.ORB_MAJOR;
  private static String getBuildId() { return "orb626-20161012.00"; }
  
  static {
    try {
      // Probe whether the ORB runtime is on the classpath before querying it.
      Class.forName("com.ibm.rmi.util.Version");
      try {
        runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
      } catch (NoSuchMethodError ex) {
        runtimeBuildLevel = "unknown";
      } 
      try {
        runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
      } catch (NoSuchMethodError ex) {}
    }
    catch (ClassNotFoundException ex) {
      // Null marks the runtime as absent, which runtimeIsLoadable tests.
      runtimeBuildLevel = null;
    } 
  }
  
  public static String asString() { return FULL; }
  
  public static String getBuildLevel() { return BUILD; }
  
  public static String getRuntimeBuildLevel() { return runtimeBuildLevel; }
  
  public static boolean runtimeIsLoadable() { return (runtimeBuildLevel != null); }
  
  /**
   * A missing runtime leaves the major version at 0, so this is false unless the inline major is
   * also 0.
   */
  public static boolean runtimeAndToolsAreCompatible() { return (runtimeVersionMajor == inlineVersionMajor); }
  
  public static short getVersionMajor() { return inlineVersionMajor; }
  
  public static short getRuntimeVersionMajor() { return runtimeVersionMajor; }
  
  public static void main(String[] argv) { System.out.println(FULL); }
}
