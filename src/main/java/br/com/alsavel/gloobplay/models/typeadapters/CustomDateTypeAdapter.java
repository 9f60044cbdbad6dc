/*
 * Reads JSON dates with Gson's default date adapter first. When that adapter rejects the text, it
 * retries it with the fixed pattern yyyy-MM-dd HH:mm:ss. Writing goes straight to the default
 * adapter, so written dates keep that adapter's format, not the fallback pattern.
 */
package br.com.alsavel.gloobplay.models.typeadapters;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.DateTypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CustomDateTypeAdapter extends TypeAdapter<Date> {

    private DateTypeAdapter dateTypeAdapter;

    public CustomDateTypeAdapter() {
        dateTypeAdapter = new DateTypeAdapter();
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        dateTypeAdapter.write(out, value);
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        Date date;
        try {
            date = dateTypeAdapter.read(in);
        } catch (JsonSyntaxException e) {
            // The exception message is taken as the raw date text, so a value such as 2015-03-10
            // 14:30:00 that the default adapter rejects is parsed again here with the pattern in
            // US locale.
            String dateString = e.getMessage();
            String pattern = "yyyy-MM-dd HH:mm:ss";
            DateFormat customDateFormat = new SimpleDateFormat(pattern, Locale.US);
            try {
                date = customDateFormat.parse(dateString);
            } catch (ParseException e1) {
                // If the pattern also fails, the text is rethrown as the message, with the first
                // exception kept as the cause.
                throw new JsonSyntaxException(dateString, e);
            }

        }
        return date;
    }

}
