// Stand-in for the Notificare SDK's re.notifica.util.ISODateFormatter (not served by any registry):
// formats and parses the ISO 8601 UTC timestamps of notification JSON.
package re.notifica.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISODateFormatter {

    private static SimpleDateFormat formatter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return formatter().format(date);
    }

    public static Date parse(String date) throws ParseException {
        return formatter().parse(date);
    }
}
