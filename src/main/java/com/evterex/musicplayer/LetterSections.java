package com.evterex.musicplayer;

import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;

/**
 * First-letter sections of a list sorted by name, for the fast scroller's indicator: each new
 * first letter starts a section, and an empty name is filed under "#".
 */
public class LetterSections implements SectionIndexer {
    private final ArrayList<String> sectionTitles = new ArrayList<>();
    private final ArrayList<Integer> sectionStarts = new ArrayList<>();
    private final ArrayList<Integer> positionToSection = new ArrayList<>();

    public LetterSections(List<String> names) {
        for (String name : names) {
            String letter = name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
            if (sectionTitles.isEmpty() || !sectionTitles.get(sectionTitles.size() - 1).equals(letter)) {
                sectionTitles.add(letter);
                sectionStarts.add(positionToSection.size());
            }
            positionToSection.add(sectionTitles.size() - 1);
        }
    }

    @Override
    public Object[] getSections() {
        return sectionTitles.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        return sectionStarts.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // The fast scroller may ask for the position just past the last row.
        if (positionToSection.isEmpty()) {
            return 0;
        }
        return positionToSection.get(Math.min(position, positionToSection.size() - 1));
    }
}
