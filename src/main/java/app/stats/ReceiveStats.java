/*
 * Accumulates receive counters for one period: byte and packet totals, repeats, the lowest and
 * highest accepted sequence, and an optional bitmap of recent sequences. recordSequence widens the
 * range and rejects far-off outliers. The loss getters derive missing packets from that range, and
 * toJson writes everything under short keys. Counts change only through separate increment calls,
 * so the range and the counts agree only if callers pair them.
 */
package app.stats;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveStats
{
  private int version = 1;
  private int flags = 0;

  private long bytes = 0;
  private long duplicateBytes = 0;

  private int packets = 0;
  private int duplicates = 0;

  /**
   * A min above the max marks an empty range, which the loss getters and recordSequence test with
   * maxSeq >= minSeq.
   */
  private int minSeq = Integer.MAX_VALUE;
  private int maxSeq = Integer.MIN_VALUE;

  private boolean[] window = null;

  public void addBytes(int increment)
  {
    bytes += increment;
  }

  public void addDuplicateBytes(int increment)
  {
    duplicateBytes += increment;
  }

  @Override
  public ReceiveStats clone()
  {
    ReceiveStats stats = new ReceiveStats();

    stats.setVersion(getVersion());
    stats.setFlags(getFlags());

    stats.setBytes(getBytes());
    stats.setDuplicateBytes(getDuplicateBytes());

    stats.setDuplicates(getDuplicates());
    stats.setPackets(getPackets());

    stats.setMinSeq(getMinSeq());
    stats.setMaxSeq(getMaxSeq());

    if (window != null)
    {
      // The window array is copied, so changing one bitmap's entries does not affect the other.
      boolean[] windowCopy = new boolean[window.length];

      System.arraycopy(window, 0, windowCopy, 0, window.length);

      stats.setWindow(windowCopy);
    }

    return stats;
  }

  public long getBytes()
  {
    return bytes;
  }

  public long getDuplicateBytes()
  {
    return duplicateBytes;
  }

  public int getDuplicates()
  {
    return duplicates;
  }

  public int getMaxSeq()
  {
    return maxSeq;
  }

  public int getMinSeq()
  {
    return minSeq;
  }

  public float getLossRate()
  {
    // This is the getLostPackets count as a percentage of the range. For min 1, max 10 and 9
    // packets with 1 repeat, 8 are unique, so 2 are lost and the result is 20.0.
    return maxSeq >= minSeq ? (float) 100 * (maxSeq - minSeq + 1 - (packets - duplicates)) / (maxSeq - minSeq + 1) : 0;
  }

  public int getPackets()
  {
    return packets;
  }

  public int getFlags()
  {
    return flags;
  }

  public int getLostPackets()
  {
    // The sequences of the range minSeq..maxSeq that no unique packet (all packets minus repeats)
    // filled; an empty range gives 0.
    return maxSeq >= minSeq ? maxSeq - minSeq + 1 - (packets - duplicates) : 0;
  }

  public int getVersion()
  {
    return version;
  }

  public void incrementDuplicates()
  {
    duplicates++;
  }

  public void incrementPackets()
  {
    packets++;
  }

  public void setBytes(long bytes)
  {
    this.bytes = bytes;
  }

  public void setDuplicateBytes(long duplicateBytes)
  {
    this.duplicateBytes = duplicateBytes;
  }

  public void setDuplicates(int duplicates)
  {
    this.duplicates = duplicates;
  }

  public void setMaxSeq(int maxSeq)
  {
    this.maxSeq = maxSeq;
  }

  public void setMinSeq(int minSeq)
  {
    this.minSeq = minSeq;
  }

  public void setPackets(int packets)
  {
    this.packets = packets;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  public void setVersion(int version)
  {
    this.version = version;
  }

  public void setWindow(boolean[] window)
  {
    this.window = window;
  }

  @Override
  public String toString()
  {
    return toJson().toString();
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();

    try
    {
      json.put("v", version);
      json.put("p", flags);

      json.put("b", getBytes());
      json.put("db", getDuplicateBytes());

      json.put("ps", getPackets());
      json.put("dp", getDuplicates());

      json.put("mi", getMinSeq());
      json.put("ma", getMaxSeq());

      if (window != null)
      {
        StringBuilder wnd = new StringBuilder();

        for (boolean mark : window)
        {
          // The bitmap becomes a string of '1' for seen and '0' for missing, with the lowest
          // sequence first.
          wnd.append(mark ? "1" : "0");
        }

        json.put("w", wnd.toString());
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    return json;
  }

  public boolean recordSequence(int seq)
  {
    if (maxSeq >= minSeq)
    {
      int distance = 0;

      if (seq > maxSeq)
      {
        distance = seq - maxSeq;
      }
      else if (seq < minSeq)
      {
        distance = minSeq - seq;
      }

      // Math.max gives 10000. With a range of 50..60, sequence 10061 is 10001 away and is
      // rejected, leaving the range unchanged. The first sequence is always accepted because the
      // range starts empty.
      if (distance > Math.max(10000, 100))
      {
        return false;
      }
    }

    minSeq = Math.min(minSeq, seq);
    maxSeq = Math.max(maxSeq, seq);

    return true;
  }
}
