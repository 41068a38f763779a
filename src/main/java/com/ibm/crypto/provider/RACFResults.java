/*
 * Turns a binary result block of four big-endian ints (function code, SAF return code, RACF return
 * code and RACF reason code) into either a quiet return or an IOException. The exception message
 * joins a function label, a reason text, the function number, an optional alias and user id, and
 * the three codes. The alias and user id are converted from bytes through zByteArrayToString. The
 * static initializer must fill messages, debug, className and the code-page name before any method
 * runs, because every method takes its text from messages by index.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults
{
  /**
   * Raw result block read by checkResults; when null, checkResults returns without checking
   * anything.
   */
  private byte resultsBytes[];
  /**
   * Bytes of the user id; they appear in the error message only when not null.
   */
  private byte useridBytes[];
  private byte aliasBytes[];
  /**
   * Function codes that select a reason table in checkResults; any other code uses only the
   * generic tables.
   */
  private static final int functionNewRing = 7;
  private static final int functionDataPut = 8;
  private static final int functionDataRemove = 9;
  private static final int functionDataRefresh = 11;
  /**
   * Trace sink; every trace call is guarded by a null check, so a null value turns off tracing.
   */
  private static Debug debug;
  private static String className;
  /**
   * Message table of 55 entries, indexed 0 to 54 throughout the class.
   */
  private static final String[] messages;
  /**
   * Name of the character set passed to new String(byte[], String) in zByteArrayToString.
   */
  private static String CodePage_Cp1047;

  /**
   * Starts with all three byte arrays null, so checkResults returns at once until resultsBytes is
   * set.
   */
  public RACFResults()
  {
    this.resultsBytes = null;

    this.useridBytes = null;

    this.aliasBytes = null;

    if (debug != null) {
      debug.entry(16384L, className, messages[51]);

      debug.exit(16384L, className, messages[51]);
    }
  }

  /**
   * Returns normally for a null block or for all-zero codes, and otherwise always throws an
   * IOException that describes the failure.
   */
  public void checkResults()
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[25]);
    }

    if (this.resultsBytes == null) {
      if (debug != null) {
        debug.text(16384L, className, messages[25], messages[4]);

        debug.exit(16384L, className, messages[25]);
      }

      return;
    }

    // The block must hold at least 16 bytes, because four readInt calls consume 4 bytes each.
    ByteArrayInputStream resultsBais = new ByteArrayInputStream(this.resultsBytes);

    DataInputStream resultsStream = new DataInputStream(resultsBais);

    int function = 0;
    int SAFreturnCode = 0;
    int RACFreturnCode = 0;
    int RACFreasonCode = 0;

    try
    {
      function = resultsStream.readInt();
      SAFreturnCode = resultsStream.readInt();
      RACFreturnCode = resultsStream.readInt();
      RACFreasonCode = resultsStream.readInt();

      resultsStream.close();
    }
    catch (IOException e) {
      if (debug != null) {
        debug.exception(16384L, className, messages[25], e);
      }

      // A short block raises EOFException, which is rewrapped here with the message prefix at
      // index 7.
      throw new IOException(messages[7] + e.getMessage());
    }
    // Success means all three codes are zero; a nonzero SAF code alone, such as 4/0/0, still
    // counts as failure.
    if ((SAFreturnCode == 0) && (RACFreturnCode == 0) && (RACFreasonCode == 0))
    {
      if (debug != null) {
        debug.text(16384L, className, messages[25], messages[34]);

        debug.exit(16384L, className, messages[25]);
      }

      return;
    }

    // Example: codes 8, 8 and 32 give "8", separator, "8", separator, "32", with messages[26] as
    // the separator.
    String detailString = "" + SAFreturnCode + messages[26] + RACFreturnCode + messages[26] + RACFreasonCode + "";

    String useridString = zByteArrayToString(this.useridBytes);
    String aliasString = zByteArrayToString(this.aliasBytes);

    // A missing user id or alias becomes an empty string, so the message simply leaves that part
    // out.
    if (useridString == null)
      useridString = "";
    else {
      useridString = messages[5] + useridString + "";
    }

    if (aliasString == null)
      aliasString = "";
    else {
      aliasString = messages[33] + aliasString + "";
    }

    String functionString = null;
    // Default function label; only the refresh function replaces it.
    String nlsFunction = new String(messages[8]);

    // Generic reasons are chosen first, and the function-specific switch below may overwrite them.
    if ((SAFreturnCode == 4) && (RACFreturnCode == 0) && (RACFreasonCode == 0))
    {
      functionString = new String(messages[16]);
    } else if ((SAFreturnCode == 8) && (RACFreturnCode == 8))
    {
      // For 8/8 these reasons (4 to 28 and 72) do not overlap the function-specific 8/8 reasons
      // (32 and up), so a code matched here keeps its generic text.
      switch (RACFreasonCode) {
      case 4:
        functionString = new String(messages[22]);
        break;
      case 8:
        functionString = new String(messages[43]);
        break;
      case 12:
        functionString = new String(messages[28]);
        break;
      case 16:
        functionString = new String(messages[40]);
        break;
      case 20:
        functionString = new String(messages[2]);
        break;
      case 24:
        functionString = new String(messages[29]);
        break;
      case 28:
        functionString = new String(messages[50]);
        break;
      case 72:
        functionString = new String(messages[49]);
        break;
      default:
        break;
      }
    }

    // A match in this switch replaces any text set above. Example: function 8 with codes 8/8/32
    // yields messages[15].
    switch (function) {
    case functionNewRing:
      if ((SAFreturnCode == 8) && (RACFreturnCode == 8)) {
        switch (RACFreasonCode) {
        case 32:
          functionString = new String(messages[1]);
          break;
        case 36:
          functionString = new String(messages[44]);
          break;
        case 40:
          functionString = new String(messages[36]);
          break;
        case 44:
          functionString = new String(messages[30]);
          break;
        default:
          break;
        }
      }
      break;
    case functionDataPut:
      // SAF 4 with RACF 4 is a separate table from 8/8. Reason codes outside each table leave
      // functionString as it was.
      if ((SAFreturnCode == 4) && (RACFreturnCode == 4)) {
        switch (RACFreasonCode) {
        case 0:
          functionString = new String(messages[17]);
          break;
        case 4:
          functionString = new String(messages[23]);
          break;
        case 8:
          functionString = new String(messages[11]);
          break;
        case 12:
          functionString = new String(messages[24]);
          break;
        case 16:
          functionString = new String(messages[18]);
        }

      }
      else if ((SAFreturnCode == 8) && (RACFreturnCode == 8)) {
        switch (RACFreasonCode) {
        case 32:
          functionString = new String(messages[15]);
          break;
        case 36:
          functionString = new String(messages[32]);
          break;
        case 40:
          functionString = new String(messages[37]);
          break;
        case 44:
          functionString = new String(messages[42]);
          break;
        case 48:
          functionString = new String(messages[10]);
          break;
        case 52:
          functionString = new String(messages[6]);
          break;
        case 56:
          functionString = new String(messages[14]);
          break;
        case 60:
          functionString = new String(messages[0]);
          break;
        case 64:
          functionString = new String(messages[27]);
          break;
        case 68:
          functionString = new String(messages[19]);
          break;
        case 76:
          functionString = new String(messages[35]);
          break;
        case 80:
          functionString = new String(messages[20]);
          break;
        case 84:
          functionString = new String(messages[9]);
          break;
        case 92:
          functionString = new String(messages[21]);
        }

      }

      break;
    case functionDataRemove:
      if ((SAFreturnCode == 4) && (RACFreturnCode == 4)) {
        switch (RACFreasonCode) {
        case 0:
          functionString = new String(messages[3]);
          break;
        case 4:
          functionString = new String(messages[46]);
          break;
        case 8:
          functionString = new String(messages[39]);
          break;
        case 12:
          functionString = new String(messages[31]);
        }

      }
      else if ((SAFreturnCode == 8) && (RACFreturnCode == 8)) {
        switch (RACFreasonCode) {
        case 32:
          functionString = new String(messages[15]);
          break;
        case 36:
          functionString = new String(messages[13]);
          break;
        case 40:
          functionString = new String(messages[9]);
        }

      }

      break;
    // Refresh swaps the function label and maps only the single combination 4/4/0.
    case functionDataRefresh:
      nlsFunction = new String(messages[12]);
      if ((SAFreturnCode == 4) && (RACFreturnCode == 4) && (RACFreasonCode == 0))
      {
        functionString = new String(messages[45]);
      }break;
    }

    // A code combination found in no table falls back to the catch-all reason at index 47.
    if (functionString == null) {
      functionString = new String(messages[47]);
    }

    // Order of the parts: prefix, function label, reason, the numeric function code, alias, user
    // id, then the detail codes.
    String exceptionString = new String(messages[38] + nlsFunction + functionString + messages[41] + function + "" + aliasString + useridString + messages[48] + detailString);

    if (debug != null) {
      debug.text(16384L, className, messages[25], exceptionString);

      debug.exit(16384L, className, messages[25]);
    }

    throw new IOException(exceptionString);
  }

  /**
   * Returns null for null input rather than an empty string, and checkResults relies on that to
   * omit absent fields.
   */
  public static String zByteArrayToString(byte[] input)
    throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, messages[53]);
    }

    String output = null;

    if (input == null) {
      if (debug != null) {
        debug.text(16384L, className, messages[53], messages[54]);

        debug.exit(16384L, className, messages[53]);
      }

      return null;
    }

    try {
      // Bytes are decoded with the character set named by CodePage_Cp1047, not with the platform
      // default.
      output = new String(input, CodePage_Cp1047);
    }
    catch (UnsupportedEncodingException e)
    {
      if (debug != null) {
        debug.exception(16384L, className, messages[53], e);
      }

      // A character set the runtime does not support is reported as an IOException, with the
      // message at index 52 as prefix.
      throw new IOException(messages[52] + e);
    }

    if (debug != null) {
      debug.exit(16384L, className, messages[53], output);
    }

    return output;
  }

  /**
   * The table is built in a local array and published to the final field in one assignment. No
   * trace calls can happen here, because debug is still null until its assignment below.
   */
  static
  {
    String[] tmpMsgs = new String[55];

    tmpMsgs[0] = decodeString(stringToChars(""));
    tmpMsgs[1] = decodeString(stringToChars(""));
    tmpMsgs[2] = decodeString(stringToChars(""));
    tmpMsgs[3] = decodeString(stringToChars(""));
    tmpMsgs[4] = decodeString(stringToChars(""));
    tmpMsgs[5] = decodeString(stringToChars(""));
    tmpMsgs[6] = decodeString(stringToChars(""));
    tmpMsgs[7] = decodeString(stringToChars(""));
    tmpMsgs[8] = decodeString(stringToChars(""));
    tmpMsgs[9] = decodeString(stringToChars(""));
    tmpMsgs[10] = decodeString(stringToChars(""));
    tmpMsgs[11] = decodeString(stringToChars(""));
    tmpMsgs[12] = decodeString(stringToChars(""));
    tmpMsgs[13] = decodeString(stringToChars(""));
    tmpMsgs[14] = decodeString(stringToChars(""));
    tmpMsgs[15] = decodeString(stringToChars(""));
    tmpMsgs[16] = decodeString(stringToChars(""));
    tmpMsgs[17] = decodeString(stringToChars(""));
    tmpMsgs[18] = decodeString(stringToChars(""));
    tmpMsgs[19] = decodeString(stringToChars(""));
    tmpMsgs[20] = decodeString(stringToChars(""));
    tmpMsgs[21] = decodeString(stringToChars(""));
    tmpMsgs[22] = decodeString(stringToChars(""));
    tmpMsgs[23] = decodeString(stringToChars(""));
    tmpMsgs[24] = decodeString(stringToChars(""));
    tmpMsgs[25] = decodeString(stringToChars(""));
    tmpMsgs[26] = decodeString(stringToChars(""));
    tmpMsgs[27] = decodeString(stringToChars(""));
    tmpMsgs[28] = decodeString(stringToChars(""));
    tmpMsgs[29] = decodeString(stringToChars(""));
    tmpMsgs[30] = decodeString(stringToChars(""));
    tmpMsgs[31] = decodeString(stringToChars(""));
    tmpMsgs[32] = decodeString(stringToChars(""));
    tmpMsgs[33] = decodeString(stringToChars(""));
    tmpMsgs[34] = decodeString(stringToChars(""));
    tmpMsgs[35] = decodeString(stringToChars(""));
    tmpMsgs[36] = decodeString(stringToChars(""));
    tmpMsgs[37] = decodeString(stringToChars(""));
    tmpMsgs[38] = decodeString(stringToChars(""));
    tmpMsgs[39] = decodeString(stringToChars(""));
    tmpMsgs[40] = decodeString(stringToChars(""));
    tmpMsgs[41] = decodeString(stringToChars(""));
    tmpMsgs[42] = decodeString(stringToChars(""));
    tmpMsgs[43] = decodeString(stringToChars(""));
    tmpMsgs[44] = decodeString(stringToChars(""));
    tmpMsgs[45] = decodeString(stringToChars(""));
    tmpMsgs[46] = decodeString(stringToChars(""));
    tmpMsgs[47] = decodeString(stringToChars(""));
    tmpMsgs[48] = decodeString(stringToChars(""));
    tmpMsgs[49] = decodeString(stringToChars(""));
    tmpMsgs[50] = decodeString(stringToChars(""));
    tmpMsgs[51] = decodeString(stringToChars(""));
    tmpMsgs[52] = decodeString(stringToChars(""));
    tmpMsgs[53] = decodeString(stringToChars(""));
    tmpMsgs[54] = decodeString(stringToChars(""));

    messages = tmpMsgs;

    // debug and className are set after messages, so any trace call made later can already index
    // the table.
    debug = Debug.getInstance(decodeString(stringToChars("")));
    className = decodeString(stringToChars(""));

    CodePage_Cp1047 = decodeString(stringToChars(""));
  }

  // Single-character literals carry an extra XOR on their only character.
  private static char[] stringToChars(String inputString)
  {
    char[] outputChars = inputString.toCharArray();

    // A one-character input is XORed with 0x45 here, and decodeString then applies its position-0
    // key of 18 on top of that.
    if (outputChars.length < 2)
    {
      char tmpChar = outputChars[0];
      tmpChar = (char)(tmpChar ^ 0x45);
      outputChars[0] = tmpChar;
    }

    return outputChars;
  }

  // Undoes the rotating five-key XOR applied to the embedded literals.
  private static String decodeString(char[] inputChars)
  {
    for (int i = 0; i < inputChars.length; ++i)
    {
      char inputChar = inputChars[i];

      // Starting value used only for positions where i % 5 is 4, since the switch has no case 4
      // and leaves the value unchanged.
      int mask = 69;

      // Example: position 7 gives 7 % 5 = 2, so that char is XORed with 36.
      switch (i % 5) {
      case 0:
        mask = 18;

        break;
      case 1:
        mask = 97;

        break;
      case 2:
        mask = 36;

        break;
      case 3:
        mask = 112;
      }

      int xor = inputChar ^ mask;

      inputChars[i] = (char)xor;
    }

    String outputString = new String(inputChars);

    // Interning returns the shared canonical instance, so equal results from separate calls are
    // the same String object.
    return outputString.intern();
  }
}
