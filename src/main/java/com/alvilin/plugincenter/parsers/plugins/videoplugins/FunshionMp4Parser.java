/*
 * Resolves a video page address into playable stream addresses for the parse_video task.
 * executeTask first runs parse, which asks a web play-info service for per-clarity entries and a
 * token, then fetches one MP4 address per clarity. When that yields nothing usable, it runs
 * parseM3u8, which reads a JSON media description and picks an M3U8 address for the requested
 * episode. Both return an object holding a playlist array and turn any exception into a null
 * result. When the task has a category, both also fire an asynchronous feedback request listing
 * the clarities found.
 */
package com.alvilin.plugincenter.parsers.plugins.videoplugins;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FunshionMp4Parser extends AbstractParser {

    /**
     * Filled with the pid and vid taken from the page address; the response supplies the fsps
     * clarity list and the token.
     */
    String WEB_PLAY_INFO_API = "http://api.fun.tv/ajax/get_webplayinfo/%s/%s/mp4?user=funshion";
    /**
     * Filled with the id cut from one clarity entry's url and the token from the play-info
     * response.
     */
    String PLAY_LIST_API = "http://jobsfe.funshion.com/query/v1/mp4/%s.json?clifz=fun&mac=&tm=&token=%s";

    /**
     * Filled only with the first number in the page address; used by the M3U8 path.
     */
    String JSON_PLAY_INFO_API="http://jsonfe.funshion.com/media/?cli=ipad&ver=1.1.2.6&jk=0&mid=%s";

    public FunshionMp4Parser(Context context) {
        super(context);
    }

    /**
     * Any other command returns null. For parse_video, a null or playlist-less MP4 result falls
     * through to parseM3u8, whose result is returned as is, null included.
     */
    @Override
    public JSONObject executeTask(JSONObject task) {
        JSONObject dict = null;
        String command = task.optString("command");

        if ("parse_video".equals(command)) {
            dict = parse(task);
            if (dict == null || !dict.has("playlist")) { // mp4解析失败时改用M3U8解析
                dict = parseM3u8(task);
            }
        }

        return dict;
    }

    public JSONObject parse(JSONObject options) {
        List<String> definitions = new ArrayList<String>(3);
        definitions.add("dvd");
        definitions.add("high-dvd");
        definitions.add("super-dvd");
        // Index i holds the address for definitions.get(i), so index 0 is dvd, 1 is high-dvd and 2 is super-dvd.
        String[] playUrl = new String[] { "", "", "" };

        // The requested clarity runs 1 to 3 for dvd, high-dvd and super-dvd; a missing or
        // out-of-range value becomes 3.
        int definition = options.optInt("definition", 3);
        if (definition > 3 || definition < 1) {
            definition = 3;
        }
        JSONObject result = null;
        try {
            String url = options.getString("url");

            String[] vids = reOptFind("vplay/m-(\\d+)\\.e-(\\d+)", url);
            // When the first address form leaves position 1 empty, the second form is tried; pid
            // and vid are then read from positions 1 and 2.
            if (vids[1].isEmpty()) {
                vids = reOptFind("play/(\\d+)/(\\d+)", url);
            }
            String pid = vids[1];
            String vid = vids[2];
            String temp = String.format(WEB_PLAY_INFO_API, pid, vid);
            String info = requestHttpGet(temp, null);
            JSONObject playinfo = new JSONObject(info);
            JSONArray playable = playinfo.getJSONArray("fsps");
            String token = playinfo.getString("token");

            for (int j = 0; j < playable.length(); j++) {
                JSONObject fsp = playable.getJSONObject(j);
                String clarity = fsp.getString("clarity");
                // Clarities outside the three names are ignored, and a repeated clarity overwrites
                // the earlier address.
                if(definitions.contains(clarity)){
                    int index = definitions.indexOf(clarity);
                    // The text after the first // in the entry's url, up to the first |, is the id
                    // for the playlist query.
                    String[] parts=fsp.getString("url").split("//")[1].split("\\|");
                    String p_vid=parts[0];
                    temp = String.format(PLAY_LIST_API, p_vid,token);
                    info = requestHttpGet(temp, null);
                    JSONObject playlist_tmp=new JSONObject(info);
                    JSONArray playlist=playlist_tmp.getJSONArray("playlist");
                    JSONObject entry=playlist.getJSONObject(0);
                    JSONArray pl=entry.getJSONArray("urls");
                    // One of the first playlist entry's urls is chosen at random, so repeated
                    // calls can return different addresses.
                    int rand=new Random().nextInt(pl.length());
                    playUrl[index]=pl.getString(rand);
                }
            }
            // 所选清晰度无地址时依次回退到其他清晰度
            definition -= 1;
            for (int m = 0; m < 3; m++) {

                if (!playUrl[definition].equals("")) {
                    break;
                }

                // (d + 2) % 3 steps one clarity lower and wraps from dvd to super-dvd: a request
                // for 3 with only dvd found visits index 2, 1, 0. If all three are empty, the
                // three steps return to the starting index.
                definition = (definition + 2) % 3;
            }
            String hds = "";
            // hds lists the 1-based clarities found, e.g. dvd and super-dvd give "1,3". With none
            // found, hds is empty, substring throws, and the catch makes the result null, which
            // sends executeTask to the M3U8 path.
            for (int i = 1; i < 4; i++) {
                if (!playUrl[i-1].equals("")) {
                    hds += i + ",";
                }
            }
            hds = hds.substring(0, hds.length() - 1);
            result = new JSONObject().put("playlist",
                    new JSONArray().put(playUrl[definition]))
                    .put("titles", 0).put("trailer", 0);
            // Feedback is sent only when the task carries a category, with the page url encoded as
            // UTF-8.
            if (options.has("category")) {
                String feedbackurl = String.format("http://feedback.example/feedback/hd?cid=%d&pid=%s&site=%s&url=%s&hds=%s",
                        options.optInt("category"),
                        options.optString("id"),
                        options.optString("site"),
                        URLEncoder.encode(options.optString("url"), "UTF-8"), hds);
                requestAsync(feedbackurl);
            }

        } catch (Exception e) {
            // Any failure, from a missing url key to a malformed response, yields null rather than
            // an exception.
            e.printStackTrace();
            result = null;
        }

        return result;
    }
    /**
     * M3u8解析，获取 m3u8地址
     */
    public JSONObject parseM3u8(JSONObject options) {
        List<String> definitions = new ArrayList<String>();
        definitions.add("tv");
        definitions.add("dvd");
        definitions.add("highdvd");

        // definition 1对应dvd，2对应highdvd，超出范围时默认为2
        int definition = options.optInt("definition", 2);
        if (definition >= 3 || definition < 1) {
            definition = 2;
        }
        JSONObject result = null;

        try {
            String url = options.getString("url");

            // The first digit run in the address is the video id. Every copy of it is then
            // removed, and the next digit run is the episode number, defaulting to "1". For
            // .../123/4 that gives vid 123 and num 4.
            String[] vids = reOptFind("(\\d+)", url);
            String vid = vids[1];

            vids = reOptFind("(\\d+)", url.replace(vid, ""));
            String num = vids[1];

            if (num.isEmpty()) {
                num = "1";
            }

            String playInfoUrl = String.format(JSON_PLAY_INFO_API,vid);

            String info = requestHttpGet(playInfoUrl, null);
            // pinfos is read with optJSONObject, so when it is absent the has call below throws
            // and the result is null.
            JSONObject playinfo = new JSONObject(info).getJSONObject("data").optJSONObject("pinfos");
            JSONArray playlist = new JSONArray();
            JSONArray tempplaylist = new JSONArray();
            String hds = "";
            // The episode list comes in three shapes: pinfos itself counts as one episode when it
            // has mpurls; otherwise fsps sits under content.gylang or directly in pinfos.
            if(playinfo.has("mpurls")){
                tempplaylist.put(playinfo);
            }else if(!playinfo.has("fsps")){
                tempplaylist = playinfo.getJSONObject("content").getJSONObject("gylang").getJSONArray("fsps");
            }else{
                tempplaylist = playinfo.getJSONArray("fsps");
            }

            for (int n = 0; n < tempplaylist.length(); n++) {
                JSONObject episode = tempplaylist.getJSONObject(n);
                // Episode numbers are compared as strings; each matching episode adds one address
                // and repeats its hds marks.
                if (episode.getString("number").equals(num)) {
                    JSONObject tempurls = episode.getJSONObject("mpurls");
                    if(tempurls.has(definitions.get(1))){
                        hds += ",1";
                    }
                    if(tempurls.has(definitions.get(2))){
                        hds += ",2";
                    }
                    // definition is 1 or 2 here, so the tv entry at index 0 is never chosen. An episode
                    // without it gets the other one.
                    int d = tempurls.has(definitions.get(definition)) ? definition : 3 - definition;
                    // If neither dvd nor highdvd exists, getJSONObject throws and the whole result
                    // becomes null.
                    playlist.put(tempurls.getJSONObject(definitions.get(d)).getString("url"));
                }
            }

            result = new JSONObject().put("playlist", playlist);

            // When no episode matched, hds is empty and substring(1) throws, so a task with a
            // category gets null while one without gets an empty playlist.
            if (options.has("category")) {
                String feedbackurl = String.format("http://feedback.example/feedback/hd?cid=%d&pid=%s&site=%s&url=%s&hds=%s",
                        options.optInt("category"), options.optString("id"),
                        options.optString("site"), URLEncoder.encode(url, "UTF-8"),
                        hds.substring(1));
                requestAsync(feedbackurl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
