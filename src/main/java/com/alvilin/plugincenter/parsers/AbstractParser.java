/*
 * Base class for parsers that take a JSON task in executeTask and answer with a JSON object;
 * subclasses supply executeTask and share the Context given at construction. The helpers pull the
 * first regex match out of a page, fetch a URL with a blocking GET, or send a GET on a new thread
 * without waiting for the answer.
 */
package com.alvilin.plugincenter.parsers;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class AbstractParser {

    protected Context context;

    public AbstractParser(Context context) {
        this.context = context;
    }

    public abstract JSONObject executeTask(JSONObject task);

    /**
     * The first match of regex in input: index 0 the whole match, index i group i. Where nothing
     * matches, or a group took no part, the element is "".
     */
    protected String[] reOptFind(String regex, String input) {
        Matcher matcher = Pattern.compile(regex).matcher(input);
        // The array is sized from the pattern's group count before any search, so its length is
        // the same whether or not the input matches; for "(a)(b)?" on "xa" the result is
        // ["a","a",""].
        String[] found = new String[matcher.groupCount() + 1];
        boolean matched = matcher.find();
        for (int i = 0; i < found.length; i++) {
            String group = matched ? matcher.group(i) : null;
            found[i] = group == null ? "" : group;
        }
        return found;
    }

    protected String requestHttpGet(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getInputStream throws for an error status such as 404, so the caller gets an exception
        // rather than an error page. The body is read as UTF-8 whatever charset the server names,
        // and the finally block disconnects on success and failure alike.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    protected void requestAsync(final String url) {
        // Failures are only printed and the response is thrown away, so the caller never learns
        // whether the request arrived.
        new Thread(() -> {
            try {
                requestHttpGet(url, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
