/*
 * Converts between space-separated scope strings and Scope objects built from Scope.ScopeValue
 * items. Parsing splits the text on single spaces and wraps each token. Formatting reads
 * scope.getAll() and joins the values with single spaces, so "openid profile" comes back as the
 * same text. A null input gives an empty string or an empty list instead of an exception.
 */
package ch.sbb.spc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ScopeConverter {

    private ScopeConverter() {
        //no instance
    }

    public static Scope convertStringToScope(String scopeString) {
        return new Scope(getAllAsScopeValueList(scopeString));
    }

    public static String convertScopeToString(Scope scope) {
        StringBuilder sb = new StringBuilder();
        if (scope != null) {
            List<String> scopeValueStringList = getAllAsStringList(scope.getAll());
            for (String s : scopeValueStringList) {
                // The builder is checked instead of a counter, so empty values before the first
                // non-empty one add nothing and leave no leading space.
                if (StringUtils.isEmpty(sb.toString())) {
                    sb.append(s);
                } else {
                    sb.append(" ").append(s);
                }
            }
        }
        return sb.toString();
    }

    public static List<String> convertScopeToStringList(Scope scope) {
        if (scope != null) {
            return getAllAsStringList(scope.getAll());
        }
        return new ArrayList<>();
    }

    private static List<String> getAllAsStringList(List<Scope.ScopeValue> all) {
        List<String> list = new ArrayList<>();
        for (Scope.ScopeValue scopeValue : all) {
            list.add(scopeValue.getValue());
        }
        return list;
    }

    private static List<Scope.ScopeValue> getAllAsScopeValueList(String scope) {

        // Null is read as "", which split turns into one empty token, so a Scope is still built
        // with a single empty value.
        String scopeString = scope == null ? "" : scope;

        // Splitting on one space keeps inner empty tokens, so "a  b" gives "a", "", "b";
        // String.split drops trailing empty tokens.
        List<String> list = Arrays.asList(scopeString.split(" "));
        List<Scope.ScopeValue> myList = new ArrayList<>();
        for (String s : list) {
            myList.add(new Scope.ScopeValue(s));
        }
        return myList;
    }

    public static boolean isValidScopeString(String scopeString) {
        // Null and "" are rejected before parsing; any other text counts as valid when the Scope
        // built from its tokens holds at least one value.
        if (StringUtils.isEmpty(scopeString)) {
            return false;
        } else {
            List<Scope.ScopeValue> scopeList = getAllAsScopeValueList(scopeString);
            return new Scope(scopeList).getAll().size() > 0;
        }

    }
}
