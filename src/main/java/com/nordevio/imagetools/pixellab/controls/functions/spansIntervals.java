package com.nordevio.imagetools.pixellab.controls.functions;

import java.util.ArrayList;
import java.util.List;

/**
 * The font intervals of one text. Intervals never overlap: a newly added interval wins over the
 * parts of older ones it covers.
 */
public class spansIntervals {
    private ArrayList<interval> intervals = new ArrayList<>();

    public spansIntervals() {
    }

    public void addInterval(interval newInterval) {
        int s = newInterval.getStart();
        int e = newInterval.getEnd();
        if (s < e) {
            ArrayList<interval> pieces = new ArrayList<>();
            for (int i = intervals.size() - 1; i >= 0; i--) {
                interval old = intervals.get(i);
                if (old.getEnd() <= s || old.getStart() >= e)
                    continue; //no overlap

                if (old.getStart() < s && old.getEnd() > e) {
                    // the new one sits inside: keep the part after it as a new piece
                    interval after = old.copy();
                    after.setStart(e);
                    pieces.add(after);
                    old.getBase().setEnd(s);
                } else if (old.getStart() < s) {
                    old.getBase().setEnd(s);
                } else if (old.getEnd() > e) {
                    old.setStart(e);
                } else {
                    intervals.remove(i);
                }
            }
            intervals.addAll(pieces);
        }
        intervals.add(newInterval);
    }

    public List<interval> getIntervals() {
        return intervals;
    }

    public spansIntervals copy() {
        spansIntervals res = new spansIntervals();
        for (interval i : intervals)
            res.intervals.add(i.copy());
        return res;
    }
}
