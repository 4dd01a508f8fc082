/*
 * Holds groups and entries in two maps keyed by each object's name, filled by the package-private
 * add methods and read by the public lookups. Adding a second object with an existing name
 * replaces the earlier one.
 */
package com.zendetor.musicplayer.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Catalog {

    Map<String, StoreGroup> groups = new HashMap<>();
    Map<String, StoreEntry> entries = new HashMap<>();

    Catalog() {}

    public StoreGroup findGroup(String group) {
        return groups.get(group);
    }

    public boolean hasEntry(String entryId) {
        return entries.containsKey(entryId);
    }

    /**
     * Scans every entry, so the cost grows with the entry count; the list is empty when no entry's
     * group equals the argument.
     */
    List<String> getNamesInGroup(String group) {
        List<String> names = new ArrayList<>();
        for(StoreEntry e : entries.values()){
            if(e.getGroup().equals(group))
                names.add(e.getName());
        }

        return names;
    }


    void addGroup(StoreGroup group) {
        groups.put(group.getName(), group);
    }

    void addEntry(StoreEntry entry) {
        entries.put(entry.getName(), entry);
    }


}
