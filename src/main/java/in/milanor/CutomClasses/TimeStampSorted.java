package in.milanor.CutomClasses;

import in.milanor.GetterSetter.GetSet_OtherNotification;

import java.util.Comparator;

public class TimeStampSorted implements Comparator<GetSet_OtherNotification> {
    @Override
    public int compare(GetSet_OtherNotification o1, GetSet_OtherNotification o2) {
        // Sorts ascending by the timestamp, the epoch-second key of the entry, compared as a
        // number; OtherNotificationList reverses the result so the newest entry comes first.
        return Long.compare(Long.parseLong(o1.getTimestamp()), Long.parseLong(o2.getTimestamp()));
    }
}
