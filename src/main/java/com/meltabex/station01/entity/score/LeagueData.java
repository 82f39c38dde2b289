/*
 * Flattens a JSON object keyed by letters into one ordered list for a response payload. LeagueData
 * wraps a LeagueEntity in data, and the entity keeps the raw hot list and the raw list object as
 * received; setList derives leagueList from the raw object. For each uppercase letter from A to Z
 * that is present as a key, in alphabetical order, it appends one SelectionBase built from true
 * and that letter, followed by the entries parsed from that key's value. Any exception during this
 * walk stops it silently and keeps whatever was appended so far.
 */
package com.meltabex.station01.entity.score;

import com.alibaba.fastjson.JSONObject;
import com.meltabex.station01.entity.BaseResData;

import shared.json.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper whose only own state is the entity; data stays null until setData is called.
 */
public class LeagueData extends BaseResData {
    /**
     * getData returns this same instance, so changes made through the returned object are seen by
     * every later reader.
     */
    private LeagueEntity data;

    public LeagueEntity getData() {
        return data;
    }

    public void setData(LeagueEntity data) {
        this.data = data;
    }

    /**
     * Plain holder filled through setters; leagueList is derived state, so the order in which
     * setList and setLeagueList are called decides what it ends up holding.
     */
    public static class LeagueEntity {
        /**
         * Stored as given; nothing in this class reads or transforms it.
         */
        private List<SelectionBase> hot;
        /**
         * Raw object as received; it keeps every key, including keys that setList never looks at,
         * such as lowercase letters or digits.
         */
        private JSONObject list;
        /**
         * Starts as an empty mutable list so setList can append without a null check; if
         * setLeagueList swaps in null or a fixed-size list, the first add in setList throws, the
         * catch hides it, and leagueList stays as it was.
         */
        private List<SelectionBase> leagueList = new ArrayList<>();

        public List<SelectionBase> getHot() {
            return hot;
        }

        public List<SelectionBase> getLeagueList() {
            return leagueList;
        }

        public JSONObject getList() {
            return list;
        }

        public void setHot(List<SelectionBase> hot) {
            this.hot = hot;
        }

        /**
         * Replaces the list outright: called after setList it discards the derived entries, and
         * called before it supplies the list that setList appends to.
         */
        public void setLeagueList(List<SelectionBase> leagueList) {
            this.leagueList = leagueList;
        }

        /**
         * Appends rather than rebuilds, so a second call adds every group again after the first
         * and the same letters appear twice. Passing null only resets the raw field and leaves
         * leagueList untouched. Example: {"B":[x,y],"A":[z]} on an empty list gives [A entry, z, B
         * entry, x, y], because letters are visited in fixed order, not in the object's key order.
         */
        public void setList(JSONObject list) {
            this.list = list;
            if (list != null) {
                // One try block covers all 26 letters, so a failure at one letter also skips every
                // later letter, not just that one.
                try {
                    // Only exact single uppercase keys match; keys like "a" or "AA" are never
                    // read.
                    if (list.containsKey("A")) {
                        // The letter's entry is added before its value is parsed, so if parsing
                        // throws, this entry stays in the list with nothing after it. For
                        // instance, a bad value under "C" leaves the A and B groups, a lone C
                        // entry, and nothing for D to Z.
                        leagueList.add(new SelectionBase(true, "A"));
                        // getString gives the key's value as text, which parseArray reads back as
                        // SelectionBase items; if that yields no items, the letter's entry is
                        // followed directly by the next letter's entry.
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("A"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("B")) {
                        leagueList.add(new SelectionBase(true, "B"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("B"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("C")) {
                        leagueList.add(new SelectionBase(true, "C"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("C"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("D")) {
                        leagueList.add(new SelectionBase(true, "D"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("D"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("E")) {
                        leagueList.add(new SelectionBase(true, "E"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("E"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("F")) {
                        leagueList.add(new SelectionBase(true, "F"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("F"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("G")) {
                        leagueList.add(new SelectionBase(true, "G"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("G"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("H")) {
                        leagueList.add(new SelectionBase(true, "H"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("H"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("I")) {
                        leagueList.add(new SelectionBase(true, "I"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("I"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("J")) {
                        leagueList.add(new SelectionBase(true, "J"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("J"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("K")) {
                        leagueList.add(new SelectionBase(true, "K"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("K"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("L")) {
                        leagueList.add(new SelectionBase(true, "L"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("L"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("M")) {
                        leagueList.add(new SelectionBase(true, "M"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("M"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("N")) {
                        leagueList.add(new SelectionBase(true, "N"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("N"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("O")) {
                        leagueList.add(new SelectionBase(true, "O"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("O"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("P")) {
                        leagueList.add(new SelectionBase(true, "P"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("P"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("Q")) {
                        leagueList.add(new SelectionBase(true, "Q"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("Q"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("R")) {
                        leagueList.add(new SelectionBase(true, "R"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("R"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("S")) {
                        leagueList.add(new SelectionBase(true, "S"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("S"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("T")) {
                        leagueList.add(new SelectionBase(true, "T"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("T"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("U")) {
                        leagueList.add(new SelectionBase(true, "U"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("U"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("V")) {
                        leagueList.add(new SelectionBase(true, "V"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("V"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("W")) {
                        leagueList.add(new SelectionBase(true, "W"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("W"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("X")) {
                        leagueList.add(new SelectionBase(true, "X"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("X"),
                                SelectionBase.class
                            )
                        );
                    }

                    if (list.containsKey("Y")) {
                        leagueList.add(new SelectionBase(true, "Y"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("Y"),
                                SelectionBase.class
                            )
                        );
                    }

                    // Last of the fixed letters; any key outside A to Z would need its own block
                    // like these to show up in leagueList.
                    if (list.containsKey("Z")) {
                        leagueList.add(new SelectionBase(true, "Z"));
                        leagueList.addAll(
                            JsonUtils.parseArray(
                                list.getString("Z"),
                                SelectionBase.class
                            )
                        );
                    }

                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }
}
