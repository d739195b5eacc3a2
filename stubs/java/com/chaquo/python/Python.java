// Stand-in for Chaquopy's Python runtime: hands every call to the machine's python3.
// One long-lived python3 child (started by start) imports the modules found on the path given by
// the system property chaquopy.path (default src/main/python) and runs each call. Protocol: one
// JSON line per request on the child's stdin ({"m": module, "f": function or null, "a": [args]})
// and one per answer on its stdout ({"r": str(result) or null for None} or {"e": "Type: message"}).
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Python {
    // The module's prints go to stderr so that stdout carries only the answers.
    private static final String DRIVER = String.join("\n",
            "import sys, json, importlib",
            "out = sys.stdout; sys.stdout = sys.stderr; sys.path.insert(0, sys.argv[1])",
            "for line in sys.stdin:",
            "    q = json.loads(line)",
            "    try:",
            "        m = importlib.import_module(q['m'])",
            "        r = getattr(m, q['f'])(*q['a']) if q['f'] else None",
            "        a = {'r': None if r is None else str(r)}",
            "    except Exception as e:",
            "        a = {'e': type(e).__name__ + ': ' + str(e)}",
            "    out.write(json.dumps(a) + '\\n'); out.flush()");

    private static Python instance;
    private final Writer in;
    private final BufferedReader out;

    private Python(Process p) {
        in = new OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        String path = new File(System.getProperty("chaquopy.path", "src/main/python")).getAbsolutePath();
        try {
            instance = new Python(new ProcessBuilder("python3", "-u", "-c", DRIVER, path)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        call(name, null, new Object[0]);
        return new PyObject(name, null);
    }

    static synchronized String call(String module, String function, Object[] args) {
        try {
            JSONObject q = new JSONObject();
            q.put("m", module);
            q.put("f", function == null ? JSONObject.NULL : function);
            q.put("a", new JSONArray(Arrays.asList(args)));
            instance.in.write(q + "\n");
            instance.in.flush();
            String line = instance.out.readLine();
            if (line == null) throw new RuntimeException("python3 exited");
            JSONObject a = new JSONObject(line);
            if (a.has("e")) throw new RuntimeException(a.getString("e"));
            return a.isNull("r") ? null : a.getString("r");
        } catch (IOException | org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
