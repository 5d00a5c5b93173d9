/*
 * Detects repeated packet sequences and feeds a ReceiveStats, which takeStats hands out with a
 * bitmap of up to the latest 100 sequences. A repeat is counted both as a duplicate and as a
 * packet, and onPacket returns true only for repeats.
 */
package app.stats;

import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

public class ReceiveWindow
{
  private PriorityQueue<Integer> recentSeqs = new PriorityQueue<>();
  private Set<Integer> seenSeqs = new HashSet<>();

  private ReceiveStats stats = new ReceiveStats();

  public ReceiveStats takeStats(boolean reset)
  {
    int maxSeq = 0;
    int minSeq = 0;

    if (stats.getPackets() > 0)
    {
      maxSeq = stats.getMaxSeq();
      minSeq = stats.getMinSeq();

      // For example, a range of 10..250 narrows to 151..250, a 100-entry window; a single-sequence
      // range gets no window.
      if ((maxSeq - minSeq) >= 100)
      {
        minSeq = (maxSeq - 100) + 1;
      }

      if (minSeq >= 0 && maxSeq > minSeq)
      {
        if (maxSeq - minSeq < 100)
        {
          boolean[] window = new boolean[maxSeq - minSeq + 1];

          for (int seq = minSeq; seq <= maxSeq; seq++)
          {
            if (seenSeqs.contains(seq))
            {
              window[seq - minSeq] = true;
            }
          }

          stats.setWindow(window);
        }
      }
    }

    if (reset)
    {
      ReceiveStats stats = this.stats;

      this.stats = new ReceiveStats();

      return stats;
    }

    // Without reset, the live object is returned and keeps changing.
    return this.stats;
  }

  public boolean onPacket(int sequence, int size)
  {
    if (seenSeqs.contains(sequence))
    {
      stats.incrementDuplicates();
      stats.addDuplicateBytes(size);

      stats.incrementPackets();
      stats.addBytes(size);

      return true;
    }

    // The queue is a min-heap, so at 200 tracked sequences the lowest number is dropped, not the
    // oldest arrival.
    if (recentSeqs.size() >= 200)
    {
      seenSeqs.remove(recentSeqs.poll());
    }

    if (!stats.recordSequence(sequence))
    {
      return false;
    }

    recentSeqs.add(sequence);
    seenSeqs.add(sequence);

    stats.addBytes(size);
    stats.incrementPackets();

    return false;
  }
}
