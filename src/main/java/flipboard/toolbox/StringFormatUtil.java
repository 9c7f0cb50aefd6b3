package flipboard.toolbox;

import java.util.Collection;
import java.util.Locale;

public class StringFormatUtil {
    /** Turns one element of a joined collection into its text. */
    public interface Converter {
        String convert(Object o);
    }

    /** String.format with a fixed locale, so numbers in URLs always use '.' as decimal point. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** Joins the converted elements, with the separator between them. */
    public static String join(String separator, Collection<?> items, Converter converter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(converter.convert(item));
        }
        return builder.toString();
    }

    public static String join(String separator, Collection<String> items) {
        return join(separator, items, new Converter() {
            @Override
            public String convert(Object o) {
                return (String) o;
            }
        });
    }
}
