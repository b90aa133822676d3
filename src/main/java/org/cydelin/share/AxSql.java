/*
 * Builds SQL condition text by joining two condition strings with AND or OR. Both public methods
 * pass their inputs to addOperatorStatement. It trims both sides and returns one side alone when
 * the other is empty. Otherwise it brackets each side and joins them with the upper-cased
 * operator. isWrapped decides whether the left side already sits inside one enclosing bracket
 * pair. No state is shared, so calls may come in any order.
 */
package org.cydelin.share;

import android.text.TextUtils;

public class AxSql {

    /**
     * 用AND连接两个条件语句
     */
    public static String addAndStatement(String fieldItem, String searchText) {
        return addOperatorStatement(fieldItem, searchText, "and");
    }

    private static String addOperatorStatement(String fieldItem, String searchText, String symbol) {
        String statement = "";
        // Both arguments must be non-null because trim is called on them directly, and
        // whitespace-only input counts as empty.
        String mHeads = fieldItem.trim();
        String mTails = searchText.trim();
        if (TextUtils.isEmpty(mHeads)) {
            if (TextUtils.isEmpty(mTails)) {
                statement = "";
            } else {
                statement = mTails;
            }
        } else {
            if (!TextUtils.isEmpty(mTails)) {
                String bigHeads = mHeads.trim();
                String bigTails = mTails.trim();
                if (!TextUtils.isEmpty(bigHeads)) {
                    // Wrapping is skipped only when one pair of brackets encloses the whole
                    // text, so a condition that is already bracketed is not bracketed twice.
                    if (!isWrapped(bigHeads)) {
                        bigHeads = "(" + bigHeads + ")";
                    }
                }
                if (!TextUtils.isEmpty(bigTails)) {
                    // The right side is checked only for a leading "(" and a trailing ")", so "(a)
                    // OR (b)" is left as it is. When brackets are added, a space follows the
                    // opening one.
                    if (!bigTails.substring(0, 1).equalsIgnoreCase("(") || !bigTails.substring(bigTails.length() - 1).equalsIgnoreCase(")")) {
                        bigTails = "( " + bigTails + ")";
                    }
                }
                // The operator is upper-cased and joined with spaces around it, so "x=1" and
                // "y=2" with "and" give "(x=1) AND ( y=2)".
                statement = bigHeads + " " + symbol.toUpperCase() + " " + bigTails;
            } else {
                statement = mHeads;
            }
        }
        //解决and 进行tag_id is null的错误
        try {
            // If the right side began with "AND tag_id is null", the join gives "... AND ( AND
            // tag_id is null)", which this rewrites to "AND (tag_id is null)".
            if (statement.contains("( AND tag_id is null)")) {
                statement = statement.replace("AND ( AND tag_id is null)", "AND (tag_id is null)");
            }
            // Other right sides starting with "AND " lose that operator inside their bracket, so
            // "(x=1) AND ( AND y=2)" becomes "(x=1) AND ( y=2)".
            if (statement.contains(" ( AND ")) {
                statement = statement.replace(" ( AND ", " ( ");
            }
        } catch (Exception e) {
        }
        return statement;
    }

    private static boolean isWrapped(String text) {
        if (!text.startsWith("(") || !text.endsWith(")")) {
            return false;
        }
        // Bracket depth is tracked. If it falls back to zero before the last character, as in "(a)
        // OR (b)", the first bracket closes early and the text is not one enclosed group.
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0 && i < text.length() - 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 用OR连接两个条件语句
     */
    public static String addOrStatement(String fieldItem, String searchText) {
        return addOperatorStatement(fieldItem, searchText, "or");
    }

}
