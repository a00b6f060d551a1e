/*
 * Maps the three tracking event kinds to a wire name and an integer key, and getByKey turns a key
 * back into its constant.
 */
package com.galnelix.tracker;

enum EventType {
    SESSION("session", 1),
    INSTALL("install", 2),
	HIT("hit", 3);

    public static EventType getByKey(int key) {
        if (key == SESSION.getKey()) {
            return SESSION;
        } else if (key == INSTALL.getKey()) {
            return INSTALL;
        } else if (key == HIT.getKey()) {
			return HIT;
		}
        // Any key other than 1, 2 or 3, such as 0 or 4, falls back to SESSION instead of failing.
        return SESSION;
    }

   private int key;
   private String name;

   public int getKey() {
       return key;
   }

   public String getName() {
       return name;
   }

    EventType(String name, int key) {
        this.name = name;
        this.key = key;
    }
}
