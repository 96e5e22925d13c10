/*
 * Estimates per-pointer velocities in pixels per second from a short ring buffer of recent touch
 * samples. Each tracker keeps a linked list of pointer tracks sorted by pointer id; addMovement
 * appends an event's historical and current samples to each pointer's track and unlinks tracks of
 * pointers missing from that event. computeCurrentVelocity then averages recent samples and clamps
 * them, and getXVelocity or getYVelocity read the stored results, so it must run before those
 * getters. Trackers come from a pool through obtain and recycle, and unused tracks go into a
 * static free list shared by all trackers and guarded by the pool object.
 */
package com.taltelio.android.wp7ui.menu;

import android.view.MotionEvent;

/*****************************************************************************
 * Title: MotionVelocityTracker
 * Description: Tracks the velocity of each pointer of a motion,
 *  	with pooled trackers and recycled pointer tracks.
 ****************************************************************************/
public final class MotionVelocityTracker implements com.taltelio.android.wp7ui.util.Poolable {
	
	/****************************************************************************/
	/* CONFIGURATION */
	/****************************************************************************/
	
	public static final class PoolLock {}
	
	private static final String TAG = MotionVelocityTracker.class.getSimpleName();
	
	// The number of historical events to recall.
	private static final int HISTORY_SIZE = 10;
	/**
	 * Caps the shared free list of recycled tracks; tracks beyond it are left for garbage
	 * collection.
	 */
	private static final int TOTAL_MAX_TRACKS = 20;
	/**
	 * Samples older than this many milliseconds before the newest one are left out of velocity
	 * estimates.
	 */
	private static final int TOTAL_MAX_AGE_MILLIS = 200;

	/****************************************************************************/
	/* POOLING */
	/****************************************************************************/
	
	// Trackers are pooled and reset when they are released.
	private static final com.taltelio.android.wp7ui.util.Pool<MotionVelocityTracker> poolLock =
			com.taltelio.android.wp7ui.util.Pools.wrapPool(
			com.taltelio.android.wp7ui.util.Pools.newPool(new com.taltelio.android.wp7ui.util.PoolableManager() 
			{ @Override public final com.taltelio.android.wp7ui.util.Poolable newInstance() { return new MotionVelocityTracker(); }
			  // Releasing a tracker resets it, returning its pointer tracks to the shared free
			  // list.
			  @Override public final void onReleased(com.taltelio.android.wp7ui.util.Poolable obj) { ((MotionVelocityTracker)obj).reset(); } 
			}));
	
	// History of a single pointer, kept in a list sorted by pointer id.
	private static final class PointerTrack {
		
		 public int pointerId;
	     public final float[] xs = new float[HISTORY_SIZE];
	     public final float[] ys = new float[HISTORY_SIZE];
	     public final long[] times = new long[HISTORY_SIZE];
	     /**
	      * Holds the eventCount value of the last event that touched this pointer, used to find
	      * tracks of lifted pointers.
	      */
	     public int lastEventCount;
	     
	     public float xVelocity;
	     public float yVelocity;
	     /**
	      * Links tracks both in a tracker's sorted list and in the shared free list.
	      */
	     public PointerTrack next;
		
	}
	
	// Recycled pointer tracks, shared by all trackers.
	private static PointerTrack recycledTracks;
	private static int recycledCount;
	
	private PoolLock[] slots = new PoolLock[20];
	
	/**
	 * Link used by the pool to chain free trackers.
	 */
	private MotionVelocityTracker poolItem;
	private PointerTrack tracks;
	/**
	 * Ring index of the newest sample written by the latest addMovement.
	 */
	private int currentIndex;
	private int eventCount;
	
	/****************************************************************************/
	/* POOLABLE */
	/****************************************************************************/
	
	@Override
	public final Object getNextPoolable() { return poolItem; }
	@Override
	public final void setNextPoolable(final Object object) { poolItem = (MotionVelocityTracker)object; }
	
	/****************************************************************************/
	/* CONSTRUCTORS */
	/****************************************************************************/
	
	private MotionVelocityTracker() { reset(); }
	
	public static MotionVelocityTracker obtain() { return poolLock.acquire(); }
	
	public final void recycle() { poolLock.release(this); }
	
	/****************************************************************************/
	/* LOGIC */
	/****************************************************************************/
	
