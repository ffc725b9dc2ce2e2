package core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Folder listings already loaded, keyed by the folder's path, so going back to a folder does not
 * load it again.
 */
public class ListCache {
    private final HashMap<String, ArrayList> lists = new HashMap<String, ArrayList>();

    public synchronized ArrayList get(String path) {
        return lists.get(path);
    }

    public synchronized void put(String path, ArrayList list) {
        lists.put(path, list);
    }

    public synchronized void clear() {
        lists.clear();
    }
}
