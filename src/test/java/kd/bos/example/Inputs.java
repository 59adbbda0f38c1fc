/*
 * Lets a test start from example/demo.json, read relative to the working directory, change it in
 * memory through a callback and load the result into HostInput by way of a temporary file. Each
 * call starts again from the file on disk, so changes made by an earlier call do not carry over.
 */
package kd.bos.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostInput;

/** Loads the sample input as changed by a test. */
public class Inputs {

    public static void load(Consumer<JSONObject> change) throws Exception {
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/demo.json")),
            StandardCharsets.UTF_8));
        change.accept(input);
        // The changed input goes through a file because HostInput.load takes a path; the file is
        // removed when the JVM exits.
        File file = File.createTempFile("input", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), input.toJSONString().getBytes(StandardCharsets.UTF_8));
        HostInput.load(file.getPath());
    }

    /**
     * Returns the object stored under name in the input's entities section.
     */
    public static JSONObject entity(JSONObject input, String name) {
        return input.getJSONObject("entities").getJSONObject(name);
    }
}