	public final void reset() {
		// Moves the tracker's track chain onto the shared free list, up to the cap.
		PointerTrack first = tracks;

        if (first != null) {
            PointerTrack last = first;

            synchronized(poolLock) {
	            // Move all recycled tracks into the pool.
	            int depth = recycledCount;
	
	            // Counting starts at the current free-list size, so the walk stops once the total
	            // would reach 20; with 18 free and a chain of 5, only the first 2 tracks are kept
	            // and the rest are dropped.
	            if (depth < TOTAL_MAX_TRACKS) {
	            	// Advance a maximum of
	            	// N tracks into the pool.
	                while (++depth < TOTAL_MAX_TRACKS 
	                	&& last.next != null) {
	                    last = last.next;
	                }
	
	                // Cache these new tracks for later.
	                last.next = recycledTracks;
	                // The count now includes every track from first to last that was just
	                // prepended.
	                recycledCount = depth;
	                recycledTracks = first;
	            }
            }
        }

		// Any tracks after last were not pooled and are simply dropped.
		tracks = null;
		currentIndex = 0;
	}
	
	public final void addMovement(final MotionEvent event) {
        // Add movement to current tracks
        final int historySize = event.getHistorySize();
        final int pointerCount = event.getPointerCount();
        
        // On entry currentIndex is the newest slot of the previous event; new samples start one
        // slot after it.
        int oldestIndex = currentIndex;
        int newestIndex = (oldestIndex+1) % HISTORY_SIZE;
        // With currentIndex 8 and 3 historical samples, history fills slots 9, 0 and 1 and the
        // current sample lands in slot 2.
        final int movementIndex = (newestIndex + historySize) % HISTORY_SIZE;
        
        int eventIndex = eventCount++;
        PointerTrack lastTrack = null;
        
        currentIndex = movementIndex;
        
        for (int i = 0; i < pointerCount; i++) {
            final int pointerId = event.getPointerId(i);
            PointerTrack track = null;
            
            // Pointer ids in an event usually ascend, so the search resumes after the previous
            // pointer's track instead of restarting at the head.
            if (lastTrack != null && pointerId >= lastTrack.pointerId) {
                track = lastTrack.next;
            } else {
            	track = tracks;
            	lastTrack = null;
            }
            
            // lastTrack follows the walk, so it stays the track just before the insertion point.
            while (track != null && track.pointerId < pointerId) {
                lastTrack = track;
                track = track.next;
            }
            
            if (track == null || track.pointerId != pointerId) {
            	// Insert a new track before the next larger id.
                final PointerTrack nextTrack = track;
                track = obtainTrack();
                	
                track.pointerId = pointerId;
                // Marks the slot before the new samples so the backward walk in
                // computeCurrentVelocity stops there and does not read data left from an earlier
                // use of a recycled track.
                track.times[oldestIndex] = Long.MIN_VALUE;
                track.next = nextTrack;
                
                if (lastTrack == null)
                	this.tracks = track;
                else
                	lastTrack.next = track;
            }
            
            // Stamps the track as seen in this event so the sweep below keeps it.
            track.lastEventCount = eventIndex;
            lastTrack = track;
            
			float[] xs = track.xs, ys = track.ys;
			long[] times = track.times;
			
			for (int h = 0; h < historySize; h++) {
				final int nextIndex = (newestIndex + h) % HISTORY_SIZE;
				
				xs[nextIndex] = event.getHistoricalX(i, h);
				ys[nextIndex] = event.getHistoricalY(i, h);
				// Historical times are per event, not per pointer, so every pointer uses the same
				// timestamps.
				times[nextIndex] = event.getHistoricalEventTime(h);
			}
			
			xs[movementIndex] = event.getX(i);
			ys[movementIndex] = event.getY(i);
			times[movementIndex] = event.getEventTime();
        }
        
        // Recycle the tracks of pointers
        // that are not part of this event.
        PointerTrack last = null;
        PointerTrack next;
        
        // Sweeps the list and unlinks every track not stamped with this event's index.
        lastTrack = tracks;
        
        while (lastTrack != null) {
	        next = lastTrack.next;
	        
	        if (lastTrack.lastEventCount != eventIndex) {
	        	if (last != null)
	        		last.next = next; 
	        	else
	        		tracks = next;
	        	
	        	synchronized(poolLock) {
		        	// When the free list is full the unlinked track is not pooled and becomes
		        	// garbage.
		        	if (recycledCount < TOTAL_MAX_TRACKS) {
		                lastTrack.next = recycledTracks;
		                recycledTracks = lastTrack;
		                recycledCount += 1;
		        	}
	        	}
	        } else {
	            last = lastTrack;
	        }
	        
	        lastTrack = next;
        }
	}

