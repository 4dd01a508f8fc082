package com.zendetor.musicplayer.CustomClass;

/**
 * Queue item with id, name and its index out of a total count, all read-only after construction.
 */
public class QueueEntry {
    private long id;
    private  String name;
    private int index;
    private int total;

    public QueueEntry(long id, String name, int index, int total) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public long getId(){
        return id;
    }


    public int getIndex(){
        return index;
    }

    public int getTotal(){
        return total;
    }
}
