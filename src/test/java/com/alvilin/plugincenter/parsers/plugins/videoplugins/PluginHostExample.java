package com.alvilin.plugincenter.parsers.plugins.videoplugins;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host app's part: creates the parser with the application Context, hands it the task
 * from the system property "task" and prints the answer. Runs on demand, not in mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    @Test
    public void run() throws Exception {
        JSONObject task = new JSONObject(System.getProperty("task"));
        FunshionMp4Parser parser = new FunshionMp4Parser(RuntimeEnvironment.getApplication());
        System.out.println(parser.executeTask(task));
        Thread.sleep(1000); // lets the background definition report go out
    }
}
