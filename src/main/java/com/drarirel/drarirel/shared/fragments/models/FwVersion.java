package com.drarirel.drarirel.shared.fragments.models;

/**
 * Firmware version string split into major, minor and revision. Only the form major.minor.rev is
 * parsed, and a "-suffix" on the revision is dropped: "1.2.3-beta" gives 1, 2, 3. Anything else,
 * including null, leaves all three at 0.
 */
public class FwVersion {

  private int major = 0;
  private int minor = 0;
  private int revision = 0;

  public FwVersion(final String version) {
    if (version == null) {
      return;
    }
    String[] parts = version.split("\\.");
    if (parts.length == 3) {
      major = convertToInt(parts[0].trim());
      minor = convertToInt(parts[1].trim());
      String rev = parts[2];
      int dashIndex = rev.indexOf("-");
      if (dashIndex > -1) {
        rev = rev.substring(0, dashIndex);
      }
      revision = convertToInt(rev.trim());
    }
  }

  /**
   * Returns 0 for unparsable input instead of throwing.
   */
  private static int convertToInt(String number) {
    try {
      return Integer.parseInt(number);
    } catch (NumberFormatException e) {
      return 0;
    }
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
}
