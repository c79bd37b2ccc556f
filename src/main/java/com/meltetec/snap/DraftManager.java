/*
 * Keeps, per list id, the subscribers currently selected in a draft, in one static map shared by
 * the whole process. Every accessor goes through getSelectedSubscribers, which creates an empty
 * list for an unknown id, so even queries add entries. init replaces the map and drops all
 * selections.
 */
package com.meltetec.snap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DraftManager {

    private static Map<String, ArrayList<String>> sSelectedSubscribersMap = new HashMap<>();

    private DraftManager() {
    }

    public static void init() {
        sSelectedSubscribersMap = new HashMap<>();
    }

    public static ArrayList<String> getSelectedSubscribers(String listId) {
        ArrayList<String> selectedSubscribers = sSelectedSubscribersMap.get(listId);
        if (selectedSubscribers == null) {
            selectedSubscribers = new ArrayList<String>();
            sSelectedSubscribersMap.put(listId, selectedSubscribers);
        }
        // Returns the stored list itself, so changes a caller makes to it change the saved
        // selection.
        return selectedSubscribers;
    }

    public static void selectSubscriber(String listId, String subscriber) {
        ArrayList<String> selectedSubscribers = getSelectedSubscribers(listId);
        // No duplicate check: selecting the same subscriber twice stores it twice.
        selectedSubscribers.add(subscriber);
    }

    public static void deselectSubscriber(String listId, String subscriber) {
        ArrayList<String> selectedSubscribers = getSelectedSubscribers(listId);
        // ArrayList.remove(Object) drops only the first matching entry, so after a double select
        // the subscriber still counts as selected.
        selectedSubscribers.remove(subscriber);
    }

    public static boolean isSubscriberSelected(String listId, String subscriber) {
        ArrayList<String> selectedSubscribers = getSelectedSubscribers(listId);
        return selectedSubscribers.contains(subscriber);
    }

    public static boolean isSubscriberSelected(String listId) {
        ArrayList<String> selectedSubscribers = getSelectedSubscribers(listId);
        // True when at least one subscriber is selected for the list.
        return selectedSubscribers.size() > 0;
    }
}
