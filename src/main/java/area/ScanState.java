package area;

import anim.AnimationGroup;

/**
 * Per-effect scan counter and set of visited entities; reset() clears both for a new scan.
 */
public class ScanState {
    
    /** Entities visited during a scan.
    */
    public AnimationGroup visited;
    /**
     * Reset to 0 by reset(); only the owner's scan logic changes it.
     */
    public int count;
    
    private final Effect owner;
    
    public ScanState(Effect owner) {
        this.owner = owner;
        visited = new AnimationGroup(false);
        count = 0;
    }
    
     /**
     * Resets the count and the visited entities.
    */
    public final void reset() {
        count = 0;
        visited.clear();
    }
}
