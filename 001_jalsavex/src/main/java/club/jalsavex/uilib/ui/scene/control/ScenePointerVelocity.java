/*
 * Samples are kept oldest first. sample() trims old entries but always keeps at least two. speed()
 * measures from the window start, interpolating a position there when needed.
 */
package club.jalsavex.uilib.ui.scene.control;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Keeps recent pointer samples and estimates pointer speed over a short time window. */
final class ScenePointerVelocity {
    private static final long WINDOW=64_000_000L;

    private static final class Sample {
        final int x; final int y; final long time;
        Sample(int x,int y,long time){this.x=x;this.y=y;this.time=time;}
    }
    private final ArrayDeque<Sample> samples=new ArrayDeque<>();

    void clear(){samples.clear();}
    void sample(int x,int y,long now){
        // A timestamp earlier than the last sample discards the whole history.
        if(!samples.isEmpty()&&now<samples.peekLast().time)samples.clear();
        // A repeated timestamp replaces the last sample, so no segment has zero duration.
        if(!samples.isEmpty()&&now==samples.peekLast().time)samples.removeLast();
        samples.addLast(new Sample(x,y,now));
        // The head is dropped only while the second sample is also outside the window, so one
        // sample before the window start survives for interpolation.
        while(samples.size()>2){Iterator<Sample> iterator=samples.iterator();iterator.next();if(now-iterator.next().time<=WINDOW)break;samples.removeFirst();}
    }
    long time(){return samples.isEmpty()?0L:samples.peekLast().time;}
    double speed(boolean horizontal,long now){
        if(samples.size()<2)return 0;
        Sample first=samples.peekFirst(),last=samples.peekLast();
        long beginning=Math.max(first.time,now-WINDOW);
        // Returns 0 when no sample falls after the window start, meaning the pointer has been idle
        // for the whole window.
        if(last.time<=beginning)return 0;
        double origin=horizontal?first.x:first.y;
        if(first.time<beginning){
            Iterator<Sample> iterator=samples.iterator(); Sample previous=iterator.next(),next=iterator.next();
            while(next.time<beginning){previous=next;next=iterator.next();}
            origin=horizontal?previous.x:previous.y;
            // For example, with samples x 0 at 0 ms and x 100 at 20 ms and a start at 10 ms, the
            // fraction is 0.5 and the origin is 50.
            double fraction=(double)(beginning-previous.time)/(next.time-previous.time);
            origin+=((horizontal?next.x:next.y)-origin)*fraction;
        }
        // The result is in units per second when times are nanoseconds: 100 units over 50 ms gives
        // 2000.
        return ((horizontal?last.x:last.y)-origin)*1_000_000_000D/(last.time-beginning);
    }
}
