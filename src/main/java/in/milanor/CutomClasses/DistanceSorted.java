/*
 * Orders driver children by ascending getDist() for sorting, with equal distances comparing as 0.
 */
package in.milanor.CutomClasses;

import in.milanor.GetterSetter.GetsetdriverChild;

import java.util.Comparator;

public class DistanceSorted implements Comparator<GetsetdriverChild> {
    @Override
    public int compare(GetsetdriverChild o1, GetsetdriverChild o2) {
        return o1.getDist() < o2.getDist() ? -1 : o1.getDist()>o2.getDist() ? 1: 0;
    }
}