	public final void computeCurrentVelocity(float units) {
		// Despite the name, this is the newest sample's slot; the walk below moves backward from
		// it.
		int oldestIndex = currentIndex;
		
		for (PointerTrack track = tracks; track != null; track = track.next) {
			int sampleCount = 1;
			
			long[] times = track.times;
			
			long oldestTime = times[oldestIndex];
			// Samples older than 200 ms before the newest one end the backward walk.
			long minTime = oldestTime - TOTAL_MAX_AGE_MILLIS;
			
			int index = oldestIndex;
			
			while (sampleCount < HISTORY_SIZE) {
				int nextOldestIndex = (index+HISTORY_SIZE-1) % HISTORY_SIZE;
				
				oldestTime = times[nextOldestIndex];
				
				// Also stops at the Long.MIN_VALUE marker written when a track was created.
				if (oldestTime < minTime)
					break; // Too old
				
				sampleCount++;
				index = nextOldestIndex;
			}
			
			// With more than three samples, the newest one is left out of the averaging loop
			// below.
			if (sampleCount > 3)
				sampleCount--;
			
			float vxTotal = 0, vyTotal = 0;
			
			final float[] xs = track.xs;
			final float[] ys = track.ys;
			
			float oldestX = xs[index];
			float oldestY = ys[index];
			
			long oldestT = times[index];
			
			// Each step takes the velocity from the oldest kept sample to a later one, in pixels
			// per second.
			for (int i = 1; i < sampleCount; i++) {
				int nodeIndex = (index+i) % HISTORY_SIZE;
				int dt = (int)(times[nodeIndex] - oldestT);
				
				// Samples with the same time as the oldest are skipped to avoid dividing by zero.
				if (dt == 0) 
					continue; // Not enough data
				
				float dx = xs[nodeIndex] - oldestX;
				
				float vx = (dx/dt) * 1000f;
				// Each new value is averaged with the running total, so later samples weigh more;
				// 1000 then 1500 px/s gives 1250.
				vxTotal = vxTotal == 0 ? vx : (vx + vxTotal) * .5f;
				
				float dy = ys[nodeIndex] - oldestY;
				
				float vy = (dy/dt) * 1000f;
				vyTotal = vyTotal == 0 ? vy : (vy + vyTotal) * .5f;
			}
			
			// Clamp both velocities to the given maximum.
			
			track.xVelocity = (vxTotal < -units) ? -units 
							: (vxTotal > units)  ?  units 
							: (vxTotal);
			
			track.yVelocity = (vyTotal < -units) ? -units 
					        : (vyTotal > units)  ?  units 
			                : (vyTotal);
			
		} // end-loop
	}

	/**
	 * Returns 0 for a pointer with no track, and values only change when computeCurrentVelocity
	 * runs.
	 */
	public final float getXVelocity(int pointerId) {
		PointerTrack track = findTrack(pointerId);
		
		if (track != null) 
			return track.xVelocity;
		
		return 0f;
	}

	public final float getYVelocity(int pointerId) {
		PointerTrack track = findTrack(pointerId);
		
		if (track != null) 
			return track.yVelocity;
		
		return 0f;
	}

	/**
	 * Linear scan of the sorted list; returns null when the id is absent.
	 */
	private final PointerTrack findTrack(int pointerId) {
		PointerTrack track = tracks;
		
        while (track != null) {
            if (track.pointerId == pointerId)
                break;
            
            track = track.next;
        }
        
        return track;
	}
	
	/**
	 * Takes a track from the shared free list when one exists; recycled tracks keep the arrays of
	 * their earlier use.
	 */
	private static final PointerTrack obtainTrack() {
		PointerTrack track;
		
		synchronized (poolLock) {
			if (recycledCount != 0) {
				track = recycledTracks;
				recycledCount -= 1;
				recycledTracks = track.next;
				track.next = null;
				
				return track;
			}
		}
		
		// Allocates only when the free list is empty.
		return new PointerTrack();
	}
	
}
