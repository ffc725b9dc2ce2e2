/*
 * Picks a next mode index among 0, 1 and 2: 0 is always allowed, while 1 and 2 need capability
 * bits 0x1 and 0x2.
 */
package bitstream;

public abstract class IndexSelector {

    /**
     * Tries id + 1, then id + 2, modulo 3, and keeps id if neither is allowed; e.g. id 0 with
     * capabilities 0x2 gives 2, and id 2 always gives 0.
     */
    public static int select(int id, int capabilities) {
        int currentIndex = id;
        for (int retry = 1; retry <= 2; retry++) {
            int index = (currentIndex + retry) % 3;
            if (isAllowed(index, capabilities)) {
                return index;
            }
        }
        return currentIndex;
    }

    public static boolean isAllowed(int id, int capabilities) {
        switch (id) {
            case 0: return true;
            case 1: return (capabilities & 0x1) != 0;
            case 2: return (capabilities & 0x2) != 0;
            default: return false;
        }
    }
}
