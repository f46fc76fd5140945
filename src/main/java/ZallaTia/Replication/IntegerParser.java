/*
 * Parses end ASCII decimal digits from bytes, beginning at index start, e.g. '4','2' gives 42; an
 * empty array or end ≤ 0 gives 0.
 */
package ZallaTia.Replication;

public class IntegerParser {
  private static final int Radix = 10;
  
  public static int getIntValue(byte[] bytes, int start, int end) {
    int jmp = start;
    int num = 0;
    if (bytes.length > 0 && end > 0) {
      num = Character.digit(bytes[jmp++], 10);
      for (int i = 1; i < end; i++)
        num = num * 10 + Character.digit(bytes[jmp++], 10); 
    } 
    return num;
  }
}
