/*
 * Parses a dotted version string into major, minor and revision integers and compares versions
 * numerically, part by part. Parts that are missing or not integers count as 0.
 */
package com.drarirel.drarirel.shared.fragments.models;

public class VersionData implements Comparable<VersionData>{

  private int major = 0;
  private int minor = 0;
  private int revision = 0;
  
  public VersionData(String versionString) {
    super();
    if (versionString!=null) {
      // The dot is escaped because split takes a regular expression; an empty string splits to one
      // empty token, which gives version 0.0.0.
      String versionNumbers[] = versionString.split("\\.");
      if(versionNumbers.length>0) {
        for (int index=0; index<versionNumbers.length; index++) {
          String versionToken = versionNumbers[index];
          if (index==0) {
            this.major = convertToInt(versionToken);
          } else if (index==1) {
            this.minor = convertToInt(versionToken);
          } else {
            this.revision = convertToInt(versionToken);
          }
        }
      }
    }
  }
  
  /**
   * Returns 0 for null or any text parseInt rejects, so "2b" and "" both count as 0.
   */
  private int convertToInt(String number) {
    int retVal = 0;
    if(number!=null) {
      try {
        retVal = Integer.parseInt(number);
      } catch (NumberFormatException nfe) {
        
      }
    }
    return retVal;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getRevision() {
    return revision;
  }
  
  /**
   * Always prints three parts, so input "1.2" comes back as "1.2.0".
   */
  public String generateString() {
    return new String(this.major+"."+this.minor+"."+this.revision);
  }

  /**
   * Compares numbers rather than text, so 1.10.0 sorts after 1.9.0; minor and revision are checked
   * only when the earlier parts are equal.
   */
  @Override
  public int compareTo(VersionData candidate) {
    int retVal = new Integer(this.major).compareTo(new Integer(candidate.getMajor()));
    if(retVal==0) {
      retVal = new Integer(this.minor).compareTo(new Integer(candidate.getMinor()));
      if(retVal==0) {
        retVal = new Integer(this.revision).compareTo(new Integer(candidate.getRevision()));
      }
    }
    return retVal;
  }

}
