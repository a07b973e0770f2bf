package com.renvinix.csspedometer;

import java.util.ArrayList;

/**
 * Turns the replies of gethikedata.php into lists. Both replies hold one item a line: a hike's
 * name followed by its figures, or a way point as "lat,long".
 */
public class HikeHistHelper
{
    public ArrayList<String> HikeList(String reply)
    {
        return Lines(reply);
    }

    public ArrayList<String> WayPointList(String reply)
    {
        return Lines(reply);
    }

    private ArrayList<String> Lines(String reply)
    {
        ArrayList<String> items = new ArrayList<String>();
        for (String line : reply.split("\n"))
        {
            // Blank lines carry no item.
            if (line.trim().length() > 0) items.add(line.trim());
        }
        return items;
    }
}
