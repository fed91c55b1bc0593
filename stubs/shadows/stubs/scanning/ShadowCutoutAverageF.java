package stubs.scanning;

import android.graphics.PointF;

import com.alvizo.imagesdk.CutoutAverageF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the native library "scanning" (libscanning.so, outside code that can't be had): the
 * averager of the corners found in the last frames. A frame without corners counts as an empty
 * entry; fullness is the share of the history that holds corners, scaled to the given maximum.
 */
@Implements(CutoutAverageF.class)
public class ShadowCutoutAverageF {

    static final class Average {
        final int stride;
        final int length;
        final int history;
        final Deque<PointF[]> entries = new ArrayDeque<>();
        PointF[] last;
        int samples;

        Average(int stride, int length, int history) {
            this.stride = Math.max(1, stride);
            this.length = length;
            this.history = Math.max(1, history);
        }

        void push(PointF[] points) {
            last = points;
            if (samples++ % stride != 0) {
                return;
            }
            entries.addLast(points == null ? new PointF[0] : points);
            while (entries.size() > history) {
                entries.removeFirst();
            }
        }
    }

    @Implementation
    protected static long create(int stride, int length, int history) {
        return Handles.add(new Average(stride, length, history));
    }

    @Implementation
    protected static void append(long handle, PointF[] points) {
        final Average average = Handles.get(handle);
        average.push(points != null && points.length == average.length ? points.clone() : null);
    }

    @Implementation
    protected static void duplicate(long handle) {
        final Average average = Handles.get(handle);
        average.push(average.last);
    }

    @Implementation
    protected static void reset(long handle, boolean erase) {
        final Average average = Handles.get(handle);
        average.samples = 0;
        average.last = null;
        if (erase) {
            average.entries.clear();
        }
    }

    @Implementation
    protected static PointF[] average(long handle) {
        final Average average = Handles.get(handle);
        final PointF[] sum = new PointF[average.length];
        int count = 0;
        for (PointF[] entry : average.entries) {
            if (entry.length == 0) {
                continue;
            }
            for (int i = 0; i < sum.length; ++i) {
                if (sum[i] == null) {
                    sum[i] = new PointF();
                }
                sum[i].offset(entry[i].x, entry[i].y);
            }
            ++count;
        }
        if (count == 0) {
            return null;
        }
        for (PointF point : sum) {
            point.set(point.x / count, point.y / count);
        }
        return sum;
    }

    @Implementation
    protected static int fullness(long handle, int maximum) {
        final Average average = Handles.get(handle);
        int full = 0;
        for (PointF[] entry : average.entries) {
            if (entry.length != 0) {
                ++full;
            }
        }
        return full * maximum / average.history;
    }
}
