package org.norredex.launcher.assets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTypeAdapter {

    /*
     * ISO 8601 with a colon in the zone offset, as Mojang's launcher writes it
     */
    public String serializeToString(Date date) {
        String result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        // The date and time take 19 characters and Z adds five, for example +0100. Splitting at 22
        // turns it into +01:00.
        return result.substring(0, 22) + ":" + result.substring(22);
    }
}
