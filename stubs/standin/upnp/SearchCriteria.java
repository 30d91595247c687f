/**
 * Stand-in device support (not part of the app): ContentDirectory search criteria (UPnP CDS
 * grammar, the operators the app sends: =, contains, derivedfrom and exists, joined by "and"/"or",
 * parentheses, and "*") evaluated on DIDL objects, for the stand-in media server.
 */
package standin.upnp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.item.MusicTrack;

class SearchCriteria {

    interface Expression {
        boolean matches(DIDLObject object);
    }

    static Expression parse(String criteria) {
        if (criteria == null || criteria.trim().isEmpty() || criteria.trim().equals("*")) {
            return object -> true;
        }
        SearchCriteria parser = new SearchCriteria(tokenize(criteria));
        Expression expression = parser.orExpression();
        if (parser.position != parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected token: " + parser.tokens.get(parser.position));
        }
        return expression;
    }

    /**
     * The value a property has on an object, lowercased, or null when it has none.
     */
    static String property(DIDLObject object, String name) {
        String value;
        switch (name) {
            case "upnp:class":
                value = object.getClazz().getValue();
                break;
            case "dc:title":
                value = object.getTitle();
                break;
            case "dc:creator":
                value = object.getCreator();
                break;
            case "upnp:artist":
                PersonWithRole artist = object instanceof MusicTrack ? ((MusicTrack) object).getFirstArtist()
                        : object instanceof MusicAlbum ? ((MusicAlbum) object).getFirstArtist() : null;
                value = artist == null ? null : artist.getName();
                break;
            case "upnp:album":
                value = object instanceof MusicTrack ? ((MusicTrack) object).getAlbum() : null;
                break;
            case "upnp:originalTrackNumber":
                Integer number = object instanceof MusicTrack ? ((MusicTrack) object).getOriginalTrackNumber() : null;
                // Track numbers are zero-padded to nine digits, so 7 becomes "000000007" and sorts
                // before 12 ("000000012") when compared as text.
                value = number == null ? null : String.format(Locale.ROOT, "%09d", number);
                break;
            // Properties other than these six always give null here, so =, contains and
            // derivedfrom never match on them, and "exists false" matches every object.
            default:
                value = null;
        }
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    static String sortKey(DIDLObject object, String name) {
        String value = property(object, name);
        return value == null ? "" : value;
    }

    private final List<String> tokens;
    private int position;

    private SearchCriteria(List<String> tokens) {
        this.tokens = tokens;
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder value = new StringBuilder("\"");
                i++;
                while (i < text.length() && text.charAt(i) != '"') {
                    if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                        i++;
                    }
                    value.append(text.charAt(i++));
                }
                if (i >= text.length()) {
                    throw new IllegalArgumentException("Unterminated string");
                }
                i++;
                tokens.add(value.toString());
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "()\"".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Unexpected end of search criteria");
        }
        return tokens.get(position++);
    }

    private boolean accept(String keyword) {
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(keyword)) {
            position++;
            return true;
        }
        return false;
    }

    private Expression orExpression() {
        Expression left = andExpression();
        while (accept("or")) {
            Expression a = left;
            Expression b = andExpression();
            left = object -> a.matches(object) || b.matches(object);
        }
        return left;
    }

    private Expression andExpression() {
        Expression left = primary();
        while (accept("and")) {
            Expression a = left;
            Expression b = primary();
            left = object -> a.matches(object) && b.matches(object);
        }
        return left;
    }

    private Expression primary() {
        if (accept("(")) {
            Expression inner = orExpression();
            if (!accept(")")) {
                throw new IllegalArgumentException("Missing )");
            }
            return inner;
        }
        final String property = next();
        final String operator = next().toLowerCase(Locale.ROOT);
        final String operand = next();
        if (operator.equals("exists")) {
            final boolean exists = Boolean.parseBoolean(operand);
            return object -> (property(object, property) != null) == exists;
        }
        if (!operand.startsWith("\"")) {
            throw new IllegalArgumentException("Expected a quoted value after " + property + " " + operator);
        }
        final String value = operand.substring(1).toLowerCase(Locale.ROOT);
        switch (operator) {
            case "=":
                return object -> value.equals(property(object, property));
            case "contains":
                return object -> property(object, property) != null && property(object, property).contains(value);
            case "derivedfrom":
                return object -> property(object, property) != null
                        && (property(object, property).equals(value) || property(object, property).startsWith(value + "."));
            default:
                throw new IllegalArgumentException("Unsupported operator: " + operator);
        }
    }
}
